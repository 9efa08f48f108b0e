; ui_logo: the boot screen GameView opens first. Shows the title on black for 1.5 s, then
; disposes itself and calls native 88(1, 0), ConnectTask.startLogin, which opens ui_login.
; Build: java tools/EtfAssembler.java src/main/ui/ui_logo.ets src/main/resources/ui_logo.etf

stack 64
global startMs state            ; state: 0 not timed yet, 1 showing, 2 handed over

func init                       ; 0: Panel.suspend
	push 1                      ; focused
	push 1                      ; transparent: paint draws its own background
	push 0                      ; mode
	push 0                      ; no world behind
	native 350 4 0              ; Panel.open
	call arm

func start                      ; 1: Panel.start, every frame once opened
	call step

func tick                       ; 2: Panel.tick, on packets
	call step

func advance                    ; 3: Panel.advance, every frame while on top
	call step

func paint                      ; 4: Panel.paint
	local g w h
	native 102 0 1              ; current Graphics
	push g
	store
	native 99 0 1               ; screen width
	push w
	store
	native 100 0 1              ; screen height
	push h
	store
	push g
	load
	push 0
	native 96 2 0               ; setColor(black)
	push g
	load
	push 0
	push 0
	push w
	load
	push h
	load
	native 94 5 0               ; fillRect(0, 0, w, h)
	push g
	load
	push 0xFFFFFF
	native 96 2 0               ; setColor(white)
	push g
	load
	push "Monster"
	push w
	load
	push 1
	shr
	push h
	load
	push 1
	shr
	push 65                     ; HCENTER | BASELINE
	native 95 5 0               ; drawString

func close                      ; 5: Panel.close

func arm                        ; 6: starts the timer
	native 5 0 1                ; ms since start
	push startMs
	store
	push 1
	push state
	store

func step                       ; 7: hands over once 1500 ms have passed
	push state
	load
	push 2
	eq
	jz notDone
	ret
notDone:
	push state
	load
	jnz showing
	call arm                    ; init was not called: time from now
	ret
showing:
	native 5 0 1
	push startMs
	load
	sub
	push 1500
	gt
	jz wait
	push 2
	push state
	store
	native 358 0 0              ; Panel.dispose, as native 362 does before loading a UI
	push 1
	push 0
	native 88 2 0               ; ConnectTask.startLogin(false) -> ui_login
wait:
	ret
