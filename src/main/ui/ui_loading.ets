; ui_loading: opened by MapManager.changeMap (17.17 to another map) and enterPortal. Through a portal
; (native 324, lastMapId, is its id) it asks the server to use it (17.19: int portal id) and closes
; when the answer, 17.17, opens the next ui_loading. Otherwise it asks for the package of the map
; group (17.16: short group, int saved version, -1 if none; the answer 17.16 holds the package, or
; no bytes when the saved one is current), hands it to native 565 (PackageSaver: loads it, saves or
; reads back the card copy, loads the map) and closes once 564 reports the load done. A failed load
; asks once more for the full package.
; Build: java tools/EtfAssembler.java src/main/ui src/main/resources/package.ui (all scripts)

stack 64
global mode group retried       ; mode: 1 portal asked, 2 package asked, 3 loading, 4 done

func init                       ; 0: Panel.suspend
	local p
	push 1                      ; focused: the world waits
	push 1                      ; transparent: paint draws its own
	push 0
	push 0                      ; hides the world
	native 350 4 0
	push 0
	push 0
	push -1
	native 326 3 0              ; progress = 0
	native 324 0 1              ; portal id, -1 when the server moved us
	push -1
	eq
	jz portal
	push 0
	call request
	ret
portal:
	push 17
	push 19
	native 40 2 1
	push p
	store
	push p
	load
	native 324 0 1
	native 48 2 0
	push p
	load
	native 63 1 1
	push 1
	push mode
	store

func start                      ; 1: every frame
	call step

func tick                       ; 2: a packet arrived
	local pk op sub
	native 64 0 1
	push pk
	store
	push pk
	load
	native 12 1 1
	jz have
	ret
have:
	push pk
	load
	native 41 1 1
	push op
	store
	push pk
	load
	native 39 1 1
	push sub
	store
	push mode
	load
	push 1
	eq
	jz notPortal
	push op
	load
	push 17
	eq
	jz notPortal
	push sub
	load
	push 17
	eq
	jz portalRefused
	call finish                 ; 17.17 goes on to changeMap, which opens the next ui_loading
	ret
portalRefused:
	push sub
	load
	push 19
	eq
	jz notPortal
	push pk
	load
	native 65 1 0
	push 1
	native 568 1 0              ; stay on the map
	call finish
	ret
notPortal:
	push mode
	load
	push 2
	eq
	jz done
	push op
	load
	push 17
	eq
	jz done
	push sub
	load
	push 16
	eq
	jz done
	push pk
	load
	native 65 1 0               ; consumed
	push pk
	load
	native 38 1 1
	jz package
	push 1
	native 568 1 0
	call finish
	ret
package:
	push pk
	load
	native 55 1 1               ; the package bytes
	push group
	load
	push -1                     ; map number: the player's mapKey & 15
	native 565 3 0
	push 3
	push mode
	store
done:
	ret

func advance                    ; 3: every frame on top
	call step

func paint                      ; 4
	local g w h
	native 102 0 1
	push g
	store
	native 99 0 1
	push w
	store
	native 100 0 1
	push h
	store
	push g
	load
	push 0xFFFFFF
	native 96 2 0
	push g
	load
	native 325 0 1
	native 7 1 1                ; progress as text
	push w
	load
	push 1
	shr
	push h
	load
	push 1
	shr
	push 65                     ; HCENTER | BASELINE
	native 95 5 0
	push g
	load
	push "Loading"
	push w
	load
	push 1
	shr
	push h
	load
	push 1
	shr
	push 20
	sub
	push 65
	native 95 5 0

func close                      ; 5

func request                    ; 6: asks for the player's map group, sending the saved version
	param fresh
	local p version
	native 259 0 1
	push 4
	shr
	push group
	store
	push -1
	push version
	store
	push fresh
	load
	jnz ask
	native 585 0 1              ; a memory card
	jz ask
	push group
	load
	native 579 1 1
	push version
	store
ask:
	push 17
	push 16
	native 40 2 1
	push p
	store
	push p
	load
	push group
	load
	native 49 2 0
	push p
	load
	push version
	load
	native 48 2 0
	push p
	load
	native 63 1 1
	push 2
	push mode
	store

func step                       ; 7: waits for PackageSaver
	local st
	push mode
	load
	push 3
	eq
	jnz loading
	ret
loading:
	native 564 0 1
	push st
	store
	push st
	load
	push 1
	eq
	jz failed
	native 128 0 0              ; world messages on
	call finish
	ret
failed:
	push st
	load
	push 2
	eq
	jz wait
	push retried
	load
	jnz wait
	push 1
	push retried
	store
	push 1
	call request
wait:
	ret

func finish                     ; 8
	push 4
	push mode
	store
	native 358 0 0              ; dispose
