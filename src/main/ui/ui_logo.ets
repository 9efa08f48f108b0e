; ui_logo: the boot screen GameView opens first. Shows the title on black for 1.5 s, then
; disposes itself and calls native 88(1, 0), ConnectTask.startLogin, which opens ui_login.
; With the JAD property BaseURL it first asks BaseURL "update?NAME=VERSION&..." (the versions the
; game holds, native 662) for newer files and merges the answered pack into the override pack (663).
; The JAD property OpenWapOnExit sets the setting openWapOnExit (1: exitApp opens the forum URL).
; Build: java tools/EtfAssembler.java src/main/ui src/main/resources/package.ui (all scripts)

stack 64
global startMs state updated    ; state: 0 not timed yet, 1 showing, 2 handed over; updated: 1 done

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
	call update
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
	push updated
	load
	jz wait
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

func update                     ; 8: once, from advance (a wait resumes there)
	local url in n
	push updated
	load
	jnz done
	push "MIDletOpenWapOnExit"
	native 85 1 1               ; JAD property: 1 opens the forum URL at exit
	push url
	store
	push url
	load
	native 12 1 1
	jnz noWap
	push "openWapOnExit"
	push url
	load
	native 6 1 1                ; parseInt
	native 82 2 0               ; Settings.putInt
noWap:
	push "MIDletBaseURL"
	native 85 1 1               ; Settings.getString: the JAD property
	push url
	store
	push url
	load
	native 12 1 1               ; isNull
	jnz finish                  ; no update server named
	push url
	load
	push "update?"
	native 136 2 1
	push url
	store
	native 662 0 1              ; version table: short n, n * (UTF name, short version)
	native 22 1 1               ; DataInputStream over it
	native 13 1 1               ; kept out of the ring while the URL grows
	push in
	store
	push in
	load
	native 25 1 1               ; readShort
	push n
	store
next:
	push n
	load
	jz ask
	push url
	load
	push in
	load
	native 28 1 1               ; readUTF: name
	native 136 2 1
	push "="
	native 136 2 1
	push in
	load
	native 25 1 1               ; readShort: version
	native 140 2 1
	push "&"
	native 136 2 1
	push url
	store
	push n
	load
	push 1
	sub
	push n
	store
	jmp next
ask:
	push in
	load
	free
	push url
	load
	native 92 1 0               ; GET in a ConnectTask (mode 0)
	native 381 0 1              ; wait: 1 fetched, 0 failed
	jz finish
	native 93 0 1               ; the downloaded pack
	native 663 1 0              ; merged into the override pack
finish:
	push 1
	push updated
	store
done:
	ret
