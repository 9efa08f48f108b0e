/*
 * Abstract base for one drawable row: subclasses must implement paint and may override tick, getY,
 * getHeight, onEnter, removeRow, getSelection and setFlags, whose defaults do nothing or return 0
 * or -1. A row can carry a left and a right label. layoutLabels measures them and parks a newly
 * added one off-screen, alignLabels moves both to their resting x, and drawLabels paints them as
 * pills at a y the caller gives. The cleared and loaded flags decide isReady, and refresh resets
 * both and lays the labels out again from off-screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for items with optional left and right labels, plus shared
 * drawing helpers.
 */
public abstract class RowItem
{
    // --- Layout hooks ---------------------------------------------------

    /**
     * Called each render pass to draw the component.
     */
    public abstract void paint(Graphics g);

    public void tick()
    {
        // default no-op
    }

    // --- Optional hooks -------------------------------------------------

    public int getY()
    {
        return 0;
    }

    public int getHeight()
    {
        return 0;
    }

    public void onEnter()
    {
        // Default: no-op. Subclasses can override if needed.
    }

    // --- Accessors -----------------------------------------------------

    public boolean getCleared()
    {
        // Nothing in this class sets the flag true; refresh resets it to false.
        return cleared;
    }

    public void setLabels(String leftLabel, String rightLabel)
    {
        // Passing null for a side removes that label, since drawLabels skips null labels; that
        // side keeps its old width.
        layoutLabels(leftLabel, rightLabel);
    }

    protected void layoutLabels(String leftLabel, String rightLabel)
    {
        // The width is the text width plus 40 pixels, so a 60-pixel label gives a 100-pixel pill
        // body; a null label keeps its previous width.
        if (leftLabel != null) {
            leftWidth = ConnectTask.font.stringWidth(leftLabel) + 40;
        }
        if (rightLabel != null) {
            rightWidth = ConnectTask.font.stringWidth(rightLabel) + 40;
        }

        // Only a label that was absent before is moved off-screen; swapping one text for another
        // recomputes the width but keeps the current position. Example: leftWidth 100 puts leftX
        // at -100 and leftTextX at 25.
        if (leftLabel != null && this.leftLabel == null) {
            leftX = -leftWidth;      // slide in from off-screen
            leftTextX = leftWidth >> 2;
        }
        if (rightLabel != null && this.rightLabel == null) {
            // drawPill starts the pill fontHeight pixels left of rightX, so this puts the pill's
            // left end exactly on the screen's right edge, just out of view.
            rightX = GameView.screenWidth + ConnectTask.fontHeight;
            rightTextX = rightWidth >> 2;
        }

        // The fields are written last because the checks above compare the new labels with the
        // previous ones.
        this.leftLabel = leftLabel;
        this.rightLabel = rightLabel;
    }

    protected void alignLabels()
    {
        if (leftLabel != null) {
            // At rest the left pill spans from -fontHeight to leftWidth, which hides its rounded
            // left end. The right pill spans from screenWidth - rightWidth to screenWidth +
            // fontHeight, which hides its rounded right end. Example: screenWidth 240, rightWidth
            // 100 and fontHeight 16 give rightX 156 and a pill from 140 to 256.
            leftX = 0;
        }
        if (rightLabel != null) {
            rightX = GameView.screenWidth - rightWidth + ConnectTask.fontHeight;
        }
    }

    /**
     * The left text is anchored BOTTOM | LEFT and the right text BOTTOM | RIGHT, so the text hugs
     * the inner edge of each pill, 30 pixels in.
     */
    protected void drawLabels(Graphics g, int y)
    {
        if (leftLabel != null) {
            drawPill(g, leftX, y, leftWidth, ConnectTask.fontHeight, 0);
            // The text bottom sits one pixel above the pill's bottom edge; with leftX at rest (0)
            // the text starts at x 30 and frame 62 is drawn at x 2.
            UiDrawer.drawOutlinedTextDefault(g, leftLabel, leftX + 30, y + ConnectTask.fontHeight - 1,
                    UiDrawer.colorPalette[10], UiDrawer.colorPalette[11], Graphics.BOTTOM | Graphics.LEFT);
            UiDrawer.uiImages.drawFrameWithAnchor(g, 62, leftX + 2, y + ConnectTask.fontHeight - 1, 0, Graphics.BOTTOM | Graphics.LEFT);
        }

        if (rightLabel != null) {
            drawPill(g, rightX , y, rightWidth , ConnectTask.fontHeight, 0);
            // With rightX at rest, the text's right edge works out to screenWidth - 30 and frame
            // 63 ends at screenWidth - 1, mirroring the left label.
            UiDrawer.drawOutlinedTextDefault(g, rightLabel, rightX + rightWidth - 30 - ConnectTask.fontHeight, y + ConnectTask.fontHeight - 1,
                    UiDrawer.colorPalette[10], UiDrawer.colorPalette[11], Graphics.BOTTOM | Graphics.RIGHT);
            UiDrawer.uiImages.drawFrameWithAnchor(g, 63, rightX + rightWidth - ConnectTask.fontHeight - 1, y + ConnectTask.fontHeight - 1, 0, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    public void refresh()
    {
        cleared = false;
        loaded = false;
        // The labels are cleared and then restored so that the second layoutLabels call sees them
        // as newly added and parks them off-screen again. The widths survive because the null pass
        // does not touch them.
        String oldLeft = this.leftLabel;
        String oldRight = this.rightLabel;
        layoutLabels(null, null);
        layoutLabels(oldLeft, oldRight);
    }

    public void markLoaded()
    {
        loaded = true;
    }

    public boolean getLoaded()
    {
        return loaded;
    }

    public boolean isReady()
    {
        // A row is ready only once markLoaded has run since the last refresh and the row is not
        // cleared.
        return !cleared && loaded;
    }

    public void removeRow(int value)
    {
        // Subclasses that hold rows can override.
    }

    public int getSelection()
    {
        // Default -1; rows that track a selection override this.
        return -1;
    }

    public void setFlags(boolean[] flags)
    {
        // Subclasses that carry boolean flags can override.
    }

    // --- Drawing helpers -----------------------------------------------

    public static void drawRadio(Graphics g, int cx, int cy, boolean selected, int colorSet)
    {
        // Each layer of the selected dot is made of overlapping rectangles so it reads as a
        // rounded square, and the layers shrink from 8 to 6, 4 and 2 pixels across palette entries
        // 0 to 3.
        if (selected) {
            g.setColor(UiDrawer.colorPalette[0]);
            g.fillRect(cx - 3, cy - 3, 6, 6);
            g.fillRect(cx - 4, cy - 2, 8, 4);
            g.fillRect(cx - 2, cy - 4, 4, 8);

            g.setColor(UiDrawer.colorPalette[1]);
            g.fillRect(cx - 2, cy - 3, 4, 6);
            g.fillRect(cx - 3, cy - 2, 6, 4);

            g.setColor(UiDrawer.colorPalette[2]);
            g.fillRect(cx - 1, cy - 2, 2, 4);
            g.fillRect(cx - 2, cy - 1, 4, 2);

            g.setColor(UiDrawer.colorPalette[3]);
            g.fillRect(cx - 1, cy - 1, 2, 2);
        } else {
            // The empty dot is a 6-pixel palette-4 square with a palette-11 cross, topped by a
            // 4-pixel palette-4 centre. This leaves a one-pixel palette-11 ring with palette-4
            // corners.
            g.setColor(UiDrawer.colorPalette[4]);
            g.fillRect(cx - 3, cy - 3, 6, 6);

            g.setColor(UiDrawer.colorPalette[11]);
            g.fillRect(cx - 2, cy - 3, 4, 6);
            g.fillRect(cx - 3, cy - 2, 6, 4);

            g.setColor(UiDrawer.colorPalette[4]);
            g.fillRect(cx - 2, cy - 2, 4, 4);
        }
    }

    public static void drawCountBar(Graphics g, int baseX, int baseY, int width, int reserved, int current, int max,
                                    int alignMode)
    {
        int x = baseX;
        // Mode 8 shifts only the pill right by fontHeight - 3; the icons and the count text are
        // placed from baseX and do not move.
        if (alignMode == 8) {
            x += ConnectTask.fontHeight - 3;
        }

        int y = baseY;
        // The height is fixed at 13, so icons 82 and 83 are centred at y + 3 (half of 13 is 6,
        // minus 3). The text, e.g. "3/10" for current 3 and max 10, starts at baseX + 32 with its
        // bottom on the pill's bottom edge.
        int height = 13;

        drawPill(g, x, y, width, height, 0);
        UiDrawer.drawBlinkFrame(g, baseX + width - 24, y + height);
        UiDrawer.uiImages.drawFrameWithAnchor(g, 82, baseX + 1, y + (height >> 1) - 3, 0, Graphics.VCENTER | Graphics.LEFT);
        UiDrawer.uiImages.drawFrameWithAnchor(g, 83, baseX + 17, y + (height >> 1) - 3, 0, Graphics.VCENTER | Graphics.LEFT);

        UiDrawer.drawText(current + "/" + max, g, baseX + 32, y + height, Graphics.BOTTOM | Graphics.LEFT, -1);
    }

    public static void drawBubbleDefault(Graphics g, int x, int y, int boxWidth, int boxHeight, int borderColor,
                                         int highlightColor, int fillColor, int arrowType)
    {
        // Puts the arrow 10 pixels in from the box's left edge.
        drawBubble(g, x, y, 10, boxWidth, boxHeight, borderColor, highlightColor, fillColor, arrowType);
    }

    /**
     * highlightColor is the top and left highlight.
     */
    public static void drawBubble(Graphics g, int x, int y, int arrowOffset, int boxWidth, int boxHeight, int borderColor,
                                  int highlightColor, int fillColor, int arrowType)
    {
        // Type 16 puts the arrow above the box and type 32 below it, and the box shifts 5 pixels
        // away from the arrow. The arrow tip therefore lands on the given y for type 16 and on the
        // given y + boxHeight for type 32. Any other type draws no arrow and shifts nothing.
        if (arrowType == 16) {
            y += 5;
        } else if (arrowType == 32) {
            y -= 5;
        }

        g.setColor(borderColor);
        // Two outlines one pixel apart, followed by the fill from x + 1, leave one border pixel on
        // the top and left and two on the right and bottom.
        g.drawRoundRect(x, y, boxWidth, boxHeight, 2, 2);
        g.drawRoundRect(x + 1, y + 1, boxWidth, boxHeight, 2, 2);

        g.setColor(fillColor);
        g.fillRect(x + 1, y + 1, boxWidth - 1, boxHeight - 1);

        g.setColor(highlightColor);
        g.drawLine(x + 2, y + 1, x + boxWidth - 2, y + 1);
        g.drawLine(x + 1, y + 2, x + 1, y + boxHeight - 2);

        g.setColor(borderColor);
        // One short diagonal closes the bottom-right corner between the two outlines.
        g.drawLine(x + boxWidth - 1, y + boxHeight - 1, x + boxWidth, y + boxHeight);

        if (arrowType == 16) {
            g.setColor(fillColor);
            // The arrow is a 13-pixel-wide triangle starting arrowOffset pixels in from x. It is
            // filled over the border so the bubble opens into it, then its two sides are outlined
            // to a tip 5 pixels outside the box.
            g.fillTriangle(x + arrowOffset, y + 2, x + arrowOffset + 7, y - 5, x + arrowOffset + 13, y + 2);

            g.setColor(borderColor);
            g.drawLine(x + arrowOffset + 1, y, x + arrowOffset + 6, y - 5);
            g.drawLine(x + arrowOffset + 12, y, x + arrowOffset + 7, y - 5);
        } else if (arrowType == 32) {
            g.setColor(fillColor);
            g.fillTriangle(x + arrowOffset, y + boxHeight - 2, x + arrowOffset + 7, y + boxHeight + 5, x + arrowOffset + 13,
                    y + boxHeight - 2);

            g.setColor(borderColor);
            g.drawLine(x + arrowOffset + 1, y + boxHeight, x + arrowOffset + 6, y + boxHeight + 5);
            g.drawLine(x + arrowOffset + 12, y + boxHeight, x + arrowOffset + 7, y + boxHeight + 4);
        }
    }

    public static void drawRoundedBox(Graphics g, int x, int y, int width, int height, int outlineColor, int fillColor)
    {
        g.setColor(fillColor);
        // The arc size equals the height, so both ends are full semicircles.
        g.fillRoundRect(x, y, width, height, height, height);
        g.setColor(outlineColor);
        g.drawRoundRect(x, y, width, height, height, height);
    }

    /**
     * Style 4 cuts the corner at the bottom left and any other style cuts it at the bottom right.
     * cornerCut is the size of that cut in pixels. The fill colour is the colour ORed with an
     * alpha byte of 0xE0 when highlighted and 0xFF otherwise. Colours passed in should have no
     * alpha bits set, or the OR keeps them.
     */
    public static void drawTabShape(Graphics g, int color, int x, int y, int width, int height, int cornerCut,
                                    boolean selected, int tabStyle, boolean highlighted)
    {
        if (tabStyle == 4) {
            g.setColor(color);
            g.drawLine(x + 1, y, x + width, y);
            g.drawLine(x, y + 1, x, y + height - cornerCut);
            g.drawLine(x + cornerCut, y + height, x + width, y + height);
            g.drawLine(x + 1, y + height - cornerCut + 2, x + cornerCut - 2, y + height - 1);
            g.drawLine(x + 1, y + height - cornerCut + 1, x + 1, y + height - cornerCut + 2);
            g.drawLine(x + cornerCut - 2, y + height - 1, x + cornerCut - 1, y + height - 1);

            if (selected) {
                int fillColor = highlighted ? color | 0xE0000000 : color | 0xFF000000;
                UiDrawer.fillTintedRect(g, fillColor, x, y, width + 1, height - cornerCut + 1);
                // One more row below the straight part, starting at x + 2 to stay inside the cut's
                // outline.
                UiDrawer.fillTintedRect(g, fillColor, x + 2, y + height - cornerCut + 1, width - 1, 1);
                // The cut-off corner is filled one row at a time, each row stepping one pixel
                // further in. With a cornerCut of 3 or less, no rows are drawn.
                for (int i = 0; i < cornerCut - 3; i++) {
                    UiDrawer.fillTintedRect(g, fillColor, x + 2 + i, y + height - cornerCut + 2 + i,
                            width - 1 - i, 1);
                }
            }
        } else {
            g.setColor(color);
            g.drawLine(x, y, x + width - 1, y);
            g.drawLine(x + width, y + 1, x + width, y + height - cornerCut);
            g.drawLine(x, y + height, x + width - cornerCut, y + height);
            g.drawLine(x + width - 1, y + height - cornerCut + 2, x + width - cornerCut + 2, y + height - 1);
            g.drawLine(x + width - 1, y + height - cornerCut + 1, x + width - 1, y + height - cornerCut + 2);
            g.drawLine(x + width - cornerCut + 2, y + height - 1, x + width - cornerCut + 1, y + height - 1);

            if (selected) {
                int fillColor = highlighted ? color | 0xE0000000 : color | 0xFF000000;
                UiDrawer.fillTintedRect(g, fillColor, x, y, width + 1, height - cornerCut + 1);
                UiDrawer.fillTintedRect(g, fillColor, x, y + height - cornerCut + 1, width - 1, 1);
                g.setColor(fillColor);
                // Each row is one pixel shorter on the right; for example, cornerCut 5 draws two
                // rows, of width - 1 and width - 2.
                for (int i = 0; i < cornerCut - 3; i++) {
                    UiDrawer.fillTintedRect(g, fillColor, x, y + height - cornerCut + 2 + i,
                            width - 1 - i, 1);
                }
            }
        }
    }

    public static void drawTabDefault(Graphics g, int x, int y, int width, int height, int tabStyle)
    {
        // Highlighted tabs are filled with alpha 0xE0 rather than 0xFF.
        drawTab(g, x, y, width, height, tabStyle, true);
    }

    public static void drawTab(Graphics g, int x, int y, int width, int height, int tabStyle, boolean highlighted)
    {
        // Layers, in order: the outer outline in colour 0 with a 6-pixel cut, a palette-12 filled
        // body inset by one, a palette-14 outline inset by two, and a palette-15 outline inset by
        // one on top. Style 4 insets x as well, while the other style keeps x and pulls in only
        // the right side through the width.
        drawTabShape(g, 0, x, y, width, height, 6, false, tabStyle, highlighted);
        if (tabStyle == 4) {
            drawTabShape(g, UiDrawer.colorPalette[12], x + 1, y + 1, width - 1, height - 2, 5, true, tabStyle,
                    highlighted);
            drawTabShape(g, UiDrawer.colorPalette[14], x + 2, y + 2, width - 2, height - 4, 5, false, tabStyle,
                    highlighted);
            drawTabShape(g, UiDrawer.colorPalette[15], x + 1, y + 1, width - 1, height - 2, 6, false, tabStyle,
                    highlighted);
        } else {
            drawTabShape(g, UiDrawer.colorPalette[12], x, y + 1, width - 1, height - 2, 5, true, tabStyle,
                    highlighted);
            drawTabShape(g, UiDrawer.colorPalette[14], x, y + 2, width - 2, height - 4, 5, false, tabStyle,
                    highlighted);
            drawTabShape(g, UiDrawer.colorPalette[15], x, y + 1, width - 1, height - 2, 6, false, tabStyle,
                    highlighted);
        }
    }

    public static void drawFrame(Graphics g, int x, int y, int width, int height)
    {
        drawFramedRect(g, x, y, width, height, true);
    }

    public static void drawFramedRect(Graphics g, int x, int y, int width, int height, boolean highlighted)
    {
        // Four nested one-pixel outlines in palette 16, 15, 14 and 13 run from the outside in.
        // Because drawRect covers width + 1 pixels, the fill at x + 4 with width - 7 exactly meets
        // the innermost outline.
        g.setColor(UiDrawer.colorPalette[16]);
        g.drawRect(x, y, width, height);

        g.setColor(UiDrawer.colorPalette[15]);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);

        g.setColor(UiDrawer.colorPalette[14]);
        g.drawRect(x + 2, y + 2, width - 4, height - 4);

        g.setColor(UiDrawer.colorPalette[13]);
        g.drawRect(x + 3, y + 3, width - 6, height - 6);

        // Highlighted frames get alpha 0xF0 and others 0xFF.
        int fillColor = highlighted ? UiDrawer.colorPalette[13] | 0xF0000000 : UiDrawer.colorPalette[13] | 0xFF000000;
        UiDrawer.fillTintedRect(g, fillColor, x + 4, y + 4, width - 7, height - 7);
    }

    // --- Fields ----------------------------------------------------------

    protected boolean cleared = false;
    /**
     * Set by markLoaded and reset by refresh.
     */
    protected boolean loaded = false;

    protected String leftLabel = null;

    protected String rightLabel = null;

    /**
     * These are the x values handed to drawPill, which extends each pill height pixels to the
     * left; layoutLabels sets them off-screen and alignLabels sets them at rest.
     */
    protected int leftX;
    protected int leftWidth;
    protected int rightX;
    protected int rightWidth;

    /**
     * Each is set to a quarter of its label's width in layoutLabels.
     */
    protected int leftTextX;
    protected int rightTextX;


    // --- Shared styling + rendering -----------------------------------------------------------

    // Draws a rounded label body whose end is cut by a slanted edge, on the left for style 4, else on the right.
    private static void drawSlantedEdge(Graphics g, int x, int y, int width, int height, int edgeStyle, int color, boolean filled)
    {
        // The slant runs down and right from the top-left corner, two pixels down per pixel
        // across, over half the height.
        if (edgeStyle == 4) {
            g.setColor(color);
            int slantWidth = height >> 1;
            int slantX = slantWidth;
            // setClip replaces any clip the caller had and is left narrowed on return;
            // drawLabelBox resets it to the full screen afterwards.
            g.setClip(x, y, width + 1, height);
            g.drawLine(x, y, x + slantWidth, y);
            int yTop;
            // Filled mode draws a column from the top down to the slant (y + 2i), while outline
            // mode draws only a 2-pixel segment on the slant. A column that passes the bottom ends
            // the loop and fixes slantX there. Example: height 14 gives slantWidth 7, and the
            // outline's last segment reaches y + 15.
            for (int i = 0; i <= slantWidth; i++)
            {
                yTop = y;
                int yBottom = y + (i << 1);
                if (!filled) {
                    yTop = y + (i << 1);
                    yBottom = yTop + 1;
                }

                g.drawLine(x + i, yTop, x + i, yBottom);
                if (yBottom - y > height) {
                    slantX = i;
                    break;
                }
            }

            // The rounded rectangle starts height pixels left of x, so its rounded left end falls
            // outside the clip. Only the straight top and bottom and the rounded right end show,
            // meeting the slant at slantX.
            g.setClip(x + slantX, y, width - slantX + 2, height + 1);
            if (filled) {
                g.fillRoundRect(x - height, y, width + height, height, height, height);
            } else {
                g.drawRoundRect(x - height, y, width + height, height, height, height);
            }

        } else {
            g.setColor(color);
            int slantWidth = height >> 1;
            int slantX = slantWidth;
            g.setClip(x, y, width + 1, height);
            // Mirror of the branch above. The slant cuts the right end, and the rounded rectangle
            // runs height pixels past the right edge so its rounded right end is clipped away,
            // leaving the rounded left end.
            g.drawLine(x + width, y, x + width - slantWidth, y);
            for (int i = 0; i <= slantWidth; i++)
            {
                int yTop = y;
                int yBottom = y + (i << 1);
                if (!filled) {
                    yTop = y + (i << 1);
                    yBottom = yTop + 1;
                }

                g.drawLine(x + width - i, yTop, x + width - i, yBottom);
                if (yBottom - y > height) {
                    slantX = i;
                    break;
                }
            }

            g.setClip(x, y, width - slantX, height + 1);
            if (filled) {
                g.fillRoundRect(x, y, width + height, height, height, height);
            } else {
                g.drawRoundRect(x, y, width + height, height, height, height);
            }

        }
    }

    public static void drawLabelBox(Graphics g, String label, int x, int y, int width, int height, int edgeStyle)
    {
        int outerColor = UiDrawer.colorPalette[16];
        int innerColor = UiDrawer.colorPalette[21];
        int fillColor = UiDrawer.colorPalette[23];
        int textColor = UiDrawer.colorPalette[11];
        if (width <= 0) {
            // A width of 0 or less sizes the box to the text plus one height; 50-pixel text at
            // height 14 gives 64.
            width = ConnectTask.font.stringWidth(label) + height;
        }

        // The fill goes first, then the outer outline, then an outline inset by one pixel. Style 4
        // moves that inner outline one more pixel right so it sits inside the left slant.
        drawSlantedEdge(g, x, y, width, height, edgeStyle, fillColor, true);
        drawSlantedEdge(g, x, y, width, height, edgeStyle, outerColor, false);
        if (edgeStyle == 4) {
            drawSlantedEdge(g, x + 2, y + 1, width - 3, height - 2, edgeStyle, innerColor, false);
        } else {
            drawSlantedEdge(g, x + 1, y + 1, width - 3, height - 2, edgeStyle, innerColor, false);
        }

        // Restores the full-screen clip, because drawSlantedEdge leaves it narrowed and would
        // otherwise cut off the text.
        g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        // The text starts after the slant, which is half the height wide, with 3 pixels of
        // padding.
        int labelX = x + (height >> 1) + 1;
        g.setColor(textColor);
        g.drawString(label, labelX + 2, y + height - 1, Graphics.BOTTOM | Graphics.LEFT);
    }

    public static void drawTextBlock(Graphics g, String text, int x, int y)
    {
        // The box leaves a margin of x on both sides; x 10 on a 240-wide screen gives 220.
        int innerWidth = GameView.screenWidth - x * 2;
        PagedText paged = new PagedText(text, innerWidth, -1);
        // The height fits the wrapped lines plus 4 pixels, e.g. 3 lines at lineHeight 15 give 49.
        // The text is drawn 4 pixels in and 2 down.
        drawInsetBox(g, x, y, innerWidth, ConnectTask.lineHeight * paged.getLineCount() + 4, true);
        paged.paint(g, x + 4, y + 2, UiDrawer.colorPalette[10]);
    }

    public static void drawInsetBox(Graphics g, int x, int y, int width, int height, boolean filled)
    {
        // Two outlines, palette 16 and then palette 23 inset by one; the fill from x + 2 over
        // width - 3 meets the inner outline exactly.
        g.setColor(UiDrawer.colorPalette[16]);
        g.drawRect(x, y, width, height);
        g.setColor(UiDrawer.colorPalette[23]);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        int fillColor = UiDrawer.colorPalette[17];
        if (filled) {
            // filled true gives alpha 0xF0, false gives 0xFF.
            fillColor = UiDrawer.colorPalette[17] | 0xF0000000;
        } else {
            fillColor = UiDrawer.colorPalette[17] | 0xFF000000;
        }

        UiDrawer.fillTintedRect(g, fillColor, x + 2, y + 2, width - 3, height - 3);
    }

    public static void drawPill(Graphics g, int x, int y, int width, int height, int align)
    {
        // The pill reaches height pixels left of x and ends at x + width, and arcs equal to the
        // height make its ends semicircles. Nested outlines in palette 4, 8 and 6 sit over a
        // palette-6 fill. Example: x 0, width 100 and height 16 span -16 to 84.
        int left = x - height;
        int w = width + height;
        g.setColor(UiDrawer.colorPalette[6]);
        g.fillRoundRect(left, y, w, height, height, height);
        g.setColor(UiDrawer.colorPalette[4]);
        g.drawRoundRect(left, y, w, height, height, height);
        g.setColor(UiDrawer.colorPalette[8]);
        g.drawRoundRect(left + 1, y + 1, w - 2, height - 2, height - 2, height - 2);
        g.setColor(UiDrawer.colorPalette[6]);
        g.drawRoundRect(left + 2, y + 2, w - 4, height - 4, height - 4, height - 4);
    }

    public static void drawSelectedPill(Graphics g, int x, int y, int width, int height)
    {
        // Same span as drawPill, with stacked fills in palette 4, 20 and 22 and a palette-21 ring
        // between the last two.
        int left = x - height;
        int w = width + height;
        g.setColor(UiDrawer.colorPalette[4]);
        g.fillRoundRect(left, y, w, height, height, height);
        g.setColor(UiDrawer.colorPalette[20]);
        g.fillRoundRect(left + 2, y + 2, w - 4, height - 4, height - 4, height - 4);
        g.setColor(UiDrawer.colorPalette[21]);
        g.drawRoundRect(left + 3, y + 3, w - 6, height - 6, height - 6, height - 6);
        g.setColor(UiDrawer.colorPalette[22]);
        g.fillRoundRect(left + 4, y + 4, w - 8, height - 8, height - 8, height - 8);
    }
}
