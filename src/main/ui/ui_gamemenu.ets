; ui_gamemenu: the hub the left soft key opens outside battle (GameView.handleKeys). A Menu
; (native 530) over the world; OK, the left soft key or a digit opens the screen of that row in
; place of this one (native 362); the right soft key closes. The last row leaves the game:
; native 88(0, _) sets ConnectTask.cancelled, which ends GameView's loop.
; Build: java tools/EtfAssembler.java src/main/ui src/main/resources/package.ui (all scripts)

stack 64
global menu names items

func init
	push 1                      ; focused: the world waits
	push 1                      ; transparent
	push 0
	push 1                      ; the world shows behind
	native 350 4 0
	push 9
	newarray 4
	push items
	store
	push "宠物"
	push 0
	call label
	push "背包"
	push 1
	call label
	push "商店"
	push 2
	call label
	push "仓库"
	push 3
	call label
	push "灵兽合成"
	push 4
	call label
	push "宠物蛋祝福"
	push 5
	call label
	push "个人资料"
	push 6
	call label
	push "任务"
	push 7
	call label
	push "退出游戏"
	push 8
	call label
	push 8
	newarray 4
	push names
	store
	push "ui_pet"
	push 0
	call name
	push "ui_bag"
	push 1
	call name
	push "ui_shop"
	push 2
	call name
	push "ui_bank"
	push 3
	call name
	push "ui_mating"
	push 4
	call name
	push "ui_egg"
	push 5
	call name
	push "ui_profile"
	push 6
	call name
	push "ui_task"
	push 7
	call name
	push "菜单"
	push 0
	push items
	load
	push 0
	push 0
	native 530 5 1              ; new Menu(title, no parent, items, no key icons, left)
	native 13 1 1               ; retain
	push menu
	store
	push items
	load
	free

func start

func tick

func advance
	local sel
	push 10
	push 1
	native 1 2 1                ; right soft key: close
	jz open
	native 358 0 0
	ret
open:
	push menu
	load
	native 532 1 0              ; Menu.tick: keys
	push menu
	load
	native 533 1 1              ; chosen row or -1
	push sel
	store
	push sel
	load
	push 0
	lt
	jz chosen
	ret
chosen:
	push sel
	load
	push 8
	eq
	jz screen
	push 0
	push 0
	native 88 2 0               ; exit the game
	native 358 0 0
	ret
screen:
	push names
	load
	push sel
	load
	aload
	push 1
	native 362 2 0              ; dispose this, open that

func paint
	native 102 0 1
	push menu
	load
	native 531 2 0

func close
	push names
	load
	free

func label                      ; items[i] = s
	param s i
	push s
	load
	push items
	load
	push i
	load
	astore

func name
	param s i
	push s
	load
	push names
	load
	push i
	load
	astore
