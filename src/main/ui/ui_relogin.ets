; ui_relogin: ConnectTask.relogin opens it once the session is closed after a dropped connection.
; Left soft key or OK: native 88(1, 1), startLogin(true), which drops every panel and opens ui_login.
; Build: java tools/EtfAssembler.java src/main/ui src/main/resources/package.ui (all scripts)

stack 64

func init                       ; 0
	push 1
	push 0
	push 0
	push 0
	native 350 4 0              ; Panel.open, own background

func start                      ; 1

func tick                       ; 2

func advance                    ; 3
	push 9
	push 1
	native 1 2 1
	push 4
	push 1
	native 1 2 1
	or
	jz wait
	native 358 0 0
	push 1
	push 1
	native 88 2 0               ; log in again
wait:
	ret

func paint                      ; 4
	local g w h
	native 102 0 1
	push g
	store
	native 99 0 1
	push w
	store
	native 100 0 1
	push h
	store
	push g
	load
	push 11
	native 558 1 1              ; palette text colour
	native 96 2 0
	push g
	load
	push "与服务器的连接已断开"
	push w
	load
	push 1
	shr
	push h
	load
	push 1
	shr
	push 65                     ; HCENTER | BASELINE
	native 95 5 0
	push g
	load
	push "左软键: 重新登录"
	push 4
	push h
	load
	push 4
	sub
	push 36                     ; BOTTOM | LEFT
	native 95 5 0

func close                      ; 5
