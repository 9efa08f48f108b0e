/*
 * Builds a four-tab character panel. initLayout computes the panel geometry, fills two GridMenu
 * tables and parks the panels off-screen. tick then slides the name tag in, switches tabs on keys
 * 22 and 21, and routes input to the active tab. paint draws the tab strip, the header frame with
 * level, gender and active title, and the body of the current tab: tab 0 shows fixed stats, 1 the
 * skill table, 2 a scrolling list of inventoryItems with bars, and 3 the title table plus a popup
 * Menu. Choosing a title keeps AppConfig.player.selectedTitleId, the titleStates column and the
 * player's leftLabel in step, and sends the chosen id, or -1, in a Packet built with 18 and 40.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * tick and paint are driven by RowItem's loaded and cleared flags. While loaded, cleared is forced
 * false. Once loaded drops, the first tick snaps the panels to their default positions and sets
 * cleared, and every later tick handles input while paint draws the full stats.
 */
public class ProfileScreen extends RowItem {

  /**
   * player must be assigned before initLayout, which reads player.playerName; the field
   * initializers below have already run by this point, so tabNames and titleOptions exist.
   */
  public ProfileScreen() {
    this.player = AppConfig.player;
    this.initLayout();
  }
  /**
   * Its length sets the tab count: tick wraps currentTab over it and paint lays the names out left
   * to right.
   */
  private String[] tabNames = {
    "\u7ade\u6280\u573a",
    "\u6280\u80fd",
    "\u58f0\u671b",
    "\u79f0\u53f7"
  };
  /**
   * Choices of the popup titleMenu; their indices 0 and 1 are the cases handled in tick's switch
   * and the two slots of the flags array.
   */
  private String[] titleOptions = {
    "\u8bbe\u7f6e\u79f0\u53f7",
    "\u53d6\u6d88\u79f0\u53f7"
  };
  private int currentTab;
  private int panelX;
  private int panelWidth;
  /**
   * Y of the one-row tab strip between the header frame (topY, topHeight) and the body frame
   * (bottomY, bottomHeight).
   */
  private int contentY;
  private int rowHeight;
  private int topY;
  private int topHeight;
  private int bottomY;
  private int bottomHeight;
  /**
   * Starts negative, so the name tag sits off the left edge, and tick moves it right to 0.
   */
  private int nameX;
  private int nameY;
  private int infoX;
  /**
   * The three default positions are captured before initLayout moves the live ones off-screen, and
   * tick restores them from here.
   */
  private int defaultContentY;
  private int defaultTopY;
  private int defaultBottomY;
  /**
   * Derived in initLayout from the gap between each off-screen start and its default position.
   */
  private int slideStepContent;
  private int slideStepTop;
  private int slideStepBottom;
  private GridMenu skillList;
  private GridMenu titleList;
  private Menu titleMenu;
  /**
   * Parallel to AppConfig.player.titles: "31" marks the entry whose id equals selectedTitleId, and
   * "-1" marks every other entry.
   */
  private String[] titleStates;
  /**
   * While true, tick feeds input to titleMenu instead of titleList, and paint draws the menu over
   * the list.
   */
  private boolean inTitleSelect = false;
  private int selectedIndex = 0;
  private PlayerCharacter player;
  private int entryCount = 0;
  /**
   * Together with visibleCount, this is the scroll window of tab 2; selectedIndex is kept inside
   * it.
   */
  private int firstVisible = 0;
  private int visibleCount = 0;
  /**
   * Matches what paint uses per row on tab 2: lineHeight + 2 for the text and 10 for the bar.
   */
  private int rowStride = 0;
  private SpriteSheet petIcons = ResourceCache.loadImage("petIcons.jgp");

  /**
   * Order matters: the defaults are saved and both GridMenus are built at the default bottomY
   * before the live positions are overwritten with off-screen values.
   */
  private void initLayout() {
    this.currentTab = 0;
    this.panelX = 3;
    this.panelWidth = GameView.screenWidth - 6;
    this.topY = 5 + MapManager.screenYOffset;
    this.topHeight = 60;
    this.contentY = this.topY + this.topHeight;
    this.rowHeight = ConnectTask.lineHeight;
    this.bottomY = this.contentY + this.rowHeight;
    // The body fills the rest of the screen, minus Notice.phase, half a line and 2 px.
    this.bottomHeight = GameView.screenHeight - this.bottomY - Notice.phase - (ConnectTask.lineHeight >> 1) - 2;
    this.nameX = 0;
    // Half a row above topY plus 2, so the name tag straddles the top edge of the header frame.
    this.nameY = this.topY - (this.rowHeight >> 1) + 2;
    this.defaultContentY = this.contentY;
    this.defaultTopY = this.topY;
    this.defaultBottomY = this.bottomY;
    String[] skillHeaders = {
      "",
      "\u6280\u80fd",
      "\u7b49\u7ea7",
      "\u7c7b\u578b",
      "MP"
    };
    // Column 3 is sized to a measured string plus 10 px of padding; the other widths are fixed.
    int[] skillWidths = {
      0,
      -1,
      35,
      ConnectTask.font.stringWidth("\u4e3b\u52a8") + 10,
      32
    };
    this.skillList = new GridMenu(this.panelX, this.bottomY, GameView.screenWidth - 6, this.bottomHeight, skillHeaders, skillWidths);
    String[] titleHeaders = {
      "",
      "\u79f0\u53f7"
    };
    int[] titleWidths = {
      20,
      -1
    };
    this.titleList = new GridMenu(this.panelX, this.bottomY, GameView.screenWidth - 6, this.bottomHeight, titleHeaders, titleWidths);
    // Must follow construction of titleList, which it fills.
    this.buildTitleList();
    // Panels start off-screen and slide into their default positions.
    this.contentY = GameView.screenHeight;
    this.topY = -this.topHeight;
    this.bottomY = GameView.screenHeight + this.rowHeight;
    // The minus binds before >>, so this is (defaultTopY - topY) >> 2. With screenYOffset 0: topY
    // = -60 and default 5, so (5 + 60) >> 2 = 16.
    this.slideStepTop = this.defaultTopY - this.topY >> 2;
    // Example: screenHeight 208 and default 65 (offset 0) give (208 - 65) / 5 = 28.
    this.slideStepContent = (this.contentY - this.defaultContentY) / 5;
    this.slideStepBottom = (this.bottomY - this.defaultBottomY) / 5;
    String name = this.player.playerName;
    // Moves the tag left by about its own drawn width (name width + lineHeight + 20), so it starts
    // just off-screen.
    this.nameX -= ConnectTask.font.stringWidth(name) + ConnectTask.lineHeight + 20;
    this.infoX = GameView.screenWidth;
    this.entryCount = AppConfig.player.inventoryItems.size();
    this.selectedIndex = 0;
    int listHeight = this.bottomHeight - 6;
    this.rowStride = ConnectTask.lineHeight + 12;
    // Example: bottomHeight 100 gives listHeight 94; with lineHeight 16 the stride is 28, so 3
    // rows fit.
    this.visibleCount = listHeight / this.rowStride;
    this.firstVisible = 0;
    // Clamped so the paint loop never indexes past the end of inventoryItems.
    if (this.visibleCount >= this.entryCount) {
      this.visibleCount = this.entryCount;
    }

    this.titleMenu = new Menu("\u79f0\u53f7", this.titleOptions, null, 8);
  }

  /**
   * super.tick runs first so the loaded flag is current before the three-way branch below.
   */
  public void tick() {
    super.tick();
    if (super.loaded) {
      this.cleared = false;
    } else if (this.cleared) {
      // Slides 20 px per tick and clamps at screenWidth - 80. With width 176: 176 → 156 → 136 →
      // 116, then 96 > 96 fails, so it lands on 96.
      if (this.infoX - 20 > GameView.screenWidth - 80) {
        this.infoX -= 20;
      } else {
        this.infoX = GameView.screenWidth - 80;
      }

      // nameX moves right 20 px per tick; the last step clamps to 0 rather than overshooting.
      if (this.nameX + 20 < 0) {
        this.nameX += 20;
      } else {
        this.nameX = 0;
      }

      this.alignLabels();
      // Key 22 steps to the previous tab and wraps from 0 to the last. Entering tab 1 calls
      // onTabChange, and entering tab 3 sets titleList.cleared.
      if (ConnectTask.consumeKey(22, true)) {
        --this.currentTab;
        if (this.currentTab < 0) {
          this.currentTab = this.tabNames.length - 1;
        }
        if (this.currentTab == 1) {
          this.onTabChange();
        } else if (this.currentTab == 3) {
          this.titleList.cleared = true;
        }

        // Only tab 3 gets a left soft label, since it has the popup; every tab keeps the right
        // one.
        if (this.currentTab == 3) {
          this.setLabels("\u83dc\u5355", "\u5173\u95ed");
        } else {
          this.setLabels(null, "\u5173\u95ed");
        }
      } else if (ConnectTask.consumeKey(21, true)) {
        ++this.currentTab;
        if (this.currentTab >= this.tabNames.length) {
          this.currentTab = 0;
        }

        if (this.currentTab == 1) {
          this.onTabChange();
        } else if (this.currentTab == 3) {
          this.titleList.cleared = true;
        }

        if (this.currentTab == 3) {
          this.setLabels("\u83dc\u5355", "\u5173\u95ed");
        } else {
          this.setLabels(null, "\u5173\u95ed");
        }
      }

      int index;
      // The skill table handles its own input.
      if (this.currentTab == 1) {
        this.skillList.tick();
      } else if (this.currentTab == 3) {
        if (this.inTitleSelect) {
          // Key 10 closes the open menu; once it reports isReady, it is refreshed and input
          // returns to titleList.
          if (this.titleMenu.cleared && ConnectTask.consumeKey(10, true)) {
            this.titleMenu.markLoaded();
          }

          if (this.titleMenu.isReady()) {
            this.titleMenu.refresh();
            this.inTitleSelect = false;
          } else {
            this.titleMenu.tick();
            // Guard needed because Vector.elementAt throws on an empty vector.
            if (AppConfig.player.titles.size() > 0) {
              index = this.titleList.getSelection();
              Header entry = (Header) AppConfig.player.titles.elementAt(index);
              Packet packet;
              // Choice 0 makes the highlighted entry the active one. Choice 1 sends -1, the same
              // value used as "none" in selectedTitleId.
              switch (this.titleMenu.getSelection()) {
              case 0:
                if (entry != null) {
                  packet = new Packet((byte) 18, (byte) 40);

                  // writeInt's IOException is swallowed, and the packet is sent either way.
                  try {
                    packet.writeInt(entry.id);
                  } catch (IOException ignored) {
                  }

                  ConnectTask.sendPacket(packet);
                  // Local state is updated straight after sending, without waiting for a reply,
                  // and refreshTitleStates then rewrites the state column and the player's label.
                  AppConfig.player.selectedTitleId = entry.id;
                  this.refreshTitleStates();
                  this.titleMenu.markLoaded();
                }
                break;
              case 1:
                packet = new Packet((byte) 18, (byte) 40);

                try {
                  packet.writeInt(-1);
                } catch (IOException ignored) {
                }

                ConnectTask.sendPacket(packet);
                AppConfig.player.selectedTitleId = -1;
                this.refreshTitleStates();
                this.titleMenu.markLoaded();
              }
            }
          }
        } else {
          this.titleList.tick();
          int selection;
          // Key 9 opens the popup for the highlighted title and sets its two flags from the
          // current state.
          if (ConnectTask.consumeKey(9, true)) {
            if (AppConfig.player.titles.size() > 0) {
              this.inTitleSelect = true;
              // flags[0] is true only when the highlighted entry is not the active one. flags[1]
              // is true when it is the active one, or when another title is active. Example:
              // active id 7 and highlighted id 3 give {true, true}; with no title active they give
              // {true, false}.
              boolean[] flags = new boolean[2];
              selection = this.titleList.getSelection();
              if (((Header) AppConfig.player.titles.elementAt(selection)).id == AppConfig.player.selectedTitleId) {
                flags[0] = false;
                flags[1] = true;
              } else {
                flags[0] = true;
                flags[1] = AppConfig.player.selectedTitleId != -1;
              }

              this.titleMenu.setFlags(flags);
            }
          } else if ((ConnectTask.consumeKey(4, true) || ConnectTask.consumeKey(16, true)) && AppConfig.player.titles.size() > 0) {
            selection = this.titleList.getSelection();
            Header entry = (Header) AppConfig.player.titles.elementAt(selection);
            if (entry != null) {
              Packet packet = new Packet((byte) 18, (byte) 40);
              if (entry.id != AppConfig.player.selectedTitleId) {
                try {
                  packet.writeInt(entry.id);
                } catch (IOException ignored) {
                }

                AppConfig.player.selectedTitleId = entry.id;
              } else {
                try {
                  packet.writeInt(-1);
                } catch (IOException ignored) {
                }

                AppConfig.player.selectedTitleId = -1;
              }

              // Sent once, after the branch has written exactly one id.
              ConnectTask.sendPacket(packet);
              this.refreshTitleStates();
            }
          }
        }
      } else if (this.currentTab == 2) {
        // Keys 0 or 13 move the selection up, and keys 1 or 19 move it down, both wrapping.
        // Example with 5 entries: up from 0 gives 4, and down from 4 gives 0.
        if (!ConnectTask.consumeKey(0, true) && !ConnectTask.consumeKey(13, true)) {
          if (ConnectTask.consumeKey(1, true)) {
            this.selectedIndex = this.selectedIndex + 1;
            if (this.selectedIndex >= this.entryCount) {
              this.selectedIndex = 0;
            }
          } else if (ConnectTask.consumeKey(19, true)) {
            this.selectedIndex = this.selectedIndex + 1;
            if (this.selectedIndex >= this.entryCount) {
              this.selectedIndex = 0;
            }
          }
        } else {
          index = this.selectedIndex - 1;
          this.selectedIndex = index;
          if (index < 0) {
            this.selectedIndex = this.entryCount - 1;
          }
        }

        // Keeps the selection inside the window. Example: visibleCount 3 and firstVisible 0,
        // moving to 3 gives 0 + 3 <= 3, so firstVisible becomes 1 and rows 1 to 3 show. Wrapping
        // back to 0 then resets firstVisible to 0.
        if (this.firstVisible + this.visibleCount <= this.selectedIndex) {
          this.firstVisible = this.selectedIndex - this.visibleCount + 1;
        }

        if (this.firstVisible > this.selectedIndex) {
          this.firstVisible = this.selectedIndex;
        }
      }
    } else {
      // Reached on the first tick after loaded drops, while cleared is still false; input handling
      // starts on the following tick.
      this.topY = this.defaultTopY;
      this.bottomY = this.defaultBottomY;
      this.contentY = this.defaultContentY;
      this.cleared = true;
    }
  }

  /**
   * Writes into the array sized by buildTitleList, so titles must not have grown since
   * then.
   */
  private void refreshTitleStates() {
    // Uses the same "31" and "-1" encoding as buildTitleList.
    Vector entries = AppConfig.player.titles;

    for (int i = 0; i < entries.size(); ++i) {
      Header entry = (Header) entries.elementAt(i);
      this.titleStates[i] = entry.id == AppConfig.player.selectedTitleId ? "31" : "-1";
    }

    // The title over the player follows the active entry; clearing to -1 clears it.
    if (AppConfig.player.getSelectedTitle() != null) {
      AppConfig.player.leftLabel = AppConfig.player.getSelectedTitle().title;
      AppConfig.player.labelColor = AppConfig.player.getSelectedTitle().color;
    } else {
      AppConfig.player.leftLabel = "";
    }

  }

  /**
   * Builds three arrays sized to titles. Names and colours go into column 0, and the state strings
   * into column 2. The state array is kept as a field so refreshTitleStates can rewrite it.
   */
  private void buildTitleList() {
    Vector entries = AppConfig.player.titles;
    String[] titles = new String[entries.size()];
    this.titleStates = new String[entries.size()];
    int[] colors = new int[entries.size()];

    for (int i = 0; i < entries.size(); ++i) {
      Header entry = (Header) entries.elementAt(i);
      titles[i] = entry.title;
      colors[i] = entry.color;
      this.titleStates[i] = entry.id == AppConfig.player.selectedTitleId ? "31" : "-1";
    }

    this.titleList.putCell("\u79f0\u53f7", titles, 0, colors, null);
    this.titleList.putCell("", this.titleStates, 2, null, null);
  }

  private void onTabChange() {
  }

  public void paint(Graphics graphics) {
    // The tab strip spans 3 px past each screen edge.
    this.drawInsetBox(graphics, -3, this.contentY, GameView.screenWidth + 6, this.rowHeight, true);
    // Folds frameCounter % 8 into the offsets 0, 1, 2, 3, 4, 2, 1, 0, so frames 48 and 49 bob in
    // and out from the edges.
    int bounce = GameView.frameCounter % 8;
    if (bounce > 4) {
      bounce = 7 - bounce;
    }

    UiDrawer.uiImages.drawFrameWithAnchor(graphics, 65, 1 + UiDrawer.uiImages.getFrameWidth(48), this.contentY + (this.rowHeight >> 1), 0, Graphics.VCENTER | Graphics.LEFT);
    UiDrawer.uiImages.drawFrameWithAnchor(graphics, 64, GameView.screenWidth - 1 - UiDrawer.uiImages.getFrameWidth(49), this.contentY + (this.rowHeight >> 1), 0, Graphics.VCENTER | Graphics.RIGHT);
    UiDrawer.uiImages.drawFrameWithAnchor(graphics, 48, 1 + bounce, this.contentY + (this.rowHeight >> 1), 0, Graphics.VCENTER | Graphics.LEFT);
    UiDrawer.uiImages.drawFrameWithAnchor(graphics, 49, GameView.screenWidth - 1 - bounce, this.contentY + (this.rowHeight >> 1), 0, Graphics.VCENTER | Graphics.RIGHT);
    // Tab names start just past frames 48 and 65 plus 6 px; each following name advances by its
    // width plus 5.
    int tabX = this.panelX + UiDrawer.uiImages.getFrameWidth(48) + UiDrawer.uiImages.getFrameWidth(65) + 6;

    for (int tab = 0; tab < this.tabNames.length; ++tab) {
      int textColor = UiDrawer.colorPalette[10];
      int outlineColor = UiDrawer.colorPalette[11];
      // The current tab uses palette entries 8 and 7 in place of 10 and 11.
      if (tab == this.currentTab) {
        outlineColor = UiDrawer.colorPalette[7];
        textColor = UiDrawer.colorPalette[8];
      }

      UiDrawer.drawOutlinedTextDefault(graphics, this.tabNames[tab], tabX, this.contentY + this.rowHeight - 1, textColor, outlineColor, Graphics.BOTTOM | Graphics.LEFT);
      tabX += ConnectTask.font.stringWidth(this.tabNames[tab]) + 5;
    }

    this.drawFrame(graphics, this.panelX, this.topY, this.panelWidth, this.topHeight);
    // On tabs 1 and 3, once cleared and not loaded, this frame is skipped and the GridMenu paints
    // in that area.
    if ((this.currentTab != 1 && this.currentTab != 3 || !this.cleared || super.loaded)) {
      this.drawFrame(graphics, this.panelX, this.bottomY, this.panelWidth, this.bottomHeight);
    }

    // Clips the animation to a 50 px box inside the header; the clip is reset straight after.
    graphics.setClip(this.panelX, this.topY, 50, this.topHeight - 3);
    if (this.cleared) {
      this.player.anim.drawAt(graphics, this.panelX + 10, this.topY + this.topHeight - 5);
    }

    graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
    // Drawn at nameX, so the tag slides in with it.
    this.drawLabelBox(graphics, "", this.nameX - (this.rowHeight >> 1), this.nameY, ConnectTask.font.stringWidth(this.player.playerName) + ConnectTask.lineHeight + 5 + 20, this.rowHeight, 8);
    this.player.drawAt(graphics, this.nameX + 2, this.nameY + ConnectTask.lineHeight - 20);
    graphics.setColor(UiDrawer.colorPalette[11]);
    graphics.drawString(this.player.playerName, this.nameX + 24, this.nameY + ConnectTask.lineHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
    // Level, gender, title and tab bodies appear only after the panels have snapped into place.
    if (this.cleared) {
      int levelX = this.panelX + 43;
      int levelY = this.topY + 3;
      int levelWidth = ConnectTask.font.stringWidth("\u7b49\u7ea7 ") + 26;
      this.drawRoundedBox(graphics, levelX, levelY + ConnectTask.lineHeight - 5, levelWidth, 8, UiDrawer.colorPalette[17], UiDrawer.colorPalette[19]);
      UiDrawer.drawOutlinedTextDefault(graphics, "\u7b49\u7ea7 ", levelX + 5, levelY + ConnectTask.lineHeight, UiDrawer.colorPalette[10], UiDrawer.colorPalette[11], Graphics.BOTTOM | Graphics.LEFT);
      UiDrawer.drawTextAligned(String.valueOf(this.player.level), graphics, levelX + ConnectTask.font.stringWidth("\u7b49\u7ea7 ") + 13, levelY + ConnectTask.lineHeight, 0, Graphics.BOTTOM | Graphics.HCENTER, -1);
      int genderWidth = ConnectTask.font.stringWidth("\u6027\u522b ") + 20;
      int genderX = this.panelX + this.panelWidth - genderWidth - 5;
      int rowY = this.topY + 3;
      this.drawRoundedBox(graphics, genderX, rowY + ConnectTask.lineHeight - 5, genderWidth, 8, UiDrawer.colorPalette[17], UiDrawer.colorPalette[19]);
      UiDrawer.drawOutlinedTextDefault(graphics, "\u6027\u522b ", genderX + 5, rowY + ConnectTask.lineHeight, UiDrawer.colorPalette[10], UiDrawer.colorPalette[11], Graphics.BOTTOM | Graphics.LEFT);
      int genderFrame = 41;
      if (this.player.gender == 0) {
        genderFrame = 42;
      }

      UiDrawer.uiImages.drawFrameWithAnchor(graphics, genderFrame, genderX + ConnectTask.font.stringWidth("\u6027\u522b ") + 10, rowY + ConnectTask.lineHeight, 0, Graphics.BOTTOM | Graphics.HCENTER);
      rowY += ConnectTask.lineHeight + 4;
      Header selected = AppConfig.player.getSelectedTitle();
      int titleWidth = 0;
      // The title width is capped at screenWidth - 60 (116 on a 176 px screen), and the clip below
      // cuts longer text.
      if (selected != null) {
        titleWidth = ConnectTask.font.stringWidth(selected.title) + 10;
        if (titleWidth > GameView.screenWidth - 60) {
          titleWidth = GameView.screenWidth - 60;
        }
      }

      int labelWidth = ConnectTask.font.stringWidth("\u79f0\u53f7 ");
      // Right-aligns the title box against the panel's right edge, 5 px in.
      int titleX = this.panelX + this.panelWidth - labelWidth - titleWidth - 5;
      this.drawRoundedBox(graphics, titleX, rowY + ConnectTask.lineHeight - 5, labelWidth + titleWidth, 8, UiDrawer.colorPalette[17], UiDrawer.colorPalette[19]);
      UiDrawer.drawOutlinedTextDefault(graphics, "\u79f0\u53f7 ", titleX + 5, rowY + ConnectTask.lineHeight, UiDrawer.colorPalette[10], UiDrawer.colorPalette[11], Graphics.BOTTOM | Graphics.LEFT);
      if (selected != null) {
        graphics.setClip(titleX + 5 + labelWidth - 1, rowY, titleWidth, ConnectTask.lineHeight + 1);
        UiDrawer.drawOutlinedTextDefault(graphics, selected.title, titleX + 5 + labelWidth, rowY + ConnectTask.lineHeight, selected.color, UiDrawer.colorPalette[11], Graphics.BOTTOM | Graphics.LEFT);
        graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
      }

      switch (this.currentTab) {
      case 0: {
        int rankX = this.panelX + 5;
        int rankY = this.bottomY + 5;
        String rankText = new StringBuffer().append("\u519b\u8854 ").append(this.player.rankName).toString();
        this.drawRoundedBox(graphics, rankX, rankY + ConnectTask.lineHeight - 5, this.panelWidth >> 1, 8, UiDrawer.colorPalette[17], UiDrawer.colorPalette[19]);
        UiDrawer.drawOutlinedTextDefault(graphics, rankText, rankX + 5, rankY + ConnectTask.lineHeight, UiDrawer.colorPalette[10], UiDrawer.colorPalette[11], Graphics.BOTTOM | Graphics.LEFT);
        int innerWidth = this.panelWidth - 10;
        int iconX = rankX + ((innerWidth >> 1) + 5);
        // Rank frame index is rankLevel - 1, so a rankLevel of 0 draws no icon.
        if (this.player.rankLevel > 0) {
          UiDrawer.rankImages.drawFrameWithAnchor(graphics, this.player.rankLevel - 1, iconX, rankY + ConnectTask.lineHeight + 5, 0, Graphics.BOTTOM | Graphics.LEFT);
        }

        int statX = this.panelX + 5;
        int statY = rankY + (ConnectTask.lineHeight + 3);
        this.drawRoundedBox(graphics, statX, statY + ConnectTask.lineHeight - 5, innerWidth >> 1, 8, UiDrawer.colorPalette[17], UiDrawer.colorPalette[19]);
        UiDrawer.drawOutlinedTextDefault(graphics, "\u8363\u8a89  ", statX + 5, statY + ConnectTask.lineHeight, UiDrawer.colorPalette[10], UiDrawer.colorPalette[11], Graphics.BOTTOM | Graphics.LEFT);
        UiDrawer.drawTextAligned(String.valueOf(this.player.honor), graphics, statX + ConnectTask.font.stringWidth("\u8363\u8a89  "), statY + ConnectTask.lineHeight, 0, Graphics.BOTTOM | Graphics.LEFT, -1);
        statY += ConnectTask.lineHeight + 3;
        this.drawRoundedBox(graphics, statX, statY + ConnectTask.lineHeight - 5, innerWidth >> 1, 8, UiDrawer.colorPalette[17], UiDrawer.colorPalette[19]);
        UiDrawer.drawOutlinedTextDefault(graphics, "\u80dc\u5229  ", statX + 5, statY + ConnectTask.lineHeight, UiDrawer.colorPalette[10], UiDrawer.colorPalette[11], Graphics.BOTTOM | Graphics.LEFT);
        UiDrawer.drawTextAligned(String.valueOf(this.player.wins), graphics, statX + ConnectTask.font.stringWidth("\u80dc\u5229  "), statY + ConnectTask.lineHeight, 0, Graphics.BOTTOM | Graphics.LEFT, -1);
        // Tall screens stack the losses row; short ones put it beside the wins.
        if (GameView.screenHeight > 208) {
          statY += ConnectTask.lineHeight + 3;
        } else {
          statX += innerWidth >> 1;
        }

        this.drawRoundedBox(graphics, statX, statY + ConnectTask.lineHeight - 5, innerWidth >> 1, 8, UiDrawer.colorPalette[17], UiDrawer.colorPalette[19]);
        UiDrawer.drawOutlinedTextDefault(graphics, "\u5931\u8d25  ", statX + 5, statY + ConnectTask.lineHeight, UiDrawer.colorPalette[10], UiDrawer.colorPalette[11], Graphics.BOTTOM | Graphics.LEFT);
        UiDrawer.drawTextAligned(String.valueOf(this.player.losses), graphics, statX + ConnectTask.font.stringWidth("\u5931\u8d25  "), statY + ConnectTask.lineHeight, 0, Graphics.BOTTOM | Graphics.LEFT, -1);
        int rateY = statY + (ConnectTask.lineHeight + 3);
        int rateX = this.panelX + 5;
        // Integer percent guarded against zero games: 7 wins and 3 losses give 70.
        int total = this.player.losses + this.player.wins;
        int winRate;
        if (total == 0) {
          winRate = 0;
        } else {
          winRate = this.player.wins * 100 / total;
        }

        UiDrawer.drawOutlinedTextDefault(graphics, new StringBuffer().append("\u83b7\u80dc\u7387 ").append(winRate).append("%").toString(), rateX + 5, rateY + ConnectTask.lineHeight, UiDrawer.colorPalette[10], UiDrawer.colorPalette[11], Graphics.BOTTOM | Graphics.LEFT);
        int barY = rateY + (ConnectTask.lineHeight + 3);
        graphics.setColor(10296);
        // The outline is 101 px wide, so a 100 % fill of 100 px fits exactly inside its 1 px
        // border.
        graphics.drawRect(rateX, barY + 3, 101, 7);
        if (winRate > 0) {
          graphics.setColor(15245456);
          graphics.fillRect(rateX + 1, barY + 4, winRate, 6);
        }
        break;
      }
      case 1:
        if (!super.loaded) {
          this.skillList.paint(graphics);
        }
        break;
      case 2:
        // An empty list draws no rows; drawLabels at the end of paint still runs on this tab.
        if (this.entryCount == 0) {
          break;
        }

        int x = this.panelX + 6;
        int y = this.bottomY + 2;
        int barWidth = this.panelWidth - 6 - 6;

        // Only the visibleCount rows from firstVisible fit the panel; the selected one is drawn in
        // the colours of the current tab.
        for (int i = this.firstVisible; i < this.firstVisible + this.visibleCount; ++i) {
          ItemEntry entry = (ItemEntry) AppConfig.player.inventoryItems.elementAt(i);
          int textColor = UiDrawer.colorPalette[10];
          int outlineColor = UiDrawer.colorPalette[11];
          if (i == this.selectedIndex) {
            outlineColor = UiDrawer.colorPalette[7];
            textColor = UiDrawer.colorPalette[8];
          }

          UiDrawer.drawOutlinedTextDefault(graphics, new StringBuffer().append(entry.name).append(": ").append(entry.description).toString(), x, y + ConnectTask.lineHeight, textColor, outlineColor, Graphics.BOTTOM | Graphics.LEFT);
          y += ConnectTask.lineHeight + 2;
          // Scales price against quantity over the inner width. Example: barWidth 158, price 30
          // and quantity 60 give 30 × 157 / 60 = 78 px. A quantity of 0 gives an empty bar instead
          // of dividing by zero.
          int fill = entry.quantity == 0 ? 0 : entry.price * (barWidth - 1) / entry.quantity;
          graphics.setColor(10296);
          graphics.drawRect(x, y, barWidth, 10);
          if (fill > 0) {
            graphics.setColor(15245456);
            graphics.fillRect(x + 1, y + 1, fill, 9);
          }

          UiDrawer.drawText(new StringBuffer().append(entry.price).append("/").append(entry.quantity).toString(), graphics, x + barWidth - 2, y + 7, Graphics.BOTTOM | Graphics.RIGHT, -1);
          // Each row consumes lineHeight + 2 + 10 px, the rowStride used to size visibleCount.
          y += 10;
        }
        break;
      case 3:
        if (!super.loaded) {
          this.titleList.paint(graphics);
          if (this.inTitleSelect) {
            this.titleMenu.paint(graphics);
          }
        }
      }

      // The soft labels sit half a font height above the bottom edge of the body frame.
      this.drawLabels(graphics, this.bottomY + this.bottomHeight - (ConnectTask.fontHeight >> 1));
    }
  }
}
