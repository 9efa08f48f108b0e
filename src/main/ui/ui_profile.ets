; ui_profile: the player's profile (ProfileScreen, native 615): tabs arena, skills, reputation and
; titles ('*'/'#'). On the titles tab the screen itself sets or clears the title (left soft key
; menu, or OK) and sends 18.40; the server answers 23.38 with the title the player now shows.
; The right soft key closes (unless the screen's title menu took it).
; Build: java tools/EtfAssembler.java src/main/ui src/main/resources/package.ui (all scripts)

stack 64
global screen

func init
	push 1
	push 1                      ; transparent: paint fills its own background
	push 0
	push 0
	native 350 4 0
	native 615 0 1
	native 13 1 1
	push screen
	store

func start

func tick

func advance
	push screen
	load
	native 532 1 0
	push 10
	push 1
	native 1 2 1
	jz keep
	native 358 0 0
	ret
keep:
	push 9                      ; the left soft key is the screen's own, or nothing
	push 1
	native 1 2 0

func paint
	call backdrop
	native 102 0 1
	push screen
	load
	native 531 2 0

func close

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
