; ui_task: the accepted task groups (game menu, 任务). An OptionDialog with a grid (native 538)
; lists the groups the player holds (native 643: their ids), each with its name, "(完成)" once the
; group is done (646), and its reward (645). The hidden "taskdesc:" column holds the group's id:
; resting on a row, GridMenu's tooltip shows TaskGroup.toDisplayText (each task's describe, a
; timed task's time left). Up/down move; the right soft key closes.
; Build: java tools/EtfAssembler.java src/main/ui src/main/resources/package.ui (all scripts)

stack 64
global dlg

func init
	local ids n i names rewards keys labels widths
	push 1                      ; focused
	push 1                      ; transparent: paint fills its own background
	push 0
	push 0                      ; the world is hidden
	native 350 4 0
	native 643 0 1              ; the group ids
	native 13 1 1
	push ids
	store
	push ids
	load
	native 18 1 1
	push n
	store
	push n
	load
	newarray 4
	push names
	store
	push n
	load
	newarray 4
	push rewards
	store
	push n
	load
	newarray 4
	push keys
	store
next:
	push i
	load
	push n
	load
	lt
	jz grid
	push ids
	load
	push i
	load
	aload
	native 646 1 1              ; the name, "(完成)" when done
	push names
	load
	push i
	load
	astore
	push ids
	load
	push i
	load
	aload
	native 645 1 1
	native 7 1 1                ; the reward, as text
	push rewards
	load
	push i
	load
	astore
	push ids
	load
	push i
	load
	aload
	native 7 1 1                ; the id, as text: the taskdesc cell
	push keys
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
grid:
	push 3
	newarray 4
	push labels
	store
	push "任务"
	push labels
	load
	push 0
	astore
	push "奖励"
	push labels
	load
	push 1
	astore
	push "taskdesc:"
	push labels
	load
	push 2
	astore
	push 3
	newarray 3
	push widths
	store
	push -1                     ; the name takes what the others leave
	push widths
	load
	push 0
	astore
	push 50
	push widths
	load
	push 1
	astore
	push -1                     ; no icon
	push "任务"
	push labels
	load
	push widths
	load
	push 0                      ; no money box
	native 538 5 1
	native 13 1 1
	push dlg
	store
	push dlg
	load
	push "任务"
	push names
	load
	push 0                      ; text cells
	push 0
	native 539 5 0
	push dlg
	load
	push "奖励"
	push rewards
	load
	push 0
	push 0
	native 539 5 0
	push dlg
	load
	push "taskdesc:"
	push keys
	load
	push 0
	push 0
	native 539 5 0
	push dlg
	load
	push 0                      ; no left soft key
	push "返回"
	native 546 3 0
	push ids
	load
	free
	push names
	load
	free
	push rewards
	load
	free
	push keys
	load
	free
	push labels
	load
	free
	push widths
	load
	free

func start

func tick

func advance
	push dlg
	load
	native 532 1 0              ; the dialog and its grid read their keys
	push 10
	push 1
	native 1 2 1
	jz idle
	native 358 0 0
idle:

func paint
	call backdrop
	native 102 0 1
	push dlg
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
