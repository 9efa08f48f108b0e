; ui_mating: pet fusion (MatingScreen, native 554 with no list: the held pets). The screen picks a
; recipe the pets allow, then a base pet and a helper of the opposite sex (its own keys; its
; right soft key goes back to the recipes). With both chosen and of opposite sex (state 0; else the
; screen says what is missing), the left soft key sends 21.21 {int recipe, int base pet, int helper
; pet}; an error reply is shown, a good answer plays the fusion (native 571) and, once the new
; player data (16.13) is in, the screen takes the new pet list (native 556). The right soft key on
; the recipes closes.
; Build: java tools/EtfAssembler.java src/main/ui src/main/resources/package.ui (all scripts)

stack 96
global screen fresh

func init
	push 1
	push 1                      ; transparent: paint fills its own background
	push 0
	push 0
	native 350 4 0
	push 0
	push -1
	push "灵兽合成"
	native 554 3 1
	native 13 1 1
	push screen
	store
	push screen
	load
	push 0
	native 556 2 0              ; the recipes these pets allow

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
	push 1                      ; new pets: taken in advance, after MessageDispatcher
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
	push 21
	eq
	land
	jz done
	push p
	load
	native 65 1 0
	push p
	load
	native 38 1 1
	jnz refused
	push screen
	load
	push 1
	native 571 2 0              ; the fusion animation
refused:
	push p
	load
	call answer
done:

func advance
	local state
	push screen
	load
	native 533 1 1              ; 0 pets, 1 animation, 2 recipes
	push state
	store
	push fresh
	load
	push state
	load
	push 1
	eq
	push 0
	eq
	land
	jz ticks
	push 0
	push fresh
	store
	push screen
	load
	push 0
	native 556 2 0
ticks:
	push screen
	load
	native 532 1 0
	push state
	load
	push 2
	eq
	jz pets
	push 10
	push 1
	native 1 2 1
	jz idle
	native 358 0 0
	ret
pets:
	push 9
	push 1
	native 1 2 1
	jz idle
	push state
	load
	jnz idle
	call send
idle:

func paint
	call backdrop
	native 102 0 1
	push screen
	load
	native 531 2 0

func close
	push screen
	load
	native 547 1 0              ; onEnter: drops mating.ani from the cache

func send
	local p ids
	push screen
	load
	native 555 1 1              ; {base, helper}, -1 when not chosen
	push ids
	store
	push ids
	load
	push 0
	aload
	push 0
	lt
	push ids
	load
	push 1
	aload
	push 0
	lt
	lor
	jnz stop
	push ids
	load
	push 0
	aload
	native 285 1 1              ; sex
	push ids
	load
	push 1
	aload
	native 285 1 1
	eq
	jnz stop
	push 21
	push 21
	native 40 2 1
	push p
	store
	push p
	load
	push screen
	load
	native 630 1 1
	native 48 2 0
	push p
	load
	push ids
	load
	push 0
	aload
	native 48 2 0
	push p
	load
	push ids
	load
	push 1
	aload
	native 48 2 0
	push p
	load
	native 63 1 0
stop:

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
