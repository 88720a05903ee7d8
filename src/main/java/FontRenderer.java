import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FontRenderer {

    ///////Aqui se cargan y dibujan las fuentes///////////

    static final byte ALIGN_CENTER = 0;
    static final byte ALIGN_RIGHT = 1;
    static final byte ALIGN_LEFT = 2;

    static final int CHAR_WIDTH = 7;
    static final int CHAR_HEIGHT = 9;
    static final int SPACE_WIDTH = 4;
    static final int BASE_OFFSET = 1;

    ////Carga de la imagen que contiene las letras del alfabeto///////
    static Image fontImage = null;

    /**
     * Returns 1 when the image is loaded now or was already loaded, and 0 when loading fails. The
     * image is loaded only once.
     */
    public static int loadFont() {
        try {

            if (fontImage == null)
                fontImage = Image.createImage("/alfabeto.png");

        } catch (Exception e) {
            System.out.println("La imagen no se ha cargado...");
            return 0;
        }
        return 1;

    }

    ///////Metodo para dibujar textos/////////
    static void drawText(Graphics g, int x, int y, String text) {

        int len = text.length();
        int c;
        int finalX = x;
        boolean isSpace, accent;

        for (int i = 0; i < len; i++) {

            c = text.charAt(i);
            isSpace = false;
            accent = false;

            // Si el caracter es un espacio...
            if (c == ' ')
                isSpace = true;
                // Si el caracter es minuscula...
            else if (c >= 'a' && c <= 'z')
                c -= 'a';
                // Si el caracter es mayuscula...
            else if (c >= 'A' && c <= 'Z')
                c -= 'A';
                // Si el caracter es numero...
            else if (c >= '0' && c <= '9')
                c -= 20;
                // Si el caracter es simbolo...
            else if (c == '/') {
                // This consumes the character after '/', and the loop's i++ then skips past it.
                c = text.charAt(++i);

                if (c == '0')
                    c = 27;
                else if (c == '1')
                    c = 38;
                else if (c == '2')
                    c = 40;
                else if (c == '3')
                    c = 26;
                else if (c == '4')
                    c = 50;
                else if (c == '5')
                    c = 51;
                else if (c == '6')
                    c = 52;
                else if (c == '7')
                    c = 53;
                else if (c == '8')
                    c = 56;
                else if (c == '9')
                    c = 57;
                else if (c == 'c')
                    c = 58;  //cedilla
                else if (c == '-')
                    c = 58;
                else if (c == 39)
                    c = 60;
                else if (c == 'a') {
                    // An accented vowel is drawn 2 px higher and does not advance x, so the
                    // following letter is drawn under it. For example, "/ae" gives an accented e.
                    accent = true;
                    c = 61; //acento
                } else if (c == 'e') {
                    accent = true;
                    c = 62; //acento
                } else if (c == 'i') {
                    accent = true;
                    c = 63; //acento
                } else if (c == 'o') {
                    accent = true;
                    c = 64; //acento
                }
            }
            else if (c == '!')
                c = 39;
            else if (c == '?')
                c = 41;
            else if (c == '.')
                c = 42;
            else if (c == ',')
                c = 43;
            else if (c == '\'')
                c = 44;
            else if (c == ':')
                c = 45;
            else if (c == '-')
                c = 46;
            else if (c == '+')
                c = 47;
            else if (c == '(' || c == '[' || c == '{')
                c = 48;
            else if (c == ')' || c == ']' || c == '}')
                c = 49;
            else if (c == '*')
                c = 54; // asterisco
            else if (c == '#')
                c = 55;
            // Determinamos las coordenadas X e Y dentro de la fuente
            // para extraer el caracter actual
            int charX = (c % 14) * CHAR_WIDTH;
            int charY = (c / 14) * CHAR_HEIGHT;

            if (!isSpace) {
                // Este renglon sirve para colocar la acentuacion en su lugar
                int drawY = accent ? y - 2 : y;

                //Establecemos el clip del caracter
                g.setClip(finalX, drawY, CHAR_WIDTH, CHAR_HEIGHT);
                //Dibujamos el caracter en memoria
                g.drawImage(fontImage, finalX - charX, drawY - charY, 0);

                // Incrementamos la coordenada X para dibujar el siguiente
                // caracter; el acento se dibuja sobre el siguiente
                if (!accent) {
                    finalX = finalX + (CHAR_WIDTH + BASE_OFFSET);
                }

            } else {
                // A space advances 5 px, not SPACE_WIDTH.
                finalX = finalX + 5;
            } // if (!isSpace)
        } // for (int i = 0; i < len; i++)
    } // drawText

    static void drawAlignedText(Graphics g, int x, int y, String text,
                                byte alignType) {

        if (alignType == ALIGN_CENTER)
            drawText(g, x - (measureText(text) >> 1), y, text);
        else if (alignType == ALIGN_RIGHT)
            drawText(g, x - measureText(text), y, text);
        else if (alignType == ALIGN_LEFT)
            drawText(g, x, y, text);
    }

    /**
     * Each escape counts as one character and an accent escape as none. Spaces count 8 px here
     * although drawText advances them 5. Example: "Hi" gives 2*8-1 = 15.
     */
    public static int measureText(String text) {
        int skip = 0;
        int len = text.length();

        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            if (c == '/') {
                skip++;
                c = text.charAt(++i);
                if (c == 'a' || c == 'e' || c == 'i' || c == 'o') {
                    skip++;
                }
            }
        }
        return (len - skip) * (CHAR_WIDTH + BASE_OFFSET) - BASE_OFFSET;
    }

    public static int charWidth() {
        return CHAR_WIDTH;
    }

    public static int spaceWidth() {
        return SPACE_WIDTH;
    }

    public static int charHeight() {
        return CHAR_HEIGHT;
    }

    /**
     * loadFont must be called again before any further drawText.
     */
    static void releaseFont() {

        fontImage = null;
        System.gc();
    }

}
