; ui_shop: the shop. Opens by asking 22.2 for the goods (22.2 {bytes: short n, n x ItemInfo, each
; with its price as a requirement: kind 0 money, 1 items, 2 reputation, 3 魔晶石, 4 点券}); the
; grid shows them with their prices (ItemGrid tradeMode 1) and the money box. Moving along the
; strip ('*'/'#') switches to selling from the bag (tradeMode -1: a quarter of the price) and back.
; OK shows the item's details. The left soft key buys or sells the item under the cursor: 22.1
; {byte 5 buy / 4 sell, int id}; the answer 22.1 {bool, str} or the error reply (no money, paid
; currency unpaid) is shown.
; Build: java tools/EtfAssembler.java src/main/ui src/main/resources/package.ui (all scripts)

stack 96
global dlg goods mode buyOpts sellOpts

func init
	push 1
	push 1                      ; transparent: paint fills its own background
	push 0
	push 0
	native 350 4 0
	push 2
	newarray 4
	push buyOpts
	store
	push "购买"
	push buyOpts
	load
	push 0
	astore
	push "出售"
	push buyOpts
	load
	push 1
	astore
	push 2
	newarray 4
	push sellOpts
	store
	push "出售"
	push sellOpts
	load
	push 0
	astore
	push "购买"
	push sellOpts
	load
	push 1
	astore
	push 0
	newarray 4
	push goods
	store
	call build
	push 22
	push 2
	native 40 2 1
	native 63 1 0               ; ask for the goods

func start

func tick
	local p op
	native 64 0 1
	push p
	store
	push p
	load
	native 41 1 1
	push 22
	eq
	jz done
	push p
	load
	native 39 1 1
	push op
	store
	push p
	load
	native 65 1 0
	push op
	load
	push 2
	eq
	jz answer
	push p
	load
	call load
	ret
answer:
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
	native 553 1 1              ; moved along the strip: the other mode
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
	push 4
	push 1
	native 1 2 1
	jz buy
	push dlg
	load
	native 653 1 0              ; OK: the item's details in the tooltip, or the price again
buy:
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
	push goods
	load
	free
	push buyOpts
	load
	free
	push sellOpts
	load
	free

func build                      ; the dialog of the current mode
	push mode
	load
	jnz selling
	push -1
	push "商店"
	push -1                     ; as many cells as goods
	push goods
	load
	push buyOpts
	load
	push 0
	push 1
	push 1                      ; buying: prices
	push 0
	native 634 9 1
	jmp keep
selling:
	push -1
	push "商店"
	push -2                     ; the bag
	push 0
	push sellOpts
	load
	push 0
	push 1
	push -1                     ; selling: a quarter of the price
	push 0
	native 634 9 1
keep:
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

func load                       ; 22.2: the goods, read into ItemInfo objects
	param p
	local in n i
	push p
	load
	native 42 1 0
	push p
	load
	native 55 1 1
	native 22 1 1
	native 13 1 1
	push in
	store
	push in
	load
	native 25 1 1
	push n
	store
	push goods
	load
	free
	push n
	load
	newarray 4
	push goods
	store
next:
	push i
	load
	push n
	load
	lt
	jz read
	push in
	load
	native 635 1 1
	push goods
	load
	push i
	load
	astore
	push i
	load
	push 1
	add
	push i
	store
	jmp next
read:
	push in
	load
	free
	push mode
	load
	jnz stay
	call build
stay:

func act
	local i p id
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
	push mode
	load
	jnz sell
	push goods
	load
	push i
	load
	aload
	native 514 1 1
	push id
	store
	jmp send
sell:
	push 0
	native 415 1 1
	push i
	load
	aload
	push id
	store
send:
	push 22
	push 1
	native 40 2 1
	push p
	store
	push p
	load
	push 5
	push mode
	load
	sub
	native 51 2 0
	push p
	load
	push id
	load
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
