; ui_egg: blessing a pet egg with spirit stones (StoneInsertPanel, native 609, on the first egg in
; the bag: an item with iconFrames 8). Up/down pick the row, '5' puts in the row's stone (the
; first aptitude stone, iconFrames 9, or success stone, iconFrames 16, in the bag), left/right
; set how many; the panel previews the aptitude and the success chance. The left soft key
; commits: 21.22 {int egg, int aptitude stone, int count, int success stone, int count}; the
; answer 21.22 {bool, str} (or error reply) is shown and, once the new player data (16.13) is
; in, the panel is made again on the egg's new values.
; Build: java tools/EtfAssembler.java src/main/ui src/main/resources/package.ui (all scripts)

stack 96
global panel egg left right fresh

func init
	local eggs
	push 1
	push 1                      ; transparent: paint fills its own background
	push 0
	push 0
	native 350 4 0
	push -8
	native 415 1 1
	push eggs
	store
	push eggs
	load
	native 18 1 1
	jnz found
	push "提示"
	push -1
	push "背包里没有宠物蛋"
	push 1
	push 0
	push 0
	native 383 6 0
	push -1
	push egg
	store
	ret
found:
	push eggs
	load
	push 0
	aload
	push egg
	store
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
	push 16
	eq
	push p
	load
	native 39 1 1
	push 13
	eq
	land
	jz mine
	push 1
	push fresh
	store
	ret
mine:
	push p
	load
	native 41 1 1
	push 21
	eq
	push p
	load
	native 39 1 1
	push 22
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
	local ids
	push fresh
	load
	jz keys
	push 0
	push fresh
	store
	call build
keys:
	push panel
	load
	native 532 1 0
	push 10
	push 1
	native 1 2 1
	jnz shut
	push panel
	load
	jnz open
	push 9                      ; no egg: either soft key closes
	push 1
	native 1 2 1
	jz idle
shut:
	native 358 0 0
	ret
open:
	push 16
	push 1
	native 1 2 1
	jz commit
	push panel
	load
	native 533 1 1              ; 0 aptitude row, 1 success row
	jnz success
	push -9
	native 415 1 1
	push ids
	store
	push ids
	load
	native 18 1 1
	jz idle
	push ids
	load
	push 0
	aload
	push left
	store
	push panel
	load
	push left
	load
	native 611 2 0
	ret
success:
	push -16
	native 415 1 1
	push ids
	store
	push ids
	load
	native 18 1 1
	jz idle
	push ids
	load
	push 0
	aload
	push right
	store
	push panel
	load
	push right
	load
	native 610 2 0
	ret
commit:
	push 9
	push 1
	native 1 2 1
	jz idle
	call send
idle:

func paint
	call backdrop
	push panel
	load
	jz none
	native 102 0 1
	push panel
	load
	native 531 2 0
none:

func close

func build                      ; the panel on the egg's current data, no stones in
	push egg
	load
	push 0
	lt
	jz make
	ret
make:
	push egg
	load
	push -1
	push "宠物蛋祝福"
	native 609 3 1
	native 13 1 1
	push panel
	load
	free
	push panel
	store
	push panel
	load
	push "祝福"
	push "返回"
	native 546 3 0
	push -1
	push left
	store
	push -1
	push right
	store

func send
	local p
	push 21
	push 22
	native 40 2 1
	push p
	store
	push p
	load
	push egg
	load
	native 48 2 0
	push p
	load
	push left
	load
	native 48 2 0
	push p
	load
	push panel
	load
	native 612 1 1
	native 48 2 0
	push p
	load
	push right
	load
	native 48 2 0
	push p
	load
	push panel
	load
	native 613 1 1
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
