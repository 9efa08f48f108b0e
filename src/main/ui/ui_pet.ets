; ui_pet: the player's pets (PetPanel, native 550 with no list: the held pets). '*'/'#' change
; tab, left/right the pet. The left soft key offers 出战 / 跟随: native 291 sets the battle pet
; (or the follower) and 21.20 {int battle, int second, int follower; -2 unchanged} tells the
; server, whose answer 21.20 {bool, str} (or error reply) is shown.
; Build: java tools/EtfAssembler.java src/main/ui src/main/resources/package.ui (all scripts)

stack 96
global panel opts choosing last ids

func init
	push 1
	push 1                      ; transparent: paint fills its own background
	push 0
	push 0
	native 350 4 0
	push 0                      ; the held pets
	push 0                      ; tab 0
	push 0                      ; first pet
	native 550 3 1
	native 13 1 1
	push panel
	store
	native 287 0 1              ; held pet ids, in the panel's order (choosing re-sorts the list)
	native 13 1 1
	push ids
	store
	push panel
	load
	push "设置"
	push "返回"
	native 546 3 0
	push 3
	newarray 4
	push opts
	store
	push "出战"
	push opts
	load
	push 0
	astore
	push "跟随"
	push opts
	load
	push 1
	astore
	push "取消"
	push opts
	load
	push 2
	astore

func start

func tick
	local p
	native 64 0 1
	push p
	store
	push p
	load
	native 41 1 1
	push 21
	eq
	push p
	load
	native 39 1 1
	push 20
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
	local v
	push choosing               ; the choice box reports row + 1 while it is up, then 0
	load
	jz free
	native 385 0 1
	push v
	store
	push v
	load
	jz picked
	push v
	load
	push last
	store
	ret
picked:
	push 0
	push choosing
	store
	push last
	load
	call choose
	ret
free:
	push panel
	load
	native 532 1 0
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
	push "灵兽"
	push -1
	push "设为出战灵兽或跟随灵兽"
	push 7                      ; three options
	push opts
	load
	push 0
	native 384 6 0
	push 1
	push choosing
	store
idle:

func paint
	call backdrop
	native 102 0 1
	push panel
	load
	native 531 2 0

func close
	push opts
	load
	free
	push ids
	load
	free

func choose                     ; 1 battle, 2 follower, 3 cancel
	param row
	local id p
	push row
	load
	push 3
	eq
	jz pick
	ret
pick:
	push ids                    ; the pet the panel shows
	load
	push panel
	load
	native 533 1 1
	aload
	push id
	store
	push 21
	push 20
	native 40 2 1
	push p
	store
	push row
	load
	push 1
	eq
	jz follow
	push id
	load
	push -2
	push -2
	native 291 3 0
	push p
	load
	push id
	load
	native 48 2 0
	push p
	load
	push -2
	native 48 2 0
	push p
	load
	push -2
	native 48 2 0
	jmp send
follow:
	push -2
	push -2
	push id
	load
	native 291 3 0
	push p
	load
	push -2
	native 48 2 0
	push p
	load
	push -2
	native 48 2 0
	push p
	load
	push id
	load
	native 48 2 0
send:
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
