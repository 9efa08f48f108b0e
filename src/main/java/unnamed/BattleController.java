/*
 * Runs the client side of a turn-based battle. Static fields hold both teams' units, the loaded
 * sprite sheets, the current round's BattleActions and a sliding message strip, and one instance
 * runs a phase machine for menus and target picking. Unit lists arrive through readState or
 * loadBattle, and each round's flags and actions arrive through readSnapshot. update and render
 * are called every frame and branch on phase. Each choice goes out from commitAction as request
 * 20/5, and the controller then waits in phase 5 until a snapshot moves it to phase 9 playback.
 * exitBattle resets the player, evicts cached sheets and clears instance.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class BattleController {
    /**
     * Rest position of the message strip, fully above the screen: two text lines plus 13 more
     * pixels. With a lineHeight of 16 this is -45. It is computed once, when the class loads.
     */
    public static int messageRestY = -(ConnectTask.lineHeight << 1) - 13;
   /**
    * BattleActions of the current round. setBattleState replaces the Vector for every snapshot,
    * and tickRound plays the entries back.
    */
   public static Vector effects = new Vector();
   public static Vector pendingEvents = new Vector();
   /**
    * -1 means no battle. enter sets 0, which makes startSession ask the server for a battle; any
    * other value is a running battle sent by the server.
    */
   public static int battleMode = -1;
   public static byte battleFlag = 0;
   /**
    * Echoed as the first field of every action packet sent by commitAction.
    */
   public static short battleLevel;
   public static Npc battleNpc;
   /**
    * Entry i is built from playerIds[i], so an index into playerIds also locates the unit and its
    * screen slot.
    */
   public static Pet[] playerUnits;
   public static Pet[] enemyUnits;
   public static int[] playerIds;
   public static int[] enemyIds;
   public static Animation attackAnim;
   public static Animation defendAnim;
   public static SpriteSheet numberFont;
   public static SpriteSheet textFont;
   public static CompositeSprite physCastAnim;
   public static CompositeSprite addCastAnim;
   public static CompositeSprite magicCastAnim;
   public static CompositeSprite physHitAnim;
   public static CompositeSprite addHitAnim;
   public static CompositeSprite magicHitAnim;
   /**
    * -1 until the server sends it. 0 lets the player switch auto battle on and 1 means it is on;
    * any other value makes the auto entry show the refusal dialog.
    */
   public static byte autoBattle = -1;
   /**
    * Bit 1 forbids items in this battle; handleMainMenuInput checks it.
    */
   public static short battleRules = 0;
   /**
    * Current top edge of the strip. updateMessages slides it between messageRestY and 0.
    */
   public static int messageY = messageRestY;
   public static SpriteSheet battleBackground;
   /**
    * 0 hidden, 1 sliding in or shown, 2 sliding out.
    */
   public static byte messageState = 0;
   /**
    * Each entry is an Object[] of {text, Long time when added}.
    */
   public static Vector messages = new Vector();
   public static BattleScreen arenaScreen = null;

   /**
    * 0 loading, 1 menu fanning out, 2 menu input, 3 target choice, 4 reset turns, 5 waiting for
    * the server, 8 item menu, 9 round playback, 10 skill menu.
    */
   public byte phase;
   /**
    * Set by enter, or by readState when none exists; exitBattle sets it back to null.
    */
   public static BattleController instance = null;
   private String[] mainMenu;
   private String[] fightMenu;
   private String[] commandMenu;
   private String[] currentMenu;
   private int menuCursor;
   /**
    * Horizontal centres of the currentMenu entries. resetMenuPositions rebuilds the array and
    * animateMenu spreads its values.
    */
   private int[] menuX;
   /**
    * Six screen slots: 0-2 hold player units and 3-5 hold enemy units, as placeUnitSprites uses
    * them.
    */
   private int[] iconX;
   private int[] iconY;
   private ItemInfo[] itemList;
   private OptionDialog itemMenu;
   /**
    * Parallel to skillEnabled. Both are built by openSkillMenu, and skillEnabled is refilled every
    * frame in phase 10.
    */
   private int[] skillIds;
   private boolean[] skillEnabled;
   private OptionDialog skillMenu;
   /**
    * Set when a usable skill is confirmed and read when the skill menu next reports ready; it
    * tells confirm apart from back.
    */
   private boolean skillPending = false;
   /**
    * These strings are both the text shown and the keys that labelToFrame and handleMainMenuInput
    * match with equals.
    */
   private static String autoLabel = "\u81ea\u52a8";
   private static String groupLabel = "\u7fa4\u4f53";
   private static String singleLabel = "\u5355\u4f53";
   private static String fleeLabel = "\u9003\u8dd1";
   private static String attackLabel = "\u8fdb\u653b";
   private static String saveLabel = "\u4fdd\u547d";
   private static String strikeLabel = "\u653b\u51fb";
   private static String skillLabel = "\u6280\u80fd";
   private static String itemLabel = "\u9053\u5177";
   private static String defendLabel = "\u9632\u5fa1";
   /**
    * Action codes written as the action field of request 20/5.
    */
   private static int attackMode = 1;
   private static int saveMode = 2;
   private static int strikeMode = 3;
   private static int skillMode = 4;
   private static int itemMode = 5;
   private static int defendMode = 6;
   private static int hiddenMode = 7;
   private static int fleeMode = 8;
   private static int panelHeight = 54;
   /**
    * animateMenu spreads entries until neighbours are this many pixels apart, stepping by
    * rowNudge.
    */
   private static int minRowGap = 25;
   /**
    * Bottom line that every menu icon is drawn up from.
    */
   private static int menuBaseY = 100;
   private static int rowNudge = 18;
   /**
    * Ticks since the last snapshot. Actions start when their delay equals it.
    */
   private int roundCount = 0;
   /**
    * First playerIds index that findNextActiveUnit examines.
    */
   private int resumeIndex;
   /**
    * Index into playerIds of the unit whose command is being chosen, or -1 for none; commitAction
    * then writes -1 as the actor.
    */
   private int actorIndex;
   /**
    * Set for capture items (iconFrames 5) so that target confirmation checks visibility and level.
    * findNextActiveUnit clears it.
    */
   private boolean captureMode = false;
   private boolean exitPending = false;
   /**
    * Lets units with flag bit 1 be targeted; only subtype 3 skills set it.
    */
   private boolean allowSpecial = false;
   private boolean initialized = false;
   private int selectedSkill;
   /**
    * One of the action codes above, sent by commitAction.
    */
   private int pendingAction;
   /**
    * Index into targetIds, or -1 when the action has no target.
    */
   private int targetIndex;
   private int[] targetIds;
    /**
     * Read from each snapshot. When it is set, the end of playback calls exitBattle.
     */
    private boolean autoMode = false;
    private int animFrame = -1;
    /**
     * Skill ids that the latest snapshot marks as unusable. The skill menu disables them and
     * refuses to confirm them.
     */
    public int[] excludedIds;

    /**
     * Mode 0 plus a fresh controller makes startSession send request 20/1 with this NPC's id.
     */
    public static void enter(Npc npc) {
        battleNpc = npc;
        battleMode = 0;
        UiManager.closeUi();
        ConnectTask.resetKeys(); // the walk into the monster must not move the battle menu
        instance = new BattleController();
    }

    public static void addMessage(String text) {
        // The timestamp lets updateMessages drop the entry five seconds later.
        Object[] entry = new Object[]{text, new Long(System.currentTimeMillis())};
        messages.addElement(entry);
    }

    /**
     * Draws the strip only while it is not hidden, then fills it from the newest message
     * backwards.
     */
    public static void renderMessages(Graphics g) {
        if (messageState != 0) {
            int fillColor = 11612202;
            int lineColor = 8398617;
            g.setColor(fillColor);
            g.fillRect(0, messageY, GameView.screenWidth, ConnectTask.lineHeight << 1);
            UiDrawer.uiImages.drawFrame(g, 85, 0, messageY);
            UiDrawer.uiImages.drawFrame(g, 86, 0, messageY + (ConnectTask.lineHeight << 1));
            g.setColor(lineColor);
            // Divider at the strip's bottom edge, starting one pixel left of the text column at x
            // 50.
            g.fillRect(49, messageY + (ConnectTask.lineHeight << 1), GameView.screenWidth - 49, 2);
            int index = messages.size() - 1;

            // newest messages first, at most two lines
            for (int lines = 0; index >= 0 && lines < 2; index--) {
                Object[] entry = (Object[]) messages.elementAt(index);
                PagedText text = new PagedText((String) entry[0], GameView.screenWidth - 50, -1);
                text.paint(g, 50, messageY + 1 + lines * ConnectTask.lineHeight, 16369735, 7413775);
                lines += text.getLineCount();
            }
        }
    }

    public static void updateMessages() {
        // Any queued message shows the strip. An empty queue with the strip at or above its rest
        // position hides it and snaps it to rest. An empty queue with the strip still lower slides
        // it out.
        if (messages.size() > 0) {
            messageState = (byte)1;
        } else if (messageY <= messageRestY) {
            messageState = (byte)0;
            messageY = messageRestY;
        } else {
            messageState = (byte)2;
        }

        switch (messageState) {
            // The strip moves 8 pixels per call. From -45 it reaches -5 after five calls, and on
            // the sixth it is clamped to 0 instead of overshooting to 3.
            case 1:
                if (messageY + 8 < 0) {
                    messageY += 8;
                } else {
                    messageY = 0;
                }
                break;
            case 2:
                // From 0 it reaches -48 after six calls; the next call sees -48 <= -45, hides the
                // strip and snaps it to -45.
                messageY -= 8;
        }

        // Expired entries are collected first and removed afterwards, so the scan's indices do not
        // shift while it runs.
        Vector expired = new Vector();

        // messages disappear after five seconds
        for (int i = 0; i < messages.size(); i++) {
            Object[] entry = (Object[]) messages.elementAt(i);
            long time = (Long) entry[1];
            if (System.currentTimeMillis() - time > 5000L) {
                expired.addElement(entry);
            }
        }

        for (int i = 0; i < expired.size(); i++) {
            messages.removeElement(expired.elementAt(i));
        }
    }

   /**
    * Marks at most one unit on each side as selected, and passing null clears every mark. Both
    * unit arrays must already exist.
    */
   public static void setActiveUnit(Pet unit) {
      for(int i = 0; i < playerUnits.length; ++i) {
         playerUnits[i].selected = unit == playerUnits[i];
      }

      for(int i = 0; i < enemyUnits.length; ++i) {
         enemyUnits[i].selected = unit == enemyUnits[i];
      }

   }

   /**
    * Tears down a battle in a fixed order: the arena screen and NPC are released first, then the
    * player's state is restored, then cached sheets are evicted and the message strip reset.
    */
   public static void exitBattle() {
      if (arenaScreen != null) {
         arenaScreen.closeBattle();
         arenaScreen = null;
      }

      if (battleNpc != null) {
         battleNpc.interact((byte)4);
      }

      battleNpc = null;
      battleMode = -1;
      // Gives the player a 4000 cooldown after leaving the battle.
      AppConfig.player.cooldown = 4000;
      MapManager.paused = false;

      // ready is cleared before the array is dropped, because owned entries can be the player's
      // own Pet objects reused by initPlayerUnits.
      for(int i = 0; playerUnits != null && i < playerUnits.length; ++i) {
         playerUnits[i].ready = false;
      }

      playerUnits = null;
      enemyUnits = null;
      AppConfig.player.inBattle = false;
      AppConfig.player.layoutPet();

      // The player's pets may have been changed in battle through those shared objects, so each is
      // reset and marked active again.
      for(int i = 0; AppConfig.player.pets != null && i < AppConfig.player.pets.size(); ++i) {
         Pet pet = (Pet)AppConfig.player.pets.elementAt(i);
         pet.resetState();
         pet.active = true;
         pet.clearFlags();
      }

      BattleOverlay.clear();
      // Each sheet is evicted by name, with a null check because loadAssets may never have run.
      if (physCastAnim != null) {
         ResourceCache.evict(physCastAnim.name);
      }

      if (magicCastAnim != null) {
         ResourceCache.evict(magicCastAnim.name);
      }

      if (addCastAnim != null) {
         ResourceCache.evict(addCastAnim.name);
      }

      if (physHitAnim != null) {
         ResourceCache.evict(physHitAnim.name);
      }

      if (magicHitAnim != null) {
         ResourceCache.evict(magicHitAnim.name);
      }

      if (addHitAnim != null) {
         ResourceCache.evict(addHitAnim.name);
      }

      if (numberFont != null) {
         ResourceCache.evict(numberFont.name);
      }

      if (textFont != null) {
         ResourceCache.evict(textFont.name);
      }

      if (battleBackground != null) {
         ResourceCache.evict(battleBackground.name);
      }

      messages.removeAllElements();
      messageY = messageRestY;
      messageState = 0;
      // Undoes the flag that startBattle sets to 1.
      Settings.putInt("BATTLEFLG", 0);
      AppConfig.player.setPose((byte)0);
      instance = null;
   }

   /**
    * subtype == 1 picks the add sheets regardless of skillKind. Otherwise skillKind == 1 picks the
    * physical sheets and anything else the magic sheets. hit == 0 picks the cast sheet and any
    * other value the hit sheet.
    */
   private static CompositeSprite pickTemplate(byte skillKind, byte subtype, byte hit) {
      // All six templates stay null until loadAssets runs.
      CompositeSprite template;
      if(subtype == 1) {
         if(hit == 0) {
            template = addCastAnim;
         } else {
            template = addHitAnim;
         }
      } else if(skillKind == 1) {
         if(hit == 0) {
            template = physCastAnim;
         } else {
            template = physHitAnim;
         }
      } else if(hit == 0) {
         template = magicCastAnim;
      } else {
         template = magicHitAnim;
      }

      return template;
   }


   /**
    * Always uses a cast sheet. Here pose == 0 only means starting on frame 1 when the sheet has
    * more than one frame.
    */
   public static Animation createCastAnimation(byte skillKind, byte subtype, byte pose, int x, int y) {
      CompositeSprite template = pickTemplate(skillKind, subtype, (byte)0);
      int frame = 0;
      if(pose == 0 && template.getSequenceCount() > 1) {
         frame = 1;
      }

      return Animation.create(template, frame, x, y, false);
   }


   /**
    * Always uses a hit sheet. pose chooses the start frame the same way as in createCastAnimation.
    */
   public static Animation createHitAnimation(byte skillKind, byte subtype, byte pose, int x, int y) {
      CompositeSprite template = pickTemplate(skillKind, subtype, (byte)1);
      int frame = 0;
      if(pose == 0 && template.getSequenceCount() > 1) {
         frame = 1;
      }

      return Animation.create(template, frame, x, y, false);
   }

   /**
    * Reads must follow the server layout exactly: a header, then the enemy block, then the player
    * block, then the auto flag and rules. startBattle runs right after the header so that assets
    * are loaded before the units are built.
    */
   public static void readState(Packet packet) {
      battleFlag = packet.readByte();
      battleMode = packet.readInt();
      battleLevel = packet.readShort();
      startBattle(battleMode);
      byte enemyCount = packet.readByte();
      enemyIds = packet.readIntArray();
      String[] enemyNames = packet.readStringArray();
      int[] enemyAttr23 = packet.readIntArray();
      int[] enemyAttr25 = packet.readIntArray();
      // Attribute 25 comes before 24 in the packet, so the arguments are reordered to match the
      // parameter list.
      int[] enemyAttr24 = packet.readIntArray();
      int[] enemyAttr26 = packet.readIntArray();
      byte[] enemyAttr50 = packet.readBytes();
      int[] enemyLevels = packet.readIntArray();
      boolean[] enemyVisible = packet.readBooleanArray();
      initEnemyUnits(enemyCount, enemyIds, enemyNames, enemyAttr23, enemyAttr24, enemyAttr25, enemyAttr26, enemyAttr50, enemyLevels, enemyVisible);
      byte playerCount = packet.readByte();
      // Assigned to the static field because commitAction, findNextActor and the target lists
      // index into it later.
      playerIds = packet.readIntArray();
      String[] playerNames = packet.readStringArray();
      int[] playerSlots = packet.readIntArray();
      int[] playerAttr23 = packet.readIntArray();
      int[] playerAttr25 = packet.readIntArray();
      int[] playerAttr24 = packet.readIntArray();
      int[] playerAttr26 = packet.readIntArray();
      byte[] playerAttr50 = packet.readBytes();
      int[] playerLevels = packet.readIntArray();
      initPlayerUnits(playerCount, playerIds, playerNames, playerSlots, playerAttr23, playerAttr24, playerAttr25, playerAttr26, playerAttr50, playerLevels);
      autoBattle = packet.readByte();
      battleRules = packet.readShort();
      // A new controller sends request 20/6 itself in startSession whenever battleMode is neither
      // -1 nor 0; an existing one sends it here.
      if(instance == null) {
         instance = new BattleController();
      } else {
         ConnectTask.sendRequest((byte)20, (byte)6);
      }

      instance.placeUnitSprites();
      // Phase 4 makes the next update reset every unit's turn and then animate the menu.
      instance.phase = 4;
      UiManager.clearDialog();
   }

   public static void loadBattle(Packet packet) {
      // Any NPC conversation is dropped before the battle state replaces the screen.
      Npc.talkingNpc = null;
      Npc.talking = false;
      readState(packet);
      loadAssets();
   }

   /**
    * Marks the player as in battle, saves BATTLEFLG as 1 and sets pose 3; exitBattle reverses all
    * three.
    */
   public static void startBattle(int mode) {
      Npc.talkingNpc = null;
      battleMode = mode;
      loadAssets();
      AppConfig.player.inBattle = true;
      Settings.putInt("BATTLEFLG", 1);
      AppConfig.player.setPose((byte)3);
   }

   // digits map to 0-9, '+' to 10 and '-' to 11
   public static int charToGlyph(char ch) {
      int glyph = ch - '0';
      if(ch == '+') {
         glyph = 10;
      } else if(ch == '-') {
         glyph = 11;
      }

      return glyph;
   }

   /**
    * Two passes: the first sums the glyph widths so that HCENTER and RIGHT can be turned into LEFT
    * with x shifted, and the second draws each glyph and advances x by its width. Vertical anchor
    * bits pass through unchanged.
    */
   public static void drawText(Graphics g, String text, int x, int y, int style, int anchor) {
      char[] chars = text.toCharArray();
      int totalWidth = 0;

      // each style uses a row of 12 glyphs
      for(int i = 0; i < chars.length; ++i) {
         // Style picks the row. With style 1, "+12" uses frames 22, 13 and 14.
         int frame = charToGlyph(chars[i]) + style * 12;
         totalWidth += numberFont.getFrameWidth(frame);
      }

      if((anchor & Graphics.HCENTER) != 0) {
         x -= totalWidth >> 1;
         anchor = anchor & ~Graphics.HCENTER | Graphics.LEFT;
      }

      if((anchor & Graphics.RIGHT) != 0) {
         x -= totalWidth;
         anchor = anchor & ~Graphics.RIGHT | Graphics.LEFT;
      }

      for(int i = 0; i < chars.length; ++i) {
         int frame = charToGlyph(chars[i]) + style * 12;
         numberFont.drawFrameWithAnchor(g, frame, x, y, 0, anchor);
         x += numberFont.getFrameWidth(frame);
      }

   }

   /**
    * Loads the six cast and hit sheets plus the number and text fonts. Each sheet has updateParts
    * called before any animation uses it.
    */
   public static void loadAssets() {
      physCastAnim = ResourceCache.loadData("/phycast.ani");
      addCastAnim = ResourceCache.loadData("/addcast.ani");
      magicCastAnim = ResourceCache.loadData("/magcast.ani");
      physHitAnim = ResourceCache.loadData("/phyhit.ani");
      addHitAnim = ResourceCache.loadData("/addhit.ani");
      magicHitAnim = ResourceCache.loadData("/maghit.ani");
      numberFont = ResourceCache.loadImage("battleNum.jgp");
      textFont = ResourceCache.loadImage("battleText.jgp");
      physCastAnim.updateParts();
      addCastAnim.updateParts();
      magicCastAnim.updateParts();
      physHitAnim.updateParts();
      addHitAnim.updateParts();
      magicHitAnim.updateParts();
      numberFont.decoder.buildImageCache();
   }

   /**
    * A unit whose slot equals the player's unitId reuses the player's own Pet with that id. Any
    * other unit, or an owned id that is not found, gets a fresh Pet. Every array is indexed up to
    * count, so each must hold at least count entries.
    */
   public static void initPlayerUnits(int count, int[] ids, String[] names, int[] slots, int[] attr23, int[] attr24, int[] attr25, int[] attr26, byte[] attr50, int[] levels) {
      playerUnits = new Pet[count];

      for(int i = 0; i < count; ++i) {
         if(slots[i] == AppConfig.player.unitId) {
            playerUnits[i] = AppConfig.player.findPetById(ids[i]);
         }

         if(playerUnits[i] == null) {
            playerUnits[i] = new Pet();
         }

         playerUnits[i].unitId = ids[i];
         playerUnits[i].slot = slots[i];
         playerUnits[i].setAttr((byte)23, attr23[i]);
         playerUnits[i].setAttr((byte)24, attr24[i]);
         playerUnits[i].setAttr((byte)25, attr25[i]);
         playerUnits[i].setAttr((byte)26, attr26[i]);
         playerUnits[i].setAttr((byte)50, attr50[i]);
         playerUnits[i].name = names[i];
         playerUnits[i].active = true;
         playerUnits[i].ready = true;
         playerUnits[i].showHpBar = true;
         // levels[i] is the value passed on to setImageKey.
         playerUnits[i].setImageKey(levels[i]);
         playerUnits[i].setPose((byte)0);
      }

   }

   /**
    * Enemies are always fresh Pets facing pose 1. Their visible flag comes from the server, and
    * capture refuses invisible targets.
    */
   public static void initEnemyUnits(int count, int[] ids, String[] names, int[] attr23, int[] attr24, int[] attr25, int[] attr26, byte[] attr50, int[] levels, boolean[] visible) {
      enemyUnits = new Pet[count];

      for(int i = 0; i < count; ++i) {
         enemyUnits[i] = new Pet();
         enemyUnits[i].unitId = ids[i];
         enemyUnits[i].setAttr((byte)23, attr23[i]);
         enemyUnits[i].setAttr((byte)24, attr24[i]);
         enemyUnits[i].setAttr((byte)25, attr25[i]);
         enemyUnits[i].setAttr((byte)26, attr26[i]);
         enemyUnits[i].setAttr((byte)50, attr50[i]);
         enemyUnits[i].name = names[i];
         enemyUnits[i].active = true;
         enemyUnits[i].ready = true;
         enemyUnits[i].showHpBar = true;
         enemyUnits[i].setImageKey(levels[i]);
         enemyUnits[i].setPose((byte)1);
         enemyUnits[i].visible = visible[i];
      }

   }

   /**
    * Linear search that returns the first match, or null when nothing matches or no battle is
    * loaded.
    */
   public static Pet findPlayerUnit(int id) {
      Pet found = null;
      if(playerUnits != null) {
         for(int i = 0; i < playerUnits.length; ++i) {
            if(playerUnits[i].unitId == id) {
               found = playerUnits[i];
               break;
            }
         }
      }

      return found;
   }

   public static Pet findEnemyUnit(int id) {
      Pet found = null;
      if(enemyUnits != null) {
         for(int i = 0; i < enemyUnits.length; ++i) {
            if(enemyUnits[i].unitId == id) {
               found = enemyUnits[i];
               break;
            }
         }
      }

      return found;
   }

   /**
    * The player side is searched first, so an id present on both sides resolves to the player
    * unit.
    */
   public static Pet findUnit(int id) {
      Pet found = findPlayerUnit(id);
      if(found == null) {
         found = findEnemyUnit(id);
      }

      return found;
   }

   public static void setBattleState(int mode, short level) {
      battleMode = mode;
      battleLevel = level;
      // A new Vector discards the previous round's actions before the snapshot appends its own.
      effects = new Vector();
   }

   /**
    * A unit counts as the player's when its slot equals the player's unitId; unknown ids give
    * false.
    */
   public static boolean isOwnedByPlayer(int id) {
      Pet unit = findUnit(id);
      return unit != null && unit.slot == AppConfig.player.unitId;
   }

   /**
    * Unknown ids give false, as do units whose hasFlagBit is true.
    */
   public static boolean isUnitAvailable(int id) {
      Pet unit = findUnit(id);
      return unit != null && !unit.hasFlagBit();
   }

   public BattleController() {
      this.startSession();
   }

   /**
    * Called every frame. A pending exit is handled first, then exactly one phase handler runs;
    * phase 5 does nothing and waits for a packet.
    */
   public void update() {
      if(this.exitPending) {
         exitBattle();
         UiManager.closeUi();
      }

      if(this.phase == 0) {
         // The loading dialog is shown once, and phase 5 then waits for the server's battle data.
         UiManager.showDialog("系统消息", -1, "正在载入战斗...", false, false, false);
         this.phase = 5;
      } else if(this.phase == 1) {
         this.animateMenu();
      } else if(this.phase == 2) {
         this.handleMainMenuInput();
      } else if(this.phase == 4) {
         this.returnToMenu();
      } else if(this.phase == 3) {
         this.handleTargetInput();
      } else if(this.phase != 5) {
         if(this.phase == 9) {
            boolean forceStop = false;
            this.tickRound();
            // While auto battle is on, key 10 sends request 20/19 and switches it off locally.
            if(autoBattle == 1 && (forceStop || ConnectTask.consumeKey(10, true))) {
               ConnectTask.sendRequest((byte)20, (byte)19);
               autoBattle = 0;
            }
         } else if(this.phase == 8) {
            this.itemMenu.tick();
            // Keys 9, 4 and 16 confirm the highlighted item, and key 10 goes back to the main
            // menu.
            if(!ConnectTask.consumeKey(9, true) && !ConnectTask.consumeKey(4, true) && !ConnectTask.consumeKey(16, true)) {
               if(ConnectTask.consumeKey(10, true)) {
                  this.phase = 2;
               }
            } else {
               int selection = this.itemMenu.getSelection();
               // An out-of-range selection, including an empty list, leaves phase 8 unchanged.
               if(selection < 0 || selection >= this.itemList.length) {
                  return;
               }

               ItemInfo item = this.itemList[selection];
               if(item.requiredLevel > AppConfig.player.level) {
                  UiManager.showDialog("系统消息", -1, "级别不足无法使用", true, true, false);
                  return;
               }

               // Items target the player's own side unless their slot type is 32, which switches
               // to the enemy side.
               this.targetIds = playerIds;
               int targetSide = 10;
               if(item != null) {
                  // Items with iconFrames 5 are capture items. A full bag refuses them and sends
                  // the menu back to phase 1 to re-animate.
                  if(item.iconFrames == 5) {
                     if(AppConfig.player.isBagFull()) {
                        UiManager.showDialog("系统消息", -1, "您的背包已满，不能再捕捉了！", true, false, false);
                        this.phase = 1;
                        return;
                     }

                     this.captureMode = true;
                  }

                  // The item id travels in the same packet field that carries a skill id.
                  this.selectedSkill = item.itemId;
                  if(item.getSlotType() == 32) {
                     this.targetIds = enemyIds;
                     targetSide = 11;
                  }
               }

               this.targetIndex = 0;
               setActiveUnit(findUnit(this.targetIds[this.targetIndex]));
               this.phase = 3;
            }
         } else if(this.phase == 10) {
            // A skill is usable when the actor's attribute 24 is at least its manaCost and the
            // snapshot does not exclude it. This runs every frame, so a change in mana shows at
            // once.
            for(int i = 0; i < this.skillIds.length; ++i) {
               boolean usable = false;
               Pet actor = findPlayerUnit(playerIds[this.actorIndex]);
               int manaCost = actor.findSkill(this.skillIds[i]).manaCost;
               if(manaCost <= actor.getAttr((byte)24)) {
                  usable = true;
               }

               if(this.isExcluded(this.skillIds[i])) {
                  usable = false;
               }

               this.skillEnabled[i] = usable;
            }

            this.skillMenu.tick();
            // The confirm label is hidden for a disabled skill, leaving only back.
            if(this.skillEnabled[this.skillMenu.getSelection()]) {
               this.skillMenu.setLabels("使用", "返回");
            } else {
               this.skillMenu.setLabels(null, "返回");
            }

            if(this.skillMenu.isReady()) {
               // Subtypes 1 and 3 target the player's side, and 3 also allows flag-1 units.
               // Subtype 4 targets enemies. Subtype 2 and any other value commit at once with no
               // target.
               if(this.skillPending) {
                  int skillId = this.skillIds[this.skillMenu.getSelection()];
                  SkillInfo skill = findPlayerUnit(playerIds[this.actorIndex]).findSkill(skillId);
                  if(!this.isExcluded(skillId)) {
                     this.selectedSkill = skillId;
                     byte subType = skill.subType;
                     this.targetIndex = 0;
                     switch(subType) {
                        case 1:
                        case 3:
                           this.targetIds = playerIds;
                           setActiveUnit(findUnit(this.targetIds[this.targetIndex]));
                           this.phase = 3;
                           this.allowSpecial = false;
                           if(subType == 3) {
                              this.allowSpecial = true;
                           }
                           break;
                        case 2:
                        default:
                           this.targetIndex = -1;
                           this.commitAction();
                           break;
                        case 4:
                           this.targetIds = enemyIds;
                           setActiveUnit(findUnit(this.targetIds[this.targetIndex]));
                           this.phase = 3;
                     }
                  }
               } else {
                  this.phase = 2;
               }

               this.skillPending = false;
               return;
            }

            // Confirm sets skillPending only for a usable skill. Back marks the menu without it,
            // so the next ready state returns to phase 2.
            if(!ConnectTask.consumeKey(9, true) && !ConnectTask.consumeKey(4, true) && !ConnectTask.consumeKey(16, true)) {
               if(ConnectTask.consumeKey(10, true)) {
                  this.skillMenu.markLoaded();
               }
            } else if(this.skillEnabled[this.skillMenu.getSelection()] && !this.isExcluded(this.skillIds[this.skillMenu.getSelection()])) {
               this.skillPending = true;
               this.skillMenu.markLoaded();
            }
         }

      }
   }

   /**
    * A null list means nothing is excluded.
    */
   private boolean isExcluded(int id) {
      if(this.excludedIds == null) {
         return false;
      } else {
         for(int i = 0; i < this.excludedIds.length; ++i) {
            if(this.excludedIds[i] == id) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * On the first tick of a round only, each action's delay is pushed back by the time that
    * earlier cast animations add. An action with type 1 and subtype 1 adds its actor's sequence
    * weight (facing + 4) minus its server duration, or offsetX minus that duration when it is
    * repeatable. Example: a cast with duration 5 and weight 8 adds 3, so a later action with delay
    * 10 starts at 13, and the cast's duration becomes 7.
    */
   private void updateEffects() {
      if(this.roundCount == 0) {
         // shift later actions by the length of preceding cast animations
         int offset = 0;

         for(int i = 0; i < effects.size(); ++i) {
            BattleAction action = (BattleAction)effects.elementAt(i);
            action.delay += offset;
            if(action.type == 1 && action.subtype == 1) {
               Pet unit = action.actor;
               int frame = unit.getFacing() + 4;
               int weight = unit.anim.sprite.getSequenceWeight(frame);
               if(action.repeatable) {
                  offset += unit.anim.sprite.offsetX - action.duration;
               } else {
                  offset += weight - action.duration;
               }

               action.duration = weight - 1;
            }
         }
      }

      // The started flag ensures each action starts once, on the tick equal to its delay.
      for(int i = 0; i < effects.size(); ++i) {
         BattleAction action = (BattleAction)effects.elementAt(i);
         if(action.delay == this.roundCount && !action.started) {
            action.start();
         }
      }

   }

   /**
    * An empty list counts as done, so a snapshot without actions ends on its first tick.
    */
   private boolean allEffectsDone() {
      boolean done = true;

      for(int i = 0; i < effects.size(); ++i) {
         BattleAction action = (BattleAction)effects.elementAt(i);
         if(!action.finished) {
            done = false;
            break;
         }
      }

      return done;
   }

   /**
    * Each tick starts due actions, ticks all of them with the tick number, then advances the
    * counter. When every action has finished, the main menu is rebuilt, autoMode exits the battle,
    * and request 20/18 is sent.
    */
   private void tickRound() {
      this.updateEffects();

      for(int i = 0; i < effects.size(); ++i) {
         BattleAction action = (BattleAction)effects.elementAt(i);
         action.tick(this.roundCount);
      }

      ++this.roundCount;
      if(this.allEffectsDone()) {
         this.currentMenu = this.mainMenu;
         this.resetMenuPositions();
         this.menuCursor = 1;
         this.phase = 1;
         if(this.autoMode) {
            exitBattle();
         }
         ConnectTask.sendRequest((byte)20, (byte)18);
      }

      // Reset every tick, so the next command round searches from the first player slot.
      this.resumeIndex = 0;
   }

   /**
    * Each label owns a pair of battleBackground frames: the base frame when selected and the next
    * one otherwise. Skill gives 14 or 15 and strike gives 19 or 20; an unknown label gives 0 or 1.
    */
   private int labelToFrame(String label, boolean selected) {
      int frame = 0;
      if(label.equals(autoLabel)) {
         frame = 0;
      } else if(label.equals(groupLabel)) {
         frame = 4;
      } else if(label.equals(singleLabel)) {
         frame = 2;
      } else if(label.equals(fleeLabel)) {
         frame = 16;
      } else if(label.equals(attackLabel)) {
         frame = 6;
      } else if(label.equals(saveLabel)) {
         frame = 12;
      } else if(label.equals(strikeLabel)) {
         frame = 19;
      } else if(label.equals(skillLabel)) {
         frame = 14;
      } else if(label.equals(itemLabel)) {
         frame = 8;
      } else if(label.equals(defendLabel)) {
         frame = 10;
      }

      if(!selected) {
         ++frame;
      }

      return frame;
   }

   /**
    * Skips untargetable units before reading keys and again after moving. Keys 0 and 13 step back,
    * 1 and 19 step forward, both wrapping; key 10 cancels to the menu and the confirm keys commit.
    */
   private void handleTargetInput() {
      this.skipInvalidTargets();
      boolean forceConfirm = false;
      if(ConnectTask.consumeKey(10, true)) {
         this.phase = 2;
      } else if(!ConnectTask.consumeKey(0, true) && !ConnectTask.consumeKey(13, true)) {
         if(!ConnectTask.consumeKey(1, true) && !ConnectTask.consumeKey(19, true)) {
            if(forceConfirm || ConnectTask.consumeKey(4, true) || ConnectTask.consumeKey(9, true) || ConnectTask.consumeKey(16, true)) {
               if(this.captureMode) {
                  // A capture needs a visible target whose attribute 50 is at most 5 above the
                  // player's level: at level 10, a level-15 target passes and level 16 is refused.
                  // A refusal keeps phase 3 so that another target can be picked.
                  int level = AppConfig.player.level;
                  Pet target = findUnit(this.targetIds[this.targetIndex]);
                  int targetLevel = target.getAttr((byte)50);
                  if(!target.visible) {
                     UiManager.showDialog("系统消息", -1, "目标无法捕捉！", true, false, true);
                  } else if(targetLevel - level > 5) {
                     UiManager.showDialog("系统消息", -1, "不能捕捉高于自己5级的灵兽", true, false, true);
                  } else {
                     setActiveUnit(null);
                     this.commitAction();
                  }
               } else {
                  setActiveUnit(null);
                  this.commitAction();
               }
            }
         } else {
            ++this.targetIndex;
            if(this.targetIndex >= this.targetIds.length) {
               this.targetIndex = 0;
            }

            setActiveUnit(findUnit(this.targetIds[this.targetIndex]));
         }
      } else {
         --this.targetIndex;
         if(this.targetIndex < 0) {
            this.targetIndex = this.targetIds.length - 1;
         }

         setActiveUnit(findUnit(this.targetIds[this.targetIndex]));
      }

      this.skipInvalidTargets();
   }

   /**
    * Steps forward with wrap-around until it reaches a targetable unit or reaches the index just
    * before the start, so each index is checked at most once. With three ids starting at 1, it
    * checks 1, 2 and 0. An unknown id yields flags -1, whose bits all set, so it is never
    * targetable.
    */
   private void skipInvalidTargets() {
      int lastIndex = this.targetIndex - 1;
      if(lastIndex < 0) {
         lastIndex = this.targetIds.length - 1;
      }

      while(true) {
         Pet unit = findUnit(this.targetIds[this.targetIndex]);
         int flags = -1;
         if(unit != null) {
            flags = unit.flags;
         }

         if(this.isTargetable(flags)) {
            break;
         }

         if(this.targetIndex == lastIndex) {
            break;
         }

         ++this.targetIndex;
         if(this.targetIndex >= this.targetIds.length) {
            this.targetIndex = 0;
         }

         setActiveUnit(findUnit(this.targetIds[this.targetIndex]));
      }

   }

   // flag 1 is only targetable when allowSpecial is set, flag 4 never
   private boolean isTargetable(int flags) {
      if((flags & 1) == 0 || this.allowSpecial) {
         if((flags & 4) != 0) {
            return false;
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Runs for a single frame: every unit's turn is reset, then the menu animates in.
    */
   private void returnToMenu() {
      this.phase = 1;
      this.resetUnitTurns();
   }

   private void resetUnitTurns() {
      for(int i = 0; i < playerUnits.length; ++i) {
         if(playerUnits[i] != null) {
            playerUnits[i].resetTurn();
         }
      }

      for(int i = 0; i < enemyUnits.length; ++i) {
         if(enemyUnits[i] != null) {
            enemyUnits[i].resetTurn();
         }
      }

   }

   /**
    * Keys 2 and 15 move the cursor left and keys 3 and 17 move it right, both wrapping; the
    * confirm keys act on the label under the cursor. Key 10 only works from a submenu and returns
    * to the main menu.
    */
   private void handleMainMenuInput() {
      boolean forceConfirm = false;
      if(!ConnectTask.consumeKey(2, true) && !ConnectTask.consumeKey(15, true)) {
         if(!ConnectTask.consumeKey(3, true) && !ConnectTask.consumeKey(17, true)) {
            if(forceConfirm || ConnectTask.consumeKey(4, true) || ConnectTask.consumeKey(9, true) || ConnectTask.consumeKey(16, true)) {
               String label = this.currentMenu[this.menuCursor];
               if(label.equals(autoLabel)) {
                  // Auto battle can only be switched on when the server sent 0; request 20/19 is
                  // sent and the controller waits.
                  if(autoBattle == 0) {
                     ConnectTask.sendRequest((byte)20, (byte)19);
                     autoBattle = 1;
                     this.phase = 5;
                  } else {
                     UiManager.showDialog("系统消息", -1, "本次战斗禁止使用自动战斗", true, false, true);
                  }
               } else if(label.equals(groupLabel)) {
                  // group selection has no action
               } else if(label.equals(singleLabel)) {
                  this.currentMenu = this.commandMenu;
                  this.resetMenuPositions();
                  this.phase = 1;
               } else if(label.equals(fleeLabel)) {
                  // Flee and defend commit at once with no target.
                  this.pendingAction = fleeMode;
                  this.targetIndex = -1;
                  this.commitAction();
               } else if(label.equals(attackLabel)) {
                  this.pendingAction = attackMode;
                  this.targetIndex = 0;
                  this.targetIds = enemyIds;
                  setActiveUnit(findUnit(enemyIds[this.targetIndex]));
                  this.phase = 3;
                  // With actorIndex -1 the packet carries -1 as the actor, and findNextActor then
                  // starts from index 0.
                  this.actorIndex = -1;
               } else if(label.equals(strikeLabel)) {
                  this.pendingAction = strikeMode;
                  this.targetIndex = 0;
                  this.targetIds = enemyIds;
                  setActiveUnit(findUnit(enemyIds[this.targetIndex]));
                  this.phase = 3;
               } else if(label.equals(itemLabel)) {
                  if((battleRules & 1) != 0) {
                     UiManager.showDialog("系统消息", -1, "本次战斗禁止使用物品", true, false, true);
                  } else {
                     this.pendingAction = itemMode;
                     this.phase = 8;
                     this.openItemMenu();
                  }
               } else if(label.equals(skillLabel)) {
                  // The menu is built for the current actor first, so an empty skill list can be
                  // refused before entering phase 10.
                  this.openSkillMenu(findPlayerUnit(playerIds[this.actorIndex]));
                  if(this.skillIds.length == 0) {
                     UiManager.showDialog("系统消息", -1, "无可用技能！", true, false, true);
                  } else {
                     this.pendingAction = skillMode;
                     this.phase = 10;
                  }
               } else if(label.equals(defendLabel)) {
                  this.pendingAction = defendMode;
                  this.targetIndex = -1;
                  this.commitAction();
               }
            } else if(ConnectTask.consumeKey(10, true) && this.currentMenu != this.mainMenu) {
               this.currentMenu = this.mainMenu;
               this.resetMenuPositions();
               this.menuCursor = 1;
               this.phase = 1;
            }
         } else {
            ++this.menuCursor;
            if(this.menuCursor >= this.currentMenu.length) {
               this.menuCursor = 0;
            }
         }
      } else {
         --this.menuCursor;
         if(this.menuCursor < 0) {
            this.menuCursor = this.currentMenu.length - 1;
         }
      }

   }

   /**
    * The packet holds the battle level, the actor id or -1, the action code, selectedSkill, and
    * the target id or -1. An IOException while writing leaves the packet partly filled, and it is
    * still sent.
    */
   private void commitAction() {
      Packet packet = new Packet((byte)20, (byte)5);

      try {
         packet.writeShort(battleLevel);
         if(this.actorIndex < 0) {
            packet.writeInt(-1);
         } else {
            packet.writeInt(playerIds[this.actorIndex]);
         }

         packet.writeInt(this.pendingAction);
         packet.writeInt(this.selectedSkill);
         if(this.targetIndex >= 0) {
            packet.writeInt(this.targetIds[this.targetIndex]);
         } else {
            packet.writeInt(-1);
         }
      } catch (IOException e) {
      }

      ConnectTask.sendPacket(packet);
      this.resumeIndex = this.actorIndex + 1;
      // When another owned unit can act, it gets the menu next; otherwise the controller waits for
      // the server and the next round starts from slot 0.
      int next = this.findNextActor();
      if(next != -1) {
         this.phase = 2;
         this.actorIndex = next;
         setActiveUnit(findUnit(playerIds[this.actorIndex]));
      } else {
         this.phase = 5;
         this.resumeIndex = 0;
      }

   }

   // checks every second slot after the current actor
   private int findNextActor() {
      // From actorIndex 0 it checks slots 2, 4 and so on; from -1 it checks 0, 2, 4.
      for(int i = this.actorIndex + 1; i < playerIds.length; i += 2) {
         if(isOwnedByPlayer(playerIds[i]) && isUnitAvailable(playerIds[i])) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Each call moves only the first entry that is still closer than minRowGap to its neighbour. It
    * moves by rowNudge, capped at the gap, and every later entry is dragged along with it. For
    * example, starting stacked at s: s+18, then s+25, then the second entry moves to s+43 and on
    * to s+50. The entries fan out one at a time until the spacing is 25. With no owned unit able
    * to act, or with auto battle on, it goes to phase 5 instead and waits for the server.
    */
   public void animateMenu() {
      boolean moved = false;
      // Also highlights the found actor every call; it gives -1 when no owned unit is available.
      this.findNextActiveUnit();
      if(this.actorIndex == -1 || autoBattle == 1) {
         this.phase = 5;
         return;
      }

      // slide menu entries apart until they reach their spacing
      for(int i = 1; i < this.currentMenu.length; ++i) {
         if(this.menuX[i] - this.menuX[i - 1] < minRowGap) {
            this.menuX[i] += rowNudge;
            if(this.menuX[i] - this.menuX[i - 1] > minRowGap) {
               this.menuX[i] = this.menuX[i - 1] + minRowGap;
            }

            for(int j = i + 1; j < this.currentMenu.length; ++j) {
               this.menuX[j] = this.menuX[j - 1];
            }

            moved = true;
         }

         if(moved) {
            break;
         }
      }

      // Once no entry moved, the spacing is final and input starts.
      if(!moved) {
         this.findNextActiveUnit();
         this.phase = (byte)2;
      }

   }

   /**
    * Picks the first owned, available unit at or after resumeIndex. It also clears captureMode on
    * every call, including the per-frame calls from render in phase 1.
    */
   public void findNextActiveUnit() {
      boolean found = false;

      for(int i = this.resumeIndex; i < playerIds.length; ++i) {
         if(isOwnedByPlayer(playerIds[i]) && isUnitAvailable(playerIds[i])) {
            this.actorIndex = i;
            found = true;
            setActiveUnit(findUnit(playerIds[i]));
            break;
         }
      }

      if(!found) {
         this.actorIndex = -1;
      }

      this.captureMode = false;
   }

   /**
    * Runs once per instance. The background must be loaded before initMenus, because
    * resetMenuPositions reads frame widths from it.
    */
   public void startSession() {
      if(!this.initialized) {
         battleBackground = ResourceCache.loadImage("battle.jgp");
         battleBackground.decoder.buildImageCache();
         this.initialized = true;
         this.phase = 0;
         this.initMenus();
         this.initPositions();
         // A battle the server already reported gets its sprites placed and request 20/6 sent.
         // Otherwise a new battle is requested.
         if(battleMode != -1 && battleMode != 0) {
            this.resumeIndex = 0;
            this.findNextActiveUnit();
            this.placeUnitSprites();
            this.phase = (byte)4;
            ConnectTask.sendRequest((byte)20, (byte)6);
         } else {
            this.phase = 0;
            this.requestBattle();
         }

      }
   }

   /**
    * Player unit i goes to slot i and enemy unit i to slot i + 3. Each sprite is centred
    * horizontally on its slot's x, with the slot's y as its top.
    */
   private void placeUnitSprites() {
      for(int i = 0; i < playerIds.length; ++i) {
         Actor actor = UiDrawer.findEntity(playerIds[i], 10);
         if(actor != null) {
            actor.setPosition(this.iconX[i] - actor.getSpriteWidth() / 2, this.iconY[i]);
            actor.anim.setSequence(2);
         }
      }

      for(int i = 0; i < enemyIds.length; ++i) {
         Actor actor = UiDrawer.findEntity(enemyIds[i], 11);
         if(actor != null) {
            actor.setPosition(this.iconX[i + 3] - actor.getSpriteWidth() / 2, this.iconY[i + 3]);
            actor.anim.setSequence(3);
         }
      }

   }

   /**
    * resetMenuPositions sets the cursor to 0, so the cursor is set to 1 afterwards and the second
    * entry starts selected.
    */
   private void initMenus() {
      this.mainMenu = new String[4];
      this.mainMenu[0] = autoLabel;
      this.mainMenu[1] = singleLabel;
      this.mainMenu[2] = groupLabel;
      this.mainMenu[3] = fleeLabel;
      this.fightMenu = new String[2];
      this.fightMenu[0] = attackLabel;
      this.fightMenu[1] = saveLabel;
      this.commandMenu = new String[4];
      this.commandMenu[0] = strikeLabel;
      this.commandMenu[1] = skillLabel;
      this.commandMenu[2] = itemLabel;
      this.commandMenu[3] = defendLabel;
      this.currentMenu = this.mainMenu;
      this.resetMenuPositions();
      this.menuCursor = 1;
   }

   /**
    * Every entry starts stacked at one x, 16 pixels inside the centred panel, and animateMenu fans
    * them out. On a 240-wide screen with a 200-wide panel, startX is 36.
    */
   public void resetMenuPositions() {
      int panelWidth = battleBackground.getFrameWidth(21);
      int startX = (GameView.screenWidth - panelWidth) / 2 + 16;
      this.menuX = new int[this.currentMenu.length];

      for(int i = 0; i < this.menuX.length; ++i) {
         this.menuX[i] = startX;
      }

      this.menuCursor = 0;
   }

   /**
    * Two fixed layouts, chosen by screen height, with player slots on the right and enemies on the
    * left. Slot 0 is the middle row, 1 the row 35 pixels lower, and 2 the row 35 pixels higher.
    */
   public void initPositions() {
      this.iconX = new int[6];
      this.iconY = new int[6];
      if(GameView.screenHeight > 240) {
         this.iconX[0] = 195;
         this.iconX[1] = 205;
         this.iconX[2] = 185;
         this.iconX[3] = 45;
         this.iconX[4] = 35;
         this.iconX[5] = 55;
         this.iconY[0] = 217;
         this.iconY[1] = 252;
         this.iconY[2] = 182;
         this.iconY[3] = 217;
         this.iconY[4] = 252;
         this.iconY[5] = 182;
      } else if(GameView.screenHeight <= 240) {
         this.iconX[0] = 141;
         this.iconX[1] = 151;
         this.iconX[2] = 131;
         this.iconX[3] = 35;
         this.iconX[4] = 25;
         this.iconX[5] = 45;
         this.iconY[0] = 163;
         this.iconY[1] = 198;
         this.iconY[2] = 128;
         this.iconY[3] = 163;
         this.iconY[4] = 198;
         this.iconY[5] = 128;
      }

   }

   /**
    * Request 20/1 carries the NPC's unitId, or -1 when no NPC was given.
    */
   public void requestBattle() {
      Packet packet = new Packet((byte)20, (byte)1);
      int npcId = -1;
      if(battleNpc != null) {
         npcId = battleNpc.unitId;
      }

      try {
         packet.writeInt(npcId);
      } catch (IOException e) {
      }

      ConnectTask.sendPacket(packet);
   }

   /**
    * In phase 1 the menu is drawn only while an actor exists. In phase 9 only actions that have
    * started and not finished are painted.
    */
   public void render(Graphics g) {
      if(this.phase == 1) {
         this.findNextActiveUnit();
         if(this.actorIndex != -1) {
            this.renderMenu(g);
         }
      } else if(this.phase == 2) {
         this.renderMenu(g);
      } else if(this.phase == 9) {
         for(int i = 0; i < effects.size(); ++i) {
            BattleAction action = (BattleAction)effects.elementAt(i);
            if(!action.finished && action.started) {
               action.paint(g);
            }
         }

         if(autoBattle == 1) {
            int barY;
            // On a screen 240 high with a lineHeight of 16, the bar is 36 high and barY is 206. On
            // taller screens barY sits 5 pixels below the map's bottom edge: a height of 320 with
            // an offset of 40 gives 285.
            if(GameView.screenHeight <= 240) {
               int barHeight = ConnectTask.lineHeight * 2 + 4;
               barY = GameView.screenHeight - barHeight + 2;
            } else {
               int margin = GameView.screenHeight - MapManager.screenYOffset - 240;
               barY = GameView.screenHeight - margin + 5;
            }

            UiDrawer.drawTitleBar(g, "关闭自动战斗", barY - (ConnectTask.lineHeight >> 1), 8);
         }
      } else if(this.phase == 10) {
         this.skillMenu.paint(g);
      } else if(this.phase == 8) {
         this.itemMenu.paint(g);
      }

   }

   // 0: bag, 500: equipment, >1000: equip flag mask, >0: type flag mask, otherwise negated icon frames
   private ItemInfo[] collectItems(int filter) {
      Vector source;
      if(filter == 0) {
         source = AppConfig.player.bagItems;
      } else if(filter == 500) {
         source = AppConfig.player.buffs;
      } else {
         source = new Vector();

         for(int i = 0; i < AppConfig.player.bagItems.size(); ++i) {
            ItemInfo item = (ItemInfo)AppConfig.player.bagItems.elementAt(i);
            if(filter > 1000) {
               if((item.equipFlags & filter - 1000) != 0) {
                  source.addElement(item);
               }
            } else if(filter > 0) {
               if((item.typeFlags & filter) != 0) {
                  source.addElement(item);
               }
            } else if(item.iconFrames == -filter) {
               source.addElement(item);
            }
         }
      }

      ItemInfo[] items = new ItemInfo[source.size()];
      source.copyInto(items);
      return items;
   }

   private void openItemMenu() {
      // Filter 4 keeps bag items whose typeFlags include bit 4.
      this.itemList = this.collectItems(4);
      this.itemMenu = new OptionDialog(14, "使用物品", null, null, this.itemList, this.itemList.length, 1, 0, 0);
   }

   /**
    * Lists the unit's type-0 skills in four columns. The first column holds keys "id,level" and
    * the name column has width -1. skillEnabled starts all false and is filled by the phase-10
    * loop in update.
    */
   private void openSkillMenu(Pet unit) {
      String[] headers = new String[]{"", "技能名称", "等级", "MP"};
      int[] widths = new int[]{0, -1, 35, 32};
      this.skillMenu = new OptionDialog(-1, "使用技能", null, null, headers, widths, 0);
      this.skillIds = unit.getSkillIdsOfType(0);
      int count = this.skillIds.length;
      this.skillEnabled = new boolean[count];
      if(count > 0) {
         String[] keys = new String[count];
         String[] names = new String[count];
         String[] levels = new String[count];
         String[] costs = new String[count];

         for(int i = 0; i < count; ++i) {
            SkillInfo skill = unit.findSkill(this.skillIds[i]);
            keys[i] = new StringBuffer().append(this.skillIds[i]).append(",").append(skill.level).toString();
            names[i] = skill.name;
            levels[i] = String.valueOf(skill.level);
            costs[i] = String.valueOf(skill.manaCost);
         }

         this.skillMenu.addCell("", keys, 14, null, null);
         this.skillMenu.addCell("技能名称", names, 0, null, null);
         this.skillMenu.addCell("等级", levels, 11, null, null);
         this.skillMenu.addCell("MP", costs, 1, null, null);
         this.skillMenu.setFlags(this.skillEnabled);
      }

   }

   /**
    * Draws the panel, then the entries from last to first so lower indices end up on top. Each
    * icon is centred on its menuX with its bottom on menuBaseY, and the selected one gets a text
    * bubble 5 pixels above it plus corner brackets.
    */
   private void renderMenu(Graphics g) {
      int panelWidth = battleBackground.getFrameWidth(21);
      battleBackground.drawFrameTransformed(g, 21, GameView.screenWidth / 2 - panelWidth / 2, menuBaseY - 10, 0);

      for(int i = this.currentMenu.length - 1; i >= 0; --i) {
         boolean selected = i == this.menuCursor;
         int frame = this.labelToFrame(this.currentMenu[i], selected);
         int frameHeight = battleBackground.getFrameHeight(frame);
         int frameWidth = battleBackground.getFrameWidth(frame);
         battleBackground.drawFrameTransformed(g, frame, this.menuX[i] - frameWidth / 2, menuBaseY - frameHeight, 0);
         if(selected) {
            int textWidth = ConnectTask.font.stringWidth(this.currentMenu[i]);
            int bubbleWidth = textWidth + 14;
            int bubbleHeight = ConnectTask.lineHeight + 4;
            int bubbleX = this.menuX[i] - bubbleWidth / 2;
            int bubbleY = menuBaseY - frameHeight - bubbleHeight - 5;
            RowItem.drawBubbleDefault(g, bubbleX, bubbleY, bubbleWidth, bubbleHeight, UiDrawer.colorPalette[16], UiDrawer.colorPalette[20], UiDrawer.colorPalette[21], 32);
            int textX = bubbleX + (bubbleWidth - textWidth) / 2;
            int textY = bubbleY;
            g.setColor(UiDrawer.colorPalette[23]);
            // The text is drawn twice, one pixel apart, to give it a shadow.
            g.drawString(this.currentMenu[i], textX, textY, Graphics.TOP | Graphics.LEFT);
            g.setColor(UiDrawer.colorPalette[11]);
            g.drawString(this.currentMenu[i], textX - 1, textY - 1, Graphics.TOP | Graphics.LEFT);
            // elapsedMillis / 500 changes every half second. The bracket size is 24 on even ticks
            // and 22 on odd ones.
            int tick = ConnectTask.elapsedMillis() / 500;
            int bracketSize = 24;
            if(tick != this.animFrame) {
               this.animFrame = tick;
            }

            // brackets pulse every half second
            int size = bracketSize - 2 * (this.animFrame % 2);
            UiDrawer.drawCornerBrackets(g, this.menuX[i], menuBaseY - frameHeight / 2, size);
         }
      }

   }

   /**
    * Applies a round snapshot: unit flags, the exclusion list, and the action list for playback.
    */
   public void readSnapshot(Packet packet) {
      setActiveUnit(null);
      int mode = packet.readInt();
      short level = packet.readShort();
      int[] unitIds = packet.readIntArray();
      int[] unitFlags = packet.readIntArray();
      this.excludedIds = packet.readIntArray();

      // unitIds and unitFlags are parallel; flags for ids with no unit are skipped.
      for(int i = 0; i < unitIds.length; ++i) {
         Pet unit = findUnit(unitIds[i]);
         if(unit != null) {
            unit.setFlags(unitFlags[i]);
         }
      }

      // The mask reads the count as unsigned, so a byte of -56 gives 200 actions rather than none.
      int actionCount = packet.readByte() & 255;
      setBattleState(mode, level);
      // Restarting at 0 makes updateEffects shift the delays on the first playback tick.
      this.roundCount = 0;

      for(int i = 0; i < actionCount; ++i) {
         BattleAction action = BattleAction.read(packet.readBytes());
         effects.addElement(action);
      }

      this.autoMode = packet.readBoolean();
      this.phase = 9;
      UiManager.clearDialog();
   }

   /**
    * The leading byte is skipped. The text is shown in a dialog and exitPending makes the next
    * update leave the battle.
    */
   public void receiveMessage(Packet packet) {
      packet.readByte();
      String text = packet.readString();
      UiManager.clearDialog();
      UiManager.showDialog("系统消息", -1, text, true, true, true);
      this.exitPending = true;
   }
}
