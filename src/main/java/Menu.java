/*
 * Keeps the menu's position, level, selection, language and option flags in static fields, so
 * every Menu instance shares one state. Localized labels are looked up in MENU_ITEMS by
 * [languageIndex][menuLevel][selectedIndex]. setMenu fills that state, moveSelection moves
 * selectedIndex with wrap-around inside the current level, and drawMenu draws only the selected
 * label, centred on originX, through FontRenderer. Labels containing '/' rely on
 * FontRenderer.drawText, which reads the character after '/' as a code for a special glyph instead
 * of drawing it.
 */
import javax.microedition.lcdui.Graphics;

public class Menu {                 //-----------------MENU PRINCIPAL-----------------------//

    static final byte MODE_ROOT = 0;
    static final byte MODE_SUB = 1;

    static final short POS_TOP = 0;
    static final short POS_MIDDLE = 1;
    static final short POS_BOTTOM = 2;

    static final byte SCREEN_MAIN = 0;
    static final byte SCREEN_LOAD = 1;
    static final byte SCREEN_NEW = 2;
    static final byte SCREEN_TOP = 3;
    static final byte SCREEN_HELP = 4;
    static final byte SCREEN_CREDITS = 5;
    static final byte SCREEN_MENU = 6;

    static final byte OPT_SOUND = 0;
    static final byte OPT_LANGUAGE = 1;
    static final byte OPT_BACK = 2;

    static final byte OPT_EXTRA = 3;
    static final byte OPT_MORE = 4;

    static final byte SUB_FIRST = 0;
    static final byte SUB_SECOND = 1;
    static final byte SUB_THIRD = 2;

    static final String OFF_SUFFIX = ": OFF";
    static final String ON_SUFFIX = ": ON";

    static final byte FLAG_SOUND = 1 << 0;

    static final byte FLAG_NONE = 0;
    static final byte FLAG_TOGGLE = 1;
    static final byte FLAG_ALT = 2;
    static final byte FLAG_PAIR = FLAG_TOGGLE | FLAG_ALT;
    static final byte FLAG_LAST = 4;

    /**
     * Listed in the same language order as the outer rows of MENU_ITEMS, so one languageIndex
     * picks both the labels and the name shown for the language option.
     */
    static final String LANGUAGE_NAMES[] = {
            "Castellano",
            "English",
            "Fran/cais",
            "Deutsch",
            "Italiano",
            "Catal/aa",
            "Euskara"
    };


    /**
     * Each language has three levels: level 0 with seven entries, level 1 with five, and level 2
     * with three, whose positions match OPT_SOUND, OPT_LANGUAGE and OPT_BACK.
     */
    static final String MENU_ITEMS[][][] = {
            {   // CAST

                    {"Cargar Juego", "Nuevo Juego", "Opciones", "Top Score", "Ayuda", "Cr/aeditos", "Salir"},
                    {"Continuar", "Opciones", "Ayuda", "Cr/aeditos", "Men/au"},
                    {"Sonido", "Idioma", "Atr/aas"}
            },
            {   // UK

                    {"Load Game", "New Game", "Options", "Top Score", "Help", "Credits", "Exit"},
                    {"Continue", "Options", "Help", "Credits", "Menu"},
                    {"Sound", "Language", "Back"}
            },
            {   // FRA

                    {"Charger partie", "Nouveau partie", "Options", "Top Score", "Aide", "Cr/aedits", "Sortir"},
                    {"Continuer", "Options", "Aide", "Cr/aedits", "Menu"},
                    {"Son ", "Langue ", "Derri/eere"}
            },
            {   // GER

                    {"Spiel laden", "Neues Spiel", "Optionen", "Top Score", "Hilfe", "Credits", "Beenden"},
                    {"Weiter", "Optionen", "Hilfe", "Credits", "Menu"},
                    {"Audio", "Sprache", "zur/ouck"}
            },
            {   // ITA

                    {"Caricare gioco", "Nuovo Gioco", "Ozioni", "Top Score", "Aiuto", "Crediti", "Uscire"},
                    {"Continuare", "Ozioni", "Aiuto", "Crediti", "Menu"},
                    {"Suono", "Lingua", "In dietro"}
            },
            {   // CAT

                    {"Carregar joc", "Nou joc", "Opcions", "Top Score", "Ajuda", "Cr/eedits", "Sortir"},
                    {"Continuar", "Opcions", "Ajuda", "Cr/eedits", "Menu"},
                    {"so", "Idioma", "Tornar"}
            },
            {   // BAS

                    {"Jokua kargatu", "Joku berria", "Aukerak", "Top Score", "Laguntza", "Kredituak", "Irten"},
                    {"Jarraitu", "Aukerak", "Laguntza", "Kredituak", "Menua"},
                    {"Soinua", "Hizkuntza", "Atzera"}
            }
    };


    static int originX;
    static int originY;
    static int lineSpacing;
    static int selectedIndex;
    static int menuLevel;
    static int itemLimit;
    static byte optionFlags;
    static byte flags;
    static byte languageIndex;

    /**
     * Although this is called on an instance, every assignment writes a static field, so the last
     * call configures all menus; languageIndex must be 0 to 6 and menuLevel 0 to 2 to index
     * MENU_ITEMS.
     */
    public void setMenu(int x, int y, int lineHeight, int menuLevel,
                        byte optionFlags, byte flags, int selectedIndex, byte languageIndex) {
        originX = x;
        originY = y;
        Menu.lineSpacing = lineHeight;
        this.menuLevel = menuLevel;
        this.selectedIndex = selectedIndex;
        this.optionFlags = optionFlags;
        this.flags = flags;
        this.languageIndex = languageIndex;
    }

    public void setOptionFlags(byte flags) {
        this.optionFlags = flags;
    }

    public void setLanguage(byte languageIndex) {
        this.languageIndex = languageIndex;
    }


    // direction 1: opcion anterior, 0: opcion siguiente (ambas dan la vuelta)
    public void moveSelection(final int direction, final int menuRootSize) {

        // Direction 1 steps back unless selectedIndex is already at or below menuRootSize, in
        // which case it jumps to the last entry; direction 0 steps forward and wraps to
        // menuRootSize. For level 2 with menuRootSize 0, moving back from 0 gives 2 and moving
        // forward from 2 gives 0. Any other direction leaves the selection unchanged.
        if (direction == 1) {
            if (selectedIndex > menuRootSize)
                selectedIndex--;
            else
                selectedIndex = MENU_ITEMS[languageIndex][menuLevel].length - 1;
        } else if (direction == 0) {
            if (selectedIndex < MENU_ITEMS[languageIndex][menuLevel].length - 1)
                selectedIndex++;
            else
                selectedIndex = menuRootSize;
        }
    }


    public void drawMenu(final Graphics g) {

        String text = MENU_ITEMS[languageIndex][menuLevel][selectedIndex];

        // Menu de opciones: sonido e idioma muestran su valor actual
        if (menuLevel == 2) {

            // On level 2, index 0 shows the sound state from the FLAG_SOUND bit of optionFlags, so
            // flags 1 give "Sound: ON" in English, and index 1 adds the current language name; the
            // back entry is shown bare.
            if (selectedIndex == 0) {

                if ((optionFlags & FLAG_SOUND) > 0)
                    text += ON_SUFFIX;

                else
                    text += OFF_SUFFIX;
            } else if (selectedIndex == 1) {
                text += ": " + LANGUAGE_NAMES[languageIndex];
            }

        }

        FontRenderer.drawAlignedText(g, originX, originY, text,
                FontRenderer.ALIGN_CENTER);
    } // drawMenu
}  //-----------------MENU PRINCIPAL-----------------------//
