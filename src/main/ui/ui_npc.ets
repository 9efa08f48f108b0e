; ui_npc: an NPC conversation, opened by the server's 17.15 "ui_npc" answering 17.14. The next
; 17.14 from the server fills it: int npcId, str text, String[] options, str hint. It shows the
; NPC's picture, name and text with the options (StatusPanel, native 537). Choosing option i sends
; 17.14(npcId, i + 1, 0); the right soft key leaves without an answer. The hint ("" none) is set
; over the map when the panel closes.
; Build: java tools/EtfAssembler.java src/main/ui src/main/resources/package.ui (all scripts)

stack 64
global panel npcId hint

func init                       ; 0: the world stays visible behind and waits
	push 1
	push 1
	push 0
	push 1
	native 350 4 0

func start                      ; 1

func tick                       ; 2: packets
	local p t o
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
	push npcId
	store
	push p
	load
	native 47 1 1
	push t
	store
	push p
	load
	native 57 1 1
	push o
	store
	push p
	load
	native 47 1 1
	native 13 1 1
	push hint
	store
	push npcId
	load
	push t
	load
	push o
	load
	push 0
	native 537 4 1
	native 13 1 1
	push panel
	store
	push p
	load
	native 65 1 0               ; consumed
done:

func advance                    ; 3: keys, on top
	local sel
	push panel
	load
	jz end
	push panel
	load
	native 532 1 0
	push panel
	load
	native 533 1 1
	push sel
	store
	push sel
	load
	push 0
	lt
	jnz noPick
	push sel
	load
	push 1
	add
	call answer
	call leave
	jmp end
noPick:
	push 10
	push 1
	native 1 2 1                ; right soft key
	jz end
	call leave
end:

func paint                      ; 4
	push panel
	load
	jz none
	native 102 0 1
	push panel
	load
	native 531 2 0
none:

func close                      ; 5

func answer                     ; 6: 17.14(npcId, option, 0)
	param opt
	local p
	push 17
	push 14
	native 40 2 1
	push p
	store
	push p
	load
	push npcId
	load
	native 48 2 0
	push p
	load
	push opt
	load
	native 51 2 0
	push p
	load
	push 0
	native 48 2 0
	push p
	load
	native 63 1 0

func leave                      ; 7
	push hint
	load
	native 664 1 0
	push 0
	push panel
	store
	native 358 0 0
