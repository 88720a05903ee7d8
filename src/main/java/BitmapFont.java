/*
 * Draws text from one font sheet image that loadFont loads once and keeps in fontImage, so
 * loadFont must succeed before any drawing call. drawText turns each character into a glyph index
 * and finds that glyph's cell in a grid of 14 cells per row. It clips to the cell and draws the
 * whole sheet shifted so only that glyph shows. drawAligned measures the text with processWidth,
 * which counts glyphs the same way drawText advances, and moves the start point to centre or
 * right-align the text.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{

    public BitmapFont()
    {
    }

    /**
     * Returns 1 when the sheet is loaded or was already loaded, and 0 after printing a message if
     * loading threw; fontImage stays null on failure, so a later call tries again.
     */
    public static int loadFont()
    {
        try
        {
            if(fontImage == null)
            {
                fontImage = Image.createImage("/alfabeto.png");
            }
            return 1;
        }
        catch(Exception e)
        {
            System.out.println("La imagen no se ha cargado...");
            return 0;
        }
    }

    /**
     * Letters of either case map to 0..25, digits to 28..37 ('0' is 48, minus 20 gives 28), and
     * the listed punctuation to fixed indices; any other character keeps its own char code as the
     * index. A '/' uses up the next character too, and throws StringIndexOutOfBoundsException if
     * it is the last one.
     */
    static void drawText(Graphics g, int x, int y, String s)
    {
        boolean blank = false;
        boolean marked = false;
        int stringLen = s.length();
        for(int i = 0; i < stringLen; i++)
        {
            blank = false;
            marked = false;
            // map the character to its glyph index in the font sheet
            char c = s.charAt(i);
            if(c == ' ')
            {
                blank = true;
            }
            else if(c >= 'a' && c <= 'z')
            {
                c -= 'a';
            }
            else if(c >= 'A' && c <= 'Z')
            {
                c -= 'A';
            }
            else if(c >= '0' && c <= '9')
            {
                c -= '\024';
            }
            else if(c == '/')
            {
                // escape sequence: special glyph or accent drawn over the previous glyph
                i++;
                c = s.charAt(i);
                // An escape code not listed here leaves c as the escaped character itself, which
                // is then used as the glyph index.
                if(c == '0')
                {
                    c = '\033';
                }
                else if(c == '1')
                {
                    c = '&';
                }
                else if(c == '2')
                {
                    c = '(';
                }
                else if(c == '3')
                {
                    c = '\032';
                }
                else if(c == '4')
                {
                    c = '2';
                }
                else if(c == '5')
                {
                    c = '3';
                }
                else if(c == '6')
                {
                    c = '4';
                }
                else if(c == '7')
                {
                    c = '5';
                }
                else if(c == '8')
                {
                    c = '8';
                }
                else if(c == '9')
                {
                    c = '9';
                }
                else if(c == 'c')
                {
                    c = ':';
                }
                else if(c == '-')
                {
                    c = ':';
                }
                else if(c == '\'')
                {
                    c = '<';
                }
                else if(c == 'a')
                {
                    // Marked glyphs are drawn 2 pixels higher and take no advance, so the
                    // following character is drawn in the same cell on top of them.
                    marked = true;
                    c = '=';
                }
                else if(c == 'e')
                {
                    marked = true;
                    c = '>';
                }
                else if(c == 'i')
                {
                    marked = true;
                    c = '?';
                }
                else if(c == 'o')
                {
                    marked = true;
                    c = '@';
                }
            }
            else if(c == '!')
            {
                c = '\'';
            }
            else if(c == '?')
            {
                c = ')';
            }
            else if(c == '.')
            {
                c = '*';
            }
            else if(c == ',')
            {
                c = '+';
            }
            else if(c == '\'')
            {
                c = ',';
            }
            else if(c == ':')
            {
                c = '-';
            }
            else if(c == '-')
            {
                c = '.';
            }
            else if(c == '+')
            {
                c = '/';
            }
            else if(c == '(' || c == '[' || c == '{')
            {
                c = '0';
            }
            else if(c == ')' || c == ']' || c == '}')
            {
                c = '1';
            }
            else if(c == '*')
            {
                c = '6';
            }
            else if(c == '#')
            {
                c = '7';
            }
            // Cells are glyphWidth pixels wide and 7 tall, 14 to a row; 'c' gives index 2, so
            // column 2 and row 0 shift the sheet left by 10, while '0' gives 28, so column 0 and
            // row 2 shift it up by 14.
            int displaceX = (c % 14) * glyphWidth();
            int displaceY = (c / 14) * 7;
            if(!blank)
            {
                int offsetY = y;
                if(marked)
                {
                    offsetY = y - 2;
                }
                // The clip stays on the last glyph's cell when the method returns, so callers that
                // draw afterwards set their own clip.
                g.setClip(x, offsetY, glyphWidth(), 7);
                g.drawImage(fontImage, x - displaceX, offsetY - displaceY, 0);
                if(!marked)
                {
                    // A drawn glyph advances glyphWidth plus a 1-pixel gap; a space draws nothing
                    // and advances only glyphWidth.
                    x += glyphWidth() + 1;
                }
            }
            else
            {
                x += glyphWidth();
            }
        }

    }

    /**
     * textAlign 0 centres the text on x, 1 treats x as the right edge and 2 as the left edge; any
     * other value draws nothing.
     */
    static void drawAligned(Graphics g, int x, int y, String text, byte textAlign)
    {
        if(textAlign == 0)
        {
            drawText(g, x - (processWidth(text) >> 1), y, text);
        }
        else
        if(textAlign == 1)
        {
            drawText(g, x - processWidth(text), y, text);
        }
        else
        if(textAlign == 2)
        {
            drawText(g, x, y, text);
        }
    }

    /**
     * Each counted glyph takes glyphWidth + 1, minus the trailing gap; a '/' pair counts as one
     * glyph, and a '/' before a, e, i or o as none. Example: "Cr/aeditos" has 10 chars and addW 2,
     * so 8 * 6 - 1 = 47.
     */
    private static int processWidth(String s)
    {
        char c = '\0';
        char c2 = '\0';
        int addW = 0;
        int stringLen = s.length();
        for(int i = 0; i < stringLen; i++)
        {
            c = s.charAt(i);
            if(c == '/')
            {
                addW++;
                i++;
                c2 = s.charAt(i);
                if(c2 == 'a' || c2 == 'e' || c2 == 'i' || c2 == 'o')
                {
                    addW++;
                }
            }
        }

        return (stringLen - addW) * (glyphWidth() + 1) - 1;
    }

    public static int glyphWidth()
    {
        return 5;
    }

    public static int glyphSpacing()
    {
        return 4;
    }

    /**
     * Shared by all drawing calls; null until loadFont succeeds.
     */
    static Image fontImage = null;

}
