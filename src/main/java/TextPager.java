/*
 * Word-wraps a text into lines and draws a page of them, keeping all state in static fields shared
 * by every caller. layout measures characters with the same widths BitmapFont uses and breaks only
 * at spaces and at '!', '.' and '?'. It writes the lines into a buffer, each ended by '&', and
 * then splits that buffer into the lines array. drawLines draws up to maxLines lines from
 * lineToDraw with the chosen alignment and reports whether the last line was reached. layout must
 * run first, since lines starts as null.
 */
import javax.microedition.lcdui.Graphics;

public final class TextPager
{

    public TextPager()
    {
        new BitmapFont();
        text = "";
        lines = null;
        lineToDraw = 0;
        maxLines = 0;
        x = 0;
        y = 0;
        maxWidth = 0;
    }

    /**
     * Each character adds glyphWidth + 1, while a space adds 1, plus glyphSpacing when it fits.
     * Width is checked only at break points, so a run without one is never split and the final
     * segment is never checked. Example: with maxWidth 30 and "ab cd ef.", the width at '.' is 51,
     * so "ab cd" ends at the last space, that space is dropped, and "ef." becomes the second line.
     */
    static final void layout(String newText, short x1, short y1, short newLineHeight, short newMaxWidth, byte maxLines1)
    {
        lineToDraw = 0;
        text = newText;
        maxLines = maxLines1;
        x = x1;
        y = y1;
        lineHeight = newLineHeight;
        maxWidth = newMaxWidth;
        StringBuffer buffer = new StringBuffer(text);
        // wrapped lines, each one terminated by '&'
        StringBuffer pageBuffer = new StringBuffer("");
        boolean finished = false;
        int lineCount = 0;
        int pos = 0;
        int nextStart = 0;
        int lineEnd = 0;
        int lineStart = 0;
        int lineWidth = 0;
        int stringLen = text.length();
        int droppedChars = 0;
        int charWidth = BitmapFont.glyphWidth();
        int charSpacing = BitmapFont.glyphSpacing();
        while(!finished)
        {
            while(pos < stringLen)
            {
                boolean forceBreak = false;
                boolean isSpace = false;
                lineWidth += charWidth;
                switch(buffer.charAt(pos))
                {
                case ' ':
                    isSpace = true;
                    lineWidth -= charWidth;
                    // fall through: spaces and sentence ends are break points
                case '!':
                case '.':
                case '?':
                    if(lineWidth > maxWidth)
                    {
                        // There is no earlier break point on this line, so the line ends here even
                        // though it is too wide.
                        if(lineStart == nextStart)
                        {
                            nextStart = pos + 1;
                            if(isSpace)
                            {
                                lineEnd = pos;
                            } else
                            {
                                lineEnd = pos + 1;
                            }
                        }
                        // Counts the space left out between two lines, so that bufferLen below
                        // matches pageBuffer's length.
                        droppedChars += nextStart != lineEnd ? 1 : 0;
                        pageBuffer.append(text.substring(lineStart, lineEnd)).append("&");
                        lineCount++;
                        pos = nextStart;
                        forceBreak = true;
                        lineStart = pos;
                    } else
                    {
                        nextStart = pos + 1;
                        if(isSpace)
                        {
                            lineWidth += charSpacing;
                            lineEnd = pos;
                        } else
                        {
                            lineEnd = pos + 1;
                        }
                    }
                    break;

                case '/':
                    // the escape slash takes no width, nor does an accent following it
                    lineWidth -= charWidth;
                    lineWidth--;
                    char accented = buffer.charAt(pos + 1);
                    if(accented == 'a' || accented == 'e' || accented == 'i' || accented == 'o')
                    {
                        pos++;
                    }
                    break;
                }
                lineWidth++;
                pos++;
                if(forceBreak)
                {
                    lineWidth = 0;
                    // Rescans from the start of the new line with zero width.
                    pos = lineStart;
                    break;
                }
            }

            if(pos >= stringLen)
            {
                finished = true;
                pageBuffer.append(text.substring(lineStart, pos)).append("&");
            }
        }
        boolean split = false;
        lines = new String[lineCount + 1];
        // This is the kept characters plus one '&' per line; in the example, 9 + 2 - 1 = 10 for
        // "ab cd&ef.&".
        int bufferLen = stringLen + (lineCount + 1) - droppedChars;
        int index = 0;
        int start = 0;
        int line = 0;
        while(!split)
        {
            for(; index < bufferLen; index++)
            {
                switch(pageBuffer.charAt(index))
                {
                case '&':
                    lines[line] = pageBuffer.toString().substring(start, index);
                    start = index + 1;
                    line++;
                    break;
                }
            }

            if(index >= bufferLen)
            {
                split = true;
            }
        }
    }

    /**
     * Returns 1 when the last line was drawn and 2 when lines remain after this page. Example:
     * with 5 lines and maxLines 3, lineToDraw 0 leaves i at 3, and the increment makes it 4, so 2;
     * lineToDraw 3 ends at 5, then 6 > 5, so 1. The anchor is x + maxWidth/2 when centred and x +
     * maxWidth when right-aligned.
     */
    public static byte drawLines(Graphics g, byte textAlign)
    {
        int i = lineToDraw;
        for(int c = 0; c < maxLines && i < lines.length; c++)
        {
            switch(textAlign)
            {
            case 0:
                System.out.println("X: " + x + " + " + (maxWidth >> 1));
                BitmapFont.drawAligned(g, x + (maxWidth >> 1), y + c * lineHeight, lines[i], textAlign);
                break;

            case 1:
                BitmapFont.drawAligned(g, x + maxWidth, y + c * lineHeight, lines[i], textAlign);
                break;

            case 2:
                BitmapFont.drawAligned(g, x, y + c * lineHeight, lines[i], textAlign);
                break;
            }
            i++;
        }

        i++;
        byte retVal = 0;
        if(i > lines.length)
        {
            retVal = 1;
        } else
        if(i != 0)
        {
            retVal = 2;
        }
        return retVal;
    }

    static String text;
    static String lines[];
    static byte lineToDraw;
    static byte maxLines;
    static short x;
    static short y;
    static short lineHeight;
    static short maxWidth;
}
