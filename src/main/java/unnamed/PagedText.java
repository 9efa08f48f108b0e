/*
 * Lays out text that carries <c…>…</c> colour spans into wrapped lines, groups the lines into
 * pages and draws one page. parseMarkup returns the text with each span replaced by blanks and
 * records the span's colour, text and character offset. layoutText wraps that text, stores each
 * line's offset and length, and swaps placeholders for spaces. paintLines draws the plain lines of
 * the current page, then draws each overlapping span on top in its colour, at the x given by the
 * width of the text before it. split hands the leading lines to a new object that shares the
 * offset and span tables, and offset translates line indices into them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 分页文本渲染器
 * 处理带格式标记的文本，支持分页显示
 * 支持标记：
 * - <c颜色值>文本</c> 以十六进制颜色值设置文本颜色
 */
public class PagedText {
    // 用于空格替换的文本（适配不同字体宽度）
    public static String spaceText = " ";
    static {
        // Sizes the blank that replaces a wide placeholder as many spaces as fit in one CJK glyph.
        // For example, a 4 px space and a 12 px glyph give 3 spaces, so the gap roughly matches
        // the hidden character.
        int spaceWidth = ConnectTask.font.stringWidth(spaceText);
        int cjkWidth = ConnectTask.font.stringWidth("字");  // 使用中文测试标准宽度
        int spaceCount = cjkWidth / spaceWidth;
        if (spaceWidth < cjkWidth) {
            spaceText = "";
            for (int i = 0; i < spaceCount; i++) {
                spaceText += " ";
            }
        }
    }
    // 彩色段落中宽字符的占位符，绘制前替换为 spaceText
    public static String widePlaceholder = "｜";
    
    public String[] lines;                        // 所有行（占位符已替换）
    /**
     * Keeps the placeholders, so paintLines measures span x positions with the same widths that
     * wrapping used.
     */
    public String[] originalLines;                // 原始行列表（用于测量宽度）
    private int pageCount;                        // 总页数
    private int currentPage;                      // 当前页码
    private int linesPerPage;                     // 每页行数
    private short[] lineOffsets;                  // 每行在原文本中的字符偏移
    private short[] lineLengths;                  // 每行的字符长度
    private int[] colors;                         // 各标记段落的颜色值数组
    private String[] markupTexts;                 // 标记包裹的文本段落
    private int[] markupOffsets;                  // 各标记文本段落在原文本中的偏移
    private int maxWidth;                         // 所有行中的最大宽度（像素）
    private int width;
    private int height;
    /**
     * Index in the shared lineOffsets and lineLengths of this object's first line. It stays zero
     * until split moves leading lines out.
     */
    private int offset;                           // 拆分时移出的起始行数
    
    /**
     * 构造函数
     * @param text 原始文本（可包含颜色标记）
     * @param maxWidth 最大行宽度（像素）
     * @param maxHeight 最大绘制高度（像素，-1表示所有行为一页）
     */
    public PagedText(String text, int maxWidth, int maxHeight) {
        this.width = maxWidth;
        this.height = maxHeight;
        layoutText(text, maxWidth, maxHeight);
    }
    
    /**
     * Used by split, which fills the fields itself; painting needs lines, the offset tables and
     * the span arrays to be set first.
     */
    public PagedText() {
    }
    
    /**
     * 文本布局处理
     * 解析标记、分配行、计算偏移量
     */
    private void layoutText(String text, int width, int height) {
        // Wrapping sees span text as spaces or placeholders, so lines break where the coloured
        // words would.
        String[] wrappedLines = ConnectTask.wrapText(parseMarkup(text), width, ConnectTask.font);
        if (height == -1)
            linesPerPage = wrappedLines.length;
        else {
            // For example, maxHeight 48 and lineHeight 16 give 3 lines per page. 10 lines then
            // make 10/3 = 3 pages plus 1 for the remainder, 4 in all.
            linesPerPage = height / ConnectTask.lineHeight;
        }
        pageCount = wrappedLines.length / linesPerPage;
        if (wrappedLines.length % linesPerPage != 0) {
            pageCount++;
        }
        currentPage = 0;
        lines = wrappedLines;

        // Offsets are running sums of wrapped line lengths kept in shorts, so the text must stay
        // under 32768 characters.
        short currentOffset = 0;
        lineOffsets = new short[wrappedLines.length];
        lineLengths = new short[wrappedLines.length];

        for (int i = 0; i < wrappedLines.length; i++) {
            lineOffsets[i] = currentOffset;
            lineLengths[i] = (short)wrappedLines[i].length();
            int lineWidth = ConnectTask.font.stringWidth(wrappedLines[i]);
            // maxWidth here is the field, because the parameter is named width. It ends up as the
            // width of the widest wrapped line.
            if (lineWidth > maxWidth) {
                maxWidth = lineWidth;
            }
            currentOffset += lineLengths[i];
        }
        
        originalLines = new String[lines.length];
        // The copy is made before the replacement, so originalLines keeps the placeholders.
        System.arraycopy(lines, 0, originalLines, 0, originalLines.length);
        for (int i = 0; i < lines.length; i++) {
            lines[i] = ConnectTask.replaceAll(widePlaceholder, spaceText, lines[i]);
        }
    }
    
    /**
     * 分割文本，将前 pos 行作为新对象返回
     * @param pos 分割位置
     * @return 新的文本对象
     */
    public PagedText split(int pos) {
        // The first pos lines go to the result and this object keeps the rest, so pos must lie
        // within 0..lines.length. The result starts at page 0 with this object's offset, and
        // maxWidth and height are not copied.
        String[] subLines = new String[pos];
        System.arraycopy(lines, 0, subLines, 0, subLines.length);
        PagedText result = new PagedText();
        result.lines = subLines;
        result.linesPerPage = this.linesPerPage;
        // For example, 10 lines at 3 per page and split(4): the result has 4 lines in 2 pages at
        // offset 0, and this object keeps 6 lines in 2 pages at offset 4.
        result.pageCount = result.lines.length / result.linesPerPage;
        if (result.lines.length % result.linesPerPage != 0) {
            result.pageCount++;
        }
        String[] remainingLines = new String[this.lines.length - pos];
        System.arraycopy(lines, pos, remainingLines, 0, remainingLines.length);
        this.lines = remainingLines;
        this.pageCount = this.lines.length / this.linesPerPage;
        if (this.lines.length % this.linesPerPage != 0) {
            this.pageCount++;
        }
        // The tables are shared, not copied, so both objects index the same offsets and spans,
        // each through its own offset.
        result.lineOffsets = this.lineOffsets;
        result.lineLengths = this.lineLengths;
        result.colors = this.colors;
        result.markupTexts = this.markupTexts;
        result.markupOffsets = this.markupOffsets;
        result.width = this.width;
        result.originalLines = this.originalLines;
        // A second split on this object adds the new pos to the lines split off before.
        result.offset = this.offset;
        this.offset += pos;
        return result;
    }
    
    /**
     * 获取总行数
     */
    public int getLineCount() {
        return lines.length;
    }
    
    /**
     * 绘制当前页文本（单层）
     */
    public void paint(Graphics g, int x, int y, int color) {
        // Single layer: the bgColor of 0 is not used, because spans are drawn in their own colours
        // without a stroke.
        paintLines(g, x, y, color, 0, false, false, false);
    }
    
    /**
     * 绘制当前页文本（双层阴影）
     * 先绘制阴影层（偏移1像素），再绘制主文本层
     */
    public void paint(Graphics g, int x, int y, int color, int bgColor) {
        this.paint(g, x, y, color, bgColor, false);
    }
    
    /**
     * 绘制当前页文本（双层阴影）
     * 先绘制阴影层（偏移1像素），再绘制主文本层
     */
    public void paint(Graphics g, int x, int y, int color, int bgColor, boolean shadowBg) {
        // The shadow layer passes isShadow, so spans are drawn in bgColor too, or skipped entirely
        // when shadowBg is set. The main layer then draws the spans in their own colours, outlined
        // if shadowBg is set.
        paintLines(g, x + 1, y + 1, bgColor, bgColor, false, true, shadowBg);
        paintLines(g, x, y, color, bgColor, false, false, shadowBg);
    }
    
    /**
     * 绘制高亮文本（带描边）
     */
    public void paintHighlighted(Graphics g, int x, int y, int fillColor, int strokeColor) {
        // Both the plain lines and the spans go through UiDrawer.drawStyledText with strokeColor.
        paintLines(g, x, y, fillColor, strokeColor, true, false, false);
    }
    
    /**
     * 核心绘制实现
     * @param g 图形上下文
     * @param x 起始X坐标
     * @param y 起始Y坐标
     * @param color 默认颜色/填充色
     * @param bgColor 反光/描边颜色
     * @param useStroke 是否使用描边
     * @param isShadow 是否为阴影层
     * @param trimShadow 彩色段落是否以描边文字绘制（阴影层时跳过彩色段落）
     */
    private void paintLines(Graphics g, int x, int y, int color, int bgColor, boolean useStroke, boolean isShadow, boolean trimShadow) {
        // Empty text draws nothing, and this also keeps lineOffsets[startLine + offset] from being read.
        if (lines.length == 0) return;
        
        // startLine and endLine index this object's lines, and adding offset reaches the matching
        // entries of the shared tables.
        int startLine = currentPage * linesPerPage;
        int endLine = startLine + linesPerPage;
        // pageStart and pageEnd are character offsets of the page's first character and one past
        // its last, relative to this object's lines like markupStart below.
        int pageStart = lineOffsets[startLine + offset] - lineOffsets[offset];
        int pageEnd = pageStart;
        int currentY = y;
        
        for (int i = startLine; i < endLine && i < lines.length; i++) {
            if (useStroke) {
                UiDrawer.drawStyledText(g, lines[i], x, currentY, color, bgColor);
            } else {
                g.setColor(color);
                g.drawString(lines[i], x, currentY, Graphics.TOP | Graphics.LEFT);
            }
            currentY += ConnectTask.lineHeight;
            pageEnd += lineLengths[i + offset];
        }
        
        if (!isShadow || !trimShadow) {
            for (int i = 0; i < colors.length; i++) {
                int markupStart = markupOffsets[i] - lineOffsets[offset];
                int markupLen = markupTexts[i].length();
                int markupEnd = markupStart + markupLen;
                // Only spans that overlap the page are drawn. A span that began on an earlier page
                // is trimmed to start at pageStart.
                if (markupStart + markupLen > pageStart && markupStart < pageEnd) {
                    String segment = markupTexts[i];
                    if (markupStart < pageStart) {
                        segment = segment.substring(pageStart - markupStart);
                        markupStart = pageStart;
                    }
                    int drawOffset = 0;
                    if (isShadow) {
                        g.setColor(bgColor);
                    } else {
                        g.setColor(colors[i]);
                    }
                    // Draws the span one line at a time. For example, a 5-character span at offset
                    // 8 with 10-character lines draws 2 characters at the end of the first line
                    // and 3 at the start of the second, after which markupStart is 20, past the
                    // span's end of 13.
                    do {
                        int lineNum = lineIndexAt(markupStart + lineOffsets[offset]);
                        // Stops at the last line of the text or of the page, whichever comes
                        // first.
                        if (lineNum - offset >= lines.length || lineNum - offset >= endLine) break;
                        
                        int lineY = y + (lineNum - startLine - offset) * ConnectTask.lineHeight;
                        int lineStart = lineOffsets[lineNum];
                        int lineEnd = lineStart + lineLengths[lineNum];
                        int segmentEnd = markupStart + segment.length() - drawOffset + lineOffsets[offset];
                        
                        String drawText;
                        if (segmentEnd > lineEnd) {
                            // When the span runs past this line, only the characters up to the
                            // line's end are taken.
                            drawText = segment.substring(drawOffset, drawOffset + lineEnd - markupStart - lineOffsets[offset]);
                        } else {
                            drawText = segment.substring(drawOffset);
                        }
                        
                        // Lines before offset belong to an object split off earlier, so the part
                        // of the span on them is not drawn.
                        if (lineNum - offset >= 0) {
                            // x is the width of the line's text before the span, measured on
                            // originalLines so placeholders count at the width that wrapping used.
                            int textX = ConnectTask.font.stringWidth(originalLines[lineNum].substring(0, markupStart - lineStart + lineOffsets[offset])) + x;
                            if (trimShadow) {
                                // A default shadow style of 2 is drawn as 1 for spans.
                                int shadowStyle = UiDrawer.defaultShadowStyle;
                                if (shadowStyle == 2) {
                                    shadowStyle = 1;
                                }
                                UiDrawer.drawOutlinedText(g, drawText, textX, lineY, colors[i], bgColor, Graphics.TOP | Graphics.LEFT, shadowStyle);
                            } else if (useStroke) {
                                UiDrawer.drawStyledText(g, drawText, textX, lineY, colors[i], bgColor);
                            } else {
                                g.drawString(drawText, textX, lineY, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        
                        int previousOffset = drawOffset;
                        // Advances by the characters left on this line, which moves markupStart to
                        // the start of the next line.
                        drawOffset += lineEnd - markupStart - lineOffsets[offset];
                        markupStart += drawOffset - previousOffset;
                    } while (markupStart < markupEnd);
                }
            }
        }
    }
    
    /**
     * 获取指定字符偏移所在的行索引
     */
    private int lineIndexAt(int pos) {
        // A linear scan over every line of the shared table. A position past the last line gives
        // -1.
        for (int i = 0; i < lineOffsets.length; i++) {
            if (lineOffsets[i] <= pos && pos < lineOffsets[i] + lineLengths[i]) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * 下一页
     */
    public void nextPage() {
        currentPage++;
        if (currentPage >= pageCount) {
            // Clamps to the last page; previousPage clamps to 0 in the same way.
            currentPage = pageCount - 1;
        }
    }
    
    /**
     * 上一页
     */
    public void previousPage() {
        currentPage--;
        if (currentPage < 0) {
            currentPage = 0;
        }
    }
    
    /**
     * 跳转到指定页
     */
    public void setPage(int page) {
        // Not clamped. paintLines reads lineOffsets[page * linesPerPage + offset], so page must be
        // within 0..pageCount-1.
        this.currentPage = page;
    }
    
    /**
     * 获取总页数
     */
    public int getPageCount() {
        return pageCount;
    }
    
    /**
     * 获取当前页码
     */
    public int getCurrentPage() {
        return currentPage;
    }
    
    /**
     * 获取当前页的实际行数
     */
    public int getPageLineCount() {
        // The last page may be short. For example, 10 lines at 3 per page leave 1 line on page 3.
        int start = currentPage * linesPerPage;
        int end = start + linesPerPage;
        if (end > lines.length) {
            end = lines.length;
        }
        return end - start;
    }
    
    /**
     * 获取每页行数
     */
    public int getLinesPerPage() {
        return linesPerPage;
    }
    
    /**
     * 解析游戏内部标记文本
     * @param src 原始文本（包含标记）
     * @return 提取的文本内容（彩色段落以空白占位）
     */
    public String parseMarkup(String src) {
        int len = src.length();
        String output = "";
        String segment = "";
        Integer currentColor = null;
        
        // Sized to the source length as an upper bound on the span count. Only the first spanCount
        // entries are copied out.
        int[] colorOffsets = new int[len];
        String[] colorText = new String[len];
        int[] colorValues = new int[len];
        
        int plainLen = 0;
        int spanCount = 0;
        boolean justEnded = false;
        
        for (int i = 0; i < len; i++) {
            // A '<' followed by neither 'c' nor '/' falls through and is kept as text.
            if (src.charAt(i) == '<') {
                if (src.charAt(i + 1) == 'c') {
                    // Skips '<c' and collects the hex digits up to '>', and the loop's i++ then
                    // steps past the '>'. Pending plain text is flushed to output before the span
                    // starts.
                    i += 2;
                    String colorStr = "";
                    while (src.charAt(i) != '>') {
                        colorStr += src.charAt(i);
                        i++;
                    }
                    currentColor = new Integer(Integer.parseInt(colorStr, 16));
                    output += segment;
                    segment = "";
                    continue;
                }
                
                if (src.charAt(i + 1) == '/') {
                    // Moves to the '>' of a four-character closing tag such as </c>, which the
                    // loop's i++ then steps past.
                    i += 3;
                    if (!segment.equals("")) {
                        // Each span character except CR and LF becomes one blank: a space for
                        // codes below 255, the wide placeholder otherwise, so wrapping keeps the
                        // span's width.
                        for (int j = 0; j < segment.length(); j++) {
                            char ch = segment.charAt(j);
                            if (ch != '\r' && ch != '\n') {
                                if (ch < 255) {
                                    output += " ";
                                } else {
                                    output += widePlaceholder;
                                }
                            }
                        }
                        // plainLen already counts the span's characters, so subtracting its length
                        // gives its start. For example, 'ab<cff0000>xyz</c>' records offset 2.
                        colorOffsets[spanCount] = plainLen - segment.length();
                        colorText[spanCount] = segment;
                        colorValues[spanCount] = currentColor.intValue();
                        spanCount++;
                        segment = "";
                        justEnded = true;
                    }
                    // An empty span still clears the colour but records nothing.
                    currentColor = null;
                    continue;
                }
            }
            
            char ch = src.charAt(i);
            if (ch == '\n' && segment == "" && !justEnded) {
                segment += ch;
            } else {
                segment += ch;
                // The final character flushes the pending text, because no tag follows to do it.
                if (i == src.length() - 1) {
                    output += segment;
                    segment = "";
                }
                // Newlines are not counted, so span offsets count only the other characters.
                if (ch != '\n') {
                    plainLen++;
                }
                justEnded = false;
            }
        }
        
        // The span arrays are replaced on every call and trimmed to the number of spans found.
        colors = new int[spanCount];
        markupOffsets = new int[spanCount];
        markupTexts = new String[spanCount];
        if (spanCount > 0) {
            System.arraycopy(colorValues, 0, colors, 0, spanCount);
            System.arraycopy(colorOffsets, 0, markupOffsets, 0, spanCount);
            System.arraycopy(colorText, 0, markupTexts, 0, spanCount);
        }
        
        return output;
    }
    
    /**
     * 获取文本最大宽度
     */
    public int getMaxWidth() {
        return maxWidth;
    }
}
