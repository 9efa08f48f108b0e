; ui_login: account name and password, open the session, log in, then choose, create or delete a
; character in CharacterSelectScreen and enter the game.
; Packets (the stand-in answers them): 16.1 login (str name, str password), 16.3 create (str name,
; byte gender), 16.4 delete (int index), 16.5 enter (int index); 16.2 brings the characters
; (String[] names, int[] genders, String[] regions, int[] levels); an error reply (category bit 0:
; int code, str text) comes back under the request's own code and is shown in a message box.
; After 16.5 the server sends 16.11 and 16.13 (MessageDispatcher loads the player); this panel
; closes on 16.13.
; Keys: form: Up/Down move, digits type, OK opens the phone's editor (name), left soft key logs in.
; List: Up/Down choose an action, Left/Right a character, OK does it. Create: Up/Down rows,
; Left/Right gender, OK on the name row types the name, left soft key creates, right soft key back.
; Build: java tools/EtfAssembler.java src/main/ui src/main/resources/package.ui (all scripts)

stack 128
global state menu nameF passF keepF sel nameMenu nameIn
; state: 0 login form, 1 waiting for 16.2, 2 character list, 3 create form, 4 typing the new name,
; 5 waiting for 16.2 after create/delete, 6 entering the game

func init                       ; 0
	local d
	push "loginAccount"
	native 78 1 1               ; RMS: name, password (UTF); none kept: the natives below answer 0
	native 22 1 1
	push d
	store
	push "loginName"
	push d
	load
	native 28 1 1
	native 83 2 0
	push "loginPass"
	push d
	load
	native 28 1 1
	native 83 2 0
	push 1
	push 0                      ; not transparent: the panel paints its background
	push 0
	push 0
	native 350 4 0              ; Panel.open
	push "帐号登录"
	push 0
	push 3
	push 1
	push 0
	native 398 5 1              ; ListMenu(title, scrollTo, rows, cols, scrollable) as the overlay
	native 13 1 1
	push menu
	store
	push menu
	load
	push "帐号"
	push "loginName"
	native 85 1 1               ; remembered name, "" if none
	push 1
	push 16
	push 0
	native 399 6 1              ; TextInputScreen(menu, name, text, row, maxLen, flags)
	native 13 1 1
	push nameF
	store
	push menu
	load
	push "密码"
	push "loginPass"
	native 85 1 1
	push 2
	push 16
	push 0x20                   ; masked
	native 399 6 1
	native 13 1 1
	push passF
	store
	push menu
	load
	push "keep"
	push "记住密码"
	push 3
	push "loginPass"
	native 85 1 1
	native 137 1 1
	push 0
	gt
	push 16
	shl
	push 4
	or                          ; 4 toggles; 0x10000 ticked: a password was kept
	native 400 5 1              ; CheckBox; also lays the menu out
	native 13 1 1
	push keepF
	store

func start                      ; 1

func tick                       ; 2: one received packet
	call onPacket

func advance                    ; 3
	call step

func paint                      ; 4
	local g
	native 102 0 1
	push g
	store
	push state
	load
	push 2
	lt
	jz list
	push g
	load
	push "左软键: 登录"
	call hint
	push menu
	load
	push g
	load
	native 405 2 0              ; paint the login form
	ret
list:
	push sel
	load
	native 12 1 1
	jnz done
	push g
	load
	push sel
	load
	native 531 2 0              ; CharacterSelectScreen.paint
	push state
	load
	push 4
	eq
	jz done
	push g
	load
	push "左软键: 确定"
	call hint
	push nameMenu
	load
	push g
	load
	native 405 2 0
done:
	ret

func close                      ; 5

func hint                       ; 6: text at the bottom of the screen
	param g text
	push g
	load
	push 11
	native 558 1 1              ; palette text colour
	native 96 2 0
	push g
	load
	push text
	load
	push 4
	native 100 0 1
	push 4
	sub
	push 36                     ; BOTTOM | LEFT
	native 95 5 0

func step                       ; 7: keys, per state
	local r
	push state
	load
	jnz notForm
	push 9
	push 1
	native 1 2 1
	jz out
	call login
	ret
notForm:
	push state
	load
	push 2
	eq
	jz notList
	push sel
	load
	native 532 1 0              ; tick: keys, menu
	push sel
	load
	native 533 1 1              ; picked action, -1 none
	push r
	store
	push r
	load
	jnz notEnter
	push 5
	call sendIndex
	push 6
	push state
	store
	ret
notEnter:
	push r
	load
	push 1
	eq
	jz notCreate
	push 0
	push nameIn
	store
	push sel
	load
	push 1
	native 576 2 0              ; setMode(1): the creation form
	push sel
	load
	push "创建"
	push "返回"
	native 546 3 0              ; soft key labels
	push 3
	push state
	store
	ret
notCreate:
	push r
	load
	push 2
	eq
	jz out
	push 4
	call sendIndex
	push 5
	push state
	store
	ret
notList:
	push state
	load
	push 3
	eq
	jz notCreateForm
	push sel
	load
	native 532 1 0
	push 9
	push 1
	native 1 2 1
	jz noCreate
	call create
	ret
noCreate:
	push 10
	push 1
	native 1 2 1
	jz noBack
	call backToList
	ret
noBack:
	push sel
	load
	native 533 1 1              ; form row
	push 4
	eq
	jz out
	push 4
	push 1
	native 1 2 1
	jz out
	push "角色名称"
	push 0
	push 1
	push 1
	push 0
	native 398 5 1
	native 13 1 1
	push nameMenu
	store
	push nameMenu
	load
	push "名称"
	push ""
	push 1
	push 12
	push 0
	native 399 6 1
	native 13 1 1
	push nameIn
	store
	push nameMenu
	load
	push "x"
	push "左软键: 确定"
	push 2
	push 0x1000000              ; only lays the menu out
	native 400 5 1
	push 4
	push state
	store
	ret
notCreateForm:
	push state
	load
	push 4
	eq
	jz out
	push 9
	push 1
	native 1 2 1
	jz out
	push sel
	load
	push nameIn
	load
	native 408 1 1
	native 577 2 0              ; setNewName
	native 404 0 0              ; no overlay while the form has the keys
	push 3
	push state
	store
out:
	ret

func login                      ; 8: open the session, send 16.1
	local p
	push 1
	push state
	store
	push "MIDletServer"
	native 85 1 1               ; JAD property Server
	native 91 1 0               ; ConnectTask mode 1: open the session
	native 381 0 1              ; wait: 1 open, 0 failed
	jnz connected
	push "提示"
	push 0
	push "无法连接服务器"
	push 1
	push 0
	push 0
	native 383 6 0
	push 0
	push state
	store
	ret
connected:
	push 16
	push 1
	native 40 2 1
	push p
	store
	push p
	load
	push nameF
	load
	native 408 1 1
	native 50 2 0
	push p
	load
	push passF
	load
	native 408 1 1
	native 50 2 0
	push p
	load
	native 63 1 0               ; send
	push "loginName"
	push nameF
	load
	native 408 1 1
	native 83 2 0               ; remember the name
	push keepF
	load
	native 411 1 1              ; remember the password only when asked
	jz forget
	push "loginPass"
	push passF
	load
	native 408 1 1
	native 83 2 0
	jmp keep
forget:
	push "loginPass"
	push ""
	native 83 2 0
keep:
	native 23 0 1               ; keep both in RMS, read back by init
	push p
	store
	push p
	load
	push "loginName"
	native 85 1 1
	native 31 2 0
	push p
	load
	push "loginPass"
	native 85 1 1
	native 31 2 0
	push "loginAccount"
	push p
	load
	native 37 1 1
	native 79 2 0

func sendIndex                  ; 9: 16.<sub> with the selected character's index
	param sub
	local p
	push 16
	push sub
	load
	native 40 2 1
	push p
	store
	push p
	load
	push sel
	load
	native 575 1 1
	native 48 2 0
	push p
	load
	native 63 1 0

func create                     ; 10: 16.3 name, gender
	local p
	push 16
	push 3
	native 40 2 1
	push p
	store
	push p
	load
	push nameIn
	load
	native 12 1 1
	jnz noName
	push nameIn
	load
	native 408 1 1
	jmp named
noName:
	push ""
named:
	native 50 2 0
	push p
	load
	push sel
	load
	native 581 1 1              ; gender
	native 51 2 0
	push p
	load
	native 63 1 0
	push 5
	push state
	store

func backToList                 ; 11
	push sel
	load
	push 0
	native 576 2 0
	push sel
	load
	push 0
	push 0
	native 546 3 0
	push 2
	push state
	store

func onPacket                   ; 12
	local p op sub n i names genders regions levels
	native 64 0 1
	push p
	store
	push p
	load
	native 12 1 1
	jnz out
	push p
	load
	native 41 1 1
	push 16
	eq
	jz out
	push p
	load
	native 39 1 1
	push sub
	store
	push sub
	load
	push 13
	eq
	jz notPlayer
	native 404 0 0              ; 16.13: the player is loaded, this panel is done
	native 358 0 0
	ret
notPlayer:
	push p
	load
	native 38 1 1
	jz notError
	push p
	load
	native 65 1 0               ; consumed
	push p
	load
	native 43 1 0               ; code
	push "提示"
	push 0
	push p
	load
	native 47 1 1               ; text
	push 1
	push 0
	push 0
	native 383 6 0
	push sub
	load
	push 1
	eq
	jz notLogin
	push 0                      ; login refused: back to the form
	push state
	store
	ret
notLogin:
	push sub
	load
	push 3
	eq
	jz toList
	push 3                      ; creation refused: stay in the form
	push state
	store
	ret
toList:
	call backToList
	ret
notError:
	push sub
	load
	push 2
	eq
	jz out
	push p
	load
	native 65 1 0
	push p
	load
	native 57 1 1
	push names
	store
	push p
	load
	native 53 1 1
	push genders
	store
	push p
	load
	native 57 1 1
	push regions
	store
	push p
	load
	native 53 1 1
	push levels
	store
	push sel
	load
	native 12 1 1
	jnz fresh
	push sel
	load
	free
fresh:
	native 573 0 1              ; new CharacterSelectScreen
	native 13 1 1
	push sel
	store
	native 404 0 0              ; the form's menu is no longer the overlay
	push names
	load
	native 18 1 1
	push n
	store
	push 0
	push i
	store
loop:
	push i
	load
	push n
	load
	lt
	jz filled
	push sel
	load
	push names
	load
	push i
	load
	aload
	push genders
	load
	push i
	load
	aload
	push regions
	load
	push i
	load
	aload
	push levels
	load
	push i
	load
	aload
	native 574 5 0              ; addCharacter(name, gender, region, level)
	push i
	load
	push 1
	add
	push i
	store
	jmp loop
filled:
	push 2
	push state
	store
out:
	ret
