/*
 * Runs the game's main screen as a MIDP GameCanvas driven by its own thread: run loops at no
 * faster than one iteration per 75 ms, calling tick and then a blocking repaint that lands in
 * paint. tick drains the network packet queue into the UI and MessageDispatcher, applies input,
 * advances the world, overlay, scene and scrolling message ticker, and finally checks whether the
 * player's position must be re-sent. paint draws the map, entities, overlay, HUD, ticker, scene
 * and UI, in that order. Layout, the message queue and the resource archives are static state
 * shared by these methods. loadResource picks a file from an override or base archive by version,
 * then falls back to a cache, the jar and the added packs.
 */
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
  /**
   * Filled from the canvas size by setupLayout on the first paint; they read zero before that.
   */
  public static int screenWidth;
  public static int screenHeight;
  /**
   * After setupLayout the clip values always describe the whole screen.
   */
  public static int clipX;
  public static int clipY;
  public static int clipWidth;
  public static int clipHeight;
  /**
   * Set by the constructor to the most recently constructed view.
   */
  public static GameView instance;
  public static Display display;
  /**
   * Incremented once per loop iteration in run; the player marker bob, the mail icon bounce, the
   * waiting dots and the waiting-bar sweep are all derived from it.
   */
  public static int frameCounter = 0;

  private static boolean needRepaint = false;

  /**
   * loadResource tries overridePack and basePack first, then resourceCache and the jar, then packs
   * from the last added to the first.
   */
  public static ResourceArchive overridePack = null;
  public static ResourceArchive basePack = null;
  public static Vector packs = null;

  /**
   * Written only by the pack-index loadResource overload; the name-only overload reads it before
   * trying the jar.
   */
  public static Hashtable resourceCache = new Hashtable();
  /**
   * Non-null only while handlePacket is running, so code called during dispatch can reach the
   * packet being handled.
   */
  public Packet currentPacket;
  /**
   * Duration of the last iteration that completed without an exception, excluding the sleep;
   * checkPositionSync counts at least 75 ms per frame from it.
   */
  public static long frameTimeMs;
  public static int tickCount;
  public static int paintCount;
  public static boolean wantsRedraw = false;
  public static boolean showMessages = true;
  /**
   * Milliseconds since the last position send, kept in a short; sendPosition resets it whenever it
   * goes on to send, and checkPositionSync forces a send once it passes 10000.
   */
  private static short idleMillis = 0;
  /**
   * Makes setupLayout run exactly once, on the first paint, after the constructor has switched to
   * full-screen mode.
   */
  private static boolean initialized = false;
  /**
   * Holds entries as "text.color" strings; addMessage adds them and showNextMessage removes them
   * from the front.
   */
  private static Vector messageQueue = new Vector();
  /**
   * Text currently scrolling across the ticker, or null when the queue was empty at the last
   * check.
   */
  private static String currentMessage = null;
  private static int messageColor;
  /**
   * The ticker starts at the right screen edge and tick moves it 3 px left per tick; it stays
   * current until messageX + messageWidth drops below zero.
   */
  private static int messageX;
  private static int messageY;
  private static int messageWidth;

  public static BattleScreen overlay = null;
  /**
   * Per-frame timings in milliseconds, taken around each drawing and update step and only stored.
   */
  private long drawMapMs;
  private long drawEntitiesMs;
  private int statBarWidth;
  private int hudMargin = 6;

  private int centerX;

  private int titleY;

  private int popupWidth;
  /**
   * Integer.MIN_VALUE means the mail pill is not laid out; otherwise it slides by 10 px per frame
   * between -popupWidth - 10 (off screen right) and 0 (at rest).
   */
  public static int popupOffset = Integer.MIN_VALUE;
  /**
   * Frame at which the mail pill first came to rest, so the icon bounce starts at the head of
   * bobTable; -1 until then and after the pill has fully hidden.
   */
  public static int popupBaseFrame = -1;

  /**
   * Vertical pixel offsets for the mail icon: a short bounce of non-zero values followed by a long
   * run of zeros, so the icon hops once and then rests until the index wraps at the table's
   * length.
   */
  public byte[] bobTable = {-3, -5, -5, -3, 0, -2, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

  private long dispatchMs;
  private long logicMs;
  private long tickMs;
  private int lastFrameId = -1;

  /**
   * Packs the colour into the string after a final dot; for example addMessage("Hi", 255, false)
   * queues "Hi.255". With clearFirst the entry goes to the front and shows next, without cutting
   * short the message that is already scrolling.
   */
  public static void addMessage(String msg, int color, boolean clearFirst)
  {
    if (clearFirst) {
      messageQueue.insertElementAt(new StringBuffer().append(msg).append(".").append(color).toString(), 0);
    }
    else
      messageQueue.addElement(new StringBuffer().append(msg).append(".").append(color).toString());
  }

  /**
   * Splits an entry at its last dot, so the text may contain dots: "v1.2.255" gives the text
   * "v1.2" and colour 255. Every entry built by addMessage has a dot; the no-dot branch falls back
   * to a fixed colour.
   */
  private static void showNextMessage()
  {
    if (messageQueue.size() > 0) {
      // A new message enters from the right edge, 20 px below the top of the world area.
      messageX = screenWidth;
      messageY = MapManager.screenYOffset + 20;
      String entry = (String)messageQueue.elementAt(0);
      messageQueue.removeElementAt(0);
      // entries are stored as "text.color"
      int dot = entry.lastIndexOf('.');
      if (dot >= 0) {
        currentMessage = entry.substring(0, dot);
        messageColor = Integer.parseInt(entry.substring(dot + 1));
      } else {
        currentMessage = entry;
        messageColor = 16777215;
      }
      // tick compares messageX + messageWidth against zero to know when this text has scrolled
      // fully off the left edge.
      messageWidth = ConnectTask.font.stringWidth(currentMessage);
    }
    else
      currentMessage = null;
  }

  /**
   * super(false) keeps key events flowing to keyPressed and keyReleased. The saved record holds
   * display quality in byte 0 and, optionally, resourceDisabled in byte 1, which is the same
   * two-byte layout that handleKeys writes.
   */
  public GameView(Display display)
  {
    super(false);
    setFullScreenMode(true);
    GameView.display = display;
    instance = this;
    byte[] saved = ScriptInterpreter.readRecord("MONSTER_DISPLAY_QUANLIT");
    if (saved != null) {
      MapManager.displayQuality = saved[0];
      if (saved.length > 1) {
        MapManager.resourceDisabled = saved[1];
      }
    }
  }

  /**
   * Derives all screen geometry from the canvas size. Screens taller than 240 get a 20 px top
   * band, and the rest below a 240-tall world area becomes the notice panel. Example at 320 high:
   * phase = 320 - 20 - 240 = 60, topY = 264, screenBottom = 316. At 240 or less phase clamps to 0,
   * the notices take the bottom two lines, and MapManager.screenYOffset keeps whatever value it
   * already had.
   */
  private void setupLayout()
  {
    screenWidth = getWidth();
    screenHeight = getHeight();
    clipX = 0;
    clipY = 0;
    clipWidth = screenWidth;
    clipHeight = screenHeight;
    Notice.hasBackdrop = screenHeight <= 240;
    if (screenHeight > 240) {
      MapManager.screenYOffset = 20;
    }
    Notice.phase = screenHeight - MapManager.screenYOffset - 240;
    if (Notice.phase < 0) {
      Notice.phase = 0;
    }
    if (Notice.phase > 0) {
      Notice.topY = screenHeight - Notice.phase + 4;
      Notice.screenBottom = screenHeight - 4;
    } else {
      Notice.topY = screenHeight - ConnectTask.lineHeight * 2;
      Notice.screenBottom = screenHeight;
    }
    Notice.textWidth = screenWidth - 10;
    // The world is clipped to at most 240 px high, starting below the top band.
    ConnectTask.setClipRect(clipX, MapManager.screenYOffset, clipWidth, screenHeight > 240 ? 240 : screenHeight);
    AppConfig.registerVariables();
    UiDrawer.loadImages();
    MapManager.clearState();
    // The right-hand panel is half the screen minus 10, capped at frame 17's width minus 3.
    // Example: at 240 wide it starts as 110, and a 100-wide frame caps it to 97. The stat bars
    // take what is left after 55 px of portraits and margins.
    centerX = screenWidth >> 1;
    titleY = 49;
    MapManager.viewWidth = centerX - 10;
    if (MapManager.viewWidth > UiDrawer.uiImages2.getFrameWidth(17)) {
      MapManager.viewWidth = UiDrawer.uiImages2.getFrameWidth(17) - 3;
    }
    statBarWidth = screenWidth - MapManager.viewWidth - 55;
    MapManager.viewHeight = 24;
    MapManager.mapAreaX = screenWidth - MapManager.viewWidth;
    UiManager.loadUi("ui_logo");
  }

  /**
   * The first call lays out the screen. Each frame clears to black and draws back to front: world
   * and marker, battle overlay, HUD, ticker, scene, UI. Any Throwable is swallowed, so a failing
   * step leaves the frame partly drawn and the loop goes on.
   */
  public void paint(Graphics graphics)
  {
    if (!initialized) {
      initialized = true;
      setupLayout();
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    // Published so that drawing code elsewhere renders into this frame's Graphics.
    ConnectTask.graphics = graphics;
    graphics.setFont(ConnectTask.font);
    try {
      if (UiManager.showsWorld() && MapManager.mapReady) {
        drawMapMs = System.currentTimeMillis();
        MapManager.drawMap(graphics);
        drawMapMs = System.currentTimeMillis() - drawMapMs;
        drawEntitiesMs = System.currentTimeMillis();
        MapManager.drawEntities(graphics);
        drawEntitiesMs = System.currentTimeMillis() - drawEntitiesMs;
        // The marker bobs with bob = frameCounter % 10, folded to 9 - bob above 5, giving
        // 0,1,2,3,4,5,3,2,1,0. It is lifted by one extra line when either side label is non-empty:
        // with lineHeight 16 the lift is 11, or 22 with a label.
        if (!AppConfig.player.inBattle && AppConfig.player.isDirty) {
          PlayerCharacter player = AppConfig.player;
          int lift = ConnectTask.lineHeight - 5;
          int bob = frameCounter % 10;
          if (!player.leftLabel.equals("") || !player.rightLabel.equals("")) {
            lift += ConnectTask.lineHeight - 5;
          }
          if (bob > 5) {
            bob = 9 - bob;
          }
          // The marker is centred horizontally on the player, bottom-aligned.
          UiDrawer.uiImages2.drawFrameWithAnchor(graphics, 28, player.getScreenX() + (player.getSpriteWidth() >> 1),
            player.getScreenY() - player.getSpriteHeight() - bob - lift - 1, 0, Graphics.HCENTER | Graphics.BOTTOM);
        }
      }
      if (overlay != null) {
        overlay.render(graphics);
      }
      graphics.setFont(ConnectTask.font);
      long hudStart = System.currentTimeMillis();
      if (MapManager.loggedIn) {
        drawHud(graphics);
      }
      long hudMs = System.currentTimeMillis() - hudStart;
      if (showMessages && currentMessage != null) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        RowItem.drawInsetBox(graphics, -3, messageY, screenWidth + 6, ConnectTask.lineHeight, true);
        int outline = UiDrawer.colorPalette[11];
        UiDrawer.drawOutlinedTextDefault(graphics, currentMessage, messageX, messageY + ConnectTask.lineHeight - 2, messageColor, outline, Graphics.LEFT | Graphics.BOTTOM);
      }
      Scene.draw(graphics);
      long uiStart = System.currentTimeMillis();
      graphics.setFont(ConnectTask.font);
      UiManager.render(graphics);
      long uiMs = System.currentTimeMillis() - uiStart;
      graphics.setClip(0, 0, screenWidth, screenHeight);
      paintCount++;
    } catch (Throwable t) {
    }
  }

  /**
   * Draws one party member row: a 65 x 15 rounded frame starting 15 px left of x and 8 px below y,
   * then the sprite, an optional selection marker and HP/MP bars. A fill is value * 21 / max
   * inside the 22-wide outline, so hp 50 of 100 gives 10 px. A zero maxHp or maxMp throws
   * ArithmeticException, which paint's catch absorbs.
   */
  private void drawMemberStatus(Graphics graphics, Actor actor, int x, int y)
  {
    int boxHeight = 15;
    int innerWidth = 50;
    y += 8;
    int boxX = x - boxHeight;
    int boxWidth = innerWidth + boxHeight;
    graphics.setColor(UiDrawer.colorPalette[23]);
    graphics.fillRoundRect(boxX, y, boxWidth, boxHeight, boxHeight, boxHeight);
    graphics.setColor(UiDrawer.colorPalette[11]);
    graphics.drawRoundRect(boxX, y, boxWidth, boxHeight, boxHeight, boxHeight);
    graphics.setColor(UiDrawer.colorPalette[20]);
    graphics.drawRoundRect(boxX + 1, y + 1, boxWidth - 2, boxHeight - 2, boxHeight - 2, boxHeight - 2);
    graphics.setColor(UiDrawer.colorPalette[23]);
    graphics.drawRoundRect(boxX + 2, y + 2, boxWidth - 4, boxHeight - 4, boxHeight - 4, boxHeight - 4);
    y -= 8;
    int left = boxX + boxHeight;
    actor.drawAt(graphics, left, y);
    if (AppConfig.party.selected == actor) {
      UiDrawer.uiImages.drawFrameWithAnchor(graphics, 45, left + 21, y + 7, 0, Graphics.LEFT | Graphics.BOTTOM);
    }
    y += 10;
    left += 21;
    // The actor must be a PlayerState, or the cast throws.
    PlayerState creature = (PlayerState) actor;
    int barWidth = 22;
    int hpFill = creature.hp * (barWidth - 1) / creature.maxHp;
    int mpFill = creature.mp * (barWidth - 1) / creature.maxMp;
    graphics.setColor(UiDrawer.colorPalette[11]);
    graphics.drawRect(left, y, barWidth, 4);
    graphics.setColor(15245456);
    graphics.fillRect(left + 1, y + 1, hpFill, 3);
    y += 6;
    graphics.setColor(UiDrawer.colorPalette[11]);
    graphics.drawRect(left, y, barWidth, 4);
    graphics.setColor(4761768);
    graphics.fillRect(left + 1, y + 1, mpFill, 3);
    y += 13;
    // The level badge is drawn at fixed x positions, not relative to x.
    UiDrawer.uiImages.drawFrameWithAnchor(graphics, 32, 1, y, 0, Graphics.LEFT | Graphics.BOTTOM);
    UiDrawer.drawTextAligned(String.valueOf(creature.level), graphics, 19, y, 0, 36, -1);
  }

  /**
   * Slides the mail pill in from the right while mail exists and back out when it is gone. Its x
   * is screenWidth - popupOffset - popupWidth: with popupWidth 30 it starts at screenWidth + 10
   * (offset -40) and reaches screenWidth - 30 after four more frames. The icon and count appear
   * only at rest.
   */
  private void drawNoticeIcon(Graphics graphics)
  {
    if (MapManager.mailCount > 0) {
      if (popupOffset == Integer.MIN_VALUE) {
        // The width is measured once when the slide begins, so a count change while visible keeps
        // the old width.
        popupWidth = 14 + UiDrawer.measureText(new StringBuffer().append(" ").append(MapManager.mailCount).toString());
        popupOffset = -popupWidth - 10;
      } else {
        popupOffset += 10;
        if (popupOffset > 0) {
          popupOffset = 0;
        }
      }
      RowItem.drawPill(graphics, screenWidth - popupOffset - popupWidth, 71, popupWidth + 5, 6, 0);
      if (popupOffset == 0) {
        int iconY = 76;
        if (popupBaseFrame == -1) {
          popupBaseFrame = frameCounter;
        }
        int bobY = iconY + bobTable[(frameCounter - popupBaseFrame) % bobTable.length];
        UiDrawer.uiImages.drawFrameWithAnchor(graphics, 54, screenWidth - popupWidth, bobY, 0, Graphics.LEFT | Graphics.BOTTOM);
        UiDrawer.drawTextAligned(new StringBuffer().append(" ").append(MapManager.mailCount).toString(), graphics,
          screenWidth - popupWidth + 12, 76, 0, 36, -1);
      }
    } else {
      // Sliding out: once the pill is more than 10 px past hiding, both markers reset so the next
      // arrival measures again and restarts the bounce.
      if (popupOffset != Integer.MIN_VALUE) {
        popupOffset -= 10;
        if (popupOffset + popupWidth < -10) {
          popupOffset = Integer.MIN_VALUE;
          popupBaseFrame = -1;
        }
      }
      RowItem.drawPill(graphics, screenWidth - popupOffset - popupWidth, 66, popupWidth + 5, 6, 0);
    }
  }

  /**
   * Draws the logged-in HUD, and nothing at all when showMessages is false. It covers the top
   * band, three pet bars, the player portrait and experience line, the right panel, the bottom
   * notice box, party rows, hint, mail pill, status effects and the waiting indicator. Each
   * section resets the clip to the full screen before the next.
   */
  private void drawHud(Graphics graphics)
  {
    if (!showMessages) {
      return;
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(UiDrawer.colorPalette[5]);
    graphics.fillRect(0, 0, screenWidth, MapManager.screenYOffset);
    for (int x = 5; x < screenWidth - MapManager.viewWidth; x += UiDrawer.uiImages2.getFrameWidth(24)) {
      UiDrawer.uiImages2.drawFrame(graphics, 24, x, 5);
    }
    // Same width as statBarWidth from setupLayout: the screen less the right panel and 55 px.
    int barWidth = screenWidth - 55 - MapManager.viewWidth;
    graphics.setColor(15248218);
    graphics.drawRect(43, 15, barWidth - 1, 5);
    UiDrawer.uiImages2.drawFrame(graphics, 21, 43 + barWidth - 1, 15);
    graphics.setColor(7621683);
    graphics.fillRect(43, 16, barWidth - 1, 2);
    graphics.setColor(4916495);
    graphics.fillRect(43, 18, barWidth - 1, 2);
    // Fill is scaled to barWidth. The fill rectangles are drawn only when the fill is wider than
    // the end-cap frame; the cap is always drawn, right-anchored at the fill's end.
    int hpFill = AppConfig.player.getPet().getAttr((byte) 23) * barWidth / AppConfig.player.getPet().getAttr((byte) 25);
    if (hpFill > UiDrawer.uiImages2.getFrameWidth(18)) {
      graphics.setClip(44, 16, hpFill - 5, 4);
      graphics.setColor(14177844);
      graphics.fillRect(43, 16, hpFill - 5, 2);
      graphics.setColor(13764878);
      graphics.fillRect(43, 18, hpFill - 5, 2);
    }
    graphics.setClip(44, 16, barWidth, 4);
    UiDrawer.uiImages2.drawFrameWithAnchor(graphics, 18, 44 + hpFill, 16, 0, Graphics.RIGHT | Graphics.TOP);
    int mpFill = AppConfig.player.getPet().getAttr((byte) 24) * barWidth / AppConfig.player.getPet().getAttr((byte) 26);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(15248218);
    graphics.drawRect(43, 22, barWidth - 1, 5);
    UiDrawer.uiImages2.drawFrame(graphics, 21, 43 + barWidth - 1, 22);
    graphics.setColor(7621683);
    graphics.fillRect(43, 23, barWidth - 1, 2);
    graphics.setColor(4916495);
    graphics.fillRect(43, 25, barWidth - 1, 2);
    if (mpFill > UiDrawer.uiImages2.getFrameWidth(19)) {
      graphics.setClip(44, 23, mpFill - 5, 4);
      graphics.setColor(2591677);
      graphics.fillRect(43, 23, mpFill - 5, 2);
      graphics.setColor(617396);
      graphics.fillRect(43, 25, mpFill - 5, 2);
    }
    graphics.setClip(44, 23, barWidth, 4);
    UiDrawer.uiImages2.drawFrameWithAnchor(graphics, 19, 44 + mpFill, 23, 0, Graphics.RIGHT | Graphics.TOP);
    // Stays 0 when maxExp is not positive, which avoids dividing by zero.
    int expFill = 0;
    if (AppConfig.player.getPet().maxExp > 0) {
      expFill = AppConfig.player.getPet().exp * barWidth / AppConfig.player.getPet().maxExp;
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(735808);
    graphics.drawRect(43, 30, barWidth - 1, 3);
    UiDrawer.uiImages2.drawFrame(graphics, 23, 43 + barWidth - 1, 30);
    graphics.setColor(5467725);
    graphics.fillRect(43, 31, barWidth - 1, 2);
    if (expFill > UiDrawer.uiImages2.getFrameWidth(18)) {
      graphics.setClip(44, 31, expFill - 5, 4);
      graphics.setColor(6660920);
      graphics.fillRect(43, 31, expFill - 5, 2);
    }
    graphics.setClip(44, 31, barWidth, 4);
    UiDrawer.uiImages2.drawFrameWithAnchor(graphics, 20, 44 + expFill, 31, 0, Graphics.RIGHT | Graphics.TOP);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    AppConfig.player.drawAt(graphics, 4, 6);
    graphics.fillArc(23, 16, 20, 20, 1, 360);
    AppConfig.player.getPet().drawAt(graphics, 23, 15);
    UiDrawer.uiImages2.drawFrame(graphics, 16, 0, 0);
    UiDrawer.uiImages.drawFrameWithAnchor(graphics, 32, 2, 42, 0, Graphics.LEFT | Graphics.BOTTOM);
    UiDrawer.drawTextAligned(String.valueOf(AppConfig.player.getPet().getAttr((byte) 50)), graphics, 20, 42, 0, 36, -1);
    UiDrawer.uiImages.drawFrameWithAnchor(graphics, 32, 20, 9, 0, Graphics.LEFT | Graphics.BOTTOM);
    UiDrawer.drawTextAligned(String.valueOf(AppConfig.player.level), graphics, 38, 9, 0, 36, -1);
    graphics.setColor(4857856);
    graphics.drawRect(47, 8, statBarWidth, 3);
    graphics.setColor(8862239);
    graphics.drawLine(48, 9, 48 + statBarWidth - 2, 9);
    graphics.setColor(6494741);
    graphics.drawLine(48, 10, 48 + statBarWidth - 2, 10);
    // Filled only when both experience values are positive.
    int playerExpFill = 0;
    if (AppConfig.player.experience > 0 && AppConfig.player.maxExp > 0) {
      playerExpFill = AppConfig.player.experience * statBarWidth / AppConfig.player.maxExp;
    }
    graphics.setColor(16775389);
    graphics.drawLine(48, 9, 48 + playerExpFill - 2, 9);
    graphics.setColor(12742191);
    graphics.drawLine(48, 10, 48 + playerExpFill - 2, 10);
    int panelWidth = MapManager.viewWidth;
    int panelLeft = screenWidth - panelWidth;
    int panelTop = 7;
    // setupLayout caps viewWidth at frame 17's width minus 3, so this branch holds only when half
    // the screen was the narrower choice. There, frame 17 is drawn twice through two clips, a
    // 40-px strip at the panel's left edge and the remainder right-aligned, so the frame spans a
    // panel narrower than itself.
    if (MapManager.viewWidth < UiDrawer.uiImages2.getFrameWidth(17) - 3) {
      UiDrawer.fillTintedRect(graphics, -2013265920, panelLeft, panelTop, panelWidth, 21);
      graphics.setClip(panelLeft - 10, 0, 40, UiDrawer.uiImages2.getFrameHeight(17));
      UiDrawer.uiImages2.drawFrameWithAnchor(graphics, 17, panelLeft - 5, 0, 0, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(panelLeft + 30, 0, screenWidth - panelLeft - 30, UiDrawer.uiImages2.getFrameHeight(17));
      UiDrawer.uiImages2.drawFrameWithAnchor(graphics, 17, screenWidth, 0, 0, Graphics.RIGHT | Graphics.TOP);
    } else {
      graphics.setColor(UiDrawer.colorPalette[11]);
      graphics.fillRect(panelLeft, panelTop, panelWidth, 21);
      UiDrawer.uiImages2.drawFrameWithAnchor(graphics, 17, screenWidth, 0, 0, Graphics.RIGHT | Graphics.TOP);
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
    MapManager.renderScene(graphics);
    // The framed box fills the notice area that setupLayout reserved below the 240-px world on
    // tall screens.
    if (screenHeight > 240) {
      int boxX = 0;
      int boxY = MapManager.screenYOffset + 240;
      int boxWidth = screenWidth;
      int boxHeight = Notice.phase - 1;
      graphics.setColor(UiDrawer.colorPalette[11]);
      graphics.fillRect(boxX, boxY, boxWidth, boxHeight + 1);
      graphics.setColor(UiDrawer.colorPalette[20]);
      graphics.fillRect(boxX + 2, boxY + 2, boxWidth - 3, boxHeight - 3);
      UiDrawer.fillTintedRect(graphics, UiDrawer.colorPalette[22] | 0xff000000, boxX + 4, boxY + 4, boxWidth - 7, boxHeight - 7);
    }
    Notice.paintAll(graphics);
    int partyLeft = 43;
    // Party rows start at y 50 and step 25 px each. A selected non-player member is drawn first;
    // when the player is selected only a marker is drawn beside the portrait. Active then inactive
    // members follow, with the player skipped in both lists.
    if (AppConfig.party.hasSelection()) {
      int rowY = 50;
      if (AppConfig.party.selected == AppConfig.player) {
        UiDrawer.uiImages.drawFrameWithAnchor(graphics, 45, 2, 27, 0, Graphics.LEFT | Graphics.VCENTER);
      } else {
        drawMemberStatus(graphics, AppConfig.party.selected, 3, rowY - 2);
        rowY += 25;
      }
      for (int i = 0; i < AppConfig.party.activeItems.size(); i++) {
        Actor member = (Actor) AppConfig.party.activeItems.elementAt(i);
        if (member != AppConfig.player) {
          drawMemberStatus(graphics, member, 0, rowY);
          rowY += 25;
        }
      }
      for (int i = 0; i < AppConfig.party.inactiveItems.size(); i++) {
        Actor guest = (Actor) AppConfig.party.inactiveItems.elementAt(i);
        if (guest != AppConfig.player) {
          drawMemberStatus(graphics, guest, 3, rowY - 2);
          rowY += 25;
        }
      }
      rowY++;
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
    if (!AppConfig.player.inBattle && UiManager.worldActive()) {
      Hint.draw(graphics);
    }
    drawNoticeIcon(graphics);
    // Status effects start below the mail pill whenever it is visible or still sliding.
    int buffY = 77;
    if (MapManager.mailCount > 0 || popupOffset != Integer.MIN_VALUE) {
      buffY = 87 + ConnectTask.lineHeight;
    }
    // Listed only when the BATTLEFLG setting is 0, and only for effects with time left. State 1
    // sizes the pill to the formatted time; other states reserve a fixed 42 px.
    if (AppConfig.player.statusEffects.size() > 0 && Settings.getInt("BATTLEFLG") == 0) {
      for (int i = 0; i < AppConfig.player.statusEffects.size(); i++) {
        Countdown buff = (Countdown) AppConfig.player.statusEffects.elementAt(i);
        if (buff.remainingMs > 0L) {
          int nameWidth = ConnectTask.font.stringWidth(buff.label);
          int left = screenWidth - nameWidth;
          if (buff.state == 1) {
            left -= UiDrawer.measureText(buff.formatTime());
          } else {
            left -= 42;
          }
          if (buff.state == 1) {
            RowItem.drawPill(graphics, left, buffY - 4, nameWidth + 8 + UiDrawer.measureText(buff.formatTime()), 6, 0);
          } else {
            RowItem.drawPill(graphics, left, buffY - 4, nameWidth + 48, 6, 0);
          }
          UiDrawer.drawOutlinedTextDefault(graphics, buff.label, left - 4, buffY, 16777215, 0, Graphics.LEFT | Graphics.BOTTOM);
          UiDrawer.drawTextAligned(buff.formatTime(), graphics, left + (nameWidth + 4) - 4, buffY, 0, 36, -1);
          buffY += ConnectTask.lineHeight;
        }
      }
    }
    // While a request is pending, a centred box shows the waiting text with 0 to 3 dots, changing
    // every 4 frames, above an 80-px bar with a moving highlight.
    if (Request.waiting && Request.pending != null) {
      int midX = screenWidth >> 1;
      int midY = screenHeight >> 1;
      int barLength = 80;
      int barLeft = midX - (barLength >> 1);
      RowItem.drawBubbleDefault(graphics, barLeft - 5, midY - 4 - ConnectTask.lineHeight, barLength + 10, 11 + ConnectTask.lineHeight,
        UiDrawer.colorPalette[16], UiDrawer.colorPalette[20], UiDrawer.colorPalette[12], 0);
      String text = "\u8bf7\u7a0d\u5019";
      int dots = frameCounter / 4 % 4;
      for (int i = 0; i < dots; i++) {
        text = new StringBuffer().append(text).append(".").toString();
      }
      UiDrawer.drawOutlinedTextDefault(graphics, text, barLeft + 2, midY - 5, UiDrawer.colorPalette[10], UiDrawer.colorPalette[11], Graphics.LEFT | Graphics.BOTTOM);
      // the highlight sweeps forward and back along the bar
      int sweep = frameCounter % (barLength >> 1) << 2;
      if (sweep >= barLength) {
        sweep = barLength - (sweep - barLength);
      }
      graphics.setColor(UiDrawer.colorPalette[11]);
      graphics.fillRect(barLeft, midY - 2, barLength, 5);
      graphics.setColor(UiDrawer.colorPalette[4]);
      graphics.fillRect(barLeft + 1, midY - 1, barLength - 2, 3);
      graphics.setColor(UiDrawer.colorPalette[19]);
      graphics.drawLine(barLeft + 2, midY, barLeft + barLength - 3, midY);
      // The four nested rectangles centred on sweep form the highlight, and the clip keeps their
      // ends inside the bar.
      graphics.setClip(barLeft + 1, midY - 2, barLength - 2, 5);
      graphics.setColor(UiDrawer.colorPalette[0]);
      graphics.fillRect(barLeft + sweep - 16, midY - 1, 33, 3);
      graphics.setColor(UiDrawer.colorPalette[1]);
      graphics.fillRect(barLeft + sweep - 11, midY - 1, 23, 3);
      graphics.setColor(UiDrawer.colorPalette[2]);
      graphics.fillRect(barLeft + sweep - 6, midY - 1, 13, 3);
      graphics.setColor(UiDrawer.colorPalette[3]);
      graphics.fillRect(barLeft + sweep - 1, midY - 1, 3, 3);
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * The loop ends only after ConnectTask.cancelled turns started off, and it finishes the current
   * iteration first; exitApp follows. Each iteration saves the previous key state, runs tick and
   * repaints only when shown. It then sleeps so that work plus sleep is at least 75 ms: 30 ms of
   * work gives 45 ms of sleep.
   */
  public void run() {
    long start = System.currentTimeMillis();
    while (MonsterMIDlet.started) {
      MonsterMIDlet.started = !ConnectTask.cancelled;
      try {
        start = System.currentTimeMillis();
        ConnectTask.previousKeys = ConnectTask.keyState;
        // Clears every even-numbered bit of the key state and keeps the odd-numbered ones for the
        // next frame.
        ConnectTask.keyState &= 0xaaaaaaaaaaaaaaaaL;
        needRepaint = true;
        frameCounter++;
        logicMs = System.currentTimeMillis();
        tick();
        logicMs = System.currentTimeMillis() - logicMs;
        tickCount++;
        if (isShown() && needRepaint) {
          repaint();
          // serviceRepaints blocks until paint returns, so painting never overlaps the next tick.
          serviceRepaints();
        }
        frameTimeMs = System.currentTimeMillis() - start;
      } catch (Throwable t) {
        long elapsed = System.currentTimeMillis() - start;
        long sleepMs = elapsed < 75L ? 75L - elapsed : 0L;
        // Cooldown counts down by the whole iteration, work plus sleep, and stops at 0: 100 ms
        // with 30 ms of work and 45 ms of sleep leaves 25.
        if (AppConfig.player.cooldown != 0) {
          PlayerCharacter player = AppConfig.player;
          player.cooldown = (int) (player.cooldown - (sleepMs + elapsed));
          if (AppConfig.player.cooldown < 0) {
            AppConfig.player.cooldown = 0;
          }
        }
        try {
          Thread.sleep(sleepMs);
          continue;
        } catch (InterruptedException e) {
          continue;
        }
      }
      long elapsed = System.currentTimeMillis() - start;
      long sleepMs = elapsed < 75L ? 75L - elapsed : 0L;
      if (AppConfig.player.cooldown != 0) {
        PlayerCharacter player = AppConfig.player;
        player.cooldown = (int) (player.cooldown - (sleepMs + elapsed));
        if (AppConfig.player.cooldown < 0) {
          AppConfig.player.cooldown = 0;
        }
      }
      try {
        Thread.sleep(sleepMs);
      } catch (InterruptedException e) {
      }
    }
    MonsterMIDlet.exitApp();
  }

  /**
   * Runs one game step in this order: drop timed-out connections, dispatch queued packets, dismiss
   * the hint, update notices and the UI, then world input and movement, the overlay, battle
   * queues, the scene and the ticker. An Exception returns early, but finally still runs the
   * position check and rebuilds the draw list whenever the map is ready.
   */
  public void tick()
  {
    try {
      long start = System.currentTimeMillis();
      dispatchMs = System.currentTimeMillis();
      if (ConnectTask.session != null) {
        Connection.dropTimedOut();
      }
      dispatchPackets();
      dispatchMs = System.currentTimeMillis() - dispatchMs;
      if (Hint.current != null && !AppConfig.player.inBattle && UiManager.worldActive()
          && (ConnectTask.consumeKey(4, true) || ConnectTask.consumeKey(9, true) || ConnectTask.consumeKey(10, true))) {
        Hint.current = null;
      }
      updateChat();
      UiManager.update();
      // A pending move is dropped with its start time once any key in this mask is held.
      if (AppConfig.player.pendingMove != -1 && (ConnectTask.keyState & 0x2a22222aaa00L) != 0L) {
        AppConfig.player.pendingMove = -1;
        AppConfig.player.moveStartTime = -1L;
      }
      tickMs = System.currentTimeMillis();
      if (MapManager.mapReady) {
        if (overlay == null) {
          // Key shortcuts and player input are skipped while a battle overlay is active, so the
          // overlay handles the keys.
          handleKeys();
        }
        // The camera follows the player only outside battle mode and while the map is not paused.
        if (BattleController.battleMode == -1 && !MapManager.paused) {
          MapManager.centerCameraOnPlayer();
        }
        if (overlay == null) {
          AppConfig.player.handleInput();
        }
        if (UiManager.worldActive()) {
          if (BattleController.battleMode == -1 && overlay == null) {
            AppConfig.player.tick();
            if (AppConfig.player.getPet() != null) {
              AppConfig.player.getPet().tick();
            }
          }
          MapManager.updateObjects();
          MapManager.updateNearbyPortal();
        }
      }
      if (overlay != null) {
        overlay.update();
      }
      if (AppConfig.player.inBattle) {
        Scene.leftQueue.tick();
        Scene.rightQueue.tick();
      }
      Scene.update();
      if (showMessages) {
        // The ticker moves 3 px per tick until its right end passes the left edge, and the next
        // message is taken on the following tick. A 60-px text starting at 240 needs 101 ticks.
        // When showMessages is false the ticker stays frozen.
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
      if (MapManager.mapReady) {
        checkPositionSync();
        MapManager.buildDrawList();
      }
    }
  }

  /**
   * Runs an if-else chain in which only the first matching branch acts. Key 9 opens the game menu
   * outside battle. Otherwise key 4 or 16 talks to the focused NPC when the world has focus and no
   * dialog is open. Otherwise, with no target, those two keys are discarded.
   */
  public void handleKeys()
  {
    if (!AppConfig.player.inBattle && ConnectTask.consumeKey(9, true)) {
      UiManager.loadUi("ui_gamemenu");
    } else if (MapManager.focusedNpc != null && UiManager.worldActive() && !AppConfig.player.inBattle && (ConnectTask.consumeKey(4, true) || ConnectTask.consumeKey(16, true)) && UiManager.dialog == null) {
      MapManager.focusedNpc.interact(4);
    } else if (AppConfig.player.targetSprite == null && UiManager.worldActive() && !AppConfig.player.inBattle) {
      ConnectTask.clearKey(4); // OK with nobody near does nothing, and is not kept for later
      ConnectTask.clearKey(16);
    }
    // These shortcuts work only while no UI panel holds the focus (the world takes the keys).
    if (UiManager.worldActive()) {
      if (ConnectTask.consumeKey(22, true)) {
        // Quality cycles 0, 1, 2, 0. It is saved together with resourceDisabled in the layout the
        // constructor reads, and a dialog names the new level.
        MapManager.displayQuality++;
        if (MapManager.displayQuality >= 3) {
          MapManager.displayQuality = 0;
        }
        ScriptInterpreter.writeRecord("MONSTER_DISPLAY_QUANLIT", new byte[]{(byte) MapManager.displayQuality, (byte) MapManager.resourceDisabled});
        UiManager.showDialog("\u7cfb\u7edf\u4fe1\u606f", -1,
          new StringBuffer().append("\u663e\u793a\u8d28\u91cf : ").append(MapManager.qualityNames[MapManager.displayQuality]).toString(), true,
          true, true);
      } else if (ConnectTask.consumeKey(12, true)) {
        UiManager.loadUi("ui_playerlist");
      } else if (ConnectTask.consumeKey(14, true)) {
        UiManager.loadUi("ui_bag");
      }
    }
  }

  private void updateChat()
  {
    // Only notices are advanced here.
    Notice.update();
  }

  /**
   * Takes a snapshot of the shared queue and empties it under its lock, then handles the packets
   * outside the lock, so the network side can keep appending. Packets that arrive meanwhile wait
   * for the next tick.
   */
  public void dispatchPackets()
  {
    Packet[] batch;
    synchronized (ConnectTask.pendingPackets) {
      batch = new Packet[ConnectTask.pendingPackets.size()];
      ConnectTask.pendingPackets.copyInto(batch);
      ConnectTask.pendingPackets.removeAllElements();
    }
    int count = batch.length;
    for (int i = 0; i < count; i++) {
      Packet packet = batch[i];
      batch[i] = null;
      // If a handler throws, the loop stops. The rest of this batch has already left the queue and
      // is not handled.
      handlePacket(packet);
    }
  }

  /**
   * currentPacket is cleared in finally, so it never outlives this call, even when a handler
   * throws.
   */
  public void handlePacket(Packet packet)
  {
    this.currentPacket = packet;
    try {
      UiManager.handlePacket(packet);
      // The UI sees every packet first; a consumed packet never reaches MessageDispatcher.
      if (packet.consumed) {
        return;
      }
      MessageDispatcher.dispatch(packet);
    } finally {
      this.currentPacket = null;
    }
  }

  /**
   * Tests the JSR-75 FileConnection version property, which is set only where that optional
   * package exists.
   */
  public static boolean hasFileSystem()
  {
    if (System.getProperty("microedition.io.file.FileConnection.version") != null) {
      return true;
    }
    return false;
  }

  protected void keyPressed(int keyCode)
  {
    ConnectTask.pressKeyLatched(keyCode, true); // latched: consumeKey reads the latch
  }

  protected void keyReleased(int keyCode)
  {
    ConnectTask.releaseKey(keyCode);
  }

  /**
   * The list is created on first use. false means the ResourceArchive constructor rejected the
   * data. Later packs are searched first by loadResource's fallback.
   */
  public static boolean addPack(byte[] data)
  {
    try {
      if (packs == null) {
        packs = new Vector();
      }
      packs.addElement(new ResourceArchive(data));
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Entries already copied into resourceCache stay available.
   */
  public static void clearPacks()
  {
    packs = null;
  }

  /**
   * Left empty: the loop keeps ticking while hidden, and run only skips the repaint when isShown
   * is false.
   */
  protected void hideNotify() {}

  protected void showNotify() {}

  /**
   * Builds the version list sent for resource checks. Each name takes the higher version from
   * either archive. Example: base {a:3, b:1} with override {a:5, c:2} gives a:5, b:1, c:2.
   */
  public static byte[] encodeResourceVersions()
  {
    Hashtable versions;
    if (basePack != null) {
      versions = basePack.getVersions();
    } else {
      versions = new Hashtable();
    }
    Hashtable overrideVersions;
    if (overridePack != null) {
      overrideVersions = overridePack.getVersions();
    } else {
      overrideVersions = new Hashtable();
    }
    Enumeration names = versions.keys();
    while (names.hasMoreElements()) {
      String name = (String) names.nextElement();
      Integer version = (Integer) versions.get(name);
      Integer overrideVersion = (Integer) overrideVersions.get(name);
      // A name takes the override version only when it is higher. Names found only in the override
      // archive are added below, so files fetched once are not fetched again.
      if (version.intValue() < (overrideVersion == null ? -1 : overrideVersion.intValue())) {
        versions.put(name, overrideVersion);
      }
    }
    for (names = overrideVersions.keys(); names.hasMoreElements();) {
      Object name = names.nextElement();
      if (!versions.containsKey(name)) {
        versions.put(name, overrideVersions.get(name));
      }
    }
    // Output format: a short count, then for each name a writeUTF string and its version as a
    // short, in Hashtable enumeration order. A version above 32767 keeps only its low 16 bits. If
    // writing fails, the bytes written so far are returned.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try {
      Enumeration keys = versions.keys();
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

  /**
   * If both archives hold the file, the strictly higher override version wins. On a tie or a lower
   * override version, the override's copy is removed and the base copy returned. A file in only
   * one archive is returned from it. Otherwise the cache is tried, then the jar. Only if the jar
   * read throws are the added packs searched, newest first. With release set, the file is removed
   * from the pack that supplied it.
   */
  public static byte[] loadResource(String resourceName, boolean release)
  {
    byte[] fromOverride = null;
    byte[] fromBase = null;
    if (overridePack != null) {
      fromOverride = overridePack.getData(resourceName);
    }
    if (basePack != null) {
      fromBase = basePack.getData(resourceName);
    }
    if (fromOverride != null && fromBase != null) {
      if (overridePack.getVersion(resourceName) > basePack.getVersion(resourceName)) {
        return fromOverride;
      }
      overridePack.removeEntry(resourceName);
      return fromBase;
    }
    if (fromOverride != null) {
      return fromOverride;
    }
    if (fromBase != null) {
      return fromBase;
    }
    try {
      byte[] cached = (byte[]) resourceCache.get(resourceName);
      if (cached != null) {
        return cached;
      }
      InputStream in = MonsterMIDlet.instance.getClass().getResourceAsStream(resourceName);
      byte[] data = ConnectTask.readStream(in);
      in.close();
      return data;
    } catch (Exception e) {
      System.out.println(new StringBuffer().append("load resource ").append(resourceName).append(" failed!").toString());
      if (packs != null) {
        for (int i = packs.size() - 1; i >= 0; i--) {
          byte[] data = ((ResourceArchive) packs.elementAt(i)).getData(resourceName);
          if (data != null) {
            if (release) {
              ((ResourceArchive) packs.elementAt(i)).removeEntry(resourceName);
            }
            return data;
          }
        }
      }
      // null means no archive, cache, jar or pack supplied the file.
      return null;
    }
  }

  /**
   * Takes a file from one added pack (packIndex into packs) into resourceCache, where later
   * lookups find it even after the packs are cleared. With release set the pack's copy is removed.
   * Returns null when the index or the file is missing.
   */
  public static byte[] loadResource(String resourceName, int packIndex, boolean release)
  {
    if (packs == null || packIndex < 0 || packIndex >= packs.size()) {
      return null;
    }
    ResourceArchive pack = (ResourceArchive) packs.elementAt(packIndex);
    byte[] data = pack.getData(resourceName);
    if (data != null) {
      // The file is cached before the pack's copy is released, so removing it from the pack does
      // not lose it.
      resourceCache.put(resourceName, data);
      if (release) {
        pack.removeEntry(resourceName);
      }
    }
    return data;
  }

  /**
   * Returns -1 when the map is not ready or when the map key is 0 and both tile coordinates are
   * negative. Otherwise it records what is being sent, resets the idle timer and sends packet (18,
   * 1) with map key, x, y and pose. It returns the request id, or -1 on IOException, by which
   * point the last-sent fields are already updated.
   */
  public static int sendPosition()
  {
    if (!MapManager.mapReady) {
      return -1;
    }
    if (AppConfig.player.mapKey == 0 && AppConfig.player.tileX < 0 && AppConfig.player.tileY < 0) {
      return -1;
    }
    idleMillis = 0;
    AppConfig.player.lastSentX = AppConfig.player.tileX;
    AppConfig.player.lastSentY = AppConfig.player.tileY;
    AppConfig.player.lastSentMap = AppConfig.player.mapKey;
    Packet packet = new Packet((byte) 18, (byte) 1);
    try {
      packet.writeShort(AppConfig.player.mapKey);
      packet.writeByte(AppConfig.player.tileX);
      packet.writeByte(AppConfig.player.tileY);
      packet.writeByte(AppConfig.player.getPose());
      packet.finish();
      ConnectTask.sendPacket(packet);
      return packet.requestId;
    } catch (IOException e) {
      return -1;
    }
  }

  /**
   * Called after every tick while the map is ready. Idle time grows by the previous frame's time,
   * at least 75 ms per frame, so about 134 quiet frames force a send. Before that, a send happens
   * on a map change, a state change, or a move of more than speed * 10 tiles on either axis: at
   * speed 2, x going from 10 to 31 triggers it.
   */
  public static void checkPositionSync()
  {
    if (MapManager.mapReady && ConnectTask.session != null && !MapManager.paused) {
      boolean changed = false;
      idleMillis = (short) (int) (idleMillis + (frameTimeMs < 75L ? 75L : frameTimeMs));
      if (idleMillis > 10000) {
        changed = true;
      } else {
        int range = AppConfig.player.speed * 10;
        if (Math.abs(AppConfig.player.lastSentX - AppConfig.player.tileX) > range || Math.abs(AppConfig.player.lastSentY - AppConfig.player.tileY) > range
            || AppConfig.player.lastSentMap != AppConfig.player.mapKey) {
          changed = true;
        }
        // The new state is recorded here as well as being sent, so the same state change sends
        // only once.
        if (AppConfig.player.lastSentState != AppConfig.player.getState()) {
          changed = true;
          AppConfig.player.lastSentState = AppConfig.player.getState();
        }
      }
      if (changed) {
        sendPosition();
      }
      return;
    }
  }
}
