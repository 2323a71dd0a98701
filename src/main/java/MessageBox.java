/*
 * Shows timed text boxes one at a time from a first-in, first-out queue. show packs a message into
 * string fields and queues it. Each paint call either draws the current message and counts down
 * its frames or, once that message has expired, dequeues the next one and wraps its text into
 * lines with wrapText. In the text, '|' forces a line break, '^' plus two digits sets Graphics
 * anchor flags for the following lines, and '#' plus six hex digits changes the colour; every
 * character takes a fixed charWidth.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageBox implements GameConfig {

    /**
     * 信息队列
     */
    private Vector messageQueue = new Vector(0, 1);
    /**
     * Wrapped lines of the current message, including "^xx" entries that carry alignment flags
     * instead of text.
     */
    String[] lines;

    /**
     * 剩余的帧数
     */
    int remainingFrames = 0;

    /**
     * 消息框宽度
     */
    private int boxWidth;

    /**
     * 消息框坐标
     */
    private int boxX, boxY;

    private Image background;

    /**
     * 构造函数
     */
    MessageBox() {
        try {
            background = Image.createImage("/kuang.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * 消息框绘制
     *
     * @param g
     */
    public final void paint(final Graphics g) {
        if (remainingFrames > 0 && lines != null) {
            int curFlag = 0;
            int lineIdx = 0;
            g.drawImage(background, boxX, boxY, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xffffff);
            for (int i = 0; i < lines.length; ++i) {
                if (!lines[i].equals("")) {
                    final char c = lines[i].charAt(0);
                    if (c == '^') {
                        // The flag stays in force for later lines until the next '^' entry: "^01"
                        // is Graphics.HCENTER and "^08" is Graphics.RIGHT. A flag entry takes no
                        // row, because it continues before lineIdx is advanced.
                        curFlag = Integer.parseInt(lines[i].substring(1));
                        continue;
                    }

                    // 如果有居中对齐的标志
                    if ((curFlag & Graphics.HCENTER) == Graphics.HCENTER)
                        drawLine(g, lines[i], boxX + (boxWidth >> 1), boxY + 5 + lineHeight * lineIdx, curFlag);
                    else if ((curFlag & Graphics.RIGHT) == Graphics.RIGHT)
                        drawLine(g, lines[i], boxX + boxWidth - 5, boxY + 5 + lineHeight * lineIdx, curFlag);
                    else drawLine(g, lines[i], boxX + 5, boxY + 5 + lineHeight * lineIdx, curFlag);
                }
                // Empty lines still take a row, so "A||B" leaves a blank row between A and B.
                ++lineIdx;
            }

            // 剩余帧数-1
            --remainingFrames;
        } else if (messageQueue.size() > 0) {
            String[] entry = (String[]) messageQueue.elementAt(0);
            boxX = Integer.parseInt(entry[1]);
            boxY = Integer.parseInt(entry[2]);
            boxWidth = Integer.parseInt(entry[3]);
            remainingFrames = Integer.parseInt(entry[5]);
            messageQueue.removeElementAt(0);
            // The call that dequeues draws nothing. Drawing starts on the next paint and lasts
            // remainingFrames calls.
            lines = wrapText(entry[0], boxWidth);
        }
    }

    /**
     * The first pass measures the visible width, skipping each 7-character colour code, so
     * "#ff0000AB" counts as two characters. The start x is then shifted left by half or all of
     * that width for centred or right-aligned text.
     */
    private void drawLine(Graphics g, String src, int x, int y, int flags) {
        int charNum = 0;
        int index = 0;

        int lineLength = 0;
        String subStr = null;
        for (int size = src.length(), i = 0; i < size; ++i) {
            final char c = src.charAt(i);
            if (c == '#') {
                subStr = src.substring(i + 1, i + 7);
                i += 6;
                continue;
            }

            lineLength += charWidth;
        }

        if ((flags & Graphics.HCENTER) == Graphics.HCENTER) {
            x -= (lineLength >> 1);
        } else if ((flags & Graphics.RIGHT) == Graphics.RIGHT) {
            x -= lineLength;
        }

        for (int size = src.length(); index < size; ) {
            final char c = src.charAt(index);
            ++index;
            if (c == '#') {
                subStr = src.substring(index, index + 6);
                index += 6;
                // The colour is set on g and stays in effect for later characters and lines.
                g.setColor(Integer.parseInt(subStr, 16));
                continue;
            }

            // Characters are drawn one by one in fixed-width cells rather than as one string.
            g.drawString("" + c, x + charNum * charWidth, y, Graphics.TOP | Graphics.LEFT);
            ++charNum;
        }
    }

    /**
     * 设置信息框
     *
     * @param text       消息框文本
     * @param x          消息框横坐标
     * @param y          消息框y坐标
     * @param width      消息框宽度
     * @param height     消息框高度
     * @param frameCount 帧数
     */
    public final void show(String text, int x, int y, int width, int height, int frameCount) {
        // paint reads index 0 as the text, indexes 1 to 3 as the box x, y and width, and index 5
        // as the frame count, parsing each back from its string.
        String[] msg = new String[6];
        msg[0] = text;
        msg[1] = "" + x;
        msg[2] = "" + 106;
        msg[3] = "" + width;
        msg[4] = "" + 107;
        msg[5] = "" + frameCount;
        messageQueue.addElement(msg);
    }

    /**
     * Each line holds at most w / charWidth visible characters. For example, with w = 3 ×
     * charWidth, "ABCDE" yields "ABC" and "DE": at D the width would exceed w, so "ABC" is flushed
     * and D starts the next line.
     */
    public static String[] wrapText(String src, int w) {

        Vector v = new Vector(0, 1);
        final StringBuffer sb = new StringBuffer();

        int i = 0;

        String subStr = null;
        int width = 0;
        for (int size = src.length(); i < size; ) {
            final char c = src.charAt(i++);

            if (c == '^') {
                // Two characters must follow '^' and six must follow '#', or substring throws. The
                // flag entry is added before any text still being collected, so it applies to that
                // line too.
                subStr = src.substring(i, i + 2);
                i += 2;
                v.addElement("^" + subStr);
                continue;
            } else if (c == '#') {
                subStr = src.substring(i, i + 6);
                i += 6;
                // Colour codes stay in the line but add no width.
                sb.append("#" + subStr);
                continue;
            }

            if (c == '|') {
                width = 0;
                v.addElement(sb.toString());
                sb.delete(0, sb.length());
                continue;
            }

            if (width + charWidth > w) {
                width = charWidth;
                v.addElement(sb.toString());
                sb.delete(0, sb.length());
                sb.append(c);
                continue;
            }

            sb.append(c);
            width += charWidth;
        }

        if (sb.toString().length() > 0) {
            v.addElement(sb.toString());
            sb.delete(0, sb.length());
        }

        final String[] dest = new String[v.size()];
        for (int size = dest.length, j = 0; j < size; ++j) {
            dest[j] = (String) v.elementAt(j);
        }

        return dest;
    }
}
