/*
 * Keeps one menu position in static fields and draws the selected label through BitmapFont.
 * setState fixes the screen, item, option bits and language. moveSelection steps the item with
 * wrap-around inside the current screen's list. paint looks the label up and, on screen 2, appends
 * the ON/OFF flag or the language name before drawing it.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Shows one menu line at a time, taken from menuItems[language][screen][selectedIndex], centred at
 * arrowsX.
 */
public final class MenuStrings
{

    public MenuStrings()
    {
    }

    /**
     * No value is range-checked here; an out-of-range language, screen or item only fails at the
     * next lookup in paint or moveSelection.
     */
    public static void setState(int newX, int newY, int newWidth, int screenID, byte options, int item, byte lang)
    {
        arrowsX = newX;
        arrowsY = newY;
        screen = screenID;
        selectedIndex = item;
        optionsValue = options;
        language = lang;
    }

    public static void setOptions(byte options)
    {
        optionsValue = options;
    }

    public static void setLanguage(byte lang)
    {
        language = lang;
    }

    /**
     * direction 1 moves to the previous item and direction 0 to the next; any other value changes
     * nothing. Going back from minItem, or from below it, wraps to the last item, and going
     * forward from the last item wraps to minItem, so items before minItem are skipped once left.
     * Example: on screen 0 (7 items) with minItem 1, index 1 going back becomes 6.
     */
    public static void moveSelection(int direction, int minItem)
    {
        if(direction == 1)
        {
            if(selectedIndex > minItem)
            {
                selectedIndex--;
            }
            else
            {
                selectedIndex = menuItems[language][screen].length - 1;
            }
        }
        else
        if(direction == 0)
        {
            if(selectedIndex < menuItems[language][screen].length - 1)
            {
                selectedIndex++;
            }
            else
            {
                selectedIndex = minItem;
            }
        }
    }

    public static void paint(Graphics g)
    {
        // Requires language 0..6, screen 0..2 and selectedIndex within that screen's list.
        // Otherwise the lookup throws ArrayIndexOutOfBoundsException.
        String text = menuItems[language][screen][selectedIndex];
        if(screen == 2)
        {
            if(selectedIndex == 0)
            {
                // Bit 0 of optionsValue is the only option bit read here; it selects ON or OFF for
                // item 0 of screen 2.
                if((optionsValue & 1) > 0)
                {
                    text += ": ON";
                }
                else
                {
                    text += ": OFF";
                }
            }
            else
            if(selectedIndex == 1)
            {
                // languageNames is indexed by the same language value as menuItems, so both arrays
                // keep the same language order.
                text += ": " + languageNames[language];
            }
        }
        BitmapFont.drawAligned(g, arrowsX, arrowsY, text, (byte)0);
    }

    /**
     * The '/' sequences here are drawn by BitmapFont as special glyphs, not as a slash.
     */
    static final String languageNames[] = {
        "Castellano", "English", "Fran/cais", "Deutsch", "Italiano", "Catal/aa", "Euskara"
    };
    static int arrowsX;
    static int arrowsY;
    static int selectedIndex;
    static int screen;
    static byte language;
    /**
     * Indexed [language][screen][item]: 7 languages, each with screens of 7, 5 and 3 labels, and
     * moveSelection wraps on these lengths.
     */
    static final String menuItems[][][] = {
        {
            {
                "Cargar Juego", "Nuevo Juego", "Opciones", "Top Score", "Ayuda", "Cr/aeditos", "Salir"
            }, {
                "Continuar", "Opciones", "Ayuda", "Cr/aeditos", "Men/au"
            }, {
                "Sonido", "Idioma", "Atr/aas"
            }
        }, {
            {
                "Load Game", "New Game", "Options", "Top Score", "Help", "Credits", "Exit"
            }, {
                "Continue", "Options", "Help", "Credits", "Menu"
            }, {
                "Sound", "Language", "Back"
            }
        }, {
            {
                "Charger partie", "Nouveau partie", "Options", "Top Score", "Aide", "Cr/aedits", "Sortir"
            }, {
                "Continuer", "Options", "Aide", "Cr/aedits", "Menu"
            }, {
                "Son ", "Langue ", "Derri/eere"
            }
        }, {
            {
                "Spiel laden", "Neues Spiel", "Optionen", "Top Score", "Hilfe", "Credits", "Beenden"
            }, {
                "Weiter", "Optionen", "Hilfe", "Credits", "Menu"
            }, {
                "Audio", "Sprache", "zur/ouck"
            }
        }, {
            {
                "Caricare gioco", "Nuovo Gioco", "Ozioni", "Top Score", "Aiuto", "Crediti", "Uscire"
            }, {
                "Continuare", "Ozioni", "Aiuto", "Crediti", "Menu"
            }, {
                "Suono", "Lingua", "In dietro"
            }
        }, {
            {
                "Carregar joc", "Nou joc", "Opcions", "Top Score", "Ajuda", "Cr/eedits", "Sortir"
            }, {
                "Continuar", "Opcions", "Ajuda", "Cr/eedits", "Menu"
            }, {
                "so", "Idioma", "Tornar"
            }
        }, {
            {
                "Jokua kargatu", "Joku berria", "Aukerak", "Top Score", "Laguntza", "Kredituak", "Irten"
            }, {
                "Jarraitu", "Aukerak", "Laguntza", "Kredituak", "Menua"
            }, {
                "Soinua", "Hizkuntza", "Atzera"
            }
        }
    };
    static byte optionsValue;

}
