/*
 * Word-wraps a string into lines for the fixed-width bitmap font and shows it a page at a time;
 * all state is static, so one text is active at once. setText measures characters with the same
 * widths FontRenderer uses, builds a buffer with each line ended by '&', then splits that buffer
 * into lines. drawLines draws linesPerPage lines from currentLine, and nextPage advances
 * currentLine and either loops to the top or calls clearText. drawLines and nextPage read
 * lines.length, so setText must have run since the last clearText.
 */
import javax.microedition.lcdui.Graphics;

public class TextBox {
    FontRenderer font = new FontRenderer();
    static String text;
    static String[] lines;
    static boolean textDone;
    static boolean looping;
    static byte currentLine;
    static byte linesPerPage;
    static short x;
    static short y;
    static short lineHeight;
    static short maxWidth;

    public TextBox() {
        text = "";
        lines = null;
        textDone = true;
        looping = false;
        currentLine = 0;
        linesPerPage = 0;
        x = 0;
        y = 0;
        maxWidth = 0;
    }

    final static void setText(String newText, final short newX,
                              final short newY, final short newDestX,
                              short anchoTextBox, byte numLineas) {

        currentLine = 0;
        textDone = false;

        text = newText;
        x = newX;
        y = newY;
        // The parameter named newDestX is used as the vertical distance between drawn lines.
        lineHeight = newDestX;
        maxWidth = anchoTextBox;
        linesPerPage = numLineas;

        StringBuffer temp1 = new StringBuffer(text);
        StringBuffer temp2 = new StringBuffer("");

        boolean done = false;

        int n = 0, m = 0, m2 = 0, p = 0;
        int a = 0, b = 0, aux = 0;

        int w = 0;
        int z = 0;

        int s = text.length();
        int cWidth = FontRenderer.charWidth();
        int sWidth = FontRenderer.spaceWidth();

        int c;
        boolean hit;

        while (!done) {
            while (n < s) {
                hit = false;
                c = 0;
                // Each ordinary character adds cWidth here and 1 more at the w++ below, the same 8
                // pixels drawText advances. A space removes cWidth again and, if it fits, adds
                // sWidth, giving the 5 pixels drawText uses.
                w = w + cWidth;
                switch (temp1.charAt(n)) {
                    case ' ':
                        c = 1;
                        w = w - cWidth;
                        // No break here.
                    case '.':
                    case '?':
                    case '!':
                        // Only a space, '.', '?' or '!' can end a line. a is where the next line
                        // starts, and b is where the kept text ends, excluding a space but
                        // including punctuation. If the width is exceeded and no break point has
                        // been recorded since the line began (m == a), the line breaks here;
                        // otherwise it breaks at the last recorded point, and aux counts each
                        // dropped space.
                        if (w > maxWidth) {
                            if (m == a) {
                                a = n + 1;
                                if (c == 1)
                                    b = n;
                                else
                                    b = n + 1;
                            }
                            // Cuenta los espacios que se omiten al partir la linea
                            int limit = 0;
                            if (a != b)
                                limit = 1;
                            aux += limit;
                            temp2.append(text.substring(m, b)).append("&");

                            p++;
                            n = a;
                            hit = true;
                            m = n;
                        } else {
                            a = n + 1; // Importante, evita que se salten espacios
                            // entre palabras
                            if (c == 1) {
                                w = w + sWidth;
                                b = n;
                            } else
                                b = n + 1;
                        }

                        break;
                    case '/':
                        // A '/' adds no width, and when it is followed by a, e, i or o the vowel
                        // is skipped too, since drawText draws those accent glyphs without
                        // advancing.
                        w = w - cWidth;
                        w--;
                        c = temp1.charAt(n + 1);
                        if (c == 'a' || c == 'e' || c == 'i' || c == 'o') {
                            n++;
                        }

                        break;
                }

                w++;
                n++;

                if (hit) {
                    w = 0;
                    n = m;
                    hit = false;
                    break;
                }
            }

            if (n >= s) {
                done = true;
                temp2.append(text.substring(m, n)).append("&");
            }
        }

        done = false;

        lines = new String[p + 1];

        // The buffer holds the original characters plus one '&' per line, minus the dropped
        // spaces. "ab cd ef" with maxWidth 20 becomes "ab&cd ef&" with p 1 and aux 1, so s = 8 + 2
        // - 1 = 9.
        s = s + (p + 1) - aux;
        n = 0;
        m = 0;
        p = 0;

        while (!done) {
            while (n < s) {
                switch (temp2.charAt(n)) {
                    case '&':
                        lines[p] = temp2.toString().substring(m, n);
                        m = n + 1;
                        p++;
                        break;
                }

                n++;
            }

            if (n >= s)
                done = true;
        }
    }

    public byte drawLines(Graphics g, byte alineado) {
        int pos = currentLine;
        int n = 0;

        for (; n < linesPerPage && pos < lines.length; pos++, n++) {
            switch (alineado) {
                case FontRenderer.ALIGN_CENTER:
                    FontRenderer.drawAlignedText(g, x + (maxWidth >> 1), y + n
                            * lineHeight, lines[pos], alineado);
                    break;
                case FontRenderer.ALIGN_RIGHT:
                    FontRenderer.drawAlignedText(g, x + maxWidth, y + n
                            * lineHeight, lines[pos], alineado);
                    break;
                case FontRenderer.ALIGN_LEFT:
                    FontRenderer.drawAlignedText(g, x, y + n * lineHeight,
                            lines[pos], alineado);
                    break;
            }
        }

        pos++;

        byte resultado = 0;

        // The extra increment makes pos exceed lines.length only when the final line was drawn,
        // giving 0x01; otherwise the result is 0x02. With 5 lines, 3 per page and currentLine 3,
        // pos becomes 6 and the result is 0x01.
        if (pos > lines.length)
            resultado |= 0x01;
        else if (pos != 0)
            resultado |= 0x02;

        return resultado;
    }

    final static void clearText() {
        textDone = true;
        text = "";
        lines = null;
        System.gc();
    }

    final static boolean nextPage() {
        // Avanzar de pagina.
        currentLine += linesPerPage;

        // Si ya hemos leido todo el texto
        if (lines.length <= currentLine
                || lines[currentLine].trim().equals("")) {

            // The end is reached when currentLine passes the last line or lands on a blank one;
            // true tells the caller that the text wrapped or was cleared.
            if (looping) // Si el texto tiene loop
                currentLine = 0;
            else
                clearText();

            return true;
        }
        return false;
    }
}
