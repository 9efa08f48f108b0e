; ui_bank: the bank. The grid shows the bank (count -3: PlayerCharacter.buffs up to statPoints
; cells) and the left soft key takes the item under the cursor out; moving along the strip
; ('*'/'#') switches to the bag (count -2), where the left soft key stores it. 22.1 {byte 7 take
; out / 6 store, int id}; the answer 22.1 {bool, str} or the error reply is shown.
; Build: java tools/EtfAssembler.java src/main/ui src/main/resources/package.ui (all scripts)

stack 96
global dlg mode outOpts inOpts

func init
	push 1
	push 1                      ; transparent: paint fills its own background
	push 0
	push 0
	native 350 4 0
	push 2
	newarray 4
	push outOpts
	store
	push "取出"
	push outOpts
	load
	push 0
	astore
	push "存入"
	push outOpts
	load
	push 1
	astore
	push 2
	newarray 4
	push inOpts
	store
	push "存入"
	push inOpts
	load
	push 0
	astore
	push "取出"
	push inOpts
	load
	push 1
	astore
	call build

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
	native 65 1 0
	push p
	load
	call answer
done:

func advance
	push dlg
	load
	native 532 1 0
	push dlg
	load
	native 553 1 1
	jz same
	push 1
	push mode
	load
	sub
	push mode
	store
	call build
	ret
same:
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
	push outOpts
	load
	free
	push inOpts
	load
	free

func build
	push -1
	push "仓库"
	push mode
	load
	jnz bag
	push -3                     ; the bank
	push 0
	push outOpts
	load
	jmp made
bag:
	push -2                     ; the bag
	push 0
	push inOpts
	load
made:
	push 0
	push 1
	push 0
	push 0
	native 634 9 1
	native 13 1 1
	push dlg
	load
	free
	push dlg
	store
	push dlg
	load
	push "确定"
	push "返回"
	native 546 3 0

func act
	local i p
	push dlg
	load
	native 533 1 1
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
	push 7
	push mode
	load
	sub
	native 51 2 0
	push p
	load
	push 500                    ; the bank's ids
	push mode
	load
	push 500
	mul
	sub                         ; 0: the bag's
	native 415 1 1
	push i
	load
	aload
	native 48 2 0
	push p
	load
	native 63 1 0

func answer
	param p
	local text
	push p
	load
	native 42 1 0
	push p
	load
	native 38 1 1
	jz good
	push p
	load
	native 43 1 0
	jmp show
good:
	push p
	load
	native 46 1 0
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
