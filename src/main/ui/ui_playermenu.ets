; ui_playermenu: OK beside another player (PlayerCharacter.handleInput). Rows: private chat
; (natives 587, 586), info (asks 18.31 -> 18.32 and shows NetPlayerPanel, native 618), party invite
; (23.5) and leave (23.8). Up/Down (2/8) move, OK/5 chooses, the right soft key goes back.
; Build: java tools/EtfAssembler.java src/main/ui src/main/resources/package.ui (all scripts)

stack 128
global sel target panel

func init                       ; 0
	push 1
	push 1
	push 0
	push 1
	native 350 4 0
	native 274 0 1              ; the player beside us
	push target
	store

func start                      ; 1

func tick                       ; 2

func advance                    ; 3
	push panel
	load
	jz menu
	push panel
	load
	native 532 1 0              ; NetPlayerPanel.tick
	push 10
	push 4
	call key2
	jz stay
	native 358 0 0              ; back to the world
stay:
	ret
menu:
	push 0
	push 13
	call key2
	jz notUp
	push sel
	load
	push 0
	gt
	jz notUp
	push sel
	load
	push 1
	sub
	push sel
	store
notUp:
	push 1
	push 19
	call key2
	jz notDown
	push sel
	load
	push 3
	lt
	jz notDown
	push sel
	load
	push 1
	add
	push sel
	store
notDown:
	push 10
	push 10
	call key2
	jz notBack
	native 358 0 0
	ret
notBack:
	push 4
	push 16
	call key2
	jz done
	push sel
	load
	jnz notChat
	push target
	load
	native 300 1 1              ; its name, from the player list
	push 1
	native 587 2 0
	native 358 0 0
	native 586 0 0              ; ChatForm with the private target set
	ret
notChat:
	push sel
	load
	push 1
	eq
	jz notInfo
	push 18
	push 31
	push target
	load
	call request                ; 18.31: the server answers 18.32
	push target
	load
	native 618 1 1              ; NetPlayerPanel
	native 13 1 1               ; kept past the ring
	push panel
	store
	push panel
	load
	push ""
	push "返回"
	native 546 3 0              ; soft key labels
	ret
notInfo:
	push sel
	load
	push 2
	eq
	jz leave
	push 23
	push 5
	push target
	load
	call request                ; 23.5: invite
	jmp sent
leave:
	push 23
	push 8
	push 0
	call request                ; 23.8: leave the party (the int is unused)
sent:
	native 358 0 0
done:
	ret

func paint                      ; 4
	local g w i y rowH
	native 102 0 1
	push g
	store
	push panel
	load
	jz list
	push g
	load
	push panel
	load
	native 531 2 0              ; NetPlayerPanel.paint
	ret
list:
	native 99 0 1
	push w
	store
	native 133 0 1
	push rowH
	store
	push g
	load
	push 0x203048
	native 96 2 0
	push g
	load
	push 40
	push 60
	push w
	load
	push 80
	sub
	push rowH
	load
	push 6
	mul
	push 8
	add
	native 94 5 0
	push g
	load
	push 0xFFFFFF
	native 96 2 0
	push g
	load
	push target
	load
	native 300 1 1              ; the player's name as the title
	push w
	load
	push 1
	shr
	push 60
	push rowH
	load
	add
	push 33                     ; HCENTER | BOTTOM
	native 95 5 0
	push 0
	push i
	store
row:
	push i
	load
	push 3
	gt
	jnz rowsDone
	push 60
	push rowH
	load
	push i
	load
	push 2
	add
	mul
	add
	push y
	store
	push i
	load
	push sel
	load
	eq
	jz plain
	push g
	load
	push 0x4070C0
	native 96 2 0
	push g
	load
	push 42
	push y
	load
	push rowH
	load
	sub
	push w
	load
	push 84
	sub
	push rowH
	load
	native 94 5 0
plain:
	push g
	load
	push 0xFFFFFF
	native 96 2 0
	push g
	load
	push i
	load
	call rowText
	push 50
	push y
	load
	push 36
	native 95 5 0
	push i
	load
	push 1
	add
	push i
	store
	jmp row
rowsDone:
	ret

func close                      ; 5

func key2                       ; 6: either key slot pressed (consumed)
	param a b
	push a
	load
	push 1
	native 1 2 1
	push b
	load
	push 1
	native 1 2 1
	or
	retv

func request                    ; 7: sends op.sub with one int
	param op sub v
	local p
	push op
	load
	push sub
	load
	native 40 2 1
	push p
	store
	push p
	load
	push v
	load
	native 48 2 0
	push p
	load
	native 63 1 1
	retv

func rowText                    ; 8
	param i
	push i
	load
	jnz r1
	push "私聊"
	retv
r1:
	push i
	load
	push 1
	eq
	jz r2
	push "查看资料"
	retv
r2:
	push i
	load
	push 2
	eq
	jz r3
	push "邀请组队"
	retv
r3:
	push "离开队伍"
	retv
