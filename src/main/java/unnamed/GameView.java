package unnamed;

import com.galvoria.monster.MonsterMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameView extends GameCanvas
  implements Runnable
{
  public static int screenWidth;
  public static int screenHeight;
  public static int clipX;
  public static int clipY;
  public static int clipWidth;
  public static int clipHeight;
  public static GameView instance;
  public static Display display;
  public static int frameCounter = 0;

  private static boolean needRepaint = false;

  public static ResourceArchive overridePack = null;
  public static ResourceArchive basePack = null;
  public static Vector packs = null;

  public static Hashtable resourceCache = new Hashtable();
  public Packet currentPacket;
  public static long frameTimeMs;
  public static int tickCount;
  public static int paintCount;
  public static boolean wantsRedraw = false;
  public static boolean showMessages = true;
  private static short idleMillis = 0;
  private static boolean initialized = false;
  private static Vector messageQueue = new Vector();
  private static String currentMessage = null;
  private static int messageColor;
  private static int messageX;
  private static int messageY;
  private static int messageWidth;

  public static BattleScreen overlay = null;
  private long drawMapMs;
  private long drawUiMs;
  private int statBarWidth;
  private int hudMargin = 6;

  private int centerX;

  private int titleY;

  private int popupWidth;
  public static int popupOffset = -2147483648;
  public static int popupBaseFrame = -1;

  public byte[] bobTable = {-3, -5, -5, -3, 0, -2, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

  private long dispatchMs;
  private long logicMs;
  private long tickMs;
  private int lastFrameId = -1;

  public static void addMessage(String msg, int color, boolean clearFirst)
  {
    // clearFirst puts the message at the head of the queue. Nothing is removed.
    if (clearFirst) {
      messageQueue.insertElementAt(new StringBuffer().append(msg).append(".").append(color).toString(), 0);
    }
    else
      messageQueue.addElement(new StringBuffer().append(msg).append(".").append(color).toString());
  }

  private static void showNextMessage()
  {
    if (messageQueue.size() > 0) {
      messageX = screenWidth;
      messageY = World.topBarHeight + 20;
      String entry = (String)messageQueue.elementAt(0);
      messageQueue.removeElementAt(0);
      // entries are stored as "text.color"
      int dot = entry.lastIndexOf('.');
      if (dot >= 0) {
        currentMessage = entry.substring(0, dot);
        messageColor = Integer.parseInt(entry.substring(dot + 1));
      } else {
        currentMessage = entry;
        // An entry without a dot is shown in white.
        messageColor = 16777215;
      }
      messageWidth = Core.font.stringWidth(currentMessage);
    }
    else
      currentMessage = null;
  }

  public GameView(Display display)
  {
    // false keeps key events flowing to keyPressed and keyReleased.
    super(false);
    setFullScreenMode(true);
    GameView.display = display;
    instance = this;
    byte[] saved = Storage.load("MONSTER_DISPLAY_QUANLIT");
    if (saved != null) {
      World.displayQuality = saved[0];
      // Older saves may hold only the quality byte.
      if (saved.length > 1) {
        World.displayOption = saved[1];
      }
    }
  }

  /**
   * Runs on the first paint rather than in the constructor, so sizes are read once the canvas is
   * shown full screen.
   */
  private void setupLayout()
  {
    screenWidth = getWidth();
    screenHeight = getHeight();
    clipX = 0;
    clipY = 0;
    clipWidth = screenWidth;
    clipHeight = screenHeight;
    // Screens up to 240 px tall are compact: the map uses the full height and chat overlays its
    // bottom two lines.
    ChatBox.compact = screenHeight <= 240;
    if (screenHeight > 240) {
      World.topBarHeight = 20;
    }
    // Height beyond the 240-px map view goes to the chat area. With 320 px and a 20-px top bar,
    // extraHeight is 60, and chat spans 264 to 316.
    ChatBox.extraHeight = screenHeight - World.topBarHeight - 240;
    if (ChatBox.extraHeight < 0) {
      ChatBox.extraHeight = 0;
    }
    if (ChatBox.extraHeight > 0) {
      ChatBox.top = screenHeight - ChatBox.extraHeight + 4;
      ChatBox.bottom = screenHeight - 4;
    } else {
      ChatBox.top = screenHeight - Core.lineHeight * 2;
      ChatBox.bottom = screenHeight;
    }
    ChatBox.width = screenWidth - 10;
    Core.setViewport(clipX, World.topBarHeight, clipWidth, screenHeight > 240 ? 240 : screenHeight);
    Actors.init();
    Assets.init();
    try {
      if (false) {
        throw (IOException) null;
      }
      World.init();
    } catch (IOException e) {
    }
    centerX = screenWidth >> 1;
    titleY = 49;
    World.panelWidth = centerX - 10;
    // The panel is capped 3 px below frame 17's width.
    if (World.panelWidth > Assets.uiSheet.frameWidth(17)) {
      World.panelWidth = Assets.uiSheet.frameWidth(17) - 3;
    }
    statBarWidth = screenWidth - World.panelWidth - 55;
    World.panelHeight = 24;
    World.panelX = screenWidth - World.panelWidth;
    UiManager.open("ui_logo");
  }

  public void paint(Graphics graphics)
  {
    if (!initialized) {
      initialized = true;
      setupLayout();
    }
    System.currentTimeMillis();
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    Core.graphics = graphics;
    graphics.setFont(Core.font);
    try {
      if (UiManager.showsWorld() && World.loaded) {
        drawMapMs = System.currentTimeMillis();
        World.drawMap(graphics);
        drawMapMs = System.currentTimeMillis() - drawMapMs;
        drawUiMs = System.currentTimeMillis();
        World.drawObjects(graphics);
        drawUiMs = System.currentTimeMillis() - drawUiMs;
        if (!Actors.player.inBattle && Actors.player.hasNotice) {
          Player player = Actors.player;
          int lift = Core.lineHeight - 5;
          // The bob folds 0..9 into 0,1,2,3,4,5,3,2,1,0 pixels.
          int bob = frameCounter % 10;
          // A shown title or guild lifts the marker one more line.
          if (!player.title.equals("") || !player.guild.equals("")) {
            lift += Core.lineHeight - 5;
          }
          if (bob > 5) {
            bob = 9 - bob;
          }
          // Anchor 33 centres the marker horizontally on the player, bottom-aligned.
          Assets.uiSheet.drawFrame(graphics, 28, player.getScreenX() + (player.getWidth() >> 1),
            player.getScreenY() - player.getHeight() - bob - lift - 1, 0, 33);
        }
      }
      if (overlay != null) {
        overlay.draw(graphics);
      }
      graphics.setFont(Core.font);
      long hudStart = System.currentTimeMillis();
      if (World.hudVisible) {
        drawHud(graphics);
      }
      long hudMs = System.currentTimeMillis() - hudStart;
      if (showMessages && currentMessage != null) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        Frames.drawStrip(graphics, -3, messageY, screenWidth + 6, Core.lineHeight, true);
        int outline = Assets.palette[11];
        int color = messageColor;
        Assets.drawBorderedString(graphics, currentMessage, messageX, messageY + Core.lineHeight - 2, color, outline, 36);
      }
      Scene.draw(graphics);
      long uiStart = System.currentTimeMillis();
      graphics.setFont(Core.font);
      UiManager.draw(graphics);
      long uiMs = System.currentTimeMillis() - uiStart;
      graphics.setClip(0, 0, screenWidth, screenHeight);
      if (Scene.dialog != null) {
        Scene.dialog.draw(graphics);
      }
      paintCount++;
    } catch (Throwable t) {
    }
  }

  private void drawMemberStatus(Graphics graphics, Actor actor, int x, int y)
  {
    int boxHeight = 15;
    int innerWidth = 50;
    y += 8;
    int boxX = x - boxHeight;
    int boxWidth = innerWidth + boxHeight;
    graphics.setColor(Assets.palette[23]);
    graphics.fillRoundRect(boxX, y, boxWidth, boxHeight, boxHeight, boxHeight);
    graphics.setColor(Assets.palette[11]);
    graphics.drawRoundRect(boxX, y, boxWidth, boxHeight, boxHeight, boxHeight);
    graphics.setColor(Assets.palette[20]);
    graphics.drawRoundRect(boxX + 1, y + 1, boxWidth - 2, boxHeight - 2, boxHeight - 2, boxHeight - 2);
    graphics.setColor(Assets.palette[23]);
    graphics.drawRoundRect(boxX + 2, y + 2, boxWidth - 4, boxHeight - 4, boxHeight - 4, boxHeight - 4);
    y -= 8;
    int left = boxX + boxHeight;
    actor.draw(graphics, left, y);
    // Icon 45 is drawn only for the party leader.
    if (Actors.party.leader == actor) {
      Assets.iconSheet.drawFrame(graphics, 45, left + 21, y + 7, 0, 36);
    }
    y += 10;
    left += 21;
    Creature creature = (Creature) actor;
    int barWidth = 22;
    // Bars are 22 px with 21 px of fill: hp 50 of 100 gives 10 px.
    int hpFill = creature.hp * (barWidth - 1) / creature.maxHp;
    int mpFill = creature.mp * (barWidth - 1) / creature.maxMp;
    graphics.setColor(Assets.palette[11]);
    graphics.drawRect(left, y, barWidth, 4);
    graphics.setColor(15245456);
    graphics.fillRect(left + 1, y + 1, hpFill, 3);
    y += 6;
    graphics.setColor(Assets.palette[11]);
    graphics.drawRect(left, y, barWidth, 4);
    graphics.setColor(4761768);
    graphics.fillRect(left + 1, y + 1, mpFill, 3);
    y += 13;
    Assets.iconSheet.drawFrame(graphics, 32, 1, y, 0, 36);
    Assets.drawNumber(String.valueOf(creature.level), graphics, 19, y, 0, 36, -1);
  }

  private void drawNoticeIcon(Graphics graphics)
  {
    if (World.noticeCount > 0) {
      if (popupOffset == Integer.MIN_VALUE) {
        popupWidth = 14 + Assets.numberWidth(new StringBuffer().append(" ").append(World.noticeCount).toString());
        // Integer.MIN_VALUE marks the popup hidden. It starts just past the right edge (x =
        // screenWidth + 10) and slides 10 px per frame until the offset reaches 0.
        popupOffset = -popupWidth - 10;
      } else {
        popupOffset += 10;
        if (popupOffset > 0) {
          popupOffset = 0;
        }
      }
      Frames.drawBanner(graphics, screenWidth - popupOffset - popupWidth, 71, popupWidth + 5, 6, 0);
      if (popupOffset == 0) {
        int iconY = 76;
        if (popupBaseFrame == -1) {
          popupBaseFrame = frameCounter;
        }
        // The bounce is timed from the first fully shown frame and loops over bobTable. Only its
        // leading entries are non-zero, so the icon hops briefly and then rests.
        int bobY = iconY + bobTable[(frameCounter - popupBaseFrame) % bobTable.length];
        Assets.iconSheet.drawFrame(graphics, 54, screenWidth - popupWidth, bobY, 0, 36);
        Assets.drawNumber(new StringBuffer().append(" ").append(World.noticeCount).toString(), graphics,
          screenWidth - popupWidth + 12, 76, 0, 36, -1);
      }
    } else {
      if (popupOffset != Integer.MIN_VALUE) {
        popupOffset -= 10;
        // Once it has slid 10 px past fully hidden, the popup returns to the hidden marker and the
        // bounce timer resets.
        if (popupOffset + popupWidth < -10) {
          popupOffset = Integer.MIN_VALUE;
          popupBaseFrame = -1;
        }
      }
      Frames.drawBanner(graphics, screenWidth - popupOffset - popupWidth, 66, popupWidth + 5, 6, 0);
    }
  }

  private void drawHud(Graphics graphics)
  {
    if (!showMessages) {
      return;
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(Assets.palette[5]);
    graphics.fillRect(0, 0, screenWidth, World.topBarHeight);
    for (int x = 5; x < screenWidth - World.panelWidth; x += Assets.uiSheet.frameWidth(24)) {
      Assets.uiSheet.draw(graphics, 24, x, 5);
    }
    int barWidth = screenWidth - 55 - World.panelWidth;
    graphics.setColor(15248218);
    graphics.drawRect(43, 15, barWidth - 1, 5);
    Assets.uiSheet.draw(graphics, 21, 43 + barWidth - 1, 15);
    graphics.setColor(7621683);
    graphics.fillRect(43, 16, barWidth - 1, 2);
    graphics.setColor(4916495);
    graphics.fillRect(43, 18, barWidth - 1, 2);
    // Fill is scaled to barWidth. The fill rectangles are drawn only when the fill is wider than
    // the end-cap frame; the cap is always drawn, right-anchored (anchor 24) at the fill's end.
    int hpFill = Actors.player.pet.getAttribute((byte) 23) * barWidth / Actors.player.pet.getAttribute((byte) 25);
    if (hpFill > Assets.uiSheet.frameWidth(18)) {
      graphics.setClip(44, 16, hpFill - 5, 4);
      graphics.setColor(14177844);
      graphics.fillRect(43, 16, hpFill - 5, 2);
      graphics.setColor(13764878);
      graphics.fillRect(43, 18, hpFill - 5, 2);
    }
    graphics.setClip(44, 16, barWidth, 4);
    Assets.uiSheet.drawFrame(graphics, 18, 44 + hpFill, 16, 0, 24);
    int mpFill = Actors.player.pet.getAttribute((byte) 24) * barWidth / Actors.player.pet.getAttribute((byte) 26);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(15248218);
    graphics.drawRect(43, 22, barWidth - 1, 5);
    Assets.uiSheet.draw(graphics, 21, 43 + barWidth - 1, 22);
    graphics.setColor(7621683);
    graphics.fillRect(43, 23, barWidth - 1, 2);
    graphics.setColor(4916495);
    graphics.fillRect(43, 25, barWidth - 1, 2);
    if (mpFill > Assets.uiSheet.frameWidth(19)) {
      graphics.setClip(44, 23, mpFill - 5, 4);
      graphics.setColor(2591677);
      graphics.fillRect(43, 23, mpFill - 5, 2);
      graphics.setColor(617396);
      graphics.fillRect(43, 25, mpFill - 5, 2);
    }
    graphics.setClip(44, 23, barWidth, 4);
    Assets.uiSheet.drawFrame(graphics, 19, 44 + mpFill, 23, 0, 24);
    int expFill = 0;
    // A zero maximum leaves the experience bar empty and avoids dividing by zero.
    if (Actors.player.pet.maxExp > 0) {
      expFill = Actors.player.pet.exp * barWidth / Actors.player.pet.maxExp;
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(735808);
    graphics.drawRect(43, 30, barWidth - 1, 3);
    Assets.uiSheet.draw(graphics, 23, 43 + barWidth - 1, 30);
    graphics.setColor(5467725);
    graphics.fillRect(43, 31, barWidth - 1, 2);
    if (expFill > Assets.uiSheet.frameWidth(18)) {
      graphics.setClip(44, 31, expFill - 5, 4);
      graphics.setColor(6660920);
      graphics.fillRect(43, 31, expFill - 5, 2);
    }
    graphics.setClip(44, 31, barWidth, 4);
    Assets.uiSheet.drawFrame(graphics, 20, 44 + expFill, 31, 0, 24);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    Actors.player.drawPortrait(graphics, 4, 6);
    graphics.fillArc(23, 16, 20, 20, 1, 360);
    Actors.player.pet.drawPortrait(graphics, 23, 15);
    Assets.uiSheet.draw(graphics, 16, 0, 0);
    Assets.iconSheet.drawFrame(graphics, 32, 2, 42, 0, 36);
    Assets.drawNumber(String.valueOf(Actors.player.pet.getAttribute((byte) 50)), graphics, 20, 42, 0, 36, -1);
    Assets.iconSheet.drawFrame(graphics, 32, 20, 9, 0, 36);
    Assets.drawNumber(String.valueOf(Actors.player.level), graphics, 38, 9, 0, 36, -1);
    graphics.setColor(4857856);
    graphics.drawRect(47, 8, statBarWidth, 3);
    graphics.setColor(8862239);
    graphics.drawLine(48, 9, 48 + statBarWidth - 2, 9);
    graphics.setColor(6494741);
    graphics.drawLine(48, 10, 48 + statBarWidth - 2, 10);
    int playerExpFill = 0;
    if (Actors.player.exp > 0 && Actors.player.maxExp > 0) {
      playerExpFill = Actors.player.exp * statBarWidth / Actors.player.maxExp;
    }
    graphics.setColor(16775389);
    graphics.drawLine(48, 9, 48 + playerExpFill - 2, 9);
    graphics.setColor(12742191);
    graphics.drawLine(48, 10, 48 + playerExpFill - 2, 10);
    int panelWidth = World.panelWidth;
    int panelLeft = screenWidth - panelWidth;
    int panelTop = 7;
    // A panel narrower than frame 17 is framed by two clipped slices of it, a left part and a
    // right part, over a translucent fill. setupLayout caps the width at exactly that limit, which
    // selects the plain branch.
    if (World.panelWidth < Assets.uiSheet.frameWidth(17) - 3) {
      Assets.fillTranslucentRect(graphics, -2013265920, panelLeft, panelTop, panelWidth, 21);
      graphics.setClip(panelLeft - 10, 0, 40, Assets.uiSheet.frameHeight(17));
      Assets.uiSheet.drawFrame(graphics, 17, panelLeft - 5, 0, 0, 20);
      graphics.setClip(panelLeft + 30, 0, screenWidth - panelLeft - 30, Assets.uiSheet.frameHeight(17));
      Assets.uiSheet.drawFrame(graphics, 17, screenWidth, 0, 0, 24);
    } else {
      graphics.setColor(Assets.palette[11]);
      graphics.fillRect(panelLeft, panelTop, panelWidth, 21);
      Assets.uiSheet.drawFrame(graphics, 17, screenWidth, 0, 0, 24);
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
    World.drawPanel(graphics);
    // Tall screens get a framed chat area below the 240-px map view.
    if (screenHeight > 240) {
      int boxX = 0;
      int boxY = World.topBarHeight + 240;
      int boxWidth = screenWidth;
      int boxHeight = ChatBox.extraHeight - 1;
      graphics.setColor(Assets.palette[11]);
      graphics.fillRect(boxX, boxY, boxWidth, boxHeight + 1);
      graphics.setColor(Assets.palette[20]);
      graphics.fillRect(boxX + 2, boxY + 2, boxWidth - 3, boxHeight - 3);
      Assets.fillTranslucentRect(graphics, Assets.palette[22] | 0xff000000, boxX + 4, boxY + 4, boxWidth - 7, boxHeight - 7);
    }
    ChatBox.draw(graphics);
    int partyLeft = 43;
    if (Actors.party.isActive()) {
      int rowY = 50;
      // When the player leads, only a leader icon is drawn. Otherwise the leader gets the first
      // row, then members and guests, skipping the player, 25 px apart.
      if (Actors.party.leader == Actors.player) {
        Assets.iconSheet.drawFrame(graphics, 45, 2, 27, 0, 6);
      } else {
        drawMemberStatus(graphics, Actors.party.leader, 3, rowY - 2);
        rowY += 25;
      }
      for (int i = 0; i < Actors.party.members.size(); i++) {
        Actor member = (Actor) Actors.party.members.elementAt(i);
        if (member != Actors.player) {
          drawMemberStatus(graphics, member, 0, rowY);
          rowY += 25;
        }
      }
      for (int i = 0; i < Actors.party.guests.size(); i++) {
        Actor guest = (Actor) Actors.party.guests.elementAt(i);
        if (guest != Actors.player) {
          drawMemberStatus(graphics, guest, 3, rowY - 2);
          rowY += 25;
        }
      }
      rowY++;
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
    if (Actors.party.isActive() && Actors.party.leader != Actors.player && !Actors.player.inBattle) {}
    if (!Actors.player.inBattle && UiManager.stack().size() <= 1) {
      Hint.draw(graphics);
    }
    drawNoticeIcon(graphics);
    int buffY = 77;
    // Buffs move down while the notice popup is shown or still sliding, so they don't overlap it.
    if (World.noticeCount > 0 || popupOffset != Integer.MIN_VALUE) {
      buffY = 87 + Core.lineHeight;
    }
    if (Actors.player.buffs.size() > 0 && Vars.getValue("BATTLEFLG") == 0) {
      for (int i = 0; i < Actors.player.buffs.size(); i++) {
        Buff buff = (Buff) Actors.player.buffs.elementAt(i);
        if (buff.remaining > 0L) {
          int nameWidth = Core.font.stringWidth(buff.name);
          int left = screenWidth - nameWidth;
          if (buff.type == 1) {
            left -= Assets.numberWidth(buff.valueText());
          } else {
            left -= 42;
          }
          if (buff.type == 1) {
            Frames.drawBanner(graphics, left, buffY - 4, nameWidth + 8 + Assets.numberWidth(buff.valueText()), 6, 0);
          } else {
            Frames.drawBanner(graphics, left, buffY - 4, nameWidth + 48, 6, 0);
          }
          Assets.drawBorderedString(graphics, buff.name, left - 4, buffY, 16777215, 0, 36);
          Assets.drawNumber(buff.valueText(), graphics, left + (nameWidth + 4) - 4, buffY, 0, 36, -1);
          buffY += Core.lineHeight;
        }
      }
    }
    if (Request.waiting && Request.pending != null) {
      int midX = screenWidth >> 1;
      int midY = screenHeight >> 1;
      int barLength = 80;
      int barLeft = midX - (barLength >> 1);
      Frames.drawBox(graphics, barLeft - 5, midY - 4 - Core.lineHeight, barLength + 10, 11 + Core.lineHeight,
        Assets.palette[16], Assets.palette[20], Assets.palette[12], 0);
      String text = "\u8bf7\u7a0d\u5019";
      // Zero to three dots, changing every 4 frames.
      int dots = frameCounter / 4 % 4;
      for (int i = 0; i < dots; i++) {
        text = new StringBuffer().append(text).append(".").toString();
      }
      Assets.drawBorderedString(graphics, text, barLeft + 2, midY - 5, Assets.palette[10], Assets.palette[11], 36);
      // the highlight sweeps forward and back along the bar
      int sweep = frameCounter % (barLength >> 1) << 2;
      if (sweep >= barLength) {
        sweep = barLength - (sweep - barLength);
      }
      graphics.setColor(Assets.palette[11]);
      graphics.fillRect(barLeft, midY - 2, barLength, 5);
      graphics.setColor(Assets.palette[4]);
      graphics.fillRect(barLeft + 1, midY - 1, barLength - 2, 3);
      graphics.setColor(Assets.palette[19]);
      graphics.drawLine(barLeft + 2, midY, barLeft + barLength - 3, midY);
      // The clip keeps the 33-px glow inside the bar.
      graphics.setClip(barLeft + 1, midY - 2, barLength - 2, 5);
      graphics.setColor(Assets.palette[0]);
      graphics.fillRect(barLeft + sweep - 16, midY - 1, 33, 3);
      graphics.setColor(Assets.palette[1]);
      graphics.fillRect(barLeft + sweep - 11, midY - 1, 23, 3);
      graphics.setColor(Assets.palette[2]);
      graphics.fillRect(barLeft + sweep - 6, midY - 1, 13, 3);
      graphics.setColor(Assets.palette[3]);
      graphics.fillRect(barLeft + sweep - 1, midY - 1, 3, 3);
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
  }

  public void run() {
    long start = System.currentTimeMillis();
    while (MonsterMIDlet.running) {
      // The flag is refreshed after the loop test, so one more frame runs after an exit request.
      MonsterMIDlet.running = !Core.exitRequested;
      try {
        start = System.currentTimeMillis();
        Core.previousKeys = Core.keyStates;
        // Bits outside this mask are cleared at the start of every frame, so they stay set for one
        // frame only; previousKeys is copied first so it still sees them.
        Core.keyStates &= 0xaaaaaaaaaaaaaaaaL;
        needRepaint = true;
        frameCounter++;
        logicMs = System.currentTimeMillis();
        tick();
        logicMs = System.currentTimeMillis() - logicMs;
        tickCount++;
        if (isShown() && needRepaint) {
          repaint();
          // serviceRepaints blocks until paint has run, so painting never overlaps the next tick.
          serviceRepaints();
        }
        frameTimeMs = System.currentTimeMillis() - start;
      } catch (Throwable t) {
        long elapsed = System.currentTimeMillis() - start;
        // Frames are paced to 75 ms: with 30 ms of work the loop sleeps 45 ms; at 75 ms or more it
        // doesn't sleep.
        long sleepMs = elapsed < 75L ? 75L - elapsed : 0L;
        if (Actors.player.cooldown != 0) {
          Player player = Actors.player;
          // Cooldown drops by the whole frame time, sleep included (30 + 45 = 75 ms), and is
          // clamped at zero below.
          player.cooldown = (int) (player.cooldown - (sleepMs + elapsed));
          if (Actors.player.cooldown < 0) {
            Actors.player.cooldown = 0;
          }
        }
        // A frame that throws is still paced and still counts down cooldown, so errors can't make
        // the loop spin.
        try {
          Thread.sleep(sleepMs);
          continue;
        } catch (InterruptedException e) {
          continue;
        }
      }
      long elapsed = System.currentTimeMillis() - start;
      long sleepMs = elapsed < 75L ? 75L - elapsed : 0L;
      if (Actors.player.cooldown != 0) {
        Player player = Actors.player;
        player.cooldown = (int) (player.cooldown - (sleepMs + elapsed));
        if (Actors.player.cooldown < 0) {
          Actors.player.cooldown = 0;
        }
      }
      try {
        Thread.sleep(sleepMs);
      } catch (InterruptedException e) {
      }
    }
    MonsterMIDlet.quitApp();
  }

  public void tick()
  {
    try {
      long start = System.currentTimeMillis();
      dispatchMs = System.currentTimeMillis();
      if (Core.connection != null) {
        Receiver.receive();
      }
      dispatchPackets();
      dispatchMs = System.currentTimeMillis() - dispatchMs;
      // A hint is dismissed by keys 4, 9 or 10 only outside battle with no UI stacked over the
      // base.
      if (Hint.current != null && !Actors.player.inBattle && UiManager.stack().size() <= 1
          && (Core.isKeyDown(4, false) || Core.isKeyDown(9, false) || Core.isKeyDown(10, false))) {
        Hint.current = null;
      }
      updateChat();
      UiManager.update();
      if (Scene.dialog != null) {
        Scene.dialog.update();
      }
      // Any key in this mask cancels auto-move.
      if (Actors.player.autoMoveTarget != -1 && (Core.keyStates & 0x2a22222aaa00L) != 0L) {
        Actors.player.autoMoveTarget = -1;
        Actors.player.autoMoveTime = -1L;
      }
      tickMs = System.currentTimeMillis();
      if (World.loaded) {
        // While an overlay is up, world keys and player input are skipped and the overlay updates
        // instead.
        if (overlay == null) {
          handleKeys();
        }
        if (Scene.scriptId == -1 && !World.loadingMap) {
          World.updateView();
        }
        if (overlay == null) {
          Actors.player.handleInput();
        }
        if (UiManager.worldActive()) {
          if (Scene.scriptId == -1 && overlay == null) {
            Actors.player.update();
            if (Actors.player.currentPet() != null) {
              Actors.player.currentPet().update();
            }
          }
          World.updateEntities();
          World.updateEffects();
        }
      }
      if (overlay != null) {
        overlay.update();
      }
      if (Actors.player.inBattle) {
        Scene.leftQueue.tick();
        Scene.rightQueue.tick();
      }
      Scene.update();
      if (showMessages) {
        // A message scrolls left 3 px per tick from the right edge until it has fully left the
        // screen. Only then is the next one taken. Nothing advances while showMessages is off.
        if (currentMessage != null && messageX + messageWidth >= 0) {
          if (currentMessage != null) {
            messageX -= 3;
          }
        } else {
          showNextMessage();
        }
      }
      tickMs = System.currentTimeMillis() - start;
    } catch (Exception e) {
      return;
    } finally {
      // Runs even when the tick threw and returned early, so position sync and postUpdate happen
      // every frame while a world is loaded.
      if (World.loaded) {
        checkPositionSync();
        World.postUpdate();
      }
    }
  }

  public void handleKeys()
  {
    if (!Actors.player.inBattle && Core.isKeyDown(9, true)) {
      UiManager.open("ui_gamemenu");
    } else if (World.interactTarget != null && (Core.isKeyDown(4, true) || Core.isKeyDown(16, true)) && Scene.dialog == null) {
      World.interactTarget.interact(4);
    }
    // These shortcuts work only when a single UI is open.
    if (UiManager.stack().size() == 1) {
      if (Core.isKeyDown(22, true)) {
        World.displayQuality++;
        if (World.displayQuality >= 3) {
          World.displayQuality = 0;
        }
        // Quality cycles 0, 1, 2 and is saved as [quality, option] under the key the constructor
        // reads.
        Storage.save("MONSTER_DISPLAY_QUANLIT", new byte[]{(byte) World.displayQuality, (byte) World.displayOption});
        UiManager.showMessage("\u7cfb\u7edf\u4fe1\u606f", -1,
          new StringBuffer().append("\u663e\u793a\u8d28\u91cf : ").append(World.qualityNames[World.displayQuality]).toString(), true,
          true, true);
      } else if (Core.isKeyDown(12, true)) {
        UiManager.open("ui_playerlist");
      } else if (Core.isKeyDown(14, true)) {
        UiManager.open("ui_bag");
      }
    }
  }

  private void updateChat()
  {
    ChatBox.update();
  }

  public void dispatchPackets()
  {
    Packet[] batch;
    synchronized (Core.incomingPackets) {
      // The queue is copied and emptied under its lock, so other threads can keep appending while
      // packets are handled. Packets queued during handling wait for the next frame.
      batch = new Packet[Core.incomingPackets.size()];
      Core.incomingPackets.copyInto(batch);
      Core.incomingPackets.removeAllElements();
    }
    int count = batch.length;
    for (int i = 0; i < count; i++) {
      Packet packet = batch[i];
      // Each slot is cleared once taken, so the array never holds a handled packet.
      batch[i] = null;
      handlePacket(packet);
    }
  }

  public void handlePacket(Packet packet)
  {
    this.currentPacket = packet;
    try {
      UiManager.dispatch(packet);
      // The UI sees every packet first; a consumed packet never reaches PacketHandler.
      if (packet.consumed) {
        return;
      }
      PacketHandler.handle(packet);
    } finally {
      // Cleared in finally, so currentPacket is set only while a packet is being handled, even if
      // a handler throws.
      this.currentPacket = null;
    }
  }

  public static boolean hasFileApi()
  {
    // The FileConnection optional package sets this property when present.
    if (System.getProperty("microedition.io.file.FileConnection.version") != null) {
      return true;
    }
    return false;
  }

  protected void keyPressed(int keyCode)
  {
    Core.onKeyPressed(keyCode);
  }

  protected void keyReleased(int keyCode)
  {
    Core.onKeyReleased(keyCode);
  }

  public static boolean addPack(byte[] data)
  {
    try {
      if (packs == null) {
        packs = new Vector();
      }
      // packs is created on first use. A data block the archive rejects returns false and is not
      // added.
      packs.addElement(new ResourceArchive(data));
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public static void clearPacks()
  {
    packs = null;
  }

  protected void hideNotify() {}

  protected void showNotify() {}

  public static byte[] buildVersionTable()
  {
    Hashtable versions;
    if (basePack != null) {
      versions = basePack.getVersionTable();
    } else {
      versions = new Hashtable();
    }
    Hashtable overrideVersions;
    if (overridePack != null) {
      overrideVersions = overridePack.getVersionTable();
    } else {
      overrideVersions = new Hashtable();
    }
    Enumeration names = versions.keys();
    while (names.hasMoreElements()) {
      String name = (String) names.nextElement();
      Integer version = (Integer) versions.get(name);
      Integer overrideVersion = (Integer) overrideVersions.get(name);
      // A name takes the override version only when it is higher. Names found only in the override
      // archive are not added.
      if (version.intValue() < (overrideVersion == null ? -1 : overrideVersion.intValue())) {
        versions.put(name, overrideVersion);
      }
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try {
      Enumeration keys = versions.keys();
      // Layout: entry count as a short, then per entry the UTF name and the version as a short, in
      // Hashtable order, so the order is not stable.
      out.writeShort(versions.size());
      while (keys.hasMoreElements()) {
        String name = (String) keys.nextElement();
        Integer version = (Integer) versions.get(name);
        out.writeUTF(name);
        out.writeShort(version.intValue());
      }
    } catch (IOException e) {
    }
    return bytes.toByteArray();
  }

  public static byte[] loadResource(String resourceName, boolean release)
  {
    byte[] fromOverride = null;
    byte[] fromBase = null;
    if (overridePack != null) {
      fromOverride = overridePack.getFile(resourceName);
    }
    if (basePack != null) {
      fromBase = basePack.getFile(resourceName);
    }
    // When both archives hold the file, the override copy wins only if its version is strictly
    // newer. On a tie or older version it is removed from the override archive and the base copy
    // is returned.
    if (fromOverride != null && fromBase != null) {
      if (overridePack.getVersion(resourceName) > basePack.getVersion(resourceName)) {
        return fromOverride;
      }
      overridePack.removeFile(resourceName);
      return fromBase;
    }
    if (fromOverride != null) {
      return fromOverride;
    }
    if (fromBase != null) {
      return fromBase;
    }
    // Lookup order after the two archives: the cache, then the application resource, then added
    // packs. Any exception on the way falls through to the packs.
    try {
      byte[] cached = (byte[]) resourceCache.get(resourceName);
      if (cached != null) {
        return cached;
      }
      InputStream in = MonsterMIDlet.instance.getClass().getResourceAsStream(resourceName);
      byte[] data = Core.readAll(in);
      in.close();
      return data;
    } catch (Exception e) {
      System.out.println(new StringBuffer().append("load resource ").append(resourceName).append(" failed!").toString());
      if (packs != null) {
        // Packs are searched newest first; with release set, the file is removed from that pack
        // once read.
        for (int i = packs.size() - 1; i >= 0; i--) {
          byte[] data = ((ResourceArchive) packs.elementAt(i)).getFile(resourceName);
          if (data != null) {
            if (release) {
              ((ResourceArchive) packs.elementAt(i)).removeFile(resourceName);
            }
            return data;
          }
        }
      }
      return null;
    }
  }

  public static int sendPosition()
  {
    if (!World.loaded) {
      return -1;
    }
    // No position is sent while the player is on map 0 with both tile coordinates negative.
    if (((Player) Actors.player).mapId == 0 && Actors.player.tileX < 0 && Actors.player.tileY < 0) {
      return -1;
    }
    // Idle time and last-sent values are reset before the packet is built, so they change even if
    // sending fails.
    idleMillis = 0;
    Actors.player.lastSentX = Actors.player.tileX;
    Actors.player.lastSentY = Actors.player.tileY;
    Actors.player.lastSentMap = ((Player) Actors.player).mapId;
    Packet packet = new Packet((byte) 18, (byte) 1);
    try {
      packet.write(((Player) Actors.player).mapId);
      packet.write(Actors.player.tileX);
      packet.write(Actors.player.tileY);
      packet.write(Actors.player.getMoveState());
      packet.finish();
      Core.send(packet);
      // Returns the sent packet's sequence, or -1 when nothing was sent.
      return packet.sequence;
    } catch (IOException e) {
      return -1;
    }
  }

  public static void checkPositionSync()
  {
    if (World.loaded && Core.connection != null && !World.loadingMap) {
      boolean changed = false;
      // Idle time grows by at least 75 ms per frame. About 134 frames at 75 ms pass 10000 and
      // force a resend.
      idleMillis = (short) (int) (idleMillis + (frameTimeMs < 75L ? 75L : frameTimeMs));
      if (idleMillis > 10000) {
        changed = true;
      } else {
        // A move triggers a resend only past ten times moveSpeed in either axis: at speed 2, more
        // than 20 tiles.
        int range = Actors.player.moveSpeed * 10;
        if (Math.abs(Actors.player.lastSentX - Actors.player.tileX) > range || Math.abs(Actors.player.lastSentY - Actors.player.tileY) > range
            || Actors.player.lastSentMap != ((Player) Actors.player).mapId) {
          changed = true;
        }
        // The state change is recorded here, not in sendPosition, so each state change triggers
        // one send.
        if (Actors.player.lastSentState != Actors.player.getState()) {
          changed = true;
          Actors.player.lastSentState = Actors.player.getState();
        }
      }
      if (changed) {
        sendPosition();
      }
      return;
    }
  }
}
