; ui_playerlist: key '1' in the world. Row 0 opens the chat form (native 586); the other rows are
; the players the server listed (18.7; natives 299-302): OK on one opens a private chat to it
; (native 587). Up/Down (2/8) move, the right soft key closes.
; Build: java tools/EtfAssembler.java src/main/ui src/main/resources/package.ui (all scripts)

stack 128
global sel

func init                       ; 0
	push 1                      ; focused: the world pauses
	push 1                      ; transparent
	push 0
	push 1                      ; the world shows behind
	native 350 4 0

func start                      ; 1

func tick                       ; 2

func advance                    ; 3: keys
	local ids n
	native 299 0 1              ; listed player ids
	push ids
	store
	push ids
	load
	native 18 1 1
	push n
	store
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
	push n
	load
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
	native 358 0 0              ; dispose
	ret
notBack:
	push 4
	push 16
	call key2
	jz done
	push sel
	load
	jz chat
	push ids
	load
	push sel
	load
	push 1
	sub
	aload
	native 300 1 1              ; the player's name
	push 1
	native 587 2 0              ; recent contact, private target
chat:
	native 358 0 0
	native 586 0 0              ; ChatForm
done:
	ret

func paint                      ; 4
	local g w ids n i y rowH
	native 102 0 1
	push g
	store
	native 99 0 1
	push w
	store
	native 133 0 1
	push rowH
	store
	native 299 0 1
	push ids
	store
	push ids
	load
	native 18 1 1
	push n
	store
	push g
	load
	push 0x203048
	native 96 2 0
	push g
	load
	push 16
	push 30
	push w
	load
	push 32
	sub
	push n
	load
	push 2
	add
	push rowH
	load
	mul
	push 8
	add
	native 94 5 0               ; the box
	push g
	load
	push 0xFFFFFF
	native 96 2 0
	push g
	load
	push "玩家列表"
	push w
	load
	push 1
	shr
	push 30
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
	push n
	load
	gt
	jnz rowsDone
	push 30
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
	push 18
	push y
	load
	push rowH
	load
	sub
	push w
	load
	push 36
	sub
	push rowH
	load
	native 94 5 0               ; the cursor bar
	push g
	load
	push 0xFFFFFF
	native 96 2 0
plain:
	push g
	load
	push i
	load
	jnz player
	push "[公共聊天]"
	jmp text
player:
	push ids
	load
	push i
	load
	push 1
	sub
	aload
	call label
text:
	push 24
	push y
	load
	push 36                     ; LEFT | BOTTOM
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

func label                      ; 7: "name" or "name (离线)" from the list entry's status
	param id
	push id
	load
	native 302 1 1
	jnz on
	push id
	load
	native 300 1 1
	push " (离线)"
	native 136 2 1
	retv
on:
	push id
	load
	native 300 1 1
	retv
