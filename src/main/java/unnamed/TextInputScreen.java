/*
 * Implements a keypad text field. handleInput polls ConnectTask key slots each call. It turns
 * digit keys 11-20 into multi-tap letters or digits inserted at the caret, key 22 into backspace,
 * key 21 into mode cycling, and key 4 into the native input Form or a candidate list. paintContent
 * draws the field, the masked text, the caret, the mode and key hints, and the open dropdown, and
 * it ends the multi-tap state one second after the last key. commandAction copies the Form's text
 * back on OK.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * Flag bits used: 0x40 gives digit-only input with no toolbar, multi-tap or native form. 0x2
 * blocks typing and the caret and leaves only candidate selection. 0x20 masks the text, and it and
 * 0x2000000 both drop the native mode and block the key 4 form. 0x80000 makes the field
 * multi-line, and 0x40000 enables candidates.
 */
public class TextInputScreen extends Widget implements CommandListener {
    private String text = "";

    private int minWidth = UiDrawer.flagColorC;
    private int maxWidth = UiDrawer.flagColorF;

    /**
     * Key slot of the last accepted press, compared for multi-tap. It is -1 after a press rejected
     * by the length limit.
     */
    private int lastKey;

    /**
     * Repeats of lastKey within the multi-tap window; glyphFor uses it to pick the letter.
     */
    private int repeatCount;

    /**
     * A value of -1 makes the elapsed time always exceed one second, so the next press cannot
     * become a multi-tap replace.
     */
    private long lastKeyTime = -1L;

    private int maxLength;

    /**
     * Index in text where new characters go, from 0 to text.length(). Inserts and backspace move
     * it by one, and setText, commandAction and a candidate pick move it to the end.
     */
    private int caretPosition = 0;
    /**
     * True while the current press is a multi-tap repeat that overwrote the character before the
     * caret.
     */
    boolean pendingReplace = false;
    /**
     * True from a fresh key press until the one-second timeout in paintContent; together with
     * pendingReplace it keeps the newest character unmasked.
     */
    boolean keyPressed = false;

    /**
     * Newest first. addCandidate skips strings already present.
     */
    Vector candidates = new Vector();
    private boolean hasCandidates = false;
    /**
     * While true, handleInput only navigates the list and paintContent hides the caret.
     */
    boolean candidateListOpen = false;

    private boolean multiLine = false;

    private int visibleCandidates;
    private int selectedCandidate;
    private int candidateScroll;
    private int candidateWidth;
    private int candidateHeight;

    private int candidateItemHeight;
    private int scrollTrackY;
    private int scrollTrackX;
    private int scrollTrackHeight;
    private int scrollThumbStep;
    private int scrollThumbHeight;
    private int scrollThumbY;
    private boolean scrollVisible;

    /**
     * Whether key 21 cycles modes and the mode pill and mode hint are drawn.
     */
    private boolean showToolbar = true;
    /**
     * Modes that key 21 cycles through. The constructor drops mode 3 for flags 0x20 or 0x2000000.
     */
    private int[] inputModes = { 0, 1, 2, 3 };
    // Index into inputModes of the current mode. Modes: 0 lower case, 1 upper case, 2 digits,
    // 3 the native input form (never kept).
    private int modeIndex;
    /**
     * Pill labels, indexed by mode value, not by modeIndex.
     */
    private static final String[] modeLabels = { "abc", "ABC", "123", "\u4e2d" };
    // Multi-tap letters of the digit keys 0-9 (key slots 11-20); each ends with its digit.
    private static final String[] keyGlyphs = { " 0", ".,@_-1", "abc2", "def3", "ghi4", "jkl5",
            "mno6", "pqrs7", "tuv8", "wxyz9" };

    /**
     * Flag 0x40 starts in digit mode and 0x2 in lower case, both without the toolbar; any other
     * field starts in lower case with the toolbar. setInputMode runs before inputModes may be
     * shortened, and mode 0 is index 0 in both arrays, so the index stays valid.
     */
    public TextInputScreen(String title, Widget parent, int maxLength, int flags) {
        super(title, parent, flags);
        this.borderColor = UiDrawer.flagColorH;
        if ((flags & 0x40) != 0) {
            setInputMode(2);
            this.showToolbar = false;
        } else if ((flags & 0x2) != 0) {
            setInputMode(0);
            this.showToolbar = false;
        } else {
            setInputMode(0);
            if ((flags & 0x20) != 0 || (flags & 0x2000000) != 0) {
                this.inputModes = new int[] { 0, 1, 2 };
            }
        }
        this.multiLine = (flags & 0x80000) != 0;
        this.maxLength = maxLength;
        if ((flags & 0x40000) != 0) {
            this.hasCandidates = true;
        }
    }

    /**
     * Width is the larger of the field width and each candidate's text width plus padding, margins
     * and 10. At most three rows show: five candidates give visibleCandidates 3 and height 3 * (4
     * + lineHeight) + 12. Selection and scroll go back to the top, so every added candidate resets
     * the selection.
     */
    private void computeCandidateLayout() {
        this.candidateWidth = this.width;
        for (int i = 0; i < this.candidates.size(); i++) {
            String item = (String) this.candidates.elementAt(i);
            int width = ConnectTask.font.stringWidth(item) + (this.padding + this.horizontalMargin) * 2 + 10;
            if (width > this.candidateWidth)
                this.candidateWidth = width;
        }
        if (this.candidates.size() <= 3) {
            this.visibleCandidates = this.candidates.size();
        } else {
            this.visibleCandidates = 3;
        }
        this.candidateScroll = 0;
        this.selectedCandidate = 0;
        this.candidateItemHeight = 4 + ConnectTask.lineHeight;
        this.candidateHeight = this.visibleCandidates * this.candidateItemHeight + 12;
    }

    /**
     * Recomputes the list geometry after layout, because candidateWidth starts from the field
     * width.
     */
    protected void onLayout() {
        if (this.hasCandidates)
            computeCandidateLayout();
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
        this.caretPosition = text.length();
    }

    /**
     * Ignored unless flag 0x40000 was set. A new entry goes to index 0 and the layout is
     * recomputed.
     */
    public void addCandidate(String candidate) {
        if (this.hasCandidates && !this.candidates.contains(candidate)) {
            this.candidates.insertElementAt(candidate, 0);
            computeCandidateLayout();
        }
    }

    /**
     * Wraps to the first mode after the last: with {0, 1, 2, 3}, index 3 goes to 0.
     */
    public void advanceInputMode() {
        this.modeIndex++;
        if (this.modeIndex >= this.inputModes.length)
            this.modeIndex = 0;
    }

    /**
     * The order of checks sets priority: list navigation, opening the list, one digit key,
     * backspace, the native form, then the mode key. Backspace and key 4 each return early, so the
     * checks after them wait for the next call.
     */
    public void handleInput() {
        long currentTimeMillis = System.currentTimeMillis();

        if (this.candidateListOpen) {
            // Keys 0 and 1 move the selection up and down with wraparound, key 10 closes the list,
            // and key 9 or 4 accepts the selection. The return below skips all typing while the
            // list is open.
            if (ConnectTask.consumeKey(0, true)) {
                this.selectedCandidate--;
                if (this.selectedCandidate < 0) {
                    this.selectedCandidate = this.candidates.size() - 1;
                }
                // Keeps the selection inside the window of visibleCandidates rows starting at
                // candidateScroll. Example: with 5 candidates and 3 visible, wrapping from 0 to 4
                // sets candidateScroll to 4 - 3 + 1 = 2.
                if (this.selectedCandidate < this.candidateScroll) {
                    this.candidateScroll = this.selectedCandidate;
                }
                if (this.selectedCandidate >= this.candidateScroll + this.visibleCandidates) {
                    this.candidateScroll = this.selectedCandidate - this.visibleCandidates + 1;
                }
            } else if (ConnectTask.consumeKey(1, true)) {
                this.selectedCandidate++;
                if (this.selectedCandidate >= this.candidates.size()) {
                    this.selectedCandidate = 0;
                }
                if (this.selectedCandidate < this.candidateScroll) {
                    this.candidateScroll = this.selectedCandidate;
                }
                if (this.selectedCandidate >= this.candidateScroll + this.visibleCandidates) {
                    this.candidateScroll = this.selectedCandidate - this.visibleCandidates + 1;
                }
            } else if (ConnectTask.consumeKey(10, true)) {
                this.candidateListOpen = false;
            } else if (ConnectTask.consumeKey(9, true) || ConnectTask.consumeKey(4, true)) {
                // Accepting replaces the whole text with the candidate rather than inserting it at
                // the caret.
                this.text = (String) this.candidates.elementAt(this.selectedCandidate);
                this.candidateListOpen = false;
                this.caretPosition = this.text.length();
            }
            return;
        }

        // After the list opens, key 4 is cleared so that the native-form branch below does not act
        // on the same press.
        if (ConnectTask.consumeKey(4, false) && this.hasCandidates && this.candidates.size() > 0) {
            this.candidateListOpen = true;
            ConnectTask.clearKey(4);
        }

        // Fields with flag 0x2 stop here and accept only candidate selection.
        if ((this.flags & 0x2) != 0) {
            return;
        }

        // Scans digit key slots 11-20. Only the first pressed slot is handled before the break, so
        // any others wait for a later call.
        int key = 11;
        while (key <= 20) {
            if (!ConnectTask.consumeKey(key, false)) {
                key++;
                continue;
            }

            // Multi-tap: the same key again within a second replaces the last character
            if (this.lastKey == key
                    && currentTimeMillis - this.lastKeyTime < 1000L
                    && (this.flags & 0x40) == 0
                    && currentInputMode() != 2) {
                this.pendingReplace = true;
                this.repeatCount++;
            } else {
                // A different key, or the same key after the window, starts a new character at its
                // first letter.
                this.lastKey = key;
                this.repeatCount = 0;
                this.pendingReplace = false;
                this.keyPressed = true;
            }

            // Each press restarts the one-second window, so quick repeated taps keep cycling
            // through the letters.
            this.lastKeyTime = currentTimeMillis;

            // The length limit applies only to new characters, so a multi-tap replace at full
            // length still cycles. A rejected key resets lastKey to -1, so the next press
            // starts fresh.
            if (this.keyPressed && !this.pendingReplace) {
                if (this.text.length() >= this.maxLength) {
                    ConnectTask.clearKey(key);
                    this.lastKey = -1;
                    return;
                }
            }

            // In mode 2 the repeat count is ignored and the digit comes back each time; multi-tap
            // is also blocked in that mode, so each press inserts a new digit.
            char glyph = glyphFor(key, this.repeatCount);
            // Empty text takes the glyph directly, with no substring split.
            if (this.text.equals("")) {
                this.text = this.text + glyph;
                if (!this.pendingReplace)
                    this.caretPosition++;
            } else {
                // A replace drops the character before the caret. Example: text "abc" with the
                // caret at 3 and key 13 tapped twice. The first press inserts 'a', giving "abca"
                // with the caret at 4. The second press takes before = "abc" and inserts 'b',
                // giving "abcb" with the caret still at 4.
                String before = this.text.substring(0, this.pendingReplace ? this.caretPosition - 1 : this.caretPosition);
                String after = "";
                if (this.caretPosition != this.text.length()) {
                    after = this.text.substring(this.caretPosition, this.text.length());
                }
                this.text = before + glyph + after;
                if (!this.pendingReplace)
                    this.caretPosition++;
            }

            // Clears the handled key so that the next call does not read it again.
            ConnectTask.clearKey(key);
            break;
        }

        // Key 22 deletes the character before the caret and ends the multi-tap chain by setting
        // lastKeyTime to -1. At caret 0 it does nothing, but the call still returns.
        if (ConnectTask.consumeKey(22, true)) {
            if (this.caretPosition != 0) {
                this.pendingReplace = false;
                this.lastKeyTime = -1L;
                String before = this.text.substring(0, this.caretPosition - 1);
                String after = "";
                if (this.caretPosition != this.text.length()) {
                    after = this.text.substring(this.caretPosition, this.text.length());
                }
                this.text = before + after;
                this.caretPosition--;
            }
            return;
        }

        // Key 4 passes this screen to UiDrawer.showInputForm with the text and maxLength, unless
        // the field is digit-only (0x40), masked (0x20) or flagged 0x2000000; its Form commands
        // arrive at commandAction.
        if (ConnectTask.consumeKey(4, true)) {
            if ((this.flags & 0x40) == 0 && (this.flags & 0x20) == 0
                    && (this.flags & 0x2000000) == 0) {
                UiDrawer.showInputForm("", this.text, this.maxLength, this);
            }
            return;
        }

        // Key 21 acts only while the toolbar shows. Reaching mode 3 opens the native Form at once
        // and puts the field back in mode 0.
        if (ConnectTask.consumeKey(21, true) && this.showToolbar) {
            advanceInputMode();
            if (currentInputMode() == 3) {
                UiDrawer.showInputForm("", this.text, this.maxLength, this);
                setInputMode(0);
            }
        }
    }

    /**
     * Draws at the widget position offset by px and py. The clip changes several times: to the
     * field, the mode pill strip, the full screen for the hints, the text area, the arrow strip,
     * and the full screen again for the dropdown.
     */
    protected void paintContent(Graphics g, int px, int py) {
        g.setClip(this.posX + px, this.posY + py, this.width + 1, this.height + 1);
        int fieldX = this.posX + px;
        int fieldY = this.posY + py;
        int scrollAreaWidth = 20;

        // Determine colors based on focus
        String shown;
        if (this.focused) {
            this.borderColor = UiDrawer.colorPalette[11];
            this.textColor = UiDrawer.colorPalette[11];
            this.fillColor = UiDrawer.colorPalette[21];
        } else {
            this.textColor = UiDrawer.colorPalette[11];
            this.fillColor = UiDrawer.colorPalette[23];
        }

        // Prepare displayed text (handle password masking)
        String displayed = new String(this.text);
        if ((this.flags & 0x20) != 0) {
            displayed = "";
            int length = this.text.length();
            // Right after a key press the newest character stays visible. Example: "abc" with
            // keyPressed set shows "**c", and after the timeout it shows "***".
            if (this.keyPressed || this.pendingReplace) length--;
            if (length < 0) length = 0;
            for (int i = 0; i < length; i++) displayed = displayed + "*";
            if (this.text.length() > 0 && (this.keyPressed || this.pendingReplace)) {
                displayed = displayed + this.text.charAt(length);
            }
        }
        shown = displayed;

        // Reset flags if timeout
        if ((this.pendingReplace || this.keyPressed) && System.currentTimeMillis() - this.lastKeyTime > 1000L) {
            this.pendingReplace = false;
            this.keyPressed = false;
        }

        int innerX = fieldX + this.padding;
        int innerY = fieldY + this.padding;
        int innerW = this.width - this.padding * 2;
        int innerH = this.height - this.padding * 2;

        // Draw outer border when focused
        if (this.focused) {
            g.setColor(this.borderColor);
            // The inner box is the widget minus padding on each side. The two focus rectangles
            // frame it one pixel outside and one pixel inside.
            g.drawRect(innerX - 1, innerY - 1, innerW + 1, innerH + 1);
            g.drawRect(innerX + 1, innerY + 1, innerW, innerH);
        }

        // Draw background
        g.setColor(this.fillColor);
        g.fillRect(innerX, innerY, innerW, innerH);

        // Draw toolbar buttons on top (clipped to top area)
        if (this.focused) {
            int buttonAreaWidth = 32;
            if (this.showToolbar) {
                // The pill sits 32 pixels in from the inner right edge, 15 more when the candidate
                // arrow takes the right 20 pixels. It is drawn in a one-line strip above the
                // field.
                int pillOffset = buttonAreaWidth + (this.hasCandidates && this.candidates.size() > 0 ? scrollAreaWidth - 5 : 0);
                g.setClip(innerX + innerW - pillOffset,
                        innerY - ConnectTask.fontHeight - 1, buttonAreaWidth, ConnectTask.fontHeight + 1);
                // Draw mode selector pill
                UiDrawer.drawCornerMarksDefault(g, innerX + innerW - pillOffset + 1,
                        innerY - ConnectTask.fontHeight - 1, buttonAreaWidth - 4, ConnectTask.fontHeight + 2, 2, this.borderColor);
                UiDrawer.drawLayeredRect(g, innerX + innerW - pillOffset + 2,
                        innerY - ConnectTask.fontHeight, buttonAreaWidth - 6, ConnectTask.fontHeight, 2,
                        this.fillColor, this.borderColor, 3);
                g.setColor(this.textColor);

                // Offset 16 centres the label in the 32-pixel pill area, with its bottom on the
                // field's top edge.
                g.drawString(modeLabels[currentInputMode()],
                        innerX + innerW - pillOffset + 16,
                        innerY, Graphics.HCENTER | Graphics.BOTTOM);
            }

            // Draw the input-method and delete key hints
            int imeButtonWidth = 0;
            String label1 = "切换输入法";
            int imeHintWidth = 0;
            if (this.showToolbar) {
                g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                imeHintWidth = ConnectTask.font.stringWidth(label1) + 35;
                imeButtonWidth = imeHintWidth;
            }
            String label3 = "删除";
            // Each hint reserves its text width plus 35 for its icon and gap; the pill behind them
            // spans both hints and ends at the right screen edge.
            int totalWidth = imeButtonWidth + (ConnectTask.font.stringWidth(label3) + 35);
            if (totalWidth > 0) {
                RowItem.drawPill(g, GameView.screenWidth - totalWidth + (ConnectTask.lineHeight >> 1), fieldY + this.height - 5, totalWidth, ConnectTask.fontHeight, 0);
                if (this.showToolbar) {
                    // label1 and icon frame 64 sit at the far right when the toolbar shows. label3
                    // and frame 65 sit to their left, shifted by imeHintWidth, which is 0 without
                    // the toolbar.
                    UiDrawer.drawOutlinedTextDefault(g, label1, GameView.screenWidth - 30, fieldY + this.height - 5 + ConnectTask.fontHeight - 1,
                            UiDrawer.colorPalette[10], UiDrawer.colorPalette[11], Graphics.RIGHT | Graphics.BOTTOM);
                    UiDrawer.uiImages.drawFrameWithAnchor(g, 64, GameView.screenWidth - 2, fieldY + this.height - 5 + ConnectTask.fontHeight - 1, 0, Graphics.RIGHT | Graphics.BOTTOM);
                }
                UiDrawer.drawOutlinedTextDefault(g, label3, GameView.screenWidth - 30 - imeHintWidth - 2, fieldY + this.height - 5 + ConnectTask.fontHeight - 1,
                        UiDrawer.colorPalette[10], UiDrawer.colorPalette[11], Graphics.RIGHT | Graphics.BOTTOM);
                UiDrawer.uiImages.drawFrameWithAnchor(g, 65, GameView.screenWidth - 2 - imeHintWidth, fieldY + this.height - 5 + ConnectTask.fontHeight - 1, 0, Graphics.RIGHT | Graphics.BOTTOM);
            }
        }

        // Draw text inside field area
        g.setColor(this.textColor);
        // The text clip leaves out margins, padding and, with candidates, the 20-pixel arrow
        // strip, so long single-line text is cut off at the field edge.
        g.setClip(fieldX + this.padding + this.horizontalMargin, fieldY + this.padding + this.verticalMargin,
                this.width - this.horizontalMargin * 2 - this.padding * 2 - (this.hasCandidates ? scrollAreaWidth : 0),
                this.height - this.verticalMargin * 2 - this.padding * 2);

        // Line pitch is the font height plus both vertical margins; multi-line text wraps at width
        // - 5.
        int lineSpace = ConnectTask.fontHeight + this.verticalMargin * 2;
        if (this.multiLine) {
            String[] lines = ConnectTask.wrapText(shown, this.width - 5, ConnectTask.font);
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], fieldX + this.padding + this.horizontalMargin,
                        fieldY + this.verticalMargin + this.padding + lineSpace * i, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            g.drawString(shown, fieldX + this.padding + this.horizontalMargin,
                    fieldY + this.verticalMargin + this.padding, Graphics.TOP | Graphics.LEFT);
        }

        // Draw blinking caret
        if (this.focused && !this.candidateListOpen && (this.flags & 0x2) == 0) {
            // Caret x is measured on the shown text up to caretPosition. Masking keeps the text's
            // length, so with masking it measures the asterisks and visible character actually
            // drawn.
            String beforeCaret = shown.substring(0, this.caretPosition);
            int offsetX = font.stringWidth(beforeCaret);
            int caretX = fieldX + this.padding + this.horizontalMargin + offsetX;
            // The caret blinks in 400 ms phases and shows in even ones.
            int blinkPhase = (int) (System.currentTimeMillis() / 400L);
            int caretWidth = 1;
            int caretY = fieldY + this.verticalMargin + this.padding + 1;
            if (blinkPhase % 2 == 0) {
                // In multi-line mode the caret goes to the end of the last wrapped line, whatever
                // caretPosition is.
                if (this.multiLine) {
                    String[] lines = ConnectTask.wrapText(shown, this.width - 5, ConnectTask.font);
                    if (lines.length > 0) {
                        caretX = fieldX + this.padding + this.horizontalMargin
                                + font.stringWidth(lines[lines.length - 1]);
                        caretY += lineSpace * (lines.length - 1);
                    }
                }
                g.fillRect(caretX, caretY, caretWidth, ConnectTask.fontHeight);
            }
        }

        // Draw scroll hint if hasCandidates
        if (this.hasCandidates && this.candidates.size() > 0) {
            int scrollAreaLeft = fieldX + this.width - scrollAreaWidth;
            int scrollAreaTop = fieldY;
            // The clip width reduces to scrollAreaWidth. Bit 0x10 or 0x20 in the icon style
            // follows focus.
            g.setClip(scrollAreaLeft, scrollAreaTop, this.width - (this.width - scrollAreaWidth), this.height);
            UiDrawer.drawStatIcon(g, fieldX + this.width - scrollAreaWidth / 2, fieldY + this.height / 2,
                    3 | (this.focused ? 0x10 : 0x20));
        }

        // Draw candidate dropdown if open
        if (this.candidateListOpen) {
            // The dropdown is drawn just below the field with a full-screen clip so that it can
            // extend past the widget. Rows start 6 pixels in and step by candidateItemHeight.
            int listY = fieldY + this.height;
            g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
            RowItem.drawFramedRect(g, fieldX, listY, this.candidateWidth, this.candidateHeight, false);

            int itemY = listY + 6;
            int availableWidth = this.candidateWidth;
            // When not every candidate fits, 13 pixels are taken off availableWidth and
            // scrollVisible is set.
            if (this.visibleCandidates < this.candidates.size()) {
                this.scrollVisible = true;
                availableWidth -= 13;
            } else {
                this.scrollVisible = false;
            }

            // Rows run from candidateScroll for visibleCandidates entries. The scroll rules in
            // handleInput keep that range inside the list.
            for (int i = this.candidateScroll; i < this.candidateScroll + this.visibleCandidates; i++) {
                String candidateText = (String) this.candidates.elementAt(i);
                int bgColor = UiDrawer.colorPalette[10];
                int fgColor = UiDrawer.colorPalette[11];
                // The selected row swaps to palette colours 7 and 8 and gets a filled radio mark.
                if (i == this.selectedCandidate) {
                    fgColor = UiDrawer.colorPalette[7];
                    bgColor = UiDrawer.colorPalette[8];
                }

                int textX = fieldX + 6 + 5;
                int textY = itemY + 2;
                RowItem.drawRadio(g, textX, textY - 3 + (this.candidateItemHeight >> 1), i == this.selectedCandidate, 4);
                textX += 8;
                UiDrawer.drawOutlinedTextDefault(g, candidateText, textX, textY, bgColor, fgColor, Graphics.TOP | Graphics.LEFT);
                itemY += this.candidateItemHeight;
            }

            // Draw scrollbar if needed
            if (this.scrollVisible) {
                this.scrollTrackY = listY + 3;
                this.scrollTrackX = fieldX + this.candidateWidth - 7;
                this.scrollTrackHeight = this.candidateHeight - 6;
                // The thumb step is the track height divided by the candidate count, so the thumb
                // covers visibleCandidates steps and moves one step per scrolled row. Example:
                // track 60, 6 candidates and 3 visible give step 10 and thumb height 31. At scroll
                // 2 the thumb starts 20 below the track top.
                this.scrollThumbStep = this.scrollTrackHeight / this.candidates.size();
                this.scrollThumbHeight = this.scrollThumbStep * this.visibleCandidates + 1;
                this.scrollThumbY = this.scrollTrackY + this.scrollThumbStep * this.candidateScroll;
                int trackColor = UiDrawer.colorPalette[6];
                g.setColor(UiDrawer.colorPalette[4]);
                g.fillRect(this.scrollTrackX, this.scrollTrackY, 3, this.scrollTrackHeight);
                g.setColor(trackColor);
                g.fillRect(this.scrollTrackX, this.scrollThumbY, 3, this.scrollThumbHeight);
            }
        }
    }
    /**
     * Unless fixed by the size hints, width fits the text plus one space, padding and margins, and
     * height is one line or three for multi-line. Candidate fields add 25 to an unfixed width for
     * the arrow. The method writes the values to the widget before returning them.
     */
    public Size getPreferredSize() {
        if (!this.sizeHints.widthFixed)
            this.width = font.stringWidth(this.text + " ") + this.padding * 2 + 
            this.horizontalMargin * 2; 
        if (!this.sizeHints.heightFixed)
            if (this.multiLine) {
                this.height = (ConnectTask.fontHeight + this.padding * 2 + this.verticalMargin * 2) * 3;
            } else {
                this.height = ConnectTask.fontHeight + this.padding * 2 + this.verticalMargin * 2;
            }
        if (this.hasCandidates)
            if (!this.sizeHints.widthFixed)
                this.width += 25;
        return new Size(this.width, this.height);
    }

    /**
     * Only Form screens are handled, and item 0 is cast to TextField. OK copies its string and
     * moves the caret to the end, while any other command keeps the old text. Either way GameView
     * becomes the current display again.
     */
    public void commandAction(Command command, Displayable screen) {
        if (screen instanceof Form) {
            if (command.getCommandType() == Command.OK) {
                Form form = (Form) screen;
                TextField field = (TextField) form.get(0);
                this.text = field.getString();
                this.caretPosition = this.text.length();
            }
            GameView.display.setCurrent(GameView.instance);
        }
    }

    /**
     * Selects the mode if it is in the cycle, else the first one.
     */
    public void setInputMode(int mode) {
        this.modeIndex = 0;
        for (int i = 0; i < this.inputModes.length; i++) {
            if (this.inputModes[i] == mode)
                this.modeIndex = i;
        }
    }

    /**
     * The character for a digit key slot (11-20) pressed repeat + 1 times in a row: the digit in
     * mode 2, else the key's letters in turn, wrapping. Example: key 13 ('2') twice gives 'b'.
     */
    private char glyphFor(int key, int repeat) {
        String glyphs = keyGlyphs[key - 11];
        if (currentInputMode() == 2)
            return glyphs.charAt(glyphs.length() - 1);
        char glyph = glyphs.charAt(repeat % glyphs.length());
        // Upper-case mode affects only letters; digits and symbols pass through toUpperCase
        // unchanged.
        return currentInputMode() == 1 ? Character.toUpperCase(glyph) : glyph;
    }

    /**
     * Returns the mode value, not the index; callers compare it with 1, 2 and 3.
     */
    public int currentInputMode() {
        return this.inputModes[this.modeIndex];
    }

    /**
     * Losing focus closes the candidate list, so the next handleInput call goes back to typing.
     */
    public void blur() {
        this.candidateListOpen = false;
    }
}
