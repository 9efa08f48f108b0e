; ui_npctask: a task's details (MenuScreen, natives 541-544), opened by the server's 17.15
; "ui_npctask". The 17.14 packets that follow fill it, one row each: int kind, str text, int value.
; Kind -1 is the title; kinds 0 text, 2 money (text = amount), 3 paged text and 6 countdown
; (value = ms) are MenuScreen rows (white); kind 9 ends the list. OK or the right soft key closes.
; Build: java tools/EtfAssembler.java src/main/ui src/main/resources/package.ui (all scripts)

stack 64
global screen ready

func init                       ; 0
	push 1
	push 1
	push 0
	push 0                      ; the screen hides the world
	native 350 4 0

func start                      ; 1

func tick                       ; 2: packets
	local p kind text value
	native 64 0 1
	push p
	store
	push p
	load
	native 41 1 1
	push 17
	eq
	jz done
	push p
	load
	native 39 1 1
	push 14
	eq
	jz done
	push p
	load
	native 43 1 1
	push kind
	store
	push p
	load
	native 47 1 1
	push text
	store
	push p
	load
	native 43 1 1
	push value
	store
	push p
	load
	native 65 1 0               ; consumed
	push kind
	load
	push -1
	eq
	jz row
	push -1
	push text
	load
	native 541 2 1
	native 13 1 1
	push screen
	store
	jmp done
row:
	push kind
	load
	push 9
	eq
	jz item
	push screen
	load
	native 544 1 0              ; layoutItems
	push 1
	push ready
	store
	jmp done
item:
	push screen                 ; addItem(page 0, 0, 1, text, value, 0, kind, white)
	load
	push 0
	push 0
	push 1
	push text
	load
	push value
	load
	push 0
	push kind
	load
	push 0xFFFFFF
	native 543 9 0
done:

func advance                    ; 3: keys
	push ready
	load
	jz end
	push screen
	load
	native 532 1 0
	push 10
	push 1
	native 1 2 1
	push 4
	push 1
	native 1 2 1
	or
	jz end
	push 0
	push ready
	store
	native 358 0 0
end:

func paint                      ; 4
	push ready
	load
	jz none
	native 102 0 1
	push screen
	load
	native 531 2 0
none:

func close                      ; 5
