/*
 * Static drawing helpers for a MIDP game screen: loadImages fills the shared sprite sheets and
 * animations, and the other methods draw panels, bevelled frames, outlined text, digit strings,
 * money amounts and icons onto a caller's Graphics. Bevelled frames go from drawCornerFrame
 * through drawCornerMarks and drawLayeredRect, driven by one int of flags: bits 0–3 cut corners,
 * bits 4–14 pick a shadowPatterns row, bit 23 turns off the fill, and bits 18–22 and 24–31 pick a
 * colour through getFlagColor. Digit text uses numberSmallImages glyph by glyph, and measureText
 * and drawText share the same character-to-frame mapping, so widths and drawing line up. All state
 * is static and shared: sheets, palettes, the flagColor fields, shadowPatterns and rowBuffer.
 * Sheet-based methods read the static sheets, so loadImages must run before them, and blinking or
 * pulsing parts step with GameView.frameCounter.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public class UiDrawer {
   public static int defaultAnchor = Graphics.TOP | Graphics.LEFT;
   public static CompositeSprite maleSprite = null;
   public static CompositeSprite femaleSprite = null;
   public static Random random = new Random(System.currentTimeMillis());
   private static int[] blinkFrames = new int[]{59, 60, 61};
   public static int[] colorPalette;
   /**
    * One row of ARGB pixels reused by fillTintedRect, rebuilt only when the requested width or
    * tint no longer matches.
    */
   private static int[] rowBuffer;
   /**
    * Style passed by drawOutlinedTextDefault. Its initial 3 matches no case in drawOutlinedText,
    * so by default only the main text is drawn, with no outline or shadow.
    */
   public static int defaultShadowStyle;
   public static CompositeSprite levelUpAnim;
   public static SpriteSheet uiImages;
   public static SpriteSheet uiImages2;
   public static SpriteSheet rankImages;
   public static SpriteSheet fontImages;
   public static SpriteSheet doorImages;
   public static SpriteSheet defaultIcons;
   public static SpriteSheet lvImages;
   public static CompositeSprite eAnim;
   public static SpriteSheet numberSmallImages;
   public static CompositeSprite daAnim;
   public static final int[] titleColors;
   public static final int[] buttonColorsA;
   public static final int[] buttonColorsB;
   public static final int[] buttonColorsC;
   public static final int[] buttonColorsD;
   public static final int[] buttonColorsE;
   public static final int[] frameColorsA;
   public static final int[] goldColors;
   public static final int[] goldColorsB;
   public static final int[] slotColors;
   public static final int[] slotHighlightColors;
   public static final int[] panelColors;
   public static final int[] textColors;
   public static final int[] gradientColors;
   public static final int[] warningColors;
   public static final int[] costColors;
   public static final int[] frameBorderColors;
   public static final int[] frameBorderAltColors;
   public static final int[] cardColors;
   public static final int[] outlineColors;
   /**
    * Colours picked by getFlagColor from the high flag bits. They start at 0 here and are only
    * read in this class.
    */
   public static int flagColorA;
   public static int flagColorB;
   public static int flagColorC;
   public static int flagColorD;
   public static int flagColorE;
   public static int flagColorF;
   public static int flagColorG;
   public static int flagColorH;
   public static int flagColorI;
   public static int flagColorJ;
   public static int flagColorK;
   public static int flagColorL;
   public static int flagColorM;
   /**
    * Rows indexed 0–9 by drawCornerFrame. Each entry is the colour of one inward layer, and a
    * row's length sets both the number of layers and the corner cut length.
    */
   public static int[][] shadowPatterns;
   /**
    * Ping-pong sequence 0,1,2,3,2,1 used by drawStatIcon so the pulse runs forward and then back.
    */
   public static final int[] pulseIndexes;

   /**
    * Cycles frames 59, 60 and 61, one per two ticks, anchored BOTTOM|LEFT.
    */
   public static void drawBlinkFrame(Graphics g, int x, int y) {
      uiImages.drawFrameWithAnchor(g, blinkFrames[GameView.frameCounter / 2 % 3], x, y, 0, Graphics.BOTTOM | Graphics.LEFT);
   }

   /**
    * Draws a pet centred on x, with its feet placed by sprite height below y. It asks for the
    * pet's image unless forceVisible is set.
    */
   public static void drawPetSprite(Pet pet, Graphics g, int x, int y) {
      if (!pet.forceVisible) {
         ResourceCache.requestImage(pet.getImageKey(), pet);
      }

      // Every pet other than the player's own advances its animation one frame per call here.
      if (pet != AppConfig.player.getPet()) {
         pet.anim.nextFrame();
      }

      // Short sprites get a fixed drop: height 40 moves y down 45, while height 80 moves it down
      // 81.
      int spriteHeight = pet.getSpriteHeight();
      if (spriteHeight < 50) {
         y += 45;
      } else {
         y += spriteHeight + 1;
      }

      // Centres the sprite on x by half its width, then adds the current frame's left bound so
      // frames with different offsets stay aligned.
      int[] bounds = pet.anim.getSprite().getFrameBounds(pet.anim.getSequence(), pet.anim.getFrame());
      pet.anim.drawAt(g, x - pet.getSpriteWidth() / 2 + bounds[0], y);
   }

   /**
    * An icon id with no cached sheet falls back to frame fallbackFrame of defaultIcons and asks
    * IconStore to load it. Id -1 falls back without a request. A cached icon is drawn at frame 0, and
    * exceptions are printed rather than thrown.
    */
   public static void drawUiImage(Graphics g, int iconId, int fallbackFrame, int x, int y, int anchor) {
      try {
         int frame = 0;
         SpriteSheet sheet = (SpriteSheet)ItemInfo.iconCache.get(new Integer(iconId));
         if (sheet == null) {
            sheet = defaultIcons;
            frame = fallbackFrame;
            if (iconId != -1) {
               ItemInfo.requestIcon(iconId);
            }
         }

         sheet.drawFrameWithAnchor(g, frame, x, y, 0, anchor);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Splits a copper total into gold, silver and copper (100 copper per silver, 100 silver per
    * gold) and draws each shown part as digits followed by its icon frame (51, 52, 53). Returns
    * the total width, including a 5px pad. Unless forceShowLowTier is set, only the two highest
    * non-zero tiers are kept.
    */
   public static int drawMoneyText(Graphics g, int totalCopper, int x, int y, int color, int anchor, boolean forceShowLowTier) {
      int copper = totalCopper % 100;
      int silver = totalCopper / 100 % 100;
      int gold = totalCopper / 10000;
      String copperStr = copper == 0 ? "" : String.valueOf(copper);
      // Silver is shown as "0" whenever there is gold. 10005 gives gold "1", silver "0" and copper
      // "5", and the copper is dropped below because both gold and silver show.
      String silverStr = silver == 0 && gold == 0 ? "" : String.valueOf(silver);
      String goldStr = gold == 0 ? "" : String.valueOf(gold);
      boolean showCopper = true;
      boolean showSilver = true;
      boolean showGold = true;
      SpriteSheet sheet = uiImages;
      int goldIconW = sheet.getFrameWidth(51);
      int silverIconW = sheet.getFrameWidth(52);
      int copperIconW = sheet.getFrameWidth(53);
      if (silverStr.equals("")) {
         silverIconW = 0;
         showSilver = false;
      }

      if (goldStr.equals("")) {
         goldIconW = 0;
         showGold = false;
      }

      // Zero copper is hidden when a higher tier shows. With no higher tier, or when forced,
      // copper is shown even if it is zero.
      if (copperStr.equals("") && (showSilver || showGold) && !forceShowLowTier) {
         copperIconW = 0;
         showCopper = false;
      } else {
         // A total of 0 reaches here with every tier empty, so copper becomes "0" and the amount
         // draws as "0" plus the copper icon.
         copperStr = String.valueOf(copper);
      }

      // 12345 splits into gold 1, silver 23 and copper 45. Gold and silver both show, so copper is
      // removed and only "1", its icon, "23" and its icon are drawn.
      if (showGold && showSilver && !forceShowLowTier) {
         showCopper = false;
         copperStr = "";
         copperIconW = 0;
      }

      // Four or more gold digits (gold of 1000 or more) drop silver and copper, so only the gold
      // amount is drawn.
      if (goldStr.length() >= 4 && !forceShowLowTier) {
         showSilver = false;
         showCopper = false;
         copperStr = "";
         copperIconW = 0;
         silverStr = "";
         silverIconW = 0;
      }

      int goldTextW = measureText(goldStr);
      int silverTextW = measureText(silverStr);
      int copperTextW = measureText(copperStr);
      // Hidden parts have had both their text and icon widths set to 0, so totalW covers only what
      // is drawn, plus 5.
      int totalW = goldIconW + silverIconW + copperIconW + goldTextW + silverTextW + copperTextW + 5;
      // HCENTER and RIGHT are resolved by shifting x. LEFT is then set because the pieces are
      // drawn left to right.
      if ((anchor & Graphics.HCENTER) != 0) {
         x -= totalW / 2;
         anchor &= ~Graphics.HCENTER;
      } else if ((anchor & Graphics.RIGHT) != 0) {
         anchor &= ~Graphics.RIGHT;
         x -= totalW;
      }

      anchor |= Graphics.LEFT;
      g.setColor(color);
      if (showGold) {
         drawText(goldStr, g, x, y, anchor, -1);
         x += goldTextW;
         sheet.drawFrameWithAnchor(g, 51, x, y, 0, anchor);
         x += goldIconW;
      }

      if (showSilver) {
         drawText(silverStr, g, x, y, anchor, -1);
         x += silverTextW;
         sheet.drawFrameWithAnchor(g, 52, x, y, 0, anchor);
         x += silverIconW;
      }

      if (showCopper) {
         drawText(copperStr, g, x, y, anchor, -1);
         x += copperTextW;
         sheet.drawFrameWithAnchor(g, 53, x, y, 0, anchor);
         x += copperIconW;
      }

      return totalW;
   }

   /**
    * Resets the clip to full screen first. Anchor LEFT puts the title 7px in; any other value
    * centres it.
    */
   public static void drawTitledPanel(Graphics g, String title, int x, int y, int width, boolean enabled, boolean active, int anchor, int offsetY) {
      g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
      // The panel is one line of font text tall, plus 2px.
      drawPanel(g, x, y, width, ConnectTask.fontHeight + 2, enabled, active);
      int textW = title != null ? ConnectTask.font.stringWidth(title) : 0;
      int textX = x + width / 2 - textW / 2;
      if (anchor == Graphics.LEFT) {
         textX = x + 7;
      }

      // Enabled panels draw their text 1px right and down.
      if (enabled) {
         ++textX;
         ++y;
      }

      if (title != null) {
         g.setColor(active ? 0 : -10332567);
         g.drawString(title, textX, y + 1, Graphics.TOP | Graphics.LEFT);
      }

   }

   /**
    * Side LEFT pins the bar to the left edge. Any other value pins it right, extending
    * fontHeight past the screen edge.
    */
   public static void drawTitleBar(Graphics g, String title, int y, int side) {
      int barW = ConnectTask.font.stringWidth(title) + 40;
      int barX;
      if (side == Graphics.LEFT) {
         barX = 0;
         RowItem.drawPill(g, barX, y, barW, ConnectTask.fontHeight, 0);
         drawOutlinedTextDefault(g, title, barX + 30, y + ConnectTask.fontHeight - 1, colorPalette[10], colorPalette[11], Graphics.BOTTOM | Graphics.LEFT);
         uiImages.drawFrameWithAnchor(g, 62, barX + 2, y + ConnectTask.fontHeight - 1, 0, Graphics.BOTTOM | Graphics.LEFT);
      } else {
         // Places fontHeight of the bar past the right edge, so the text's right anchor at barX +
         // barW - 30 - fontHeight lands 30px from the screen edge, and icon frame 63 ends 1px from
         // it.
         barX = GameView.screenWidth - barW + ConnectTask.fontHeight;
         RowItem.drawPill(g, barX, y, barW, ConnectTask.fontHeight, 0);
         drawOutlinedTextDefault(g, title, barX + barW - 30 - ConnectTask.fontHeight, y + ConnectTask.fontHeight - 1, colorPalette[10], colorPalette[11], Graphics.BOTTOM | Graphics.RIGHT);
         uiImages.drawFrameWithAnchor(g, 63, barX + barW - ConnectTask.fontHeight - 1, y + ConnectTask.fontHeight - 1, 0, Graphics.BOTTOM | Graphics.RIGHT);
      }
   }

   /**
    * Draws a one-pixel-wide horizontal or vertical line in the colour chosen by bit 20, 21 or 22
    * (checked in that order), or in 0 if none is set. Any other shape draws nothing.
    */
   public static void drawBorderLine(Graphics g, int x, int y, int width, int height, int flags) {
      int color = 0;
      if ((flags & 1048576) != 0) {
         color = flagColorA;
      } else if ((flags & 2097152) != 0) {
         color = flagColorB;
      } else if ((flags & 4194304) != 0) {
         color = flagColorC;
      }

      g.setColor(color);
      if (height == 1) {
         // drawLine includes both end points, so the line covers width + 1 pixels.
         g.drawLine(x, y, x + width, y);
      } else if (width == 1) {
         g.drawLine(x, y, x, y + height);
      }

   }

   /**
    * Returns the colour of the first set bit in this order: 20, 21, 22, 24, 25, 26, 27, 28, 29,
    * 31, 30, 19, 18. Bit 25 maps to F and bit 27 to E, and 0 is returned when none is set. Bit 23
    * is not checked here.
    */
   public static int getFlagColor(int flags) {
      int color = 0;
      if ((flags & 1048576) != 0) {
         color = flagColorA;
      } else if ((flags & 2097152) != 0) {
         color = flagColorB;
      } else if ((flags & 4194304) != 0) {
         color = flagColorC;
      } else if ((flags & 16777216) != 0) {
         color = flagColorD;
      } else if ((flags & 33554432) != 0) {
         color = flagColorF;
      } else if ((flags & 67108864) != 0) {
         color = flagColorG;
      } else if ((flags & 134217728) != 0) {
         color = flagColorE;
      } else if ((flags & 268435456) != 0) {
         color = flagColorH;
      } else if ((flags & 536870912) != 0) {
         color = flagColorI;
      } else if ((flags & -2147483648) != 0) {
         color = flagColorJ;
      } else if ((flags & 1073741824) != 0) {
         color = flagColorK;
      } else if ((flags & 524288) != 0) {
         color = flagColorL;
      } else if ((flags & 262144) != 0) {
         color = flagColorM;
      }

      return color;
   }

   /**
    * Draws a bevelled rectangle as nested one-pixel outlines, one per entry of the chosen shadow
    * pattern, each cut at the corners selected by flags bits 0–3. It then fills the rest with the
    * flag colour unless bit 23 is set. With no pattern bit, no layers are drawn and only the fill
    * remains.
    */
   public static void drawCornerFrame(Graphics g, int x, int y, int width, int height, int flags) {
      int cx = x;
      int cy = y;
      int cw = width;
      int ch = height;
      // the first set style bit picks the shadow pattern drawn as inward layers
      int patternIndex;
      if ((flags & 16) != 0) {
         patternIndex = 0;
      } else if ((flags & 32) != 0) {
         patternIndex = 1;
      } else if ((flags & 64) != 0) {
         patternIndex = 2;
      } else if ((flags & 128) != 0) {
         patternIndex = 3;
      } else if ((flags & 256) != 0) {
         patternIndex = 4;
      } else if ((flags & 512) != 0) {
         // Bits 9 and 10 both select pattern 5.
         patternIndex = 5;
      } else if ((flags & 1024) != 0) {
         patternIndex = 5;
      } else if ((flags & 2048) != 0) {
         patternIndex = 6;
      } else if ((flags & 4096) != 0) {
         patternIndex = 7;
      } else if ((flags & 8192) != 0) {
         patternIndex = 8;
      } else if ((flags & 16384) != 0) {
         patternIndex = 9;
      } else {
         patternIndex = -1;
      }

      int[] segmentLengths;
      if (patternIndex >= 0) {
         segmentLengths = shadowPatterns[patternIndex];
      } else {
         segmentLengths = new int[0];
      }

      int color = 0;
      boolean fillInside = true;
      // Bit 23 (8388608) suppresses the inner fill, so only the layered outline is drawn.
      if ((flags & 8388608) != 0) {
         fillInside = false;
      } else {
         color = getFlagColor(flags);
      }

      int i = 0;

      // Each layer moves in 1px on every side. The pattern entry is passed as the line colour, and
      // the pattern length as the corner cut, so the diagonals of all layers stay parallel.
      while(i < segmentLengths.length) {
         drawCornerMarks(g, cx, cy, cw - 1, ch - 1, segmentLengths.length, segmentLengths[i], flags);
         ++i;
         ++cx;
         ++cy;
         cw -= 2;
         ch -= 2;
      }

      if (fillInside) {
         // The fill continues inward with the same cut length, starting where the last outline
         // layer stopped.
         drawLayeredRect(g, cx, cy, cw - 1, ch - 1, segmentLengths.length, color, color, flags);
      }

   }

   /**
    * Draws the button background in three looks. Inactive uses flags 278543 (bits 18, 14 and 0–3:
    * pattern 9, all corners, flagColorM) with a top-half highlight of 540675 (pattern 9, top
    * corners, flagColorL). A small mark is then drawn at the top-left.
    */
   public static void drawPanel(Graphics g, int x, int y, int width, int height, boolean enabled, boolean active) {
      if (!active) {
         drawCornerFrame(g, x, y, width, height, 278543);
         drawCornerFrame(g, x + 1, y + 1, width - 2, height / 2 - 2, 540675);
      } else if (enabled) {
         ++x;
         ++y;
         if (GameView.frameCounter / 5 % 2 == 0) {
            drawCornerFrame(g, x, y, width, height, 1073750031);
         } else {
            drawCornerFrame(g, x, y, width, height, 1073743887);
         }

         drawCornerFrame(g, x + 1, y + 1, width - 2, height / 2 - 2, -2147483645);
      } else {
         drawCornerFrame(g, x + 3, y + 3, width - 2, height - 2, 536887311);
         drawCornerFrame(g, x, y, width, height, 2097231);
         drawCornerFrame(g, x + 1, y + 1, width - 2, height / 2 - 2, 4194563);
      }

      // A 3×3 square with a one-pixel tail in flagColorB, then a plus sign in a second colour,
      // drawn over the panel's top-left corner.
      g.setColor(flagColorB);
      g.fillRect(x + 2, y + 2, 3, 3);
      g.drawLine(x + 5, y + 5, x + 5, y + 5);
      g.setColor(16777215);
      g.drawLine(x + 2, y + 3, x + 4, y + 3);
      g.drawLine(x + 3, y + 2, x + 3, y + 4);
   }

   /**
    * Flags 15 set bits 0–3, so all four corners are cut.
    */
   public static void drawCornerMarksDefault(Graphics g, int x, int y, int w, int h, int length, int color) {
      drawCornerMarks(g, x, y, w, h, length, color, 15);
   }

   /**
    * Outlines the box from (x, y) to (x + w, y + h), both inclusive, in the given colour. Each
    * corner whose bit is set (1 top-left, 2 top-right, 4 bottom-left, 8 bottom-right) is cut
    * diagonally by length pixels.
    */
   public static void drawCornerMarks(Graphics g, int x, int y, int w, int h, int length, int color, int flags) {
      boolean topLeft = (flags & 1) != 0;
      boolean topRight = (flags & 2) != 0;
      boolean bottomLeft = (flags & 4) != 0;
      boolean bottomRight = (flags & 8) != 0;
      g.setColor(color);
      int baseX1 = x;
      int baseX2 = x;
      int x2 = x + w;
      int baseY1 = y;
      int baseY2 = y;
      int y2 = y + h;
      int startX1;
      int startY1;
      if (topLeft) {
         startX1 = x + length;
         startY1 = y + length;
      } else {
         startX1 = x;
         startY1 = y;
      }

      int endX1;
      int endY1;
      if (topRight) {
         endX1 = x + w - length;
         endY1 = y + length;
      } else {
         endX1 = x + w;
         endY1 = y;
      }

      int startX2;
      int startY2;
      if (bottomLeft) {
         startX2 = x + length;
         startY2 = y + h - length;
      } else {
         startX2 = x;
         startY2 = y + h;
      }

      int endX2;
      int endY2;
      if (bottomRight) {
         endX2 = x + w - length;
         endY2 = y + h - length;
      } else {
         endX2 = x + w;
         endY2 = y + h;
      }

      // Top, left, bottom and right edges, each shortened at a cut corner so it meets the diagonal
      // instead of the corner point.
      g.drawLine(startX1, baseY1, endX1, baseY2);
      g.drawLine(baseX1, startY1, baseX2, startY2);
      g.drawLine(startX2, y2, endX2, y2);
      g.drawLine(x2, endY1, x2, endY2);
      // Each cut is two parallel diagonals, the second 1px inside, so the bevel is two pixels
      // thick.
      if (topLeft) {
         g.drawLine(x, y + length, x + length, y);
         g.drawLine(x + 1, y + length, x + length, y + 1);
      }

      if (topRight) {
         g.drawLine(x + w - length, y, x + w, y + length);
         g.drawLine(x + w - length, y + 1, x + w - 1, y + length);
      }

      if (bottomLeft) {
         g.drawLine(x, y + h - length, x + length, y + h);
         g.drawLine(x + 1, y + h - length, x + length, y + h - 1);
      }

      if (bottomRight) {
         g.drawLine(x + w - length, y + h, x + w, y + h - length);
         g.drawLine(x + w - length - 1, y + h, x + w, y + h - length - 1);
      }

   }

   /**
    * Draws layers of corner-cut outlines, each 1px further in, then fills what is left with a
    * solid rectangle. Both use borderColor, because drawCornerMarks sets its own colour. Zero
    * layers gives just the fill, and a negative count draws nothing.
    */
   public static void drawLayeredRect(Graphics g, int x, int y, int width, int height, int layers, int borderColor, int fillColor, int flags) {
      int currentX = x;
      int currentY = y;
      int currentW = width;
      int currentH = height;
      g.setColor(fillColor);
      int i = layers;

      while(i >= 0) {
         if (i == 0) {
            g.setColor(borderColor);
            // Adds 1 to width and height because the outlines treat w and h as inclusive end
            // offsets, while fillRect takes sizes.
            g.fillRect(currentX, currentY, currentW + 1, currentH + 1);
            return;
         }

         drawCornerMarks(g, currentX, currentY, currentW, currentH, layers, borderColor, flags);
         ++currentX;
         ++currentY;
         currentW -= 2;
         currentH -= 2;
         --i;
      }

   }

   /**
    * Sums glyph widths from numberSmallImages: digits use frames 0–9, "+ - ~ % / : =" use frames
    * 10–16, and a space counts as 8px. For example, "12%" is the width of frame 1 plus frame 2
    * plus frame 13.
    */
   public static int measureText(String text) {
      SpriteSheet sheet = numberSmallImages;
      int width = 0;

      for(int i = 0; i < text.length(); ++i) {
         int spriteIndex = 0;
         String ch = text.substring(i, i + 1);
         if (ch.equals(" ")) {
            width += 8;
         } else {
            if (ch.equals("+")) {
               spriteIndex = 10;
            } else if (ch.equals("-")) {
               spriteIndex = 11;
            } else if (ch.equals("~")) {
               spriteIndex = 12;
            } else if (ch.equals("%")) {
               spriteIndex = 13;
            } else if (ch.equals("/")) {
               spriteIndex = 14;
            } else if (ch.equals(":")) {
               spriteIndex = 15;
            } else if (ch.equals("=")) {
               spriteIndex = 16;
            } else {
               // Any other character makes parseInt throw NumberFormatException, which this method
               // does not catch.
               spriteIndex = Integer.parseInt(ch);
            }

            width += sheet.getFrameWidth(spriteIndex);
         }
      }

      return width;
   }

   /**
    * Draws each character as a frame of fontImages at a fixed 13px step.
    */
   public static void drawGlyphText(Graphics g, String text, int x, int y) {
      char[] chars = text.toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         // The character's position in this fixed string is the frame number. Characters not in
         // the string draw nothing but still advance by 13.
         int glyphIndex = "\u901f\u5ea6\u9632\u5fa1\u653b\u51fb\u7cbe\u795e\u667a\u8010\u654f\u6377\u529b\u91cf\u6027\u683c\u91ce\u57fa\u7840\u8f85\u52a9\u7ee7\u627f\u539f\u59cb\u5c5e\u6210\u957f\u7387\u5384\u8fd0\u6c89\u9ed8\u6df7\u4e71\u7761\u675f\u7f1a\u5931\u660e\u77f3\u5316\u5730\u6c34\u706b\u98ce\u5149\u6697\u7b49\u7ea7\u8d44\u8d28\u603b\u51e0\u529f".indexOf(chars[i]);
         if (glyphIndex >= 0) {
            fontImages.drawFrame(g, glyphIndex, x, y);
         }

         x += 13;
      }

   }

   /**
    * The low nibble (0–3) picks an anchor and transform for frames 25 and up of uiImages. Any
    * other low value leaves both at 0.
    */
   public static final void drawStatIcon(Graphics g, int x, int y, int value) {
      int anchor = 0;
      int transform = 0;
      // Only high nibbles 0x00 and 0x10 animate. Any other high nibble holds frame 25.
      boolean animate = (value & 240) == 16 || (value & 240) == 0;
      value &= 15;
      if (value == 0) {
         anchor = Graphics.VCENTER | Graphics.RIGHT;
         transform = 5;
      } else if (value == 1) {
         anchor = Graphics.BOTTOM | Graphics.HCENTER;
         transform = 1;
      } else if (value == 2) {
         anchor = Graphics.VCENTER;
         transform = 6;
      } else if (value == 3) {
         anchor = Graphics.HCENTER;
         transform = 0;
      }

      // frameCounter / 3 % 6 walks pulseIndexes, so the icon cycles through frames 25, 26, 27, 28,
      // 27, 26, each held for 3 ticks.
      int frame = animate ? pulseIndexes[GameView.frameCounter / 3 % 6] : 0;
      uiImages.drawFrameWithAnchor(g, 25 + frame, x, y, transform, anchor);
   }

   /**
    * Draws four L-shaped brackets around a size × size square centred on (x, y), with a 2px
    * margin, in two colours: flag bit 26 for the outer strokes and bit 22 for the inner ones. Size
    * 10 at (100, 100) starts the box at (93, 93), 14px wide.
    */
   public static void drawCornerBrackets(Graphics g, int x, int y, int size) {
      int topLeftX = x - size / 2;
      int topLeftY = y - size / 2;
      topLeftX -= 2;
      topLeftY -= 2;
      int height = size + 4;
      int width = size + 4;
      g.setColor(getFlagColor(67108864));
      g.drawLine(topLeftX + 2, topLeftY, topLeftX + 2 + 5, topLeftY);
      g.drawLine(topLeftX + 2, topLeftY + 2, topLeftX + 2 + 6, topLeftY + 2);
      g.drawLine(topLeftX + 2 + 6, topLeftY + 1, topLeftX + 2 + 6, topLeftY + 2);
      g.drawLine(topLeftX, topLeftY + 2, topLeftX, topLeftY + 2 + 5);
      g.drawLine(topLeftX + 2, topLeftY + 2, topLeftX + 2, topLeftY + 2 + 6);
      g.drawLine(topLeftX + 1, topLeftY + 2 + 6, topLeftX + 2, topLeftY + 2 + 6);
      g.drawLine(topLeftX + 1, topLeftY + 1, topLeftX + 1, topLeftY + 1);
      g.setColor(getFlagColor(4194304));
      g.drawLine(topLeftX + 2, topLeftY + 1, topLeftX + 2 + 5, topLeftY + 1);
      g.drawLine(topLeftX + 1, topLeftY + 2, topLeftX + 1, topLeftY + 2 + 5);
      // The right-hand brackets are mirrored from the left ones and shifted 1px left.
      --topLeftX;
      g.setColor(getFlagColor(67108864));
      g.drawLine(topLeftX + width - 2, topLeftY, topLeftX + width - 2 - 5, topLeftY);
      g.drawLine(topLeftX + width - 2, topLeftY + 2, topLeftX + width - 2 - 6, topLeftY + 2);
      g.drawLine(topLeftX + width - 2 - 6, topLeftY + 1, topLeftX + width - 2 - 6, topLeftY + 2);
      g.drawLine(topLeftX + width, topLeftY + 2, topLeftX + width, topLeftY + 2 + 5);
      g.drawLine(topLeftX + width - 2, topLeftY + 2, topLeftX + width - 2, topLeftY + 2 + 6);
      g.drawLine(topLeftX + width - 1, topLeftY + 2 + 6, topLeftX + width - 2, topLeftY + 2 + 6);
      g.drawLine(topLeftX + width - 1, topLeftY + 1, topLeftX + width - 1, topLeftY + 1);
      g.setColor(getFlagColor(4194304));
      g.drawLine(topLeftX + width - 2, topLeftY + 1, topLeftX + width - 2 - 5, topLeftY + 1);
      g.drawLine(topLeftX + width - 1, topLeftY + 2, topLeftX + width - 1, topLeftY + 2 + 5);
      ++topLeftX;
      // The bottom brackets are mirrored from the top ones and shifted 1px up. x is restored
      // first, then moved left again for the bottom-right bracket.
      --topLeftY;
      g.setColor(getFlagColor(67108864));
      g.drawLine(topLeftX + 2, topLeftY + height, topLeftX + 2 + 5, topLeftY + height);
      g.drawLine(topLeftX + 2, topLeftY + height - 2, topLeftX + 2 + 6, topLeftY + height - 2);
      g.drawLine(topLeftX + 2 + 6, topLeftY + height - 1, topLeftX + 2 + 6, topLeftY + height - 2);
      g.drawLine(topLeftX, topLeftY + height - 2, topLeftX, topLeftY + height - 2 - 5);
      g.drawLine(topLeftX + 2, topLeftY + height - 2, topLeftX + 2, topLeftY + height - 2 - 6);
      g.drawLine(topLeftX + 1, topLeftY + height - 2 - 6, topLeftX + 2, topLeftY + height - 2 - 6);
      g.drawLine(topLeftX + 1, topLeftY + height - 1, topLeftX + 1, topLeftY + height - 1);
      g.setColor(getFlagColor(4194304));
      g.drawLine(topLeftX + 2, topLeftY + height - 1, topLeftX + 2 + 5, topLeftY + height - 1);
      g.drawLine(topLeftX + 1, topLeftY + height - 2, topLeftX + 1, topLeftY + height - 2 - 5);
      --topLeftX;
      g.setColor(getFlagColor(67108864));
      g.drawLine(topLeftX + width - 2, topLeftY + height, topLeftX + width - 2 - 5, topLeftY + height);
      g.drawLine(topLeftX + width - 2, topLeftY + height - 2, topLeftX + width - 2 - 6, topLeftY + height - 2);
      g.drawLine(topLeftX + width - 2 - 6, topLeftY + height - 1, topLeftX + width - 2 - 6, topLeftY + height - 2);
      g.drawLine(topLeftX + width, topLeftY + height - 2, topLeftX + width, topLeftY + height - 2 - 5);
      g.drawLine(topLeftX + width - 2, topLeftY + height - 2, topLeftX + width - 2, topLeftY + height - 2 - 6);
      g.drawLine(topLeftX + width - 1, topLeftY + height - 2 - 6, topLeftX + width - 2, topLeftY + height - 2 - 6);
      g.drawLine(topLeftX + width - 1, topLeftY + height - 1, topLeftX + width - 1, topLeftY + height - 1);
      g.setColor(getFlagColor(4194304));
      g.drawLine(topLeftX + width - 2, topLeftY + height - 1, topLeftX + width - 2 - 5, topLeftY + height - 1);
      g.drawLine(topLeftX + width - 1, topLeftY + height - 2, topLeftX + width - 1, topLeftY + height - 2 - 5);
   }

   /**
    * Fills a rectangle with a tint given as an ARGB int. An opaque result becomes a plain fillRect
    * with the low 24 bits as the colour.
    */
   public static void fillTintedRect(Graphics g, int tint, int x, int y, int width, int height) {
      int alpha = tint & ~0xffffff | 0xff000000;
      if (alpha != 0) {
         if ((alpha & ~0xffffff) == -16777216) {
            g.setColor(tint & 16777215);
            g.fillRect(x, y, width, height);
         } else {
            boolean rebuild = false;
            if (rowBuffer == null) {
               rebuild = true;
            } else if (width != rowBuffer.length || tint != rowBuffer[0]) {
               rebuild = true;
            }

            if (rebuild) {
               rowBuffer = new int[width];

               for(int l = 0; l < width; ++l) {
                  rowBuffer[l] = tint;
               }
            }

            // A scan length of 0 makes drawRGB read the same row for every line, so one row serves
            // any height.
            g.drawRGB(rowBuffer, 0, 0, x, y, width, height, true);
         }

      }
   }

   /**
    * Draws text with an optional outline in outlineColor. The value 1 for outlineColor means no
    * outline, and the main text is always drawn last so it stays on top.
    */
   public static void drawOutlinedText(Graphics g, String text, int x, int y, int color, int outlineColor, int anchor, int style) {
      if (outlineColor == 1) {
         g.setColor(color);
         drawTextBaseline(g, text, x, y, anchor);
      } else {
         // Style 0 draws the outline at all eight neighbours, style 1 at the four straight
         // neighbours, style 2 as a single shadow 1px down-right, and any other style draws none.
         switch (style) {
            case 0:
               g.setColor(outlineColor);
               drawTextBaseline(g, text, x + 1, y - 1, anchor);
               drawTextBaseline(g, text, x - 1, y + 1, anchor);
               drawTextBaseline(g, text, x - 1, y - 1, anchor);
               drawTextBaseline(g, text, x + 1, y + 1, anchor);
               drawTextBaseline(g, text, x, y - 1, anchor);
               drawTextBaseline(g, text, x, y + 1, anchor);
               drawTextBaseline(g, text, x - 1, y, anchor);
               drawTextBaseline(g, text, x + 1, y, anchor);
               break;
            case 1:
               g.setColor(outlineColor);
               drawTextBaseline(g, text, x, y - 1, anchor);
               drawTextBaseline(g, text, x, y + 1, anchor);
               drawTextBaseline(g, text, x - 1, y, anchor);
               drawTextBaseline(g, text, x + 1, y, anchor);
               break;
            case 2:
               g.setColor(outlineColor);
               drawTextBaseline(g, text, x + 1, y + 1, anchor);
               break;
            default:
               break;
         }

         g.setColor(color);
         drawTextBaseline(g, text, x, y, anchor);
      }
   }

   public static void drawOutlinedTextDefault(Graphics g, String text, int x, int y, int color, int outlineColor, int anchor) {
      drawOutlinedText(g, text, x, y, color, outlineColor, anchor, defaultShadowStyle);
   }

   public static void drawStyledText(Graphics g, String text, int x, int y, int color, int strokeColor) {
      drawOutlinedTextDefault(g, text, x, y, color, strokeColor, defaultAnchor);
   }

   /**
    * All outlined text is raised by ConnectTask.tick pixels before drawing.
    */
   public static void drawTextBaseline(Graphics g, String text, int x, int y, int anchor) {
      g.drawString(text, x, y - ConnectTask.tick, anchor);
   }

   /**
    * Reads the stored "ui" record. When present and parsable it becomes GameView.overridePack, and
    * otherwise that field is left as it was.
    */
   public static void loadUiData() {
      byte[] data = ScriptInterpreter.readRecord("ui");
      if (data != null) {
         try {
            GameView.overridePack = new ResourceArchive(data);
         } catch (Exception e) {
            // an unreadable stored pack is ignored
         }
      }

   }

   public static void loadPackageUi() {
      try {
         GameView.basePack = new ResourceArchive("/package.ui");
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Both resource packs are loaded before any sheet is created. Each sheet gets buildImageCache
    * right after construction, except rankImages.
    */
   public static void loadImages() {
      loadPackageUi();
      loadUiData();
      numberSmallImages = new SpriteSheet("/numsmall.jgp");
      numberSmallImages.decoder.buildImageCache();
      uiImages = new SpriteSheet("/ui.jgp");
      uiImages2 = new SpriteSheet("/ui2.jgp");
      uiImages.decoder.buildImageCache();
      uiImages2.decoder.buildImageCache();
      fontImages = new SpriteSheet("/imgFont.jgp");
      fontImages.decoder.buildImageCache();
      doorImages = new SpriteSheet("/door.jgp");
      doorImages.decoder.buildImageCache();
      defaultIcons = new SpriteSheet("/defaultIcon.jgp");
      defaultIcons.decoder.buildImageCache();
      lvImages = new SpriteSheet("/lv.jgp");
      lvImages.decoder.buildImageCache();
      rankImages = new SpriteSheet("/rank.jgp");
      eAnim = new CompositeSprite(GameView.loadResource("/e.ani", false));
      eAnim.updateParts();
      daAnim = new CompositeSprite(GameView.loadResource("/da.ani", false));
      daAnim.updateParts();
      levelUpAnim = new CompositeSprite(GameView.loadResource("/levelup.ani", false));
      levelUpAnim.updateParts();
      // The battle animations use sequences 6 and 9 of eAnim, so they must be created after eAnim
      // is loaded.
      BattleController.attackAnim = Animation.create(eAnim, 6, 0, 0, true);
      BattleController.defendAnim = Animation.create(eAnim, 9, 0, 0, true);
   }

   /**
    * Direction 4 draws a square label box ending at x with an arrow pointing left, and direction 8
    * draws a box starting at x with an arrow pointing right. The label is centred in the square.
    */
   public static void drawArrowLabel(Graphics g, int x, int y, int direction, String label) {
      if (direction == 4) {
         y -= 2;
         int size = ConnectTask.fontHeight;
         int top = y - (size >> 1);
         int tipX = size + (size >> 1);
         // The clip drops the rectangle's left edge, leaving that side open where the two arrow
         // lines meet at a tip half a square further left.
         g.setClip(x - size + 1, top, size + 1, size + 1);
         g.setColor(getFlagColor(268435456));
         g.drawRect(x - size, top, size, size);
         g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
         g.drawLine(x - size, top, x - tipX, top + (size >> 1));
         g.drawLine(x - size, top + size, x - tipX, top + (size >> 1));
         g.drawString(label, x - size + (size - ConnectTask.font.stringWidth(label) >> 1), top + (size - ConnectTask.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
      } else if (direction == 8) {
         y -= 2;
         int size = ConnectTask.fontHeight;
         int top = y - (size >> 1);
         int tipX = size + (size >> 1);
         // The clip cuts the wider rectangle back to one square, opening its right side for the
         // arrow lines, whose tip is at x + 1.5 × size.
         g.setClip(x, top, size, size + 1);
         g.setColor(getFlagColor(268435456));
         g.drawRect(x, top, tipX, size);
         g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
         g.drawLine(x + size, top, x + tipX, top + (size >> 1));
         g.drawLine(x + size, top + size, x + tipX, top + (size >> 1));
         g.drawString(label, x + (size - ConnectTask.font.stringWidth(label) >> 1), top + (size - ConnectTask.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
      } else if (direction == 16) {
         int lineH = ConnectTask.lineHeight;
         int left = x - lineH / 2;
         int span = lineH + lineH / 2;
      } else if (direction == 32) {
         int lineH = ConnectTask.lineHeight;
         int left = x - lineH / 2;
         int span = lineH + lineH / 2;
      }

   }

   /**
    * Out-of-range high values fall back to entry 0. A negative rarity is not guarded and throws
    * ArrayIndexOutOfBoundsException.
    */
   public static int getRarityColor(int rarity) {
      return rarity < outlineColors.length ? outlineColors[rarity] : outlineColors[0];
   }

   public static int drawMoney(Graphics g, int totalCopper, int x, int y, int color, int anchor) {
      return drawMoneyText(g, totalCopper, x, y, color, anchor, false);
   }

   /**
    * Returns low when the range is empty. Otherwise it adds the random int's absolute value modulo
    * (high - low): for low 3 and high 7, a non-negative value gives 3 to 6.
    */
   public static int randomBetween(int low, int high) {
      if (high <= low) {
         return low;
      } else {
         return low + Math.abs(random.nextInt()) % (high - low);
      }
   }

   public static String[] splitByChar(String text, char separator) {
      return ConnectTask.splitString(text, String.valueOf(separator));
   }

   public static String[] splitLines(String text) {
      return splitByChar(text, '\n');
   }

   /**
    * Uses the same 100/100 split as drawMoneyText and appends each non-zero part with its own
    * suffix character. 10203 gives 1 gold, 2 silver and 3 copper, and 0 gives an empty string.
    */
   public static String formatMoney(int totalCopper) {
      int copper = totalCopper % 100;
      int silver = totalCopper / 100 % 100;
      int gold = totalCopper / 10000;
      StringBuffer buffer = new StringBuffer();
      if (gold != 0) {
         buffer.append(gold).append("金");
      }

      if (silver != 0) {
         buffer.append(silver).append("银");
      }

      if (copper != 0) {
         buffer.append(copper).append("铜");
      }

      return buffer.toString();
   }

   /**
    * Draws digit and symbol text glyph by glyph from numberSmallImages, using the same frames as
    * measureText. HCENTER and RIGHT are turned into an x shift plus LEFT, so each glyph is placed
    * from the left.
    */
   public static void drawText(String text, Graphics g, int x, int y, int anchor, int color) {
      SpriteSheet sheet = numberSmallImages;
      int offset = 0;
      int lastOffset = 0;
      int width = measureText(text);
      if ((anchor & Graphics.HCENTER) != 0) {
         anchor &= ~Graphics.HCENTER;
         x -= width >> 1;
         anchor |= Graphics.LEFT;
      } else if ((anchor & Graphics.RIGHT) != 0) {
         anchor &= ~Graphics.RIGHT;
         x -= width;
         anchor |= Graphics.LEFT;
      }

      // offset is the running width after the current glyph, and lastOffset the width before it.
      // Each glyph is drawn at x + lastOffset, so it starts right after the previous one.
      for(int i = 0; i < text.length(); ++i) {
         int spriteIndex = 0;
         String ch = text.substring(i, i + 1);
         if (!ch.equals(" ")) {
            if (ch.equals("+")) {
               spriteIndex = 10;
               offset += sheet.getFrameWidth(spriteIndex);
            } else if (ch.equals("-")) {
               spriteIndex = 11;
               offset += sheet.getFrameWidth(spriteIndex);
            } else if (ch.equals("~")) {
               spriteIndex = 12;
               offset += sheet.getFrameWidth(spriteIndex);
            } else if (ch.equals("%")) {
               spriteIndex = 13;
               offset += sheet.getFrameWidth(spriteIndex);
            } else if (ch.equals("/")) {
               spriteIndex = 14;
               offset += sheet.getFrameWidth(spriteIndex);
            } else if (ch.equals(":")) {
               spriteIndex = 15;
               offset += sheet.getFrameWidth(spriteIndex);
            } else if (ch.equals("=")) {
               spriteIndex = 16;
               offset += sheet.getFrameWidth(spriteIndex);
            } else {
               try {
                  spriteIndex = Integer.parseInt(ch);
                  offset += sheet.getFrameWidth(spriteIndex);
               } catch (NumberFormatException e) {
                  offset += sheet.getFrameWidth(spriteIndex);
                  continue;
               }
            }

            // Colour -1 leaves the sheet's colour replacement untouched, and any other value is
            // applied before each glyph is drawn.
            if (color != -1) {
               sheet.decoder.setReplaceMode(-1, color);
            }

            sheet.drawFrameWithAnchor(g, spriteIndex, x + lastOffset, y, 0, anchor);
            lastOffset = offset;
         } else {
            // A space advances by the width of frame 0, because spriteIndex is still 0 here.
            offset += sheet.getFrameWidth(spriteIndex);
            lastOffset = offset;
         }
      }

   }

   /**
    * The fifth argument is not used. Text and anchor go straight to drawText.
    */
   public static void drawTextAligned(String text, Graphics g, int x, int y, int ignored, int anchor, int color) {
      drawText(text, g, x, y, anchor, color);
   }

   /**
    * The form replaces whatever GameView.display currently shows.
    */
   public static void showInputForm(String title, String initialText, int maxLength, CommandListener listener) {
      Form inputForm = new Form(title);
      // Under MIDP, the TextField constructor throws IllegalArgumentException if initialText is
      // longer than maxLength.
      TextField field = new TextField("内容:", initialText, maxLength, TextField.ANY);
      inputForm.append(field);
      // One OK-type and one BACK-type command, both priority 0. The listener receives whichever
      // one the user picks.
      inputForm.addCommand(new Command("\u786e\u5b9a", Command.OK, 0));
      inputForm.addCommand(new Command("\u8fd4\u56de", Command.BACK, 0));
      inputForm.setCommandListener(listener);
      GameView.display.setCurrent(inputForm);
   }

   /**
    * Type codes 0, 3, 4, 8, 10, 11 and 12 select the lookup. Unknown types return null. Type 8
    * ignores id and returns AppConfig.player.
    */
   public static final Actor findEntity(int id, int type) {
      Actor actor = null;
      switch (type) {
         case 0:
            actor = MapManager.findNpc(id);
            break;
         case 3:
            actor = MapManager.findFixture(id);
            break;
         case 4:
            actor = AppConfig.player.findPetById(id);
            break;
         case 8:
            actor = AppConfig.player;
            break;
         case 10:
            actor = BattleController.findPlayerUnit(id);
            break;
         case 11:
            actor = BattleController.findEnemyUnit(id);
            break;
         case 12:
            // Scans MapManager.items for the first entry whose unitId equals id. It returns null
            // when the array is null or nothing matches.
            if (MapManager.items != null) {
               for(int i = 0; i < MapManager.items.length; ++i) {
                  if (id == MapManager.items[i].unitId) {
                     actor = MapManager.items[i];
                     break;
                  }
               }
            }
            break;
         default:
            break;
      }

      return actor;
   }

   static {
      // Indexes 10 and 11 of colorPalette are the text and outline colours used by drawTitleBar.
      colorPalette = new int[]{13645824, 15759360, 15777864, 15790232, 5775384, 4198416, 14190640, 15745024, 15777888, 8947848, 15920617, 3149840, 10504240, 10376246, 12609600, 13140024, 0, 7876648, 15757376, 9973792, 15722444, 15324574, 14599036, 12883540};
      defaultShadowStyle = 3;
      titleColors = new int[]{-1721106721};
      buttonColorsA = new int[]{-1248825};
      buttonColorsB = new int[]{-923961};
      buttonColorsC = new int[]{-923961};
      buttonColorsD = new int[]{-1248825};
      buttonColorsE = new int[]{-923961};
      frameColorsA = new int[]{-1326648889};
      goldColors = new int[]{-1326324025};
      goldColorsB = new int[]{-1326324025};
      slotColors = new int[]{-2916601, -2916601, -4168702, -4168702, -1720497, -1720497};
      // slotHighlightColors is the same array object as slotColors, so a change through either
      // name shows in both.
      slotHighlightColors = slotColors;
      panelColors = new int[]{-9879535, -4224718, -531316};
      textColors = new int[]{-15445208, -13131205, -5640031};
      gradientColors = new int[]{0, 16777215};
      warningColors = new int[]{-997888, -4141};
      costColors = new int[]{-2975744, -142938};
      frameBorderColors = new int[]{4689021, 10802320, 10802320, 10802320, 10802320, 10802320, 10802320, 11328148, 11919512, 11919512, 11919512, 11919512, 11919512, 14874064, 4156785};
      frameBorderAltColors = new int[]{4689021, 11919512, 11919512, 11919512, 11919512, 11919512, 11919512, 12707494, 13429684, 13429684, 13429684, 13429684, 13429684, 14874064, 4156785};
      cardColors = new int[]{5987176, 9408410, 9408410, 9408410, 9408410, 9408410, 9408410, 9408410, 9671582, 9934754, 9934754, 9934754, 9934754, 11316401, 5987176};
      outlineColors = new int[]{12632256, 16777215, 7399792, 7322617, 13058047, 16754688};
      pulseIndexes = new int[]{0, 1, 2, 3, 2, 1};
   }
}
