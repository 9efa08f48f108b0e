; ui_bag: the bag ('3', or the game menu). An OptionDialog (native 634) around the bag grid
; (ItemGrid, count -2: PlayerCharacter.bagItems up to bagSize cells) with the money box; '*'/'#'
; pick the action on the strip, the left soft key applies it to the item under the cursor:
; 22.1 {byte action 1 use / 2 equip / 3 drop, int itemId}. The answer 22.1 {bool ok, str text}
; (or an error reply) is shown; the stand-in then sends the player again (16.13).
; Build: java tools/EtfAssembler.java src/main/ui src/main/resources/package.ui (all scripts)

stack 96
global dlg opts

func init
	push 1                      ; focused
	push 1                      ; transparent: paint fills its own background
	push 0
	push 0                      ; the world is hidden
	native 350 4 0
	push 3
	newarray 4
	push opts
	store
	push "使用"
	push opts
	load
	push 0
	astore
	push "装备"
	push opts
	load
	push 1
	astore
	push "丢弃"
	push opts
	load
	push 2
	astore
	push -1                     ; no icon
	push "背包"
	push -2                     ; the bag
	push 0
	push opts
	load
	push 0
	push 1                      ; money box
	push 0                      ; no prices
	push 0
	native 634 9 1
	native 13 1 1
	push dlg
	store
	push dlg
	load
	push "确定"
	push "返回"
	native 546 3 0

func start

func tick
	local p
	native 64 0 1
	push p
	store
	push p
	load
	native 41 1 1
	push 22
	eq
	push p
	load
	native 39 1 1
	push 1
	eq
	land
	jz done
	push p
	load
	native 65 1 0               ; consumed
	push p
	load
	call answer
done:

func advance
	push dlg
	load
	native 532 1 0              ; the dialog and its grid read their keys
	push 10
	push 1
	native 1 2 1
	jz keep
	native 358 0 0
	ret
keep:
	push 9
	push 1
	native 1 2 1
	jz idle
	call act
idle:

func paint
	call backdrop
	native 102 0 1
	push dlg
	load
	native 531 2 0

func close
	push opts
	load
	free

func act                        ; sends the chosen action for the item under the cursor
	local i p
	push dlg
	load
	native 533 1 1              ; cell index, -1 on an empty cell
	push i
	store
	push i
	load
	push 0
	lt
	jz item
	ret
item:
	push 22
	push 1
	native 40 2 1
	push p
	store
	push p
	load
	push dlg
	load
	native 553 1 1              ; strip choice 0..2
	push 1
	add
	native 51 2 0
	push p
	load
	push 0
	native 415 1 1              ; ids of the bag items, in grid order
	push i
	load
	aload
	native 48 2 0
	push p
	load
	native 63 1 0               ; send

func answer                     ; shows a 22.1 answer or error reply
	param p
	local text
	push p
	load
	native 42 1 0               ; read from the start
	push p
	load
	native 38 1 1               ; error reply: int code, str text
	jz good
	push p
	load
	native 43 1 0               ; skip the code
	jmp show
good:
	push p
	load
	native 46 1 0               ; skip ok
show:
	push p
	load
	native 47 1 1
	push text
	store
	push "提示"
	push -1
	push text
	load
	push 1
	push 0
	push 0
	native 383 6 0

func backdrop                   ; the panel is opened transparent: a plain dark background
	local g
	native 102 0 1
	push g
	store
	push g
	load
	push 0x203048
	native 96 2 0
	push g
	load
	push 0
	push 0
	native 99 0 1
	native 100 0 1
	native 94 5 0
