/*
 * Runs a sheep-catching game on a 176 x 208 full-screen canvas. A separate thread steps a state
 * machine held in static fields (state, subState, savedState) about every 85 ms and then asks for
 * a repaint, and paint draws whatever the current state shows. The key callbacks only record bits
 * in keyMask and set keyPending, which the loop reads and clears. In play the ship is steered
 * through accelerate, friction and clampPlayer, its beam lifts sheep and bulls found near its tip,
 * meteors cross the screen and cost energy, and delivering a stage's sheep leads to the next of
 * four stages per world. Settings and five high scores live in one record of a record store, read
 * at start-up and rewritten whenever they change.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Nearly all game data is static, so the update and draw helpers are static and act on one shared
 * game; the constructor, run, paint and the key callbacks are the instance entry points.
 */
public final class GameScreen extends FullCanvas implements Runnable {

    /**
     * Energy cell colours indexed by remaining energy 0 to 5. Index 0 is also the colour of an
     * empty cell, so energy must stay within 0..5 for drawHud.
     */
    static final int[] barColors = {
        0x333333, 0xff0000, 0xffaa00, 0xffff00, 0xaaff00, 0x00ff00
    };
    /**
     * Screen positions (x, y) for centred text lines; rows 0 to 3 hold the four end-screen lines
     * drawn by drawEndScreen, and x 88 is half of the 176 px screen width.
     */
    static final short[][] textPositions = {
        {88, 57}, {88, 72}, {88, 82}, {88, 97},
        {88, 32}, {88, 42}, {88, 57}, {88, 67},
        {88, 87}, {88, 97}, {88, 117}, {88, 127},
    };
    /**
     * Seeded from the clock, so each run differs; the random helpers below all draw from this one
     * generator, so an extra call anywhere shifts every later result.
     */
    static Random random = new Random(System.currentTimeMillis());
    /**
     * Set at the start of paint; the static draw helpers draw through it, so they are meant to run
     * from inside paint.
     */
    static Graphics graphics;
    private Thread gameThread;
    /**
     * Set by the quit menu item or by a key on an error screen; run then leaves its loop and
     * destroys the application.
     */
    static boolean quitRequested;
    /**
     * Makes a paint that starts while another one is still drawing return at once without drawing
     * anything.
     */
    volatile boolean painting;
    /**
     * Set by hideNotify; after the next frame run clears keyMask, so keys that were down when the
     * canvas was covered do not stay pressed.
     */
    static boolean wasHidden;
    /**
     * State codes used by run and paint: 0 play, 1, 2 and 30 logo screens, 3 loading, 4 main menu,
     * 5 pause menu, 6 options, 7 world select, 8 high scores, 9 help, 10 credits, 11 game over, 12
     * end screen, 13 stage intro, 20 memory error, 21 record store error.
     */
    static byte state;
    /**
     * The state before the last setState call; restoreState goes back just this one step, which is
     * how options, help and credits return to the menu that opened them.
     */
    static byte savedState;
    /**
     * Step within the current state: the play phase in state 0 (0 playing, 1 dropping in, 2
     * leaving), the intro step in state 13, the loading step in state 3 and the page in state 9.
     */
    static byte subState;
    /**
     * Counts frames 0 to 5; the soft key marks are offset by animTick >> 1, so they shift 0, 0, 1,
     * 1, 2, 2 px and repeat.
     */
    static byte animTick;
    static MenuStrings menu;
    static TextPager messageBox;
    static BitmapFont textRenderer;
    static ProgressBar loadingBar;
    /**
     * Index into the text tables, in the order they list their languages: 0 Spanish, 1 English, 2
     * French, 3 German, 4 Italian, 5 Catalan, 6 Basque.
     */
    static byte language;
    static RecordStore recordStore;
    /**
     * The first main menu item the cursor can reach: 1 until a world is cleared, then 0 (Load Game).
     */
    static byte firstMenuItem;
    /**
     * 1 when sounds are on; the callers test it before calling playSound.
     */
    static byte soundEnabled;
    static byte fxEnabled;
    /**
     * Set by keyPressed; the loop reads it as "a key was pressed", and clearInput resets it once
     * keyMask has gone back to 0.
     */
    static boolean keyPending;
    /**
     * Bits: 0x1 key 0, 0x2 key 1, 0x4 key 2, 0x8 key 3, 0x10 key 4, 0x20 key 6, 0x40 key 7, 0x80
     * key 8, 0x100 key 9, 0x200 key 5, 0x400 star, 0x800 pound, 0x4000 code -7, 0x8000 code -6,
     * 0x40000 code -10, 0x80000 code -11; codes -1 to -5 share the bits of keys 2, 8, 4, 6 and 5.
     */
    static int keyMask;
    /**
     * Start of the last frame; run starts the next one once 85 ms have passed since this.
     */
    static long lastFrameTime;
    /**
     * Start time of the current logo screen, compared with 1500 ms and 3000 ms.
     */
    static long stateTimer;
    /**
     * When the stage intro began; the world title stays up for 1500 ms after it.
     */
    static long introTime;
    /**
     * Time of the last ship animation step; animateShip steps at most once per 100 ms, apart from
     * the 85 ms frame.
     */
    static long animTime;
    /**
     * Time of the last can animation step, also at most once per 100 ms.
     */
    static long canAnimTime;
    /**
     * World index 0 to 5 into worldNames, layoutTable, objectEnabled and Walker.frameTable; with
     * stage it forms idx = stage + level * 4 into levelParams, worldColors and layoutObjects, so
     * level 2 stage 1 reads row 9.
     */
    static byte level;
    /**
     * Stage 0 to 3 within the world; nextStage wraps it to 0 and moves on to the next world after
     * stage 3.
     */
    static byte stage;
    /**
     * Cursor on the world select screen: 0 to 4, or 0 to 5 once mode is 1.
     */
    static byte selectedIndex;
    /**
     * Set when energy reaches 0: no fresh shots replace finished ones, checkRescue stops running
     * and updateExplosion plays the ship's explosion.
     */
    static boolean roundEnded;
    /**
     * True for the last world: delivered sheep and fallen bulls come back in at the screen edges,
     * checkRescue is skipped so the stage does not end by catching sheep, any combo of three or
     * more launches the can, meteors use set 0 and the intro shows no stage number.
     */
    static boolean bossPhase;
    /**
     * Frame counter for the picture on help pages 4 to 6, set back to 0 when the page changes.
     */
    static byte animIndex;
    /**
     * Raised by nextStage to the world just finished and kept in the config; world buttons up to
     * unlockedLevel + 1 can be started, so with the default 0 worlds 0 and 1 are open.
     */
    static byte unlockedLevel;
    /**
     * Set to 1 after the last regular world is cleared; world select then offers a sixth button,
     * index 5.
     */
    static byte mode;
    static byte extraFlag;
    /**
     * True while the player types a name for a new high score in state 8.
     */
    static boolean nameEntry;
    /**
     * Row 0 to 4 that the new score takes in the high score table, or -1 when the score does not
     * qualify.
     */
    static int newScoreSlot;
    /**
     * 0 to 9 select a letter and 10 is the OK field; moveNameCursor wraps between the two ends.
     */
    static byte nameCursor;
    /**
     * Ten alphabet indexes for the name being typed, plus a trailing -1; index 0 is "A" and 37 is
     * the space, so a fresh entry reads "A" followed by nine spaces.
     */
    static final byte[] nameChars = {
        0, 37, 37, 37, 37, 37, 37, 37, 37, 37, -1
    };
    /**
     * 38 characters, indexes 0 to 37, which changeNameChar cycles through in both directions.
     */
    static final String[] alphabet = {
        "A", "B", "C", "D",
        "E", "F", "G", "H",
        "I", "J", "K", "L",
        "M", "N", "O", "P",
        "Q", "R", "S", "T",
        "U", "V", "X", "Y",
        "Z", "0", "1", "2",
        "3", "4", "5", "6",
        "7", "8", "9", "-",
        ".", " "
    };
    /**
     * Visibility phase of the blinking entry: shown for 500 ms, hidden for 250 ms, switched by
     * blinkUpdate.
     */
    static boolean blinkOn;
    static long blinkStart;
    static short playerX;
    static short playerY;
    /**
     * Ship position when the pause menu opened; resuming from pause puts the ship back there.
     */
    static short savedX;
    static short savedY;
    /**
     * Column of the 27 px wide ship frame: 0 to 3 the idle animation, 4 moving right, 5 moving
     * left.
     */
    static byte shipFrame;
    /**
     * Index into wobbleOffsets for the idle bob, 0 to 7.
     */
    static byte wobbleStep;
    /**
     * The eight offsets add up to 0, so one full cycle returns the ship to the height it started
     * at.
     */
    static byte[] wobbleOffsets = {
        -1, 0, -1, 0, 1, 0, 1, 0
    };
    /**
     * 0 none, 1 left, 2 right; moveDirY uses 1 for up and 2 for down.
     */
    static short moveDirX;
    static short moveDirY;
    /**
     * Pixels per frame; accelerate keeps steered speed within -6..6, while a meteor hit sets velX
     * to 9 or -9.
     */
    static short velX;
    static short velY;
    /**
     * Energy 0 to 5, one HUD cell per point; reaching 0 ends the round.
     */
    static short energy;
    /**
     * Capped at 999999 by addScore.
     */
    static int score;
    /**
     * Five burst counters for the ship's explosion: -1 when idle, otherwise 0 to 12 in steps of 2.
     */
    static byte[] explosionFrames;
    /**
     * -1 when no explosion runs; otherwise the highest burst index that has started.
     */
    static byte explodeStep;
    static boolean comboActive;
    /**
     * Frames the combo banner has been shown; the banner goes off when this passes 18.
     */
    static byte comboTimer;
    /**
     * Sheep delivered during the current updateSheeps call, which decides between the single catch
     * and the combo.
     */
    static int caughtCount;
    /**
     * Sheep count shown in the combo banner.
     */
    static int comboCount;
    /**
     * True while the bonus can crosses the screen.
     */
    static boolean canActive;
    static short canX;
    static short canY;
    /**
     * 2 or -2 px per frame, set by resetCan.
     */
    static short canVelX;
    /**
     * Set when the can is handed out outside the boss phase, so a regular stage gives at most one
     * can.
     */
    static boolean canGiven;
    /**
     * Image column of the can for each of the eight ticks counted in canFrame, so each column
     * holds for two 100 ms ticks.
     */
    static byte[] canFrames = {
        0, 0, 1, 1, 0, 0, 2, 2
    };
    /**
     * Index 0 to 7 into canFrames.
     */
    static byte canFrame;
    /**
     * Beam length in px, 9 at rest and up to 64; the beam tip is at playerY + tractorLength.
     */
    static short tractorLength;
    /**
     * +6 while extending, -6 while retracting, 0 when the beam is off.
     */
    static short tractorVel;
    static boolean tractorOn;
    /**
     * x is the horizontal centre and y the vertical position, compared with playerX and playerY.
     */
    static SpriteAnimation[] sheeps;
    /**
     * x and y are the same positions as for sheep. A gone bull has fallen off the bottom and is no
     * longer updated or drawn.
     */
    static SimpleAnimation[] bulls;
    /**
     * Back-to-front draw list of {type, index} pairs, type 0 for a sheep and 1 for a bull.
     */
    static byte[][] drawOrder;
    /**
     * For shots, stepSize counts the frames left to the target; it is
     * 0 once the shot has arrived or hit the ship. minX, minY is the current centre and maxX, maxY
     * the target.
     */
    static Walker[] shots;
    /**
     * Bubble offset from bubbleParams[0] and bubbleParams[1]; only level 3 updates and draws
     * bubbles.
     */
    static short bubbleX;
    static short bubbleY;
    /**
     * Bubble frame 0 up to bubbleParams[6]; drawBubbles shows picture column bubbleFrame >> 1.
     */
    static short bubbleFrame;
    static boolean bubbleActive;
    /**
     * When the last bubble ended; updateBubble starts the next one 3000 ms later.
     */
    static long bubbleStart;

    /**
     * Sprite sizes and offsets, set by initConstants before any update or drawing uses them.
     */
    static int sheepHalfWidth;
    static int sheepYOffset;
    static int sheepSpacing;
    static int shipHalfWidth;
    static int shipHalfHeight;
    static int bullHalfWidth;
    static int bullYOffset;
    static int bullSpacing;
    static int grabRange;
    static int canHalfWidth;
    static int canHalfHeight;
    static int canInsetX;
    static int canInsetY;
    static int comboXOffset;
    static int comboYOffset;
    static int splashHalf;

    /**
     * Spawn box for sheep and bulls, derived from the sizes in initConstants.
     */
    static int minX;
    static int maxX;
    static int minY;
    static int maxY;

    /**
     * Images stay null until loaded; the load helpers keep an image that is already there, and the
     * unload helpers drop the reference so it can be collected.
     */
    static Image logoA;
    static Image logoB;
    static Image logoC;
    static Image coverImage;
    static Image ufoImage;
    static Image hookImage;
    static Image sheepImage;
    static Image bullImage;
    static Image canImage;
    static Image meteorImage;
    static Image splashImage;
    static Image comboImage;
    static Image earthImage;
    static Image menuButtonImage;
    static Image levelBanner;
    static Image buttonsImage;
    static Image gameOverImage;
    static Image bubblesImage;
    /**
     * levelTiles holds the current world's layout pictures; objectImages holds one picture per
     * object type, null for types the world does not load.
     */
    static Image[] levelTiles;
    static Image[] objectImages;

    /**
     * Eight help pages per language, shown one per help subState 0 to 7.
     */
    static final String[][] messages = {
        // Español
        { "Captura con tu OVNI todas las ovejas que puedas. /1Solo as/ai salvar/aas tu planeta!",
          "Para abducir ovejas usa la tecla 5 o acci/aon. Para moverte usa 2, 4, 6, 8 o las flechas.",
          "Cuantas mas ovejas recojas mayor sera la recompensa.",
          "Evita los toros, pesan mucho y si los atrapas te mover/aas mas despacio.",
          "Cuidado con los proyectiles, /1que si te dan te chafan!",
          "Esta barra indica la energ/aia que le queda a tu OVNI.",
          "Si pillas el coraz/aon recuperas energ/aia.",
          "~~~~~~~~~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~~~~~~~~~ /1A por ellas!"},
        // English
        { "Grab with your UFO all the sheep you can. That/'s your only way to save your planet!",
          "To grab the sheep use key 5 or action. For moving use 2, 4, 6, 8 or the arrows.",
          "The more sheep you capture, the bigger the reward.",
          "Avoid the bulls. They are heavy and when you capture them you will slowly.",
          "Be careful with the projectiles, if they touch you, they destroy you!",
          "This bar shows the energy remaining in your UFO.",
          "If you get the heart you/'ll recover energy.",
          "~~~~~~~~~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~~~~~~~~~ Go, catch them all!"},
        // Français
        { "Prenez avec votre OVNI tous les moutons que possible. Vous sauverez ainsi votre plan/eete !",
          "Pour l/'abduction des moutons employer la touche 5 ou action. Pour bouger utiliser 2, 4, 6, 8 ou les fl/aech/aees.",
          "Aussi de moutons vous prenez, majeur sera le prix.",
          "aEvitez les taureaux, ils pr/eesent beaucoup et si vous les attrapez, bougerez plus lentement.",
          "Attention aux projectiles: s/'ils font blanc en vous vous /aecrasent!",
          "Cette barre indique l/'energie qui lui reste /ea ta votre OVNI.",
          "Si vous rattrapez le coeur, recup/aererez de l/'energie.",
          "~~~~~~~~~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~~~~~~~~~ /eA \u00f1a charge!"},
        // German
        { "Fang mit deinem UFO alle Schafe ide du kriegen kannst. Nur so rettest du deinen Planeten!",
          "Entferne schafe mit der Taste 5 oder Aktion. Zum bewegen nutze Tasten 2, 4, 6, 8 oder die Pfeile.",
          "Um so mehr Schafe du aufnimmst, um so h/ooher its die Behlonung.",
          "Vermeide die Stiere, sie sind zu schwer und wenn du sie f/oangast bew egst du dich langsamer.",
          "Vorsicht vor den Geschossen. Treffen sie dich, zerquest-schen sie dich!",
          "Diese Zeile zeigt dir wieviel Energie du noch hast in deinem UFO",
          "Triffst du das Herz, bekommst du Energie zur/ouck",
          "~~~~~~~~~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~~~~~~~~~ Auf, Fang sie Alle!"},
        // Italiano
        { "Cattura con il tuo OVNI tutte le pecore che puoi. Solamente cosi salverai il tuo pianeta!",
          "Per prendere pecore, usa il tasto 5 o azione. Per muoverti usa 2, 4, 6, 8 o le frecce.",
          "Pi/eu pecore raccolte, pi/eu grande la ricompensa.",
          "Evita i tori, pesano troppo e se li prendi ti muoverai pi\u00f9 lentamente.",
          "Attento con i missili, se ti prendono ti distruggono.",
          "Questa barra indica l'energia che li rimane al tuo OVNI.",
          "Se prendi il cuore riprenderai anche l'energia.",
          "~~~~~~~~~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~~~~~~~~~ Prendile!!"},
        // Català
        { "Captura amb el teu OVNI totes les ovelles que puguis. /aes l'/aunica manera de salvar el planeta!",
          "Per abduir ovelles usa la tecla 5 o acci/ao. Per moure't usa 2, 4, 6, 8 o les fletxes.",
          "Quantes mes ovelles recullis major ser\u00e0 la recompensa.",
          "Evita els toros, s/aon molt pesats i si els atrapes, et mour\u00e0s m/aes poc a poc.",
          "Ves en compte amb els projectils. Si et colpegen t'esclafen! ",
          "Aquesta barra t'indica la energia que li queda al teu OVNI.",
          "Si reculls el cor recuperes energia.",
          "~~~~~~~~~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~~~~~~~~~ A per elles!"},
        // Euskara
        { "Zure OHEaren bidez ahalik eta ardi gehien gorde itzazu. Zure planeta salbatzeko era bakarra da!",
          "Ardiak hartzeko 5 edo akzio botoia aukeratu. Mugitzeko erabil izazu 2, 4, 6, 8 edo geziak",
          "Gero eta ardi gehiago harrapatu handiagoa izango da saria",
          "Zezenak saihestu, oso astunak dira eta harrapatuz gero mantsoago mugituko zara",
          "Kontuz jaurtigaiekin,emanez gero suntsituko zaituzte !",
          "Barra honek zure OHEari geratzen zaion energia adierazten du ",
          "Bihotza harrapatuz gero energia berreskuratuko duzu ",
          "~~~~~~~~~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~~~~~~~~~ ~~~~~~~~~~~~~~~~~~~~~~~ Ardien bila!"}
    };
    /**
     * Eight lines per language, placed by drawCredits at textPositions rows 4 to 11.
     */
    static final String[][] credits = {
        /*Español*/
        {"Imagen gr/aafica:", "/0 Pixelgrass 2005", "Idea y desarrollo:", "/0 Moonfold 2005", "www.pixelgrass.example", "www.moonfold.example", "Todos los derechos", "reservados"},
        // Inglés
        {"Graphic Design:", "/0 Pixelgrass 2005", "Development:", "/0 Moonfold 2005", "www.pixelgrass.example", "www.moonfold.example", "", "All rights reserved"},
        //Francés
        {"Graphisme :", "/0 Pixelgrass 2005", "D/aeveloppement :", "/0 Moonfold 2005", "www.pixelgrass.example", "www.moonfold.example", "Tous droits", "r/aeserv/aes"},
        //Alemán
        {"Graphic Bilder:", "/0 Pixelgrass 2005", "Herstellung:", "/0 Moonfold 2005", "www.pixelgrass.example", "www.moonfold.example", "Alle rechte", "vorbehalten"},
        // Italiano
        {"Immagine grafica:", "/0 Pixelgrass 2005", "Idea e suiloppo:", "/0 Moonfold 2005", "www.pixelgrass.example", "www.moonfold.example", "Tutti i diritti", "reservati."},
        //Catalan
        {"Imatge grafica:", "/0 Pixelgrass 2005", "Desenvolupament:", "/0 Moonfold 2005", "www.pixelgrass.example", "www.moonfold.example", "Tots els drets", "reservats."},
        //Euskara
        {"Irudi grafikoak:", "/0 Pixelgrass 2005", "Ideia eta garapena:", "/0 Moonfold 2005", "www.pixelgrass.example", "www.moonfold.example", "Eskubide guztiak", "erreserbaturik"},
    };
    static final String[][] errorTexts = {
        {"ERROR!", "Error cr/aitico.", "Reinstale el juego.", "No hay suficiente memoria"},
        {"ERROR!", "Critical error.", "Reinstall the game.", "Memory error."},
        {"Erreur!", "Erreur grave.", "r/aeinstaller jeu", "erreur m/aemoire"},
        {"FEHLER!", "schwerwiegender Fehler.", "Starte das Spiel neu.", "Es gibt nicht genug Speicherplatz."},
        {"Errore!", "Errore grave.", "Riinstallare il gioco.", "Non c/'/ee Memoria sufficente."},
        {"ERROR!", "Error cr/aitic.", "Reinstalli el joc.", "Falta memoria."},
        {"ERROREA!", "Errore larria.", "Jokua berriro instalatu.", "Memoria falta."},
    };
    /**
     * One name per level, shown in the HUD, in the stage intro and on the world select buttons of
     * open worlds.
     */
    static final String[] worldNames = {
        // comunes para todos los idiomas
        "Natur", "Arizona", "Himalaya", "Abyss", "Krakatoa", "Panic!!!"
    };
    /**
     * Four lines per language, drawn at textPositions rows 0 to 3.
     */
    static final String[][] endTexts = {
        /*Español*/
        { "Enhorabuena!!!", "Has repoblado tu planeta", "de ovejas.", "BEEEEEEEEEEEEEEEEH!" },
        /*Inglés*/
        { "Congratulations!!!", "You have repopulate your", "planet with sheep.", "BEEEEEEEEEEEEEEEEH!" },
        /*Francés*/
        { "F/aelicitations !", "tu as repeupl/ae ta", "plan/eete de Brebis", "M/ie/ie/ie/ie/ie/ie/ieeeeeee !" },
        /*Alemán*/
        { "Gl/ouckwunsch!!!", "Du hast dein Planet mit", "Schafe wiederbev/oolkert", "BEEEEEEEEEEEEEEEEH!" },
        /*Italiano*/
        { "Complimenti!!!", "Hai ripopolato il tuo", "pianeta di pecore.", "BEEEEEEEEEEEEEEEEH!" },
        /*Catalá*/
        { "Enhorabona!!!", "Has repoblat el teu", "planeta d/'ovelles!", "BEEEEEEEEEEEEEEEEH!" },
        /*Euskara*/
        { "Zorionak!!!", "Zure planeta ardiz", "birpopulatu duzu.", "MEEEEEEEEEEEEEEEEH!" },
    };
    /**
     * One row per idx = stage + level * 4: sheep count, bull count, meteor count and the most
     * meteors in flight at once. Level 2 stage 1 is row 9, {9, 2, 4, 4}; row 20 serves the last
     * world.
     */
    static final byte[][] levelParams = {
        {
            4, // ovejas nº
            0, // toros nº
            2, // disparos nº
            2 // disparos max en pantalla
        },
        {
            5, 0, 3, 2
        },
        {
            6, 0, 4, 3
        },
        {
            7, 0, 5, 3
        },
        {
            6, 1, 4, 4
        },
        {
            7, 1, 5, 4
        },
        {
            8, 1, 5, 5
        },
        {
            9, 1, 6, 5
        },
        {
            8, 2, 3, 3
        },
        {
            9, 2, 4, 4
        },
        {
            10, 2, 5, 4
        },
        {
            11, 2, 6, 5
        },
        {
            10, 3, 5, 5
        },
        {
            11, 3, 6, 6
        },
        {
            12, 3, 7, 6
        },
        {
            13, 3, 8, 6
        },
        {
            12, 4, 5, 5
        },
        {
            13, 4, 6, 5
        },
        {
            14, 4, 6, 6
        },
        {
            15, 4, 7, 6
        },
        {
            12, 3, 6, 6
        },
    };
    /**
     * drawLayout and loadLevelTiles read the row for the current level; level 4, for example,
     * draws three tiles at (0, 94), (37, 86) and (94, 87).
     */
    static final int[][] layoutTable = {
        { 1, 0, 95 }, // level tiles: the count, then x, y pairs
        { 4, 0, 94, 34, 81, 46, 92, 121, 89 },
        { 4, 0, 94, 32, 85, 85, 81, 150, 89 },
        { 5, 0, 94, 2, 89, 67, 93, 110, 77, 149, 91 },
        { 3, 0, 94, 37, 86, 94, 87 },
        { 1, 0, 127 }
    };
    /**
     * Bubble data: [0] and [1] origin, [2] and [3] frame width and height, [5] pixels the bubble
     * rises per update, [6] last frame. With 2 px and frame 12, a bubble rises for 13 updates, 26
     * px in all.
     */
    static final int[] bubbleParams = {
        65, 57, 10, 37, 0, 2, 12
    };
    /**
     * Per level, which of the four object pictures, obj0 to obj3, loadObjects loads.
     */
    static final byte[][] objectEnabled = {
        {
            1, 1, 1, 1
        },
        {
            1, 1, 1, 1
        },
        {
            0, 1, 1, 0
        },
        {
            0, 0, 0, 0
        },
        {
            1, 1, 1, 0
        },
        {
            1, 0, 0, 0
        }
    };
    /**
     * Per idx: a count, then four numbers per object: type (index into objectImages and
     * objectClips), clip index, x and y. Row 2, {1, 3, 0, 127, 87}, places clip 0 of type 3 at
     * (127, 87).
     */
    static final int[][] layoutObjects = {
        {4, 1, 2, 27, 47, 1, 4, 70, 57, 1, 3, 108, 30, 3, 0, 2, 92},
        {2, 1, 1, 17, 34, 1, 3, 133, 19},
        {1, 3, 0, 127, 87},
        {5, 0, 0, 14, 49, 0, 1, 92, 64, 0, 1, 152, 47, 0, 2, 122, 29, 2, 0, 65, 15},
        {1, 3, 0, 12, 28},
        {0},
        {1, 3, 0, 137, 57},
        {4, 0, 0, 132, 45, 0, 1, 17, 40, 0, 2, 105, 11, 0, 2, 68, 69},
        {0},
        {1, 1, 3, 6, 41},
        {2, 1, 1, -20, 37, 1, 3, 135, 27},
        {1, 2, 0, 118, 39},
        {0},
        {0},
        {0},
        {0},
        {0},
        {2, 1, 0, 22, 34, 1, 0, 107, 16},
        {0},
        {6, 0, 1, 7, 60, 0, 1, 87, 13, 0, 1, 127, 44, 0, 2, 71, 50, 0, 2, 151, 30, 2, 0, 30, 30},
        {6, 0, 1, 37, 17, 0, 1, 74, 49, 0, 1, 119, 20, 0, 1, 137, 77, 0, 1, 21, 84, 0, 1, 33, 52}
    };
    /**
     * Per object type, sub-rectangles {x, y, width, height} cut from that type's picture.
     */
    static final int[][][] objectClips = {
        {
            {0, 0, 24, 22},
            {24, 0, 14, 13},
            {38, 0, 14, 13}
        },
        {
            {0, 0, 36, 26},
            {36, 0, 52, 18},
            {57, 18, 21, 10},
            {0, 26, 57, 21},
            {57, 28, 32, 15}
        },
        {
            {0, 0, 17, 26}
        },
        {
            {0, 0, 26, 25}
        }
    };
    /**
     * Per idx, the sky colour and the ground colour as 0xRRGGBB integers written in decimal.
     */
    static final int[][] worldColors = {
        {16252291, 4879872}, {7271633, 4878592}, {16763904, 4873216}, {102, 4870656},
        {16775482, 15790978}, {11593727, 13408563}, {16761198, 9924864}, {2634830, 10253132},
        {11924444, 16777163}, {9817343, 12512507}, {6050512, 8761851}, {197968, 7702004},
        {5561000, 29155}, {6737356, 26316}, {5463770, 23736}, {3342489, 21930},
        {16777011, 8295478}, {10287329, 6715181}, {16763955, 5069091}, {3631764, 3818266},
        {102, 10190084}
    };

    /**
     * Default table, highest score first; readConfig overwrites it with the stored scores.
     */
    static final int[] highScores = {2000, 1500, 1000, 500, 250};
    /**
     * Names padded to ten characters, the field width writeConfig stores.
     */
    static final String[] highScoreNames = {"Oveja     ", "Toro      ", "Ovni      ", "Bidon     ", "Pastor    "};
    /**
     * Sound data handed unchanged to the Sound constructor in loadSounds, which puts each table
     * into one slot of sounds.
     */
    static byte[] sfxIntro = {
        0x02, 0x4a, 0x3a, (byte) 0x80, 0x40, 0x04, (byte) 0xf7, (byte) 0xe3, (byte) 0x89, (byte) 0xc0, (byte) 0xac, 0x0b, (byte) 0xc0, (byte) 0xcc, 0x0d, 0x40,
        (byte) 0xcc, 0x0b, (byte) 0xc0, (byte) 0xac, 0x09, (byte) 0xc0, (byte) 0xb4, 0x0a, (byte) 0xc0, (byte) 0xc4, 0x0d, 0x40, (byte) 0xb4, 0x0a, 0x40,
        (byte) 0xc4, 0x0a, (byte) 0xc0, (byte) 0xbc, 0x0c, (byte) 0xc0, (byte) 0xd4, 0x0c, (byte) 0xc0, (byte) 0xbc, 0x0a, (byte) 0xc0, (byte) 0x9c, 0x0b,
        0x40, (byte) 0xac, 0x0c, 0x40, (byte) 0xd4, 0x0b, 0x40, (byte) 0xa4, 0x0c, 0x40, (byte) 0x84, 0x0e, 0x44, (byte) 0x82, 0x0e, 0x44,
        (byte) 0x82, 0x0e, 0x30, 0x00
    };
    static byte[] sfxGrab = {
        0x02, 0x4a, 0x3a, (byte) 0x80, 0x40, 0x02, (byte) 0xf7, (byte) 0xe3, (byte) 0x92, 0x45, (byte) 0x85, 0x58, 0x61, (byte) 0x8a, 0x22, (byte) 0x82, 0x14, 0x49, 0x1a, (byte) 0x95,
        (byte) 0xa9, (byte) 0x8a, (byte) 0xa8, (byte) 0x8d, 0x48, 0x50, (byte) 0x85, 0x12, 0x46, (byte) 0xa5, 0x6a, 0x62, (byte) 0xaa, 0x23, 0x50, 0x00
    };
    static byte[] sfxDrop = {
        0x02, 0x4a, 0x3a, (byte) 0x80, 0x40, 0x03, 0x77, (byte) 0xe3, (byte) 0x94, 0x62, (byte) 0xa5, 0x6a, 0x46, (byte) 0xa4, (byte) 0xea, (byte) 0x92, 0x14, 0x21, 0x43, 0x55,
        0x2d, 0x52, 0x75, 0x2b, 0x52, 0x30, 0x21, 0x05, 0x18, (byte) 0x89, 0x08, 0x10, (byte) 0xa2, 0x4c, 0x44, (byte) 0x85, 0x12, 0x6d, 0x04, 0x28,
        0x55, 0x00, 0x00
    };
    static byte[] sfxBleat = {
        0x02, 0x4a, 0x3a, (byte) 0x80, 0x40, 0x03, 0x17, (byte) 0xe3, (byte) 0x92, 0x46, (byte) 0xa5, 0x6a, 0x62, (byte) 0xaa, 0x23, 0x52, 0x10, 0x49, (byte) 0x8a, (byte) 0x9c,
        (byte) 0xaa, (byte) 0x88, (byte) 0xd4, (byte) 0xad, 0x48, 0x41, 0x44, 0x6a, 0x56, (byte) 0xa6, 0x2a, (byte) 0xb2, 0x30, 0x23, 0x02, 0x30, 0x00
    };
    static byte[] sfxHit = {
        0x02, 0x4a, 0x3a, (byte) 0x80, 0x40, 0x01, 0x17, (byte) 0xe3, (byte) 0x92, 0x46, (byte) 0xa5, 0x6a, 0x62, (byte) 0xaa, 0x23, 0x50, 0x00
    };
    static byte[] sfxCombo = {
        0x02, 0x4a, 0x3a, (byte) 0x80, 0x40, 0x01, 0x17, (byte) 0xe3, (byte) 0x94, 0x46, (byte) 0xa9, 0x31, 0x52, (byte) 0xb5, 0x23, 0x50, 0x00
    };
    static byte[] sfxBonus = {
        0x02, 0x4a, 0x3a, (byte) 0x80, 0x40, 0x01, (byte) 0x97, (byte) 0xe3, (byte) 0x92, 0x46, (byte) 0xa5, 0x6a, 0x62, (byte) 0xaa, 0x23, 0x52, 0x10, 0x23, 0x02, 0x10,
        0x23, 0x00, 0x00
    };
    static byte[] sfxWarn = {
        0x02, 0x4a, 0x3a, (byte) 0x80, 0x40, 0x02, (byte) 0xd7, (byte) 0xe3, (byte) 0x92, 0x46, (byte) 0xa5, 0x6a, 0x62, (byte) 0xaa, 0x23, 0x52, 0x14, 0x49, 0x1a, (byte) 0x95,
        (byte) 0xa9, (byte) 0x8a, (byte) 0xa8, (byte) 0x8d, 0x48, 0x51, 0x24, 0x6a, 0x56, (byte) 0xa6, 0x2a, (byte) 0xa2, 0x35, 0x00
    };
    static byte[] sfxMenu = {
        0x02, 0x4a, 0x3a, (byte) 0x80, 0x40, 0x02, 0x17, (byte) 0xe3, (byte) 0x92, 0x46, 0x04, 0x60, 0x46, (byte) 0xaa, 0x22, (byte) 0xc4, (byte) 0x91, (byte) 0x81, 0x18, 0x11,
        (byte) 0x8a, (byte) 0x88, (byte) 0xc0, (byte) 0x8c, 0x08, (byte) 0xc0, 0x00
    };
    static byte[] sfxOver = {
        0x02, 0x4a, 0x3a, (byte) 0x80, 0x40, 0x00, (byte) 0xf7, (byte) 0xe3, (byte) 0x92, 0x62, (byte) 0xa6, 0x20, 0x56, (byte) 0xa4, 0x60, 0x00
    };
    static byte[] sfxWin = {
        0x02, 0x4a, 0x3a, (byte) 0x80, 0x40, 0x00, (byte) 0xb7, (byte) 0xe3, (byte) 0x92, 0x66, 0x25, 0x22, 0x00
    };
    static byte[] sfxNameOk = {
        0x02, 0x4a, 0x3a, (byte) 0x80, 0x40, 0x01, 0x57, (byte) 0xe3, (byte) 0x94, 0x46, (byte) 0xa6, 0x2a, 0x56, (byte) 0xa9, 0x31, 0x55, 0x18, (byte) 0x80, 0x00
    };
    /**
     * The sound started last; stopSound stops it before another one plays.
     */
    static Sound currentSound;
    /**
     * Twelve slots, filled by loadSounds during the loading screen; playSound picks from them by
     * index.
     */
    static Sound[] sounds = {
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null
    };

    /**
     * Order matters here: the record store must be open before readConfig, and readConfig must run
     * before initGame, because initGame passes soundEnabled, firstMenuItem and language to the
     * menu.
     */
    public GameScreen() {
        openConfigStore();

        // Without a store the constructor sets the reinstall error state and returns before
        // showing the canvas or starting the thread.
        if (recordStore == null) {
            state = 21;
            return;
        }
        readConfig();
        initGame();

        Display.getDisplay(GameMIDlet.instance).setCurrent(this);
        // The thread started below idles until resume clears this flag.
        GameMIDlet.suspended = true;

        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Clears the suspended flag so that run and paint carry on, and makes this canvas current
     * again.
     */
    protected final void resume() {
        if (GameMIDlet.suspended) {
            GameMIDlet.suspended = false;
            Display.getDisplay(GameMIDlet.instance).setCurrent(this);
        }
        repaint();
    }

    /**
     * Only records the event; run acts on it at the end of the next frame.
     */
    public final void hideNotify() {
        wasHidden = true;
    }

    public final void showNotify() {
    }

    private static void openConfigStore() {
        recordStore = openStore("ConfigKukufo");
    }

    /**
     * Opens the named store, creating it when it does not exist, and returns null when that fails.
     */
    private static RecordStore openStore(String name) {
        try {
            return RecordStore.openRecordStore(name, true);
        } catch (RecordStoreException e) {
            return null;
        }
    }

    /**
     * With flag true, installs the default settings and appends them as a new record; with flag
     * false it only rewrites the existing record. The language comes from the first two letters of
     * microedition.locale: "fr-FR" gives 2. Catalan and Basque (5 and 6) are never chosen here,
     * and a missing locale or any other language falls back to English.
     */
    private static void resetConfig(boolean flag) {
        if (flag) {
            firstMenuItem = 1;
            soundEnabled = 1;
            fxEnabled = 1;
            unlockedLevel = 0;
            mode = 0;
            extraFlag = 0;

            // A locale such as "de-DE" gives "de"; a value of two characters or fewer is used
            // whole, and a missing one becomes the empty string.
            String locale = System.getProperty("microedition.locale");
            String lang = locale == null ? "" : (locale.length() > 2) ? locale.substring(0, 2) : locale;

            if (lang.equals("es")) {
                language = 0;
            } else if (lang.equals("en")) {
                language = 1;
            } else if (lang.equals("fr")) {
                language = 2;
            } else if (lang.equals("de")) {
                language = 3;
            } else if (lang.equals("it")) {
                language = 4;
            } else {
                language = 1;
            }
        }
        writeConfig(flag);
    }

    private static void saveConfig() {
        writeConfig(false);
    }

    private static void readConfig() {
        try {
            // Only the first record the enumeration yields holds the settings.
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
            // An empty store means a first run: defaults are chosen and written as a new record.
            if (!enumeration.hasNextElement()) {
                enumeration.destroy();
                resetConfig(true);
                return;
            }
            int recordId = enumeration.nextRecordId();
            enumeration.destroy();

            // Record layout: seven bytes, then for each of five scores six chars of digits and ten
            // chars of name; readChar reads two bytes, so the record is 7 + 5 * 32 = 167 bytes.
            byte[] data = new byte[recordStore.getRecordSize(recordId)];
            recordStore.getRecord(recordId, data, 0);

            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

            firstMenuItem = in.readByte();
            soundEnabled = in.readByte();
            fxEnabled = in.readByte();
            unlockedLevel = in.readByte();
            mode = in.readByte();
            extraFlag = in.readByte();
            language = in.readByte();

            for (int i = 0; i < 5; i++) {
                StringBuffer sb = new StringBuffer(6);
                for (int j = 0; j < 6; j++) {
                    sb.append(in.readChar());
                }
                // A score field that is not a number leaves the built-in score in place; trim
                // removes the space padding before parsing.
                try {
                    highScores[i] = Integer.parseInt(sb.toString().trim());
                } catch (Exception e) {
                    System.out.println("NUMBER EXCEPTION " + i);
                }
                sb = new StringBuffer(10);
                for (int j = 0; j < 10; j++) {
                    sb.append(in.readChar());
                }
                highScoreNames[i] = sb.toString().trim();
            }
        } catch (RecordStoreFullException e) {
            // a full store is ignored
        } catch (Exception e) {
            // Any other failure, a record shorter than the layout included, shows the memory error
            // screen.
            state = 20;
        }
    }

    private static int writeConfig(boolean create) {
        try {
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);

            // Without create a missing record means there is nothing to rewrite, so nothing is
            // written.
            if (!enumeration.hasNextElement() && !create) {
                enumeration.destroy();
                return 0;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeByte(firstMenuItem);
            dos.writeByte(soundEnabled);
            dos.writeByte(fxEnabled);
            dos.writeByte(unlockedLevel);
            dos.writeByte(mode);
            dos.writeByte(extraFlag);
            dos.writeByte(language);

            for (int i = 0; i < 5; i++) {
                // Scores are written as decimal chars padded with spaces to six, so 1500 becomes
                // "1500" plus two spaces; names are padded to ten the same way.
                String scoreStr = "" + highScores[i];
                int len = scoreStr.length();
                dos.writeChars(scoreStr);
                for (int j = len; j < 6; j++) {
                    dos.writeChar(' ');
                }
                len = highScoreNames[i].length();
                dos.writeChars(highScoreNames[i]);
                for (int j = len; j < 10; j++) {
                    dos.writeChar(' ');
                }
            }

            byte[] data = baos.toByteArray();
            int recordId;
            // Rewrites the first record in place; with create a new record is appended instead.
            if (!create) {
                recordId = enumeration.nextRecordId();
                recordStore.setRecord(recordId, data, 0, data.length);
            } else {
                recordId = 0;
                recordStore.addRecord(data, 0, data.length);
            }
            enumeration.destroy();
            return recordId;
        } catch (Exception e) {
            // A failure while writing shows the memory error screen.
            state = 20;
        }
        return 0;
    }

    /**
     * Frame loop; updates and drawing stay in step because serviceRepaints waits for paint before
     * the next frame can start.
     */
    public final void run() {
        // quitRequested ends the loop, and the application is destroyed, once it
        // becomes true.
        quitRequested = false;
        while (!quitRequested) {
            // While suspended the loop skips frames and changes nothing.
            if (GameMIDlet.suspended) {
                continue;
            }
            long currentTime = System.currentTimeMillis();
            // A frame runs once 85 ms have passed since the last; otherwise the thread sleeps the
            // rest, for example 55 ms when 30 ms have passed.
            if (85L <= currentTime - lastFrameTime) {
                lastFrameTime = currentTime;
                tickAnim();
                switch (state) {
                    case 0:
                        // Play proper: input first, then movement, beam, can and meteors; sheep
                        // and bulls follow after the sub-state branches.
                        if (subState == 0) {
                            if (keyPending) {
                                // All keys released: with no direction set, updatePlayer leaves
                                // the speed to movePlayer's friction, then input is cleared.
                                if (keyMask == 0) {
                                    updatePlayer();
                                    clearInput();
                                } else if (keyMask != 512) {
                                    // A mask with any direction bit steers, unless the beam is
                                    // out, so the ship cannot steer while the beam works; fire
                                    // held with a direction counts as steering, not as firing.
                                    if ((keyMask & 0x1ff) > 0) {
                                        if (!tractorOn) {
                                            updatePlayer();
                                        }
                                    } else if ((((keyMask == 2048) | (keyMask == 32768)) | (keyMask == 16384)) | (keyMask == 524288)) {
                                        // The position is saved because the help screen, reachable
                                        // from pause, moves the ship.
                                        savedX = playerX;
                                        savedY = playerY;
                                        // The fourth argument picks the menu, as its uses here
                                        // show: 0 main, 1 pause, 2 options.
                                        MenuStrings.setState(88, 197, 3, 1, soundEnabled, 0, language);
                                        setState((byte) 5);
                                        keyMask = 0;
                                    } else {
                                        if (keyMask != 0) {
                                            keyMask = 0;
                                        }
                                    }
                                } else {
                                    // Fire alone starts a new beam extending at 6 px per frame and
                                    // stops the ship dead; a beam already out is left to finish.
                                    if (!tractorOn) {
                                        tractorOn = true;
                                        tractorVel = 6;
                                        velX = 0;
                                        velY = 0;
                                    }
                                    keyMask = 0;
                                }
                            }
                            // clampPlayer only sets velocities, so it runs before movePlayer to
                            // keep the ship on screen in this same frame.
                            clampPlayer();
                            movePlayer();
                            animateShip();
                            // Grabs are tested while the beam moves in either direction, against
                            // the tip position updateTractor has just set.
                            if (tractorOn) {
                                updateTractor();
                                checkSheepGrab();
                                checkBullGrab();
                            }
                            if (canActive) {
                                checkCanHit();
                                updateCan();
                            }
                            // Hits are checked before checkRescue, and checkRescue also requires
                            // energy, so a stage cannot be cleared in the frame the last energy is
                            // lost.
                            checkShotHits();
                            if (!roundEnded) {
                                if (!bossPhase) {
                                    checkRescue();
                                }
                            } else {
                                updateExplosion();
                            }
                            updateShots();
                            // The banner lasts 19 frames: comboTimer is raised before the test,
                            // from 0 until it passes 18.
                            if (comboActive && (++comboTimer > 18)) {
                                comboTimer = 0;
                                comboActive = false;
                            }
                            // Only world 3 has bubbles.
                            if (level == 3) {
                                updateBubble();
                            }
                        } else if (subState == 1) { // the ship drops onto the field
                            // Dropping in: the ship keeps the downward speed of 4 set by
                            // startDescent until it is below y 50, then control starts.
                            movePlayer();
                            if (playerY > 50) {
                                moveDirY = 0;
                                setSubState((byte) 0);
                                clearInput();
                            }
                        } else if (subState == 2) { // the ship leaves
                            // Leaving: the ship flies sideways toward the middle; once it crosses
                            // 88 - velX it turns upward at 4 px per frame, and 40 px above the top
                            // the next stage begins. Flying right at 4 px, it turns once playerX
                            // passes 84.
                            if (((moveDirX == 2) && (playerX > (88 - velX)))
                                    || ((moveDirX == 1) && (playerX < (88 - velX)))) {
                                shipFrame = 0;
                                moveDirX = 0;
                                moveDirY = 1;
                                velY = -4;
                            } else if (playerY < -40) {
                                moveDirY = 0;
                                nextStage();
                            }
                            movePlayer();
                            updateShots();
                            if (comboActive && (++comboTimer > 18)) {
                                comboTimer = 0;
                                comboActive = false;
                            }
                            if (canActive) {
                                checkCanHit();
                                updateCan();
                            }
                        }
                        // Sheep and bulls update in every play sub-state, so held ones follow the
                        // ship and free ones keep walking during the drop-in and the exit.
                        updateSheeps();
                        updateBulls();
                        break;
                    case 13:
                        switch (subState) {
                            case 0:
                                // Intro: step 0 notes the start time, step 1 builds the stage
                                // once, step 2 shows the world title for 1500 ms, step 3 plays the
                                // ship's fly-past.
                                introTime = System.currentTimeMillis();
                                setSubState((byte) 1);
                                break;
                            case 1:
                                setupStage();
                                setSubState((byte) 2);
                                break;
                            case 2:
                                long elapsed13 = System.currentTimeMillis() - introTime;
                                if (1500L < elapsed13) {
                                    setSubState((byte) 3);

                                    // The fly-past starts outside the screen at 4 px per frame:
                                    // from the top in stage 0, from the left in stages 1 and 3,
                                    // from the right in stage 2.
                                    switch (stage) {
                                        case 0:
                                            setPlayerState((short) 88, (short) (-shipHalfHeight), (byte) 0, (short) 0, (short) 4);
                                            moveDirY = 2;
                                            shipFrame = 0;
                                            break;
                                        case 1:
                                        case 3:
                                            setPlayerState((short) (-shipHalfWidth), (short) 104, (byte) 0, (short) 4, (short) 0);
                                            moveDirX = 2;
                                            shipFrame = 4;
                                            break;
                                        case 2:
                                            setPlayerState((short) (176 + shipHalfWidth), (short) 104, (byte) 0, (short) -4, (short) 0);
                                            moveDirX = 1;
                                            shipFrame = 5;
                                            break;
                                    }

                                    keyMask = 0;
                                }
                                break;
                            case 3:
                                // Set when the ship is past the far side or when a key is pressed,
                                // which skips the rest of the fly-past.
                                boolean isWaiting = false;

                                if (keyPending) {
                                    if (keyMask == 0) {
                                        clearInput();
                                    } else {
                                        isWaiting = true;
                                        keyMask = 0;
                                    }
                                }
                                movePlayer();

                                switch (stage) {
                                    case 0:
                                        if (playerY > 208 + shipHalfHeight) {
                                            isWaiting = true;
                                        }
                                        break;
                                    case 1:
                                    case 3:
                                        if (playerX > 176 + shipHalfWidth) {
                                            isWaiting = true;
                                        }
                                        break;
                                    case 2:
                                        if (playerX < -shipHalfWidth) {
                                            isWaiting = true;
                                        }
                                        break;
                                }
                                if (isWaiting) {
                                    // startDescent puts the ship back at the top centre, and play
                                    // begins with the drop-in.
                                    startDescent();
                                    setState((byte) 0);
                                }
                                break;
                        }
                        break;
                    case 1:
                        long elapsed = System.currentTimeMillis() - stateTimer;

                        // Logo screens advance after 3 s, or after 1.5 s once a key has been
                        // pressed.
                        if ((keyPending && 1500L < elapsed) || 3000L < elapsed) {
                            state += 1;
                            keyMask = 0;
                            stateTimer = System.currentTimeMillis();
                        }
                        break;
                    case 2:
                        long elapsed2 = System.currentTimeMillis() - stateTimer;
                        if ((keyPending && 1500L < elapsed2) || 3000L < elapsed2) {
                            state = 30;
                            keyMask = 0;
                            stateTimer = System.currentTimeMillis();
                        }
                        break;
                    case 30:
                        long elapsed30 = System.currentTimeMillis() - stateTimer;
                        if ((keyPending && 1500L < elapsed30) || 3000L < elapsed30) {
                            // The last logo frees all three logos and loads the cover picture used
                            // by the menus.
                            unloadLogos();
                            loadCover();
                            state = 3;
                            keyMask = 0;
                            subState = 0;
                            stateTimer = System.currentTimeMillis();
                        }
                        break;
                    case 3: // title: loading resources
                        // One resource per frame, steps 0 to 9, each adding 10 to the bar; step 10
                        // returns false and the main menu follows.
                        if (loadImage(subState)) {
                            ProgressBar.addValue((byte) 10);
                            subState += 1;
                            break;
                        }
                        // Sound 0 plays as the main menu appears.
                        if (soundEnabled == 1) {
                            playSound(0);
                        }
                        subState = 0;
                        state += 1;
                        break;
                    case 4: // main menu
                        if (keyPending) {
                            if (keyMask == 0) {
                                clearInput();
                            } else {
                                // Bits 0x20 or 0x4000 move the selection one way and 0x10 or
                                // 0x8000 the other; firstMenuItem is passed as the lowest item the
                                // cursor may reach.
                                if ((keyMask == 32) || (keyMask == 16384)) {
                                    MenuStrings.moveSelection(0, firstMenuItem);
                                } else if ((keyMask == 16) || (keyMask == 32768)) {
                                    MenuStrings.moveSelection(1, firstMenuItem);
                                } else if (keyMask == 512) {
                                    // Items: 0 world select, 1 new game from world 0, 2 options, 3
                                    // high scores, 4 help, 5 credits, 6 quit.
                                    switch (MenuStrings.selectedIndex) {
                                        case 0:
                                            stopSound();
                                            selectedIndex = 0;
                                            // The ship is parked at the top of the world select
                                            // screen, above the buttons.
                                            setPlayerState((short) 88, (short) 21, (byte) 0, (short) 0, (short) 0);
                                            setState((byte) 7);
                                            loadButtons();
                                            break;
                                        case 1:
                                            stopSound();
                                            resetScore();
                                            level = 0;
                                            stage = 0;
                                            setState((byte) 13);
                                            setSubState((byte) 0);
                                            break;
                                        case 2:
                                            MenuStrings.setState(88, 197, 3, 2, soundEnabled, 0, language);
                                            setState((byte) 6);
                                            break;
                                        case 3:
                                            setState((byte) 8);
                                            break;
                                        case 4:
                                            setState((byte) 9);
                                            // Help starts at subState -1 so that its first frame
                                            // lays out page 0.
                                            setSubState((byte) -1);
                                            break;
                                        case 5:
                                            setState((byte) 10);
                                            break;
                                        case 6:
                                            quitRequested = true;
                                            break;
                                    }
                                }
                            }
                            keyMask = 0;
                        }
                        break;
                    case 5:  // pause menu
                        if (keyPending) {
                            if (keyMask == 0) {
                                clearInput();
                            } else {
                                if ((keyMask == 32) || (keyMask == 16384)) {
                                    MenuStrings.moveSelection(0, 0);
                                } else if ((keyMask == 16) || (keyMask == 32768)) {
                                    MenuStrings.moveSelection(1, 0);
                                } else if (keyMask == 512) {
                                    switch (MenuStrings.selectedIndex) {
                                        case 0:
                                            // Help, reachable from pause, frees the meteor picture
                                            // when it closes, so resuming loads it again; the boss
                                            // phase uses set 0.
                                            unloadMeteor();
                                            if (bossPhase) {
                                                loadMeteor((byte) 0);
                                            } else {
                                                loadMeteor(level);
                                            }
                                            // The ship returns to its saved place, stopped.
                                            setPlayerState(savedX, savedY, (byte) 0, (short) 0, (short) 0);
                                            setState((byte) 0);
                                            break;
                                        case 1:
                                            MenuStrings.setState(88, 197, 3, 2, soundEnabled, 0, language);
                                            setState((byte) 6);
                                            break;
                                        case 2:
                                            setState((byte) 9);
                                            setSubState((byte) -1);
                                            break;
                                        case 3:
                                            setState((byte) 10);
                                            break;
                                        case 4:
                                            bossPhase = false;
                                            // Quitting to the main menu ends the boss phase.
                                            MenuStrings.setState(88, 197, 3, 0, soundEnabled, firstMenuItem, language);
                                            setState((byte) 4);
                                            break;
                                    }
                                }
                                keyMask = 0;
                            }
                        }
                        break;
                    case 6: // options
                        if (keyPending) {
                            if (keyMask == 0) {
                                clearInput();
                            } else {
                                if ((keyMask == 32) || (keyMask == 16384)) {
                                    MenuStrings.moveSelection(0, 0);
                                } else if ((keyMask == 16) || (keyMask == 32768)) {
                                    MenuStrings.moveSelection(1, 0);
                                } else if (keyMask == 512) {
                                    switch (MenuStrings.selectedIndex) {
                                        case 0:
                                            toggleSound();
                                            break;
                                        case 1:
                                            nextLanguage();
                                            break;
                                        case 2:
                                            // Back returns to whichever menu opened options and
                                            // rebuilds it with the cursor on its options item.
                                            restoreState();
                                            if (state == 4) {
                                                MenuStrings.setState(88, 197, 3, 0, soundEnabled, firstMenuItem, language);
                                                MenuStrings.selectedIndex = 2;
                                            } else if (state == 5) {
                                                MenuStrings.setState(88, 197, 3, 1, soundEnabled, 0, language);
                                                MenuStrings.selectedIndex = 1;
                                            }
                                            break;
                                    }
                                }

                                keyMask = 0;
                            }
                        }
                        break;
                    case 7: // world select
                        animateShip();
                        if (keyPending) {
                            if (keyMask == 0) {
                                clearInput();
                            } else if ((keyMask != 512) && (keyMask != 16384) && (keyMask != 32)) {
                                if (keyMask == 4) {
                                    // count is the last index: 4 normally, 5 once mode is 1;
                                    // moving up from 0 wraps to it.
                                    int count = (mode == 1) ? 5 : 4;
                                    selectedIndex -= 1;
                                    if (selectedIndex < 0) {
                                        selectedIndex = (byte) count;
                                    }

                                } else if (keyMask == 128) {
                                    int count = (mode == 1) ? 5 : 4;
                                    selectedIndex += 1;
                                    if (selectedIndex == count + 1) {
                                        selectedIndex = 0;
                                    }

                                } else if ((keyMask == 16) || (keyMask == 524288) || (keyMask == 32768)) {
                                    setState((byte) 4);
                                    unloadButtons();
                                }
                            } else if (selectedIndex <= unlockedLevel + 1) {
                                if (selectedIndex == 5) {
                                    bossPhase = true;
                                }

                                unloadButtons();
                                resetScore();
                                level = selectedIndex;
                                stage = 0;
                                setState((byte) 13);
                                setSubState((byte) 0);
                            } else if (soundEnabled == 1) {
                                // A locked world plays sound 10 and stays selected.
                                playSound(10);
                            }
                            keyMask = 0;
                        }
                        break;
                    case 8: // high scores and name entry
                        if (nameEntry) {
                            blinkUpdate();
                        }
                        if (keyPending) {
                            if (keyMask == 0) {
                                clearInput();
                            } else if (nameEntry) {
                                // Fire on the OK field saves the table and ends entry; fire on a
                                // letter jumps to OK first.
                                if (keyMask == 512) {
                                    if (nameCursor == 10) {
                                        saveConfig();
                                        nameEntry = false;
                                    } else {
                                        nameCursor = 10;
                                    }
                                } else if ((keyMask == 16) || (keyMask == 32768)) {
                                    moveNameCursor(-1);
                                } else if ((keyMask == 32) || (keyMask == 16384)) {
                                    moveNameCursor(1);
                                } else if (keyMask == 4) {
                                    // Changing a letter stores the name at once, so the table row
                                    // shows it as typed.
                                    changeNameChar(1);
                                    storeScore();
                                } else if (keyMask == 128) {
                                    changeNameChar(6);
                                    storeScore();
                                }
                            } else {
                                // Outside name entry any key returns to the main menu with the
                                // cursor on item 3.
                                MenuStrings.setState(88, 197, 3, 0, soundEnabled, firstMenuItem, language);
                                setState((byte) 4);
                                MenuStrings.selectedIndex = 3;
                            }
                            keyMask = 0;
                        }
                        break;
                    case 9: // help
                        if (subState == -1) {
                            subState += 1;
                            // 88 - 146 / 2 = 15 centres a 146 px text column on the 176 px screen.
                            // The ship is parked at the bottom and meteor set 0 is loaded for the
                            // page 4 picture.
                            TextPager.layout(messages[language][subState], (short) (88 - (146 / 2)), (short) 45, (short) 10, (short) 146, (byte) 5);
                            setPlayerState((short) 88, (short) 137, (byte) 0, (short) 0, (short) 0);
                            loadMeteor((byte) 0);
                            animIndex = 0;
                        } else if (subState == 8) {
                            // Exit: the ship flies down at 4 px per frame; once its top has left
                            // the screen the picture is freed and the previous state returns.
                            movePlayer();
                            animateShip();
                            if (playerY >= 208 + shipHalfHeight) {
                                unloadMeteor();
                                subState = 0;
                                restoreState();
                            }
                        } else {
                            animateShip();
                            if (keyPending) {
                                if (keyMask == 0) {
                                    clearInput();
                                } else {
                                    // Going back from page 0 starts the exit; going forward past
                                    // page 7 does the same with sound 8.
                                    if ((keyMask == 16) || (keyMask == 32768)) {
                                        subState -= 1;
                                        if (subState < 0) {
                                            subState = 8;
                                            moveDirY = 2;
                                            shipFrame = 0;
                                            setPlayerState((short) 88, (short) 137, (byte) 0, (short) 0, (short) 4);
                                        } else {
                                            // Pages 2 to 6 have a picture box above the text
                                            // (drawHelpPage), so their text starts 15 px lower.
                                            int offset = (subState < 2 || subState > 6) ? 0 : 15;
                                            TextPager.layout(messages[language][subState], (short) (88 - (146 / 2)), (short) (45 + offset), (short) 10, (short) 146, (byte) 5);
                                            animIndex = 0;
                                        }
                                    } else if ((keyMask == 32) || (keyMask == 512)
                                            || (keyMask == 16384)) {
                                        subState += 1;
                                        if (subState > 7) {
                                            if (soundEnabled == 1) {
                                                playSound(8);
                                            }
                                            subState = 8;
                                            moveDirY = 2;
                                            shipFrame = 0;
                                            setPlayerState((short) 88, (short) 137, (byte) 0, (short) 0, (short) 4);
                                        } else {
                                            int offset2 = (subState < 2 || subState > 6) ? 0 : 15;
                                            TextPager.layout(messages[language][subState], (short) (88 - (146 / 2)), (short) (45 + offset2), (short) 10, (short) 146, (byte) 5);
                                            animIndex = 0;
                                        }
                                    }
                                }
                                keyMask = 0;
                            }
                            // Picture counters: page 4 cycles 0 to 4 meteor frames, page 5 counts
                            // 0 to 29 so the energy picture loses one cell every five frames, page
                            // 6 cycles the can through columns 0 to 2.
                            switch (subState) {
                                case 4:
                                    animIndex += 1;
                                    if (animIndex == 5) {
                                        animIndex = 0;
                                    }
                                    break;
                                case 5:
                                    animIndex += 1;
                                    if (animIndex == 30) {
                                        animIndex = 0;
                                    }
                                    break;
                                case 6:
                                    animIndex += 1;
                                    if (animIndex == 3) {
                                        animIndex = 0;
                                    }
                                    break;
                            }
                        }
                        break;
                    case 10:
                        if (keyPending) {
                            if (keyMask == 0) {
                                clearInput();
                            } else {
                                // Credits close on any key.
                                restoreState();
                                keyMask = 0;
                            }
                        }
                        break;
                    case 11:
                        if (keyPending) {
                            if (keyMask == 0) {
                                clearInput();
                            } else {
                                unloadGameOver();
                                // A score that makes the table starts name entry on the high score
                                // screen; otherwise the main menu returns.
                                newScoreSlot = findScoreSlot();
                                if (newScoreSlot != -1) {
                                    startNameEntry();
                                    setState((byte) 8);
                                } else {
                                    MenuStrings.setState(88, 197, 3, 0, soundEnabled, firstMenuItem, language);
                                    setState((byte) 4);
                                }
                            }
                            keyMask = 0;
                        }
                        break;
                    case 12:
                        animateShip();
                        // The end screen shows the ship and 20 sheep walking on the band below it.
                        updateSheeps();
                        if (keyPending) {
                            if (keyMask == 0) {
                                clearInput();
                            } else {
                                unloadBanner();

                                // Any key starts the boss world; level is already 5 after
                                // nextStage.
                                bossPhase = true;
                                stage = 0;
                                setState((byte) 13);
                                setSubState((byte) 0);
                            }
                            keyMask = 0;
                        }
                        break;
                    case 20:
                        if (keyPending) {
                            // Error screens quit on any key.
                            quitRequested = true;
                        }
                        break;
                    case 21:
                        if (keyPending) {
                            quitRequested = true;
                        }
                        break;
                }
                // Keys pressed before the canvas was hidden are dropped after this frame.
                if (wasHidden) {
                    keyMask = 0;
                    wasHidden = false;
                }
                // serviceRepaints blocks until paint has run, so the next update does not overlap
                // the drawing.
                repaint();
                serviceRepaints();
            } else {
                // Sleeps the rest of the 85 ms frame.
                sleep(85L - (currentTime - lastFrameTime));
            }
        }
        // Reached once quitRequested is set.
        GameMIDlet.instance.destroyApp(true);
    }

    /**
     * Places the ship and sets its frame and velocity; resetting wobbleStep starts a fresh bob
     * cycle from the new height.
     */
    private static void setPlayerState(short x, short y, byte frame, short velocityX, short velocityY) {
        playerX = x;
        playerY = y;
        shipFrame = frame;
        wobbleStep = 0;
        velX = velocityX;
        velY = velocityY;
    }

    /**
     * Turns the held keys into moveDirX and moveDirY, then speeds up one step in those directions.
     */
    private static void updatePlayer() {
        updateDirection();
        applyVelocity();
    }

    private static void updateDirection() {
        // Left is any of keys 4, 1 or 7 and right any of 6, 3 or 9; up is 2, 1 or 3 and down 8, 7
        // or 9, so the corner keys move diagonally. Left is tested before right.
        if (((keyMask & 0x10) > 0) || ((keyMask & 0x02) > 0) || ((keyMask & 0x40) > 0)) { // left
            moveDirX = 1;
            shipFrame = 5;
        } else if (((keyMask & 0x20) > 0) || ((keyMask & 0x08) > 0) || ((keyMask & 0x100) > 0)) { // right
            moveDirX = 2;
            shipFrame = 4;
        } else {
            moveDirX = 0;
            shipFrame = 0;
        }

        if (((keyMask & 0x04) > 0) || ((keyMask & 0x02) > 0) || ((keyMask & 0x08) > 0)) {
            moveDirY = 1;
        } else if (((keyMask & 0x80) > 0) || ((keyMask & 0x40) > 0) || ((keyMask & 0x100) > 0)) {
            moveDirY = 2;
        } else {
            moveDirY = 0;
        }
    }

    private static void applyVelocity() {

        // A direction of 0 leaves the speed alone here; movePlayer applies friction to it instead.
        if (moveDirX == 2) {
            velX = accelerate(velX, (short) 1);
        } else if (moveDirX == 1) {
            velX = accelerate(velX, (short) -1);
        }
        if (moveDirY == 2) {
            velY = accelerate(velY, (short) 1);
        } else if (moveDirY == 1) {
            velY = accelerate(velY, (short) -1);
        }
    }

    /**
     * Moves current one step by delta toward the ±6 cap. A speed beyond the cap in the pushed
     * direction is cut to 6 at once, so after a hit of 9 pushing right gives 6, while pushing left
     * takes it down one at a time, 9 to 8.
     */
    private static short accelerate(short current, short delta) {
        if (delta > 0) {
            if (current < 6) {
                current += delta;
            } else if (current != 6) {
                current = 6;
            }
        } else if (current > -6) {
            current--;
        } else if (current != -6) {
            current = -6;
        }
        return current;
    }

    /**
     * Lowers the speed by 1 toward 0 and keeps its sign: -3 becomes -2, and 1 or -1 becomes 0.
     */
    private static short friction(short velocity) {
        int negative = velocity < 0 ? 1 : 0;
        velocity = (short) (Math.abs(velocity) <= 1 ? 0 : Math.abs(velocity) - 1);
        if (negative != 0) {
            velocity = (short) (velocity * -1);
        }
        return velocity;
    }

    /**
     * Steers the ship back instead of moving it: past the left edge, playerX -3 gives velX 4,
     * which puts it at x 1 after movePlayer. The centre may range over 0..176, the top of the box
     * stops at 0 and its bottom at y 139, where the sky fill ends.
     */
    private static void clampPlayer() {
        if (playerX < 0) {
            velX = (short) (0 - playerX + 1);
        }
        if (playerX > 176) {
            velX = (short) (176 - playerX - 1);
        }
        if (playerY - shipHalfHeight < 0) {
            velY = (short) (0 - (playerY - shipHalfHeight) + 1);
        }
        // Near the bottom the downward speed is cut so the ship eases in: with the box bottom at
        // 135 and velY 6, the limit is 4 / 2 + 1 = 3, and because moveDirY is cleared,
        // movePlayer's friction makes the actual step 2. A speed under the limit is halved
        // instead.
        if (playerY + shipHalfHeight + velY >= 139) {
            if (velY > 0) {
                short brakeY = 0;
                if (139 - (playerY + shipHalfHeight) == 0) {
                    brakeY = 0;
                } else if (139 - (playerY + shipHalfHeight) == 1) {
                    brakeY = 1;
                } else if (139 - (playerY + shipHalfHeight) > 1) {
                    brakeY = (short) ((139 - (playerY + shipHalfHeight) >> 1) + 1);
                }
                if (velY >= brakeY) {
                    velY = brakeY;
                } else {
                    velY = (short) (velY >> 1);
                }
            } else {
                // A ship already at the bottom line with no downward speed is held still
                // vertically.
                velY = 0;
            }
            moveDirY = 0;
        }
    }

    /**
     * Every bull on the beam slows the ship: the step is divided by twice
     * SimpleAnimation.heldCount. With velX 6 the ship moves 6 px free, 3 px with one bull and 1
     * px with two or three bulls. With four bulls 6 / 8 rounds down to 0, so it does not move.
     * Moving on both axes uses 3/4 of each speed, so 6 becomes 4.
     */
    private static void movePlayer() {
        // X axis
        if (moveDirX == 0) {
            // With no direction held the speed decays before the step, so a free 6 px glide covers
            // 5 + 4 + 3 + 2 + 1 = 15 px.
            if (velX != 0) {
                velX = friction(velX);
                if (SimpleAnimation.heldCount > 0) {
                    playerX = (short) (playerX + (velX / (SimpleAnimation.heldCount << 1)));
                } else {
                    playerX = (short) (playerX + velX);
                }
            }
        } else if (moveDirX == 0 || moveDirY == 0) {
            // one axis: full speed
            if (SimpleAnimation.heldCount > 0) {
                playerX = (short) (playerX + (velX / (SimpleAnimation.heldCount << 1)));
            } else {
                playerX = (short) (playerX + velX);
            }
        } else {
            // diagonal: 75%
            if (SimpleAnimation.heldCount > 0) {
                playerX = (short) (playerX + ((velX * 3 / 4) / (SimpleAnimation.heldCount << 1)));
            } else {
                playerX = (short) (playerX + (velX * 3 / 4));
            }
        }

        // Y axis
        if (moveDirY == 0) {
            if (velY != 0) {
                velY = friction(velY);
                if (SimpleAnimation.heldCount > 0) {
                    playerY = (short) (playerY + (velY / (SimpleAnimation.heldCount << 1)));
                    return;
                } else {
                    playerY = (short) (playerY + velY);
                    return;
                }
            }
        } else {
            if (moveDirX == 0 || moveDirY == 0) {
                // one axis: full speed
                if (SimpleAnimation.heldCount > 0) {
                    playerY = (short) (playerY + (velY / (SimpleAnimation.heldCount << 1)));
                    return;
                } else {
                    playerY = (short) (playerY + velY);
                    return;
                }
            } else {
                // diagonal: 75%
                if (SimpleAnimation.heldCount > 0) {
                    playerY = (short) (playerY + ((velY * 3 / 4) / (SimpleAnimation.heldCount << 1)));
                    return;
                } else {
                    playerY = (short) (playerY + (velY * 3 / 4));
                    return;
                }
            }
        }
    }

    /**
     * Every 100 ms: when idle it cycles frames 0 to 3 and bobs the ship; once it moves or a key is
     * down, the rest of the bob cycle is applied at once. From wobbleStep 2 the remaining offsets
     * add +1, undoing the -1 of the first two steps, so the ship ends on its starting line.
     */
    private static void animateShip() {
        if (System.currentTimeMillis() - animTime > 100L) {
            animTime = System.currentTimeMillis();
            if (velX == 0 && velY == 0 && !keyPending) {
                shipFrame++;
                if (shipFrame >= 4) {
                    shipFrame = 0;
                }
                playerY += wobbleOffsets[wobbleStep];
                wobbleStep++;
                if (wobbleStep >= 8) {
                    wobbleStep = 0;
                }
            } else if (wobbleStep != 0) {
                do {
                    playerY += wobbleOffsets[wobbleStep];
                    wobbleStep++;
                } while (wobbleStep < 8);
                wobbleStep = 0;
            }
        }
    }

    /**
     * Clears direction and speed; hitPlayer calls it before setting the knockback.
     */
    private static void resetMovement() {
        moveDirX = 0;
        moveDirY = 0;
        velX = 0;
        velY = 0;
    }

    /**
     * A sheep is in reach when its top is within 7 px of the beam tip and its centre, or a point
     * sheepSpacing to either side, lies strictly within grabRange of playerX. With playerX 88 the
     * centre may be anywhere from 79 to 97.
     */
    private static void checkSheepGrab() {
        int count = sheeps.length;

        for (int i = 0; i < count; i++) {
            // a free sheep within reach of the beam
            if (!sheeps[i].held
                    && (((sheeps[i].x > playerX - grabRange) && (sheeps[i].x < playerX + grabRange)
                    && (sheeps[i].y - sheepYOffset > playerY + tractorLength - 7)
                    && (sheeps[i].y - sheepYOffset < playerY + tractorLength + 7))
                    || ((sheeps[i].x - sheepSpacing > playerX - grabRange)
                    && (sheeps[i].x - sheepSpacing < playerX + grabRange)
                    && (sheeps[i].y - sheepYOffset > playerY + tractorLength - 7)
                    && (sheeps[i].y - sheepYOffset < playerY + tractorLength + 7))
                    || ((sheeps[i].x + sheepSpacing > playerX - grabRange)
                    && (sheeps[i].x + sheepSpacing < playerX + grabRange)
                    && (sheeps[i].y - sheepYOffset > playerY + tractorLength - 7)
                    && (sheeps[i].y - sheepYOffset < playerY + tractorLength + 7)))) {
                // Must run while held is still false. The search for the last free sprite then
                // finds at least this sprite, so the destination is never before the source.
                updateDrawEntry((byte) 0, i);
                sheeps[i].held = true;
                sheeps[i].frame = 0;
                // The held sheep snaps under the ship; SpriteAnimation.heldCount counts sheep on
                // the beam and is lowered again on delivery.
                sheeps[i].x = playerX;
                SpriteAnimation.heldCount++;
            }
        }
    }

    /**
     * Moves free sheep, carries held sheep with the beam and counts the sheep delivered this frame
     * for score, sound and the combo.
     */
    private static void updateSheeps() {
        int count = sheeps.length;
        caughtCount = 0;

        for (int i = 0; i < count; i++) {
            if (sheeps[i].delivered) {
                continue;
            }

            if (!sheeps[i].held) {
                // free: normal behaviour
                long duration;
                // A free sheep whose time in its behaviour is up draws a new kind and time: up to
                // 5 s, plus 100 ms (20 % chance) or 500 ms, plus 1000 ms unless a 4 * stage
                // percent roll succeeds, so stage 2 skips the extra second 8 % of the time. Stage
                // 3 quarters the total.
                if (System.currentTimeMillis() - sheeps[i].lastChange >= sheeps[i].duration) {
                    duration = randomLong(5000L)
                            + (randomPercent() < 20 ? 100L : 500L)
                            + (randomPercent() < (4 * stage) ? 0L : 1000L);

                    if (stage == 3) {
                        duration >>= 2; // last stage: behaviour changes more often
                    }
                    sheeps[i].setSequence(randomSheepKind(), duration);
                } else if (sheeps[i].x < sheepHalfWidth) {
                    sheeps[i].x += sheeps[i].speed;
                    duration = randomLong(5000L)
                            + (randomPercent() < 20 ? 100L : 500L)
                            + (randomPercent() < (4 * stage) ? 0L : 1000L);
                    byte type;
                    while ((type = randomSheepKind()) == 0) {

                    }
                    if (stage == 3) {
                        duration >>= 2;
                    }

                    sheeps[i].setSequence(type, duration);
                } else if (sheeps[i].x > 176 - sheepHalfWidth) {
                    sheeps[i].x -= sheeps[i].speed;
                    duration = randomLong(5000L)
                            + (randomPercent() < 20 ? 100L : 500L)
                            + (randomPercent() < (4 * stage) ? 0L : 1000L);

                    byte type;
                    while ((type = randomSheepKind()) == 1) {

                    }
                    if (stage == 3) {
                        duration >>= 2;
                    }

                    sheeps[i].setSequence(type, duration);
                } else {
                    // Kinds 0 and 1 walk; a sheep about to pass under the beam may turn around
                    // instead (canTurn). Other kinds keep their x here and only animate.
                    if (sheeps[i].sequence == 0) {
                        // walk left
                        if (canTurn(i, (byte) 0)) {
                            sheeps[i].sequence = 1;
                        } else {
                            sheeps[i].x -= sheeps[i].speed;
                        }
                    } else if (sheeps[i].sequence == 1) {
                        // walk right
                        if (canTurn(i, (byte) 1)) {
                            sheeps[i].sequence = 0;
                        } else {
                            sheeps[i].x += sheeps[i].speed;
                        }
                    }
                    sheeps[i].nextFrame();
                }
            } else {
                // held on the beam
                if (sheeps[i].sequence != 3) {
                    sheeps[i].sequence = 3;
                }
                // A held sheep counts as delivered when the beam's next step would reach its rest
                // length of 9, for example at length 15 while retracting by 6.
                if ((tractorLength + tractorVel) <= 9) {
                    // reached the ship
                    sheeps[i].delivered = true;
                    // checkRescue ends the stage when deliveredCount reaches the number of sheep.
                    SpriteAnimation.deliveredCount++;
                    SpriteAnimation.heldCount--;
                    caughtCount++;
                    addScore(10);

                    if (bossPhase) {
                        // in the final phase the sheep comes back past an edge
                        int spawnSide = (randomBit() == 0) ? -24 : 200;
                        sheeps[i].reset((short) spawnSide);
                    }
                } else {
                    sheeps[i].y = playerY + tractorLength + sheepYOffset;
                    sheeps[i].x = playerX;
                }
            }
        }

        // more than one sheep at once is a combo
        if (caughtCount > 1) {
            if (soundEnabled == 1) {
                playSound(6);
            }
            if (caughtCount >= 3 && !canGiven) {
                if (!bossPhase) {
                    canGiven = true;
                }
                canActive = true;
                resetCan();
            }
            comboActive = true;
            comboTimer = 0;
            comboCount = caughtCount;
            addScore((caughtCount * 100) - caughtCount * 10);
        } else if (caughtCount == 1) {
            if (soundEnabled == 1) {
                playSound(4);
            }
        }
    }

    /**
     * Places number sheep on the field, using the current level and stage for timing and speed.
     */
    private static void createSheeps(int number) {
        initSheeps(number, true);
    }

    /**
     * onField true spawns sheep across the field (minY..maxY); false uses the band 159..198 for
     * the end screen. Walking speed is 2 + (level * 4 + stage) / 8, so level 2 stage 1 gives 2 + 9
     * / 8 = 3.
     */
    private static void initSheeps(int number, boolean onField) {
        int spawnMin;
        int spawnMax;

        long duration;
        sheeps = new SpriteAnimation[number];
        for (int i = 0; i < number; i++) {
            byte sheepType = randomSheepKind();
            long sheepDuration = randomLong(5000L);
            // Kind 2 sheep start with half the random part of their time, so they change behaviour
            // sooner.
            if (sheepType == 2) {
                sheepDuration >>= 1;
            }
            duration = sheepDuration + (randomPercent() < 20 ? 100L : 500L)
                    + (randomPercent() < (4 * stage) ? 0L : 1000L);
            if (stage == 3) {
                duration = duration >> 2;
            }
            if (!onField) {
                spawnMin = 159;
                spawnMax = 198;
            } else {
                spawnMin = minY;
                spawnMax = maxY;
            }
            // randomRange gives x from 13 to 164 within the spawn box; the last argument is the
            // walking speed.
            sheeps[i] = new SpriteAnimation(randomRange(minX, maxX), randomRange(spawnMin, spawnMax), sheepType, duration, 2 + ((level * 4 + stage) / 8));
        }
    }

    /**
     * 45 % kind 0, 45 % kind 1, 10 % kind 2.
     */
    private static byte randomSheepKind() {
        int roll = randomPercent();
        if (roll < 45) {
            return 0;
        }
        if (roll < 90) {
            return 1;
        }
        return 2;
    }

    /**
     * A sheep walking towards the beam may turn back if it is within 20 px of the beam's near side
     * and its top is above the beam tip. The chance is (stage + level * 4) * 5 percent: level 1
     * stage 2 gives 30%, and from index 20 on the turn is certain. turnTried is set whether or not
     * the sheep turns, so it gets only one roll.
     */
    private static boolean canTurn(int index, byte side) {
        if (!sheeps[index].turnTried) {
            // Side 1 is asked by a sheep walking right and side 0 by one walking left; only a
            // sheep still approaching the beam from that side qualifies.
            if (side == 1) {
                // sheep left of the beam
                if (sheeps[index].x < playerX - grabRange && sheeps[index].x > playerX - 20
                        && sheeps[index].y - sheepYOffset < playerY + tractorLength) {
                    sheeps[index].turnTried = true;
                    if (randomPercent() < (stage + (level * 4)) * 5) {
                        return true;
                    }
                }
            } else if (side == 0) {
                // sheep right of the beam
                if (sheeps[index].x > playerX + grabRange && sheeps[index].x < playerX + 20
                        && sheeps[index].y - sheepYOffset < playerY + tractorLength) {
                    sheeps[index].turnTried = true;
                    if (randomPercent() < (stage + (level * 4)) * 5) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same reach test as checkSheepGrab with the bull's offsets: with playerX 88 and bullSpacing
     * 7, a bull centre from 78 to 98 qualifies.
     */
    private static void checkBullGrab() {
        int count = bulls.length;

        for (int i = 0; i < count; i++) {
            // a free bull within reach of the beam
            if (!bulls[i].held
                    && (((bulls[i].x > playerX - grabRange) && (bulls[i].x < playerX + grabRange)
                    && (bulls[i].y - bullYOffset > playerY + tractorLength - 7)
                    && (bulls[i].y - bullYOffset < playerY + tractorLength + 7))
                    || ((bulls[i].x - bullSpacing > playerX - grabRange)
                    && (bulls[i].x - bullSpacing < playerX + grabRange)
                    && (bulls[i].y - bullYOffset > playerY + tractorLength - 7)
                    && (bulls[i].y - bullYOffset < playerY + tractorLength + 7))
                    || ((bulls[i].x + bullSpacing > playerX - grabRange)
                    && (bulls[i].x + bullSpacing < playerX + grabRange)
                    && (bulls[i].y - bullYOffset > playerY + tractorLength - 7)
                    && (bulls[i].y - bullYOffset < playerY + tractorLength + 7)))) {
                if (soundEnabled == 1) {
                    playSound(9);
                }
                // Moves the bull to the front of the draw list before held is set, as for sheep.
                updateDrawEntry((byte) 1, i);
                bulls[i].held = true;
                bulls[i].frame = 0;
                bulls[i].x = playerX;
                // The grab time starts the 10 s hold limit that updateBulls checks.
                bulls[i].grabTime = System.currentTimeMillis();
                // movePlayer divides the ship's step by twice heldCount.
                SimpleAnimation.heldCount++;
            }
        }

    }

    /**
     * Free bulls wander like sheep, with up to 3 s plus 1000 ms unless a 4 * stage percent roll
     * succeeds; held bulls hang 2 px right of the beam tip; dropped bulls fall.
     */
    private static void updateBulls() {
        int count = bulls.length;

        for (int i = 0; i < count; i++) {
            if (!bulls[i].gone) {
                if (!bulls[i].held) {
                    // free: normal behaviour
                    long duration;
                    if (System.currentTimeMillis() - bulls[i].lastChange >= bulls[i].duration) {
                        duration = randomLong(3000L)
                                + (randomPercent() < (4 * stage) ? 0L : 1000L);
                        byte type = randomBullKind();
                        bulls[i].setSequence(type, duration);
                    } else if (bulls[i].x < bullHalfWidth) {
                        bulls[i].x += bulls[i].speed;
                        duration = randomLong(3000L)
                                + (randomPercent() < (4 * stage) ? 0L : 1000L);
                        bulls[i].setSequence((byte) 1, duration);
                    } else if (bulls[i].x > 176 - bullHalfWidth) {
                        bulls[i].x -= bulls[i].speed;
                        duration = randomLong(3000L)
                                + (randomPercent() < (4 * stage) ? 0L : 1000L);
                        bulls[i].setSequence((byte) 0, duration);
                    } else if (bulls[i].sequence == 0) {
                        // walk left
                        bulls[i].x -= bulls[i].speed;
                    } else if (bulls[i].sequence == 1) {
                        // walk right
                        bulls[i].x += bulls[i].speed;
                    }

                } else if (!bulls[i].dropped) {
                    // held on the beam
                    if (bulls[i].sequence != 2) {
                        bulls[i].sequence = 2;
                    }
                    bulls[i].y = playerY + tractorLength + bullYOffset;
                    bulls[i].x = playerX + 2;
                    // After 10 s on the beam the bull drops. Moving the count from heldCount to
                    // droppedCount lets the ship speed up again.
                    if (System.currentTimeMillis() - bulls[i].grabTime >= 10000L) {
                        bulls[i].dropped = true;
                        SimpleAnimation.droppedCount++;
                        SimpleAnimation.heldCount--;
                    }
                } else {
                    // A dropped bull falls 6 px per frame until it is below the screen, then is
                    // gone for good, unless bossPhase places it back at one of the edges.
                    bulls[i].y += 6;
                    if (bulls[i].y > 208 + bullYOffset) {
                        bulls[i].gone = true;
                        SimpleAnimation.droppedCount++;
                        if (bossPhase) {
                            int spawnSide = (randomBit() == 0) ? -29 : 205;
                            bulls[i].reset((short) spawnSide);
                        }
                    }
                }
                bulls[i].nextFrame();
            }
        }
    }

    /**
     * Bulls use the sheep spawn box and the same speed rule, 2 + (level * 4 + stage) / 8.
     */
    private static void createBulls(int number) {
        bulls = new SimpleAnimation[number];

        for (int i = 0; i < number; i++) {
            randomBullKind();
            long duration = randomLong(3000L)
                    + (randomPercent() < (4 * stage) ? 0L : 1000L);
            bulls[i] = new SimpleAnimation(randomRange(minX, maxX), randomRange(minY, maxY), randomBullKind(), duration, 2 + ((level * 4 + stage) / 8));
        }
    }

    /**
     * Even chance of 0 or 1.
     */
    private static byte randomBullKind() {
        int roll = randomPercent();
        if (roll < 50) {
            return 0;
        }
        return 1;
    }

    /**
     * Drops each bull still on the beam, moving it from heldCount to droppedCount so the ship's
     * speed is no longer divided on the way out.
     */
    private static void releaseBulls() {
        int count = bulls.length;
        for (int i = 0; i < count; i++) {
            if (bulls[i].held && !bulls[i].dropped) {
                bulls[i].dropped = true;
                SimpleAnimation.droppedCount++;
                SimpleAnimation.heldCount--;
            }
        }
    }

    /**
     * Builds the draw list by selection: each pass takes the unplaced sheep or bull with the
     * smallest y, so higher objects come first and lower ones overlap them. Sheep at y 160 and 150
     * and a bull at 155 give sheep 1, bull 0, sheep 0; on equal y a sheep is placed before a bull.
     */
    private static void updateDrawOrder() {
        int total = bulls.length + sheeps.length;

        // Rebuilt from scratch; filling with -1 keeps isInDrawOrder from mistaking empty slots for
        // sheep 0.
        drawOrder = new byte[total][2];
        clearDrawOrder(total);

        int closestY = 1000;
        int objectType = -1;
        byte objectIndex = -1;

        for (int i = 0; i < total; i++) {
            for (int j = 0; j < sheeps.length; j++) {
                if (sheeps[j].y < closestY && !isInDrawOrder(total, (byte) 0, (byte) j)) {
                    closestY = sheeps[j].y;
                    objectType = 0;
                    objectIndex = (byte) j;
                }
            }
            for (int j = 0; j < bulls.length; j++) {
                if (bulls[j].y < closestY && !isInDrawOrder(total, (byte) 1, (byte) j)) {
                    closestY = bulls[j].y;
                    objectType = 1;
                    objectIndex = (byte) j;
                }
            }
            drawOrder[i][0] = (byte) objectType;
            drawOrder[i][1] = objectIndex;
            closestY = 1000;
        }
    }

    /**
     * Moves one entry to just after the last object still on the ground, shifting the entries in
     * between back by one. Order [S0, S1, B0, S2], all free, gives [S0, B0, S2, S1] when S1 is
     * grabbed. A bull's search passes over held sheep, so a held bull lands in front of them.
     */
    private static void updateDrawEntry(byte type, int srcIndex) {
        int total = sheeps.length + bulls.length;
        int srcPos = 0;
        byte savedType = (byte) 0;
        byte savedIdx = (byte) 0;

        // find the entry to move
        for (int i = 0; i < total; i++) {
            if (drawOrder[i][0] == type && drawOrder[i][1] == srcIndex) {
                srcPos = i;
                savedType = drawOrder[i][0];
                savedIdx = drawOrder[i][1];
                break;
            }
        }

        int dstPos = 0;
        // find the destination, searching from the end (the front layer)
        for (int i = total - 1; i >= 0; i--) {
            if (type == 1) {
                // a bull goes after every sheep and every free bull
                if (drawOrder[i][0] == 0 || (drawOrder[i][0] == 1 && !bulls[drawOrder[i][1]].held)) {
                    dstPos = i;
                    break;
                }
            } else if ((drawOrder[i][0] == 0 && !sheeps[drawOrder[i][1]].held)
                    || (drawOrder[i][0] == 1 && !bulls[drawOrder[i][1]].held)) {
                dstPos = i;
                break;
            }
        }

        // shift the entries between srcPos and dstPos
        for (int i = srcPos; i < dstPos; i++) {
            drawOrder[i][0] = drawOrder[i + 1][0];
            drawOrder[i][1] = drawOrder[i + 1][1];
        }

        drawOrder[dstPos][0] = savedType;
        drawOrder[dstPos][1] = savedIdx;
    }

    /**
     * Linear search of the first total entries.
     */
    private static boolean isInDrawOrder(int total, byte type, byte index) {
        for (int i = 0; i < total; i++) {
            if (drawOrder[i][0] == type && drawOrder[i][1] == index) {
                return true;
            }
        }
        return false;
    }

    private static void clearDrawOrder(int total) {
        for (int i = 0; i < total; i++) {
            drawOrder[i][0] = -1;
            drawOrder[i][1] = -1;
        }
    }

    /**
     * A waiting shot launches when its delay since startTime has passed and fewer than
     * levelParams[idx][3] shots are flying; otherwise it retries 250 ms later. Waiting shots
     * launch only during play proper, subState 0.
     */
    private static void updateShots() {
        int shotCount = shots.length;

        for (int i = 0; i < shotCount; i++) {
            if (!shots[i].launched) {
                // not launched yet: waiting
                if (subState == 0 && System.currentTimeMillis() - shots[i].startTime >= shots[i].interval) {
                    int active = 0;
                    for (int j = 0; j < shotCount; j++) {
                        if (shots[j].launched) {
                            active++;
                        }
                    }
                    if (active < levelParams[stage + (level * 4)][3]) {
                        shots[i].launched = true;
                    } else {
                        shots[i].interval += 250L;
                    }
                }
            } else if (shots[i].stepSize != 0) { // flying along its path
                switch (level) {
                    case 0:
                    case 2:
                    case 5:
                        // Straight path: each frame covers the remaining distance divided by the
                        // frames left, so the last frame lands on the target. When that share
                        // rounds to 0, offsetX counts frames and adds 1 px once it passes delayX.
                        int stepX = (shots[i].maxX - shots[i].minX) / shots[i].stepSize;
                        if (stepX == 0) {
                            shots[i].offsetX++;
                            if (shots[i].offsetX > shots[i].delayX) {
                                shots[i].offsetX = 0;
                                stepX = 1;
                            }
                        }
                        shots[i].minX += stepX;
                        int stepY = (shots[i].maxY - shots[i].minY) / shots[i].stepSize;
                        if (stepY == 0) {
                            shots[i].offsetY++;
                            if (shots[i].offsetY > shots[i].delayY) {
                                shots[i].offsetY = 0;
                                stepY = 1;
                            }
                        }
                        shots[i].minY += stepY;
                        shots[i].nextFrame();
                        shots[i].stepSize--;
                        break;
                    // World 3 moves straight horizontally but zigzags 1 px per frame vertically,
                    // about 12 frames each way: offsetY counts frames in the current direction
                    // (negative while rising) and delayY holds the direction to take after the
                    // pause frame at 0.
                    case 3:
                        stepX = (shots[i].maxX - shots[i].minX) / shots[i].stepSize;
                        if (stepX == 0) {
                            shots[i].offsetX++;
                            if (shots[i].offsetX > shots[i].delayX) {
                                shots[i].offsetX = 0;
                                stepX = 1;
                            }
                        }
                        shots[i].minX += stepX;
                        stepY = 0;
                        if (shots[i].offsetY < 0) {
                            stepY = -1;
                            shots[i].offsetY--;
                            if (shots[i].offsetY < -12) {
                                shots[i].offsetY = 0;
                                shots[i].delayY = 1;
                            }
                        } else if (shots[i].offsetY > 0) {
                            stepY = 1;
                            shots[i].offsetY++;
                            if (shots[i].offsetY > 12) {
                                shots[i].offsetY = 0;
                                shots[i].delayY = -1;
                            }
                        } else {
                            stepY = 0;
                            shots[i].offsetY = shots[i].delayY == -1 ? -1 : 1;
                        }
                        shots[i].minY += stepY;
                        shots[i].nextFrame();
                        shots[i].stepSize--;
                        break;
                    case 4:
                        stepX = (shots[i].maxX - shots[i].minX) / shots[i].stepSize;
                        if (stepX == 0) {
                            shots[i].offsetX++;
                            if (shots[i].offsetX > shots[i].delayX) {
                                shots[i].offsetX = 0;
                                stepX = 1;
                            }
                        }
                        shots[i].minX += stepX;
                        stepY = (shots[i].maxY - shots[i].minY) / shots[i].stepSize;
                        if (stepY == 0) {
                            shots[i].offsetY++;
                            if (shots[i].offsetY > shots[i].delayY) {
                                shots[i].offsetY = 0;
                                stepY = 1;
                            }
                        }
                        shots[i].minY += stepY;
                        shots[i].nextFrame();
                        shots[i].stepSize--;
                        break;
                    case 1:
                        // World 1 zigzags the same way with 8-frame swings.
                        stepX = (shots[i].maxX - shots[i].minX) / shots[i].stepSize;
                        if (stepX == 0) {
                            shots[i].offsetX++;
                            if (shots[i].offsetX > shots[i].delayX) {
                                shots[i].offsetX = 0;
                                stepX = 1;
                            }
                        }
                        shots[i].minX += stepX;
                        stepY = 0;
                        if (shots[i].offsetY < 0) {
                            stepY = -1;
                            shots[i].offsetY--;
                            if (shots[i].offsetY < -8) {
                                shots[i].offsetY = 0;
                                shots[i].delayY = 1;
                            }
                        } else if (shots[i].offsetY > 0) {
                            stepY = 1;
                            shots[i].offsetY++;
                            if (shots[i].offsetY > 8) {
                                shots[i].offsetY = 0;
                                shots[i].delayY = -1;
                            }
                        } else {
                            stepY = 0;
                            shots[i].offsetY = shots[i].delayY == -1 ? -1 : 1;
                        }
                        shots[i].minY += stepY;
                        randomMod(1);
                        shots[i].nextFrame();
                        shots[i].stepSize--;
                        break;
                }
            } else // arrived: the splash animation
            {
                // A stopped shot plays its splash through advance; at moveCount 0 or 14 it is
                // replaced by a fresh waiting shot, unless the round has ended.
                if (shots[i].moveCount == 0 || shots[i].moveCount == 14) {
                    if (!roundEnded) {
                        shots[i] = newShot();
                    }
                } else {
                    shots[i].advance();
                }
            }
        }
    }

    /**
     * Tests four corners of each flying, on-screen shot against the ship box, strictly inside, in
     * the order right-bottom, right-top, left-top, left-bottom; the first match counts and
     * stopShot ends the shot, so one shot hits once. With the ship at (88, 100) the box spans x 75
     * to 101 and y 91 to 110.
     */
    private void checkShotHits() {
        int count = shots.length;
        int shipRight = playerX + shipHalfWidth;
        int shipBottom = playerY + shipHalfHeight;
        int shipLeft = playerX - shipHalfWidth;
        int shipTop = (playerY - shipHalfHeight) + 1;
        boolean hitSomething = false;

        for (int i = 0; i < count; i++) {
            int shotRight = shots[i].minX + Walker.halfWidth - 1;
            int shotBottom = shots[i].minY + Walker.halfHeight - 1;

            int shotLeft = shots[i].minX - Walker.halfWidth + 1;
            int shotTop = shots[i].minY - Walker.halfHeight + 1;

            if (shotRight + 1 <= 0 || shotLeft - 1 >= 176 || shots[i].stepSize == 0) {
                continue;
            }

            if (shotRight > shipLeft && shotRight < shipRight && shotBottom > shipTop && shotBottom < shipBottom) {
                hitSomething = true;
                // A right corner inside means the shot came from the left, so the ship is knocked
                // right (dir 0); the last argument picks the splash corner.
                hitPlayer(i, (byte) 0, (byte) 3);
            } else if (shotRight > shipLeft && shotRight < shipRight && shotTop > shipTop && shotTop < shipBottom) {
                hitSomething = true;
                hitPlayer(i, (byte) 0, (byte) 1);
            } else if (shotLeft > shipLeft && shotLeft < shipRight && shotTop > shipTop && shotTop < shipBottom) {
                hitSomething = true;
                hitPlayer(i, (byte) 1, (byte) 0);
            } else if (shotLeft > shipLeft && shotLeft < shipRight && shotBottom > shipTop && shotBottom < shipBottom) {
                hitSomething = true;
                hitPlayer(i, (byte) 1, (byte) 2);
            }
        }

        // At zero energy the round ends: all shots stop, the can disappears and updateExplosion runs
        // the explosion from the next frame.
        if (hitSomething) {
            if (energy == 0) {
                roundEnded = true;
                clearShots();
                canActive = false;
                if (soundEnabled == 1) {
                    playSound(2);
                }
            } else if (soundEnabled == 1) {
                playSound(5);
            }
        }
    }

    /**
     * The knockback of 9 exceeds the steering cap of 6; friction or accelerate brings it back
     * down. Energy stays at 0 or above.
     */
    private static void hitPlayer(int shotIndex, byte dir, byte hitPart) {
        resetMovement();
        stopShot(shotIndex, hitPart);
        velX = dir == 0 ? (short) 9 : (short) -9;
        energy--;
        if (energy < 0) {
            energy = 0;
        }
    }

    /**
     * Each shot starts waiting with its own random delay.
     */
    private static void createShots(int count) {
        shots = new Walker[count];
        for (int i = 0; i < count; i++) {
            shots[i] = newShot();
        }
    }

    /**
     * A shot crosses from just outside one side to just outside the other while descending: it
     * starts 1 to 104 px down (21 to 124 in worlds 1 and 3) and ends 27 to 130 px lower. It takes
     * 45 to 89 frames and waits less than 5000 - idx * 50 ms, under 4550 ms at idx 9. A coin toss
     * swaps the ends, with direction 1 for right to left.
     */
    private static Walker newShot() {
        // starts at the left or the right edge
        int startX = 0 - Walker.halfWidth;
        int startY = randomRange(0, 104);
        switch (level) {
            case 1:
            case 3:
                startY += 20; // lower in these levels
                break;
        }

        int endX = 176 + Walker.halfWidth; // the far edge
        short endY = randomRange(startY + 26, startY + 26 + 104);
        int interval = (int) (5000L - (((level * 4) + stage) * 50L));

        return randomBit() == 0
                ? new Walker(startX, startY, endX, endY, randomInt(45, 90), randomLong(interval), (byte) 0)
                : new Walker(endX, startY, startX, endY, randomInt(45, 90), randomLong(interval), (byte) 1);
    }

    /**
     * Stops every shot with splash corner 4; used when the round ends either way.
     */
    private static void clearShots() {
        int count = shots.length;
        for (int i = 0; i < count; i++) {
            stopShot(i, (byte) 4);
        }
    }

    /**
     * stepSize 0 takes the shot out of flight and out of the hit test.
     */
    private static void stopShot(int index, byte splashCorner) {
        shots[index].stepSize = 0;
        shots[index].setDirection(splashCorner);
    }

    /**
     * Extends 6 px per frame from 9 to 64, turns after one frame at full length, then retracts to
     * 9 and switches off: 9, 15, ... 63, 64, then 58 down to 10, 9. A full beam takes 22 frames,
     * near two seconds.
     */
    private static void updateTractor() {
        if (tractorVel > 0) {
            // extending
            if (tractorLength == 64) {
                tractorVel = -6;
            } else {
                tractorLength += tractorVel;
                if (tractorLength >= 64) {
                    tractorLength = 64;
                }
            }
        } else {
            // retracting
            if (tractorLength == 9) {
                tractorVel = 0;
                tractorOn = false;
            } else {
                tractorLength += tractorVel;
                if (tractorLength <= 9) {
                    tractorLength = 9;
                }
            }
        }
    }

    /**
     * The can is collected when any of its four inner points (centre ±canInsetX, ±canInsetY) lies
     * inside the ship box. It restores 2 energy, capped at the 5 HUD cells.
     */
    private static void checkCanHit() {
        if ((((((((canX + canInsetX > playerX - shipHalfWidth)
                && (canX + canInsetX < playerX + shipHalfWidth) &&
                (canY + canInsetY > playerY - shipHalfHeight))
                && (canY + canInsetY < playerY + shipHalfHeight))
                || (((canX + canInsetX > playerX - shipHalfWidth)
                && (canX + canInsetX < playerX + shipHalfWidth) &&
                (canY - canInsetY > playerY - shipHalfHeight))
                && (canY - canInsetY < playerY + shipHalfHeight)))
                || (((canX - canInsetX > playerX - shipHalfWidth)
                && (canX - canInsetX < playerX + shipHalfWidth) &&
                (canY + canInsetY > playerY - shipHalfHeight))
                && (canY + canInsetY < playerY + shipHalfHeight)))
                || (((canX - canInsetX > playerX - shipHalfWidth)
                && (canX - canInsetX < playerX + shipHalfWidth) &&
                (canY - canInsetY > playerY - shipHalfHeight))
                && (canY - canInsetY < playerY + shipHalfHeight))))) {
            if (soundEnabled == 1) {
                playSound(7);
            }
            canActive = false;
            // Energy 4 becomes 5, not 6.
            energy = energy + 2 > 5 ? (short) 5 : (short) (energy + 2);
        }

    }

    /**
     * The can moves 2 px per frame and goes once it passes the far edge: from -7 to past 183 takes
     * 96 frames, about 8 s.
     */
    private static void updateCan() {
        canX += canVelX;
        if (canVelX > 0) {
            if (canX > 176 + canHalfWidth) {
                canActive = false;
            }
        } else if (canX < -canHalfWidth) {
            canActive = false;
        }
        animateCan();
    }

    private static void animateCan() {
        if (System.currentTimeMillis() - canAnimTime > 100L) {
            canAnimTime = System.currentTimeMillis();
            canFrame++;
            if (canFrame == 8) {
                canFrame = 0;
            }
        }
    }

    private static void resetCan() {
        // A coin toss picks the side; the can flies at height 20.
        if (randomBit() == 0) {
            canX = (short) (176 + canHalfWidth);
            canVelX = -2;
        } else {
            canX = (short) (-canHalfWidth);
            canVelX = 2;
        }
        canY = 20;
    }

    private static void addScore(int points) {
        // The cap keeps the score within the six characters writeConfig stores.
        score += points;
        if (score > 999999) {
            score = 999999;
        }
    }

    /**
     * Ends the stage once as many sheep as the stage has have been delivered and energy remains.
     */
    private static void checkRescue() {
        if (energy != 0 && sheeps.length <= SpriteAnimation.deliveredCount) {
            finishRound();
        }
    }

    /**
     * Runs five bursts, each counting 0 to 14 in steps of 2; when one reaches 8 the next starts in
     * the same frame, and when burst 4 finishes the game over screen follows. The whole explosion
     * takes 19 frames, about 1.6 s.
     */
    private static void updateExplosion() {
        if (explodeStep == -1) {
            explodeStep++;
            explosionFrames[0] = 0;
        }
        for (int i = 0; i < 5; i++) {
            if (i > explodeStep) {
                return;
            }
            if (explosionFrames[i] == -1) {
                continue;
            }
            explosionFrames[i] = (byte) (explosionFrames[i] + 2);
            if (explosionFrames[i] == 8) {
                explodeStep++;
                if (explodeStep < 5) {
                    explosionFrames[i + 1] = 0;
                }
            } else if (explosionFrames[i] == 14) {
                explosionFrames[i] = -1;
                if (i == 4) {
                    System.gc();
                    explodeStep = -1;
                    loadGameOver();
                    setState((byte) 11);
                    bossPhase = false;
                }
            }
        }
    }

    /**
     * Sends the ship toward the centre at 4 px per frame for the exit in subState 2, ends any
     * bubble, drops held bulls and stops the shots.
     */
    private static void finishRound() {
        if (playerX > 88) {
            moveDirX = 1;
            velX = -4;
            shipFrame = 5;
        } else {
            moveDirX = 2;
            velX = 4;
            shipFrame = 4;
        }
        if (bubbleActive) {
            bubbleActive = false;
            bubbleStart = System.currentTimeMillis();
        }
        setSubState((byte) 2);
        releaseBulls();
        clearShots();
    }

    /**
     * After stage 3 the world is done: it is recorded as unlocked, the first menu item opens and
     * the settings are saved; then the next world's intro starts, or after world 4 the end screen.
     */
    private static void nextStage() {
        if (soundEnabled == 1) {
            playSound(1);
        }
        stage++;
        if (stage >= 4) {
            stage = 0;
            // unlockedLevel only rises, so replaying an earlier world does not lower it.
            if (unlockedLevel <= level) {
                unlockedLevel = level;
                firstMenuItem = 0;
                saveConfig();
            }
            level++;
            if (level < 5) {
                setState((byte) 13);
                setSubState((byte) 0);
            } else {
                setPlayerState((short) 88, (short) 27, (byte) 0, (short) 0, (short) 0);
                loadBanner();
                // The end screen reuses the sheep code with 20 sheep on a band near the bottom and
                // no bulls, so the draw list must be rebuilt for them.
                initSheeps(20, false);
                createBulls(0);
                updateDrawOrder();
                setState((byte) 12);
                // mode 1 opens the sixth world button on the select screen.
                mode = 1;
                saveConfig();
                if (soundEnabled == 1) {
                    playSound(3);
                }
            }
        } else {
            setState((byte) 13);
            setSubState((byte) 0);
        }
    }

    /**
     * 0 to 99 from the absolute value of a random int.
     */
    private static int randomPercent() {
        int v = random.nextInt();
        if (v < 0) {
            v = -v;
        }
        return v % 100;
    }

    /**
     * Returns low + 1 up to high inclusive, so randomRange(0, 104) gives 1 to 104; high must be
     * above low.
     */
    private static short randomRange(int low, int high) {
        int r = random.nextInt();
        if (r < 0) {
            r = -r;
        }
        return (short) (low + (r % (high - low) + 1));
    }

    private static byte randomBit() {
        int r = random.nextInt();
        if (r < 0) {
            r = -r;
        }
        return (byte) (r % 2);
    }

    /**
     * low up to high - 1.
     */
    private static int randomInt(int low, int high) {
        int r = random.nextInt();
        if (r < 0) {
            r = -r;
        }
        return low + (r % (high - low));
    }

    /**
     * Remainder of a random int, keeping its sign; with mod 1 it is 0.
     */
    private static int randomMod(int mod) {
        int r = random.nextInt();
        return r % mod;
    }

    /**
     * 0 up to mod - 1.
     */
    private static long randomLong(long mod) {
        long r = random.nextInt();
        if (r < 0) {
            r = -r;
        }
        return r % mod;
    }

    /**
     * Remembers the old state for restoreState and asks for garbage collection at every change.
     */
    private static void setState(byte newState) {
        System.gc();
        savedState = state;
        state = newState;
    }

    private static void restoreState() {
        state = savedState;
    }

    private static void setSubState(byte newSubState) {
        subState = newSubState;
    }

    /**
     * Saves the new setting at once and updates the menu label; turning sound on plays sound 11.
     */
    private static void toggleSound() {
        if (soundEnabled == 1) {
            soundEnabled = 0;
            stopSound();
        } else {
            soundEnabled = 1;
            playSound(11);
        }
        saveConfig();
        MenuStrings.setOptions(soundEnabled);
    }

    /**
     * Cycles through as many languages as MenuStrings lists, wraps to 0, then saves and relabels
     * the menu.
     */
    private static void nextLanguage() {
        language++;
        if (language >= MenuStrings.languageNames.length) {
            language = 0;
        }
        saveConfig();
        MenuStrings.setLanguage(language);
    }

    /**
     * Runs once per frame, before the state update.
     */
    private static void tickAnim() {
        animTick++;
        if (animTick == 6) {
            animTick = 0;
        }
    }

    /**
     * While a bubble is up it rises each update until its frame passes bubbleParams[6]; the next
     * one starts at the origin 3000 ms after the last ended.
     */
    private static void updateBubble() {
        if (bubbleActive) {
            bubbleY -= bubbleParams[5];
            bubbleFrame++;
            if (bubbleFrame > bubbleParams[6]) {
                bubbleActive = false;
                bubbleStart = System.currentTimeMillis();
            }
        } else if (System.currentTimeMillis() - bubbleStart > 3000L) {
            bubbleActive = true;
            bubbleX = bubbleY = bubbleFrame = 0;
        }
    }

    /**
     * Returns where the score goes: it must beat the fifth entry and goes below every entry it
     * does not beat, so a tie stays under the older score. With the default table 1200 gets slot 2
     * and 2500 slot 0.
     */
    private static int findScoreSlot() {
        if (score > highScores[4]) {
            for (int slot = 4; slot >= 0; slot--) {
                if (score <= highScores[slot]) {
                    return slot + 1;
                }
            }
            return 0;
        }
        return -1;
    }

    /**
     * Writes the score and the name as typed so far into the new row.
     */
    private static void storeScore() {
        highScores[newScoreSlot] = score;
        highScoreNames[newScoreSlot] = nameString();
    }

    /**
     * Shifts the rows below the new slot down one, dropping the fifth, then writes the score with
     * the default name so the table is right before typing starts.
     */
    private static void startNameEntry() {
        if (soundEnabled == 1) {
            playSound(3);
        }
        nameEntry = true;
        nameCursor = 0;
        for (int i = 0; i < 10; i++) {
            nameChars[i] = 37;
        }
        nameChars[0] = 0;
        nameChars[10] = -1;

        for (int i = 4; i > newScoreSlot; i--) {
            highScores[i] = highScores[i - 1];
            highScoreNames[i] = highScoreNames[i - 1];
        }
        storeScore();
        blinkOn = true;
        blinkStart = System.currentTimeMillis();
    }

    /**
     * Ten characters, one per nameChars entry, matching the name field of the record.
     */
    private static String nameString() {
        String name = "";
        for (int i = 0; i < 10; i++) {
            name = name + alphabet[nameChars[i]];
        }
        return name;
    }

    /**
     * Wraps over 0..10: left of the first letter goes to OK and right of OK to the first letter.
     */
    private static void moveNameCursor(int diff) {
        nameCursor += diff;
        if (nameCursor < 0) {
            nameCursor = 10;
        } else if (nameCursor >= 11) {
            nameCursor = 0;
        }
    }

    /**
     * Direction 1 steps forward through the alphabet, wrapping 37 to 0; direction 6 steps back,
     * wrapping 0 to 37.
     */
    private static void changeNameChar(int direction) {
        if (direction == 1) {
            if (nameChars[nameCursor] < 37) {
                nameChars[nameCursor] = (byte) (nameChars[nameCursor] + 1);
            } else {
                nameChars[nameCursor] = 0;
            }
        } else if (direction == 6) {
            if (nameChars[nameCursor] > 0) {
                nameChars[nameCursor] = (byte) (nameChars[nameCursor] - 1);
            } else {
                nameChars[nameCursor] = 37;
            }
        }
    }

    /**
     * Switches the blink phase after 500 ms shown or 250 ms hidden.
     */
    private static void blinkUpdate() {
        if (blinkOn && System.currentTimeMillis() - blinkStart > 500L) {
            blinkOn = false;
            blinkStart = System.currentTimeMillis();
        } else if (!blinkOn && System.currentTimeMillis() - blinkStart > 250L) {
            blinkOn = true;
            blinkStart = System.currentTimeMillis();
        }
    }

    /**
     * Stores g for the static helpers, then draws the screen for the current state; in play the
     * order background, can, combo, ship, sheep and bulls, meteors and HUD decides what covers
     * what.
     */
    protected final void paint(Graphics g) {
        graphics = g;
        // Skips drawing while suspended or while another paint is running.
        if (painting || GameMIDlet.suspended) {
            return;
        }
        painting = true;
        switch (state) {
            case 0:
                drawGameBackground();
                if (canActive) {
                    drawCan();
                }
                if (comboActive) {
                    drawCombo();
                }
                drawPlayer(true);
                drawSheeps();
                drawShots();
                drawHud();
                break;
            case 1:
                drawCentered(logoA, (176 - logoA.getWidth()) / 2, (208 - logoA.getHeight()) / 2, 0xffffff);
                break;
            case 2:
                drawCentered(logoB, (176 - logoB.getWidth()) / 2, (208 - logoB.getHeight()) / 2, 0xffffff);
                break;
            case 3:
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, the anchor this class passes to
                // drawImage.
                graphics.drawImage(coverImage, 0, 0, 20);
                ProgressBar.paint(graphics, true, true, true);
                resetClip();
                break;
            case 4: // main menu
            case 5: // pause menu
            case 6: // options
                graphics.drawImage(coverImage, 0, 0, 20);
                MenuStrings.paint(graphics);
                drawSoftKey(2);
                drawSoftKey(5);
                break;
            case 7:
                drawMenuBackground();
                drawStageSelect();
                drawPlayer(false);
                break;
            case 8: // high scores
                drawMenuBackground();
                drawHighScores();
                resetClip();
                if (!nameEntry) {
                    drawSoftKeyIcon(2);
                    drawSoftKeyIcon(5);
                }
                break;
            case 9: // help
                drawMenuBackground();
                if (subState > -1) {
                    drawHelpPage();
                    if (subState == 0) {
                        drawSoftKeyIcon(2);
                    } else {
                        drawSoftKey(2);
                    }
                    if (subState == 7) {
                        drawSoftKeyIcon(5);
                    } else {
                        drawSoftKey(5);
                    }
                }
                break;
            case 10: // credits
                drawMenuBackground();
                drawCredits();
                drawSoftKeyIcon(2);
                drawSoftKeyIcon(5);
                break;
            case 11: // Game over
                drawMenuBackground();
                drawGameOver();
                drawSoftKeyIcon(2);
                drawSoftKeyIcon(5);
                break;
            case 12:
                drawEndScreen();
                drawSheeps();
                drawSoftKeyIcon(2);
                drawSoftKeyIcon(5);
                break;
            case 13:
                drawMenuBackground();
                switch (subState) {
                    case 0:
                    case 1:
                    case 2:
                        drawLevelTitle();
                        break;
                    case 3:
                        drawPlayer(false);
                        break;
                }
                break;
            case 20:
                clearScreen(0xffffff);
                graphics.setColor(0xff0000);

                graphics.drawString(errorTexts[language][0], 1, 1, 20);
                graphics.drawString(errorTexts[language][3], 1, 15, 20);
                break;
            case 21:
                clearScreen(0xffffff);
                graphics.setColor(0xff0000);

                graphics.drawString(errorTexts[language][0], 1, 1, 20);
                graphics.drawString(errorTexts[language][1], 1, 15, 20);
                graphics.drawString(errorTexts[language][2], 1, 30, 20);
                break;
            case 30:
                drawCentered(logoC, (176 - logoC.getWidth()) / 2, (208 - logoC.getHeight()) / 2, 0xffffff);
                break;

        }
        painting = false;
    }


    /**
     * An interruption is ignored; the loop simply checks the time again.
     */
    private void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }

    private static void clearInput() {
        keyPending = false;
        keyMask = 0;
    }

    /**
     * Fills the whole 176 x 208 screen after resetting the clip.
     */
    private static void clearScreen(int color) {
        resetClip();
        graphics.setColor(color);
        graphics.fillRect(0, 0, 176, 208);
    }

    private static void resetClip() {
        graphics.setClip(0, 0, 176, 208);
    }

    private static void drawCentered(Image img, int x, int y, int bgColor) {
        clearScreen(bgColor);
        graphics.drawImage(img, x, y, 20);
    }

    /**
     * 2 draws the left mark and 5 the right one on the bottom row; as animTick grows the two marks
     * move apart.
     */
    private static void drawSoftKey(int key) {
        switch (key) {
            case 2:
                // the mark jiggles with animTick
                BitmapFont.drawText(graphics, 3 - (animTick >> 1), 197, "/8");
                break;
            case 5:
                BitmapFont.drawText(graphics, 168 + (animTick >> 1), 197, "/9");
                break;
        }
        resetClip();
    }

    /**
     * The icons bob down by up to 2 px with animTick.
     */
    private static void drawSoftKeyIcon(int key) {
        switch (key) {
            case 2:
                // left soft key icon
                graphics.drawImage(menuButtonImage, 2, 200 + (animTick >> 1), 20);
                return;
            case 5:
                // right soft key icon
                graphics.drawImage(menuButtonImage, 169, 200 + (animTick >> 1), 20);
                return;
        }
    }

    // Menu background: dark blue, with the Earth at the bottom.
    private static void drawMenuBackground() {
        clearScreen(0x000066);
        graphics.drawImage(earthImage, 30, 166, 20);
    }

    // The current world's name and stage number, for example "Natur 2-3".
    private static void drawLevelTitle() {
        // The title line uses the world name; the "level-stage" line, such as 3-2 for level 2
        // stage 1, is left out in the boss phase.
        BitmapFont.drawAligned(graphics, 88, 77, worldNames[level], (byte) 0);
        if (!bossPhase) {
            BitmapFont.drawAligned(graphics, 88, 87, (level + 1) + "-" + (stage + 1), (byte) 0);
        }
        resetClip();
    }

    // The world select buttons.
    private static void drawStageSelect() {
        // Button i sits at y 39 + 21 * i; its picture is row i of the buttons image, 15 px per
        // row, and row 6 (offset 90) is the locked overlay. For i = 2 the clip starts at y 82 and
        // the image is drawn at 52. mode 0 shows five buttons, mode 1 six.
        int count = (mode == 0) ? 5 : 6;

        for (int i = 0; i < count; i++) {
            boolean unlocked = (i <= unlockedLevel + 1);
            graphics.setClip(46, 39 + 21 * i + 1, 28, 15);
            graphics.drawImage(buttonsImage, 46, 39 + 21 * i + 1 - i * 15, 20);
            if (!unlocked) {
                // the locked overlay on top
                graphics.drawImage(buttonsImage, 46, 39 + 21 * i + 1 - 90, 20);

            }
            resetClip();
            graphics.setColor(0x000000);
            graphics.drawRect(45, 39 + 21 * i, 29, 16);

            if (i == selectedIndex) {
                // frame: green when the world can be played, red when locked
                graphics.setColor(unlocked ? 0x00ff00 : 0xff0000);

                graphics.drawRect(44, 39 + 21 * i - 1, 31, 18);
            }
            if (!unlocked) {
                // locked world
                BitmapFont.drawText(graphics, 80, 39 + 21 * i + 5, "?");
            } else {
                BitmapFont.drawText(graphics, 80, 39 + 21 * i + 5, worldNames[i]);
            }
        }
        resetClip();
    }

    // A help page with a picture of what it describes.
    private static void drawHelpPage() {
        // The text and the ship are drawn on every page; pages 2 to 6 add a picture in a framed
        // box above the text.
        TextPager.drawLines(graphics, (byte) 0);
        drawPlayer(false);

        switch (subState) {
            case 0:
            case 1:
                return;
            case 2: // sheep
                drawPictureBox();
                graphics.setClip(88 - sheepHalfWidth, 20, 24, 17);
                graphics.drawImage(sheepImage, 88 - sheepHalfWidth, 20, 20);
                return;
            case 3: // toros
                drawPictureBox();
                graphics.setClip(88 - bullHalfWidth, 19, 29, 20);
                graphics.drawImage(bullImage, 88 - bullHalfWidth, 19, 20);
                return;
            case 4: // meteoritos
                drawPictureBox();
                graphics.setClip(81, 21, Walker.frameTable[0][3], Walker.frameTable[0][4]);
                graphics.drawImage(meteorImage, 81 - Walker.frameTable[0][3] * animIndex, 21, 20);
                return;
            case 5: // energy bar
                drawPictureBox();
                // animIndex 0 to 29 gives 5 down to 0 filled cells, one fewer every five frames;
                // cells 8 px wide are placed 7 px apart so neighbours share a border.
                int filled = 5 - (animIndex / 5);
                int barColor = barColors[filled];
                for (int i = 0; i < 5; i++) {
                    // empty cell
                    graphics.setColor(0x999999);
                    graphics.fillRect(70 + 8 * i - i, 25, 8, 7);
                    if (filled > 0) {
                        graphics.setColor(barColor);
                    } else {
                        graphics.setColor(barColors[0]);
                    }
                    graphics.fillRect(70 + 8 * i + 1 - i, 26, 6, 5);
                    filled--;
                }
                return;
            case 6: // can
                drawPictureBox();
                graphics.setClip(88 - canHalfWidth, 21, 15, 14);
                graphics.drawImage(canImage, 88 - canHalfWidth - 15 * animIndex, 21, 20);
                return;
        }
    }

    private static void drawPictureBox() {
        resetClip();
        graphics.setColor(0x5E7B9C);
        graphics.fillRect(68, 16, 40, 25);
        graphics.setColor(0x000000);
        graphics.drawRect(67, 15, 41, 26);
    }

    private static void drawGameOver() {
        graphics.drawImage(gameOverImage, 28, 67, 20);
    }

    // The end screen after the last world.
    private static void drawEndScreen() {
        resetClip();
        clearScreen(0x000066);
        // The banner sits at y 138 and a brown band fills the screen below y 155, where the sheep
        // walk.
        graphics.drawImage(levelBanner, 0, 138, 20);
        graphics.setColor(0x9B7D04);
        graphics.fillRect(0, 155, 176, 53);
        drawPlayer(false);
        BitmapFont.drawAligned(graphics, textPositions[0][0], textPositions[0][1], endTexts[language][0], (byte) 0);
        BitmapFont.drawAligned(graphics, textPositions[1][0], textPositions[1][1], endTexts[language][1], (byte) 0);
        BitmapFont.drawAligned(graphics, textPositions[2][0], textPositions[2][1], endTexts[language][2], (byte) 0);
        BitmapFont.drawAligned(graphics, textPositions[3][0], textPositions[3][1], endTexts[language][3], (byte) 0);

        resetClip();
    }

    private static void drawHighScores() {
        BitmapFont.drawAligned(graphics, 88, 37, "TOP_SCORE", (byte) 0);
        for (int i = 0; i < 5; i++) {
            // During entry the new row blinks with blinkOn; the other rows stay steady.
            if (!nameEntry || blinkOn || newScoreSlot != i) {
                BitmapFont.drawAligned(graphics, 30, 62 + i * 10, highScoreNames[i], (byte) 2);
                BitmapFont.drawAligned(graphics, 146, 62 + i * 10, "" + highScores[i], (byte) 1);
            }
        }

        if (nameEntry) {
            // the name being typed, with underlines
            for (int i = 0; i < 10; i++) {
                // The letter under the cursor blinks, and so does OK when the cursor is on it.
                if (blinkOn || nameCursor != i) {
                    BitmapFont.drawAligned(graphics, 30 + 7 * i, 127, alphabet[nameChars[i]], (byte) 2);
                    BitmapFont.drawAligned(graphics, 30 + 7 * i, 134, "-", (byte) 2);
                }
            }
            if (blinkOn || nameCursor != 10) {
                BitmapFont.drawAligned(graphics, 146, 127, "OK", (byte) 1);
            }
        }
    }

    // The credits screen.
    private static void drawCredits() {
        BitmapFont.drawAligned(graphics, textPositions[4][0], textPositions[4][1], credits[language][0], (byte) 0);
        BitmapFont.drawAligned(graphics, textPositions[5][0], textPositions[5][1], credits[language][1], (byte) 0);
        BitmapFont.drawAligned(graphics, textPositions[6][0], textPositions[6][1], credits[language][2], (byte) 0);
        BitmapFont.drawAligned(graphics, textPositions[7][0], textPositions[7][1], credits[language][3], (byte) 0);
        BitmapFont.drawAligned(graphics, textPositions[8][0], textPositions[8][1], credits[language][4], (byte) 0);
        BitmapFont.drawAligned(graphics, textPositions[9][0], textPositions[9][1], credits[language][5], (byte) 0);
        BitmapFont.drawAligned(graphics, textPositions[10][0], textPositions[10][1], credits[language][6], (byte) 0);
        BitmapFont.drawAligned(graphics, textPositions[11][0], textPositions[11][1], credits[language][7], (byte) 0);
        resetClip();
    }

    private static void drawGameBackground() {
        // Sky fills y 0 to 138 and ground 142 to 198, above the HUD strip; objects of types 1 to 3
        // go behind the layout tiles and type 0 objects in front of them.
        int idx = stage + (level * 4);
        // sky
        graphics.setColor(worldColors[idx][0]);
        graphics.fillRect(0, 0, 176, 139);
        // ground
        graphics.setColor(worldColors[idx][1]);
        graphics.fillRect(0, 142, 176, 57);
        drawObjects((byte) 5, idx);
        if (level == 3 && bubbleActive) {
            drawBubbles();
        }
        drawLayout();
        drawObjects((byte) 6, idx);
    }

    private static void drawLayout() {
        // Tile i is drawn at the pair after the count: x at index 2i + 1, y at 2i + 2.
        for (int i = 0; i < layoutTable[level][0]; i++) {
            graphics.drawImage(levelTiles[i], layoutTable[level][(i << 1) + 1], layoutTable[level][(i << 1) + 2], 20);
        }
    }

    private static void drawBubbles() {
        graphics.setClip(bubbleParams[0] + bubbleX, bubbleParams[1] + bubbleY, bubbleParams[2], bubbleParams[3]);
        graphics.drawImage(bubblesImage, bubbleParams[0] + bubbleX - (bubbleFrame >> 1) * bubbleParams[2], bubbleParams[1] + bubbleY, 20);
        resetClip();
    }

    // Decorative objects of one layer.
    private static void drawObjects(byte layer, int idx) {
        // Each object is a rectangle cut from its type's picture: the clip is set to the
        // rectangle's size at the draw position, and the picture is shifted back by the
        // rectangle's origin. Type 1 clip 3, {0, 26, 57, 21}, drawn at (10, 40) puts the picture
        // at (10, 14) inside a 57 x 21 clip.
        for (int i = 0; i < layoutObjects[idx][0]; i++) {
            int offset = 1 + (i << 2);
            if (layer == 5) {
                if (layoutObjects[idx][offset] != 0) {
                    int subW = objectClips[layoutObjects[idx][offset]][layoutObjects[idx][offset + 1]][2];
                    int subH = objectClips[layoutObjects[idx][offset]][layoutObjects[idx][offset + 1]][3];
                    int drawX = layoutObjects[idx][offset + 2];
                    int drawY = layoutObjects[idx][offset + 3];
                    int clipX = objectClips[layoutObjects[idx][offset]][layoutObjects[idx][offset + 1]][0];
                    int clipY = objectClips[layoutObjects[idx][offset]][layoutObjects[idx][offset + 1]][1];

                    graphics.setClip(drawX, drawY, subW, subH);
                    graphics.drawImage(objectImages[layoutObjects[idx][offset]], drawX - clipX, drawY - clipY, 20);
                }
            } else if (layer == 6 && layoutObjects[idx][offset] == 0) {
                int subW = objectClips[layoutObjects[idx][offset]][layoutObjects[idx][offset + 1]][2];
                int subH = objectClips[layoutObjects[idx][offset]][layoutObjects[idx][offset + 1]][3];
                int drawX = layoutObjects[idx][offset + 2];
                int drawY = layoutObjects[idx][offset + 3];
                int clipX = objectClips[layoutObjects[idx][offset]][layoutObjects[idx][offset + 1]][0];
                int clipY = objectClips[layoutObjects[idx][offset]][layoutObjects[idx][offset + 1]][1];

                graphics.setClip(drawX, drawY, subW, subH);
                graphics.drawImage(objectImages[layoutObjects[idx][offset]], drawX - clipX, drawY - clipY, 20);
            }
        }
        resetClip();
    }

    // The can.
    private static void drawCan() {
        // Frames are 15 x 14 px side by side; the clip shows one of them centred on canX, canY.
        graphics.setClip(canX - canHalfWidth, canY - canHalfHeight, 15, 14);
        // The can's image column comes from canFrames through canFrame.
        graphics.drawImage(canImage, (canX - canHalfWidth) - (canFrames[canFrame] * 15), canY - canHalfHeight, 20);
        resetClip();
    }

    // The combo banner and count.
    private static void drawCombo() {
        // Hidden on frames where comboTimer is a multiple of 3, so the banner flickers; the count
        // is capped at 9 to stay one digit.
        if ((comboTimer % 3) != 0) {
            graphics.drawImage(comboImage, (playerX - comboXOffset), ((playerY - comboYOffset) - 17), 20);
            if (comboCount > 9) {
                comboCount = 9;
            }
            BitmapFont.drawAligned(graphics, playerX, ((playerY - 17) - 3), "X" + comboCount, (byte) 0);
        }
        resetClip();
    }

    // HUD: energy, world name and score.
    private static void drawHud() {
        graphics.setColor(0x000066);
        graphics.fillRect(0, 199, 176, 9);
        // Filled cells share the colour for the current energy: at 2 energy, two cells show
        // barColors[2] and three show barColors[0].
        int remaining = energy;
        int currentColor = barColors[energy];
        for (int i = 0; i < 5; i++) {
            graphics.setColor(0x999999);
            graphics.fillRect(10 + 8 * i - i, 200, 8, 7);
            if (remaining > 0) {
                graphics.setColor(currentColor);
            } else {
                graphics.setColor(barColors[0]);
            }
            graphics.fillRect(10 + 8 * i + 1 - i, 201, 6, 5);
            remaining--;
        }
        BitmapFont.drawAligned(graphics, 88, 200, worldNames[level], (byte) 0);
        BitmapFont.drawAligned(graphics, 166, 200, "" + score, (byte) 1);
        resetClip();
    }

    // The ship, the beam and the explosion.
    private static void drawPlayer(boolean wantHook) {
        // The beam is drawn before the ship so the ship covers its top; drawing the hook at
        // playerY - (65 - tractorLength) inside a clip tractorLength tall shows the picture's rows
        // from 65 - tractorLength down to 65, so the beam grows downward.
        if (tractorOn && wantHook) {
            graphics.setClip(playerX - grabRange, playerY, 9, tractorLength);
            graphics.drawImage(hookImage, playerX - grabRange, playerY - (65 - tractorLength), 20);
        }
        // Ship frames are 27 x 20 px side by side, picked by shipFrame.
        graphics.setClip(playerX - shipHalfWidth, playerY - shipHalfHeight, 27, 20);
        graphics.drawImage(ufoImage, (playerX - shipHalfWidth) - (shipFrame * 27), playerY - shipHalfHeight, 20);
        resetClip();
        if (explodeStep != -1) {
            for (int i = 0; i < 5; i++) {
                if (explosionFrames[i] != -1) {
                    int offsetX = 0;
                    int offsetY = 0;
                    // Bursts 0 to 3 sit on the ship's corners and burst 4 on its centre; each
                    // shows 17 px frame column explosionFrames[i] >> 1.
                    switch (i) {
                        case 0:
                            offsetX = -shipHalfWidth;
                            offsetY = -shipHalfHeight;
                            break;
                        case 1:
                            offsetX = shipHalfWidth;
                            offsetY = -shipHalfHeight;
                            break;
                        case 2:
                            offsetX = shipHalfWidth;
                            offsetY = shipHalfHeight;
                            break;
                        case 3:
                            offsetX = -shipHalfWidth;
                            offsetY = shipHalfHeight;
                            break;
                    }
                    graphics.setClip((playerX - splashHalf) + offsetX, (playerY - splashHalf) + offsetY, 17, 17);
                    graphics.drawImage(splashImage, ((playerX - splashHalf) + offsetX) - (17 * (explosionFrames[i] >> 1)), (playerY - splashHalf) + offsetY, 20);
                }
            }
        }

    }

    // Sheep and bulls in draw order.
    private static void drawSheeps() {
        // Follows drawOrder, so objects placed later cover those placed earlier.
        int count = drawOrder.length;

        for (int i = 0; i < count; i++) {
            if (drawOrder[i][0] == 0) {
                drawSheep(drawOrder[i][1]);
            } else if (drawOrder[i][0] == 1) {
                drawBullSprite(drawOrder[i][1]);
            }
        }
        resetClip();
    }

    private static void drawSheep(int index) {
        if (!sheeps[index].delivered) {
            // The cell column is the sequence's current frame plus the sequence's column offset
            // and the row is its row offset; cells are 24 x 17 px.
            short clipX = (short) (24 * (SpriteAnimation.sequences[sheeps[index].sequence][sheeps[index].frame] + SpriteAnimation.sequenceOffsets[sheeps[index].sequence][0]));
            short clipY = (short) (17 * SpriteAnimation.sequenceOffsets[sheeps[index].sequence][1]);

            graphics.setClip(sheeps[index].x - sheepHalfWidth, sheeps[index].y - sheepYOffset, 24, 17);
            graphics.drawImage(sheepImage, (sheeps[index].x - sheepHalfWidth) - clipX, (sheeps[index].y - sheepYOffset) - clipY, 20);
        }
    }

    private static void drawBullSprite(int index) {
        if (!bulls[index].gone) {
            // Bull cells are 29 x 20 px, chosen the same way as sheep cells.
            short clipX = (short) (29 * (SimpleAnimation.sequenceFrames[bulls[index].sequence][bulls[index].frame] + SimpleAnimation.sequenceOffsets[bulls[index].sequence][0]));
            short clipY = (short) (20 * SimpleAnimation.sequenceOffsets[bulls[index].sequence][1]);
            graphics.setClip(bulls[index].x - bullHalfWidth, bulls[index].y - bullYOffset, 29, 20);
            graphics.drawImage(bullImage, (bulls[index].x - bullHalfWidth) - clipX, (bulls[index].y - bullYOffset) - clipY, 20);
        }
    }

    // Meteors in flight and their splashes.
    private static void drawShots() {
        int count = shots.length;

        for (int i = 0; i < count; i++) {
            if (shots[i].launched) {
                if (shots[i].moveCount == 0) {
                    graphics.setClip(shots[i].minX - Walker.halfWidth, shots[i].minY - Walker.halfHeight, Walker.tileWidth, Walker.tileHeight);
                    // When the world's frame data has a nonzero third entry, the meteor picture
                    // has one row per flight direction.
                    if (Walker.frameTable[level][2] == 0) {
                        graphics.drawImage(meteorImage, (shots[i].minX - Walker.halfWidth) - (Walker.tileWidth * shots[i].frame), shots[i].minY - Walker.halfHeight, 20);
                    } else {
                        graphics.drawImage(meteorImage, (shots[i].minX - Walker.halfWidth) - (Walker.tileWidth * shots[i].frame), (shots[i].minY - Walker.halfHeight) - (shots[i].direction * Walker.tileHeight), 20);
                    }
                }
                if (shots[i].moveCount > 0) {
                    // Splash column (moveCount >> 1) - 1, offset from the shot centre by dx and
                    // dy.
                    graphics.setClip((shots[i].minX - splashHalf) + shots[i].dx, (shots[i].minY - splashHalf) + shots[i].dy, 17, 17);
                    graphics.drawImage(splashImage, ((shots[i].minX - splashHalf) + shots[i].dx) - (17 * ((shots[i].moveCount >> 1) - 1)), (shots[i].minY - splashHalf) + shots[i].dy, 20);
                }
            }
        }
        resetClip();
    }

    protected final void keyPressed(int keyCode) {
        // Clears bit 0 and the bits above 0x200 first, so key 0, star, pound and the other codes
        // count only while they are the latest key, while direction and fire keys stack. A key
        // clears its opposite: 6 clears 4, 1 clears 9.
        keyMask &= 0x3FE;
        switch (keyCode) {
            case -11:
                keyMask |= 0x80000;
                break;
            case -10:
                keyMask |= 0x40000;
                break;
            case -7:
                keyMask |= 0x4000;
                break;
            case -6:
                keyMask |= 0x8000;
                break;
            case -5:
                keyMask |= 0x200;
                break;
            case -4:
                keyMask |= 0x20;
                keyMask &= 0xFFFEF;
                break;
            case -3:
                keyMask |= 0x10;
                keyMask &= 0xFFFDF;
                break;
            case -2:
                keyMask |= 0x80;
                keyMask &= 0xFFFFB;
                break;
            case -1:
                keyMask |= 0x04;
                keyMask &= 0xFFF7F;
                break;
            case KEY_POUND:
                keyMask |= 0x800;
                break;
            case KEY_STAR:
                keyMask |= 0x400;
                break;
            case KEY_NUM0:
                keyMask |= 0x01;
                break;
            case KEY_NUM1:
                keyMask |= 0x02;
                keyMask &= 0xFFEFF;
                break;
            case KEY_NUM2:
                keyMask |= 0x04;
                keyMask &= 0xFFF7F;
                break;
            case KEY_NUM3:
                keyMask |= 0x08;
                keyMask &= 0xFFFBF;
                break;
            case KEY_NUM4:
                keyMask |= 0x10;
                keyMask &= 0xFFFDF;
                break;
            case KEY_NUM5:
                keyMask |= 0x200;
                break;
            case KEY_NUM6:
                keyMask |= 0x20;
                keyMask &= 0xFFFEF;
                break;
            case KEY_NUM7:
                keyMask |= 0x40;
                keyMask &= 0xFFFF7;
                break;
            case KEY_NUM8:
                keyMask |= 0x80;
                keyMask &= 0xFFFFB;
                break;
            case KEY_NUM9:
                keyMask |= 0x100;
                keyMask &= 0xFFFFD;
                break;

        }
        // If a non-stacking key ends up set, the stacking bits are dropped: holding 6 and pressing
        // pound leaves 0x800, which the menus compare with ==.
        if ((keyMask & ~0x3FE) != 0) {
            keyMask &= ~0x3FE;
        }
        keyPending = true;
    }

    /**
     * Clears the released key's bit; codes -1 to -5 share bits with keys 2, 8, 4, 6 and 5, so
     * releasing either form clears it. keyPending stays set until the loop sees an empty mask.
     */
    protected final void keyReleased(int keyCode) {
        switch (keyCode) {
            case -11:
                keyMask &= 0x7FFFF;
                break;
            case -10:
                keyMask &= 0xBFFFF;
                break;
            case -7:
                keyMask &= 0xFBFFF;
                break;
            case -6:
                keyMask &= 0xF7FFF;
                break;
            case -5:
                keyMask &= 0xFFDFF;
                break;
            case -4:
                keyMask &= 0xFFFDF;
                break;
            case -3:
                keyMask &= 0xFFFEF;
                break;
            case -2:
                keyMask &= 0xFFF7F;
                break;
            case -1:
                keyMask &= 0xFFFFB;
                break;
            case KEY_POUND:
                keyMask &= 0xFF7FF;
                break;
            case KEY_STAR:
                keyMask &= 0xFFBFF;
                break;
            case KEY_NUM0:
                keyMask &= 0xFFFFE;
                break;
            case KEY_NUM1:
                keyMask &= 0xFFFFD;
                break;
            case KEY_NUM2:
                keyMask &= 0xFFFFB;
                break;
            case KEY_NUM3:
                keyMask &= 0xFFFF7;
                break;
            case KEY_NUM4:
                keyMask &= 0xFFFEF;
                break;
            case KEY_NUM5:
                keyMask &= 0xFFDFF;
                break;
            case KEY_NUM6:
                keyMask &= 0xFFFDF;
                break;
            case KEY_NUM7:
                keyMask &= 0xFFFBF;
                break;
            case KEY_NUM8:
                keyMask &= 0xFFF7F;
                break;
            case KEY_NUM9:
                keyMask &= 0xFFEFF;
                break;
        }
    }


    /**
     * Any failure to load shows the memory error screen.
     */
    private static void loadLogos() {
        try {
            if (logoA == null) {
                logoA = Image.createImage("/logoA.png");
            }
            if (logoB == null) {
                logoB = Image.createImage("/logoB.png");
            }
            if (logoC == null) {
                logoC = Image.createImage("/logoC.png");
            }
        } catch (Exception e) {
            state = 20;
        }
    }

    private static void unloadLogos() {
        logoA = null;
        logoB = null;
        logoC = null;
        System.gc();
    }

    private static void loadCover() {
        try {
            if (coverImage == null) {
                coverImage = Image.createImage("/portada.png");
            }
        } catch (Exception e) {
            state = 20;
        }
    }

    /**
     * Loads one resource per step and returns true; step 10 returns false to end loading. An image
     * already loaded is kept.
     */
    private static boolean loadImage(int step) {
        try {
            switch (step) {
                case 0:
                    if (ufoImage == null) {
                        ufoImage = Image.createImage("/ufo.png");
                    }
                    break;
                case 1:
                    if (hookImage == null) {
                        hookImage = Image.createImage("/gancho.png");
                    }
                    break;
                case 2:
                    if (sheepImage == null) {
                        sheepImage = Image.createImage("/oveja.png");
                    }
                    break;
                case 3:
                    if (canImage == null) {
                        canImage = Image.createImage("/bidon.png");
                    }
                    break;
                case 4:
                    if (bullImage == null) {
                        bullImage = Image.createImage("/toro.png");
                    }
                    break;
                case 5:
                    if (splashImage == null) {
                        splashImage = Image.createImage("/splash.png");
                    }
                    break;
                case 6:
                    if (comboImage == null) {
                        comboImage = Image.createImage("/combo.png");
                    }
                    break;
                case 7:
                    if (earthImage == null) {
                        earthImage = Image.createImage("/tierra.png");
                    }
                    break;
                case 8:
                    if (menuButtonImage == null) {
                        menuButtonImage = Image.createImage("/bmenu.png");
                    }
                    break;
                case 9:
                    loadSounds();
                    break;
                case 10:
                    return false;
            }
            return true;
        } catch (Exception e) {
            state = 20;
        }
        return false;
    }

    private static void loadButtons() {
        try {
            if (buttonsImage == null) {
                buttonsImage = Image.createImage("/botones.png");
            }
        } catch (Exception e) {
            state = 20;
        }
    }

    private static void unloadButtons() {
        buttonsImage = null;
    }

    private static void loadGameOver() {
        try {
            if (gameOverImage == null) {
                gameOverImage = Image.createImage("/gameover.png");
            }
        } catch (Exception e) {
            state = 20;
        }
    }

    private static void unloadGameOver() {
        gameOverImage = null;
    }

    // The end screen picture.
    private static void loadBanner() {
        try {
            if (levelBanner == null) {
                levelBanner = Image.createImage("/fase50.png");
            }
        } catch (Exception e) {
            state = 20;
        }
    }

    private static void unloadBanner() {
        levelBanner = null;
    }

    /**
     * File names join the level and tile numbers: level 3 tile 2 is "/fase32.png", so level 5's
     * single tile shares its file with the end-screen banner.
     */
    private static void loadLevelTiles() {
        try {
            levelTiles = new Image[layoutTable[level][0]];
            for (int i = 0; i < layoutTable[level][0]; i++) {
                levelTiles[i] = Image.createImage("/fase" + level + i + ".png");
            }
        } catch (Exception e) {
            state = 20;
        }
    }

    private static void unloadLevelTiles() {
        if (levelTiles != null) {
            for (int i = 0; i < levelTiles.length; i++) {
                levelTiles[i] = null;
            }
            System.gc();
        }
    }

    /**
     * Loads "/obj" + type + ".png" for each type objectEnabled allows for this level and clears
     * the rest.
     */
    private static void loadObjects() {
        try {
            objectImages = new Image[objectClips.length];
            for (int i = 0; i < objectClips.length; i++) {
                if (objectEnabled[level][i] == 1) {
                    if (objectImages[i] == null) {
                        objectImages[i] = Image.createImage("/obj" + i + ".png");
                    }
                } else {
                    objectImages[i] = null;
                }
            }
            System.gc();
        } catch (Exception e) {
            state = 20;
        }
    }

    private static void loadBubbles() {
        try {
            if (bubblesImage == null) {
                bubblesImage = Image.createImage("/burbujas.png");
            }
        } catch (Exception e) {
            state = 20;
        }
    }

    private static void unloadBubbles() {
        if (bubblesImage != null) {
            bubblesImage = null;
            System.gc();
        }
    }

    /**
     * Set 0 serves world 0, help and the boss phase; other worlds load their own number.
     */
    private static void loadMeteor(byte typeId) {
        try {
            meteorImage = Image.createImage("/met" + typeId + ".png");
        } catch (Exception e) {
            state = 20;
        }
    }

    private static void unloadMeteor() {
        if (meteorImage != null) {
            meteorImage = null;
            System.gc();
        }
    }

    private static void initGame() {
        // Constants come first because the menus and layouts set up below use them. A failed config
        // read, or a font load result other than 1, leads to the memory error screen (state 20).
        initConstants();
        if (state != 20) {
            // The first logo screen follows unless an error state was already set.
            state = 1;
        }
        animTick = 0;
        // -1 means no explosion is in progress.
        explodeStep = -1;
        nameEntry = false;
        bossPhase = false;
        keyMask = 0;
        lastFrameTime = 0L;
        textRenderer = new BitmapFont();
        if (1 == BitmapFont.loadFont()) {
            messageBox = new TextPager();
            menu = new MenuStrings();
            MenuStrings.setState(88, 197, 3, 0, soundEnabled, firstMenuItem, language);
            loadingBar = new ProgressBar((short) 50, (short) 197, (short) 76, (short) 7, 0x000066, 0x00CC99, 0x000066);
            loadLogos();
            animTime = System.currentTimeMillis();
            canAnimTime = System.currentTimeMillis();
            stateTimer = System.currentTimeMillis();
        } else {
            state = 20;
        }
    }

    private static void initConstants() {
        sheepHalfWidth = 12;
        sheepYOffset = 8;
        sheepSpacing = 6;
        shipHalfWidth = 13;
        shipHalfHeight = 10;
        bullHalfWidth = 14;
        bullYOffset = 10;
        bullSpacing = 7; // side offset of the bull's grab points
        grabRange = 4; // half width of the beam
        canHalfWidth = 7; // half width of the can
        canHalfHeight = 7; // half height of the can
        canInsetX = 3; // inset of the can's hit points
        canInsetY = 3;
        comboXOffset = 9;
        comboYOffset = 5;
        splashHalf = 8; // half size of a splash frame

        // The spawn box keeps a sheep wholly on screen and on the ground: x 12 to 164, y 150 to
        // 191.
        minX = 0 + sheepHalfWidth;
        maxX = 176 - sheepHalfWidth;
        minY = 142 + sheepYOffset;
        maxY = 199 - sheepYOffset;
    }

    /**
     * Full energy is 5, one HUD cell each; sound 1 marks the new game.
     */
    private static void resetScore() {
        if (soundEnabled == 1) {
            playSound(1);
        }
        score = 0;
        energy = 5;
    }

    /**
     * The ship enters at the top centre falling 4 px per frame; the drop-in ends once it passes y
     * 50, 13 frames later. The beam starts at its rest length.
     */
    private static void startDescent() {
        setSubState((byte) 1);
        setPlayerState((short) 88, (short) 0, (byte) 0, (short) 0, (short) 4);
        moveDirY = 2;
        tractorLength = 9;
    }

    /**
     * Resets per-stage state and builds the sheep, bulls and shots from levelParams; stage 0 loads
     * the world's pictures and meteor type, and later stages reuse them.
     */
    private static void setupStage() {
        canActive = false;
        canGiven = false;
        canFrame = 0;
        comboCount = 0;
        explosionFrames = new byte[5];
        for (int i = 0; i < 5; i++) {
            explosionFrames[i] = -1;
        }
        comboActive = false;
        roundEnded = false;
        int idx = stage + (level * 4);
        if (stage == 0) {
            unloadLevelTiles();
            loadLevelTiles();
            loadObjects();
            unloadBubbles();
            unloadMeteor();
            if (bossPhase) {
                Walker.setState((byte) 0);
                loadMeteor((byte) 0);
            } else {
                Walker.setState(level);
                loadMeteor(level);
            }
            if (level == 3) {
                loadBubbles();
                bubbleStart = System.currentTimeMillis();
            }
        }
        createSheeps(levelParams[idx][0]);
        createBulls(levelParams[idx][1]);
        createShots(levelParams[idx][2]);
        updateDrawOrder();
        // Counters are reset after the objects exist, so held and delivered counts start from 0
        // for this stage.
        SpriteAnimation.resetCounters();
        SimpleAnimation.resetCounters();
        System.gc();
    }

    /**
     * Errors are ignored; a slot left null makes playSound fail quietly.
     */
    private static void loadSounds() {
        try {
            sounds[0] = new Sound(sfxIntro, 1);
            sounds[1] = new Sound(sfxGrab, 1);
            sounds[2] = new Sound(sfxDrop, 1);
            sounds[3] = new Sound(sfxBleat, 1);
            sounds[4] = new Sound(sfxHit, 1);
            sounds[5] = new Sound(sfxCombo, 1);
            sounds[6] = new Sound(sfxBonus, 1);
            sounds[7] = new Sound(sfxWarn, 1);
            sounds[8] = new Sound(sfxMenu, 1);
            sounds[9] = new Sound(sfxOver, 1);
            sounds[10] = new Sound(sfxWin, 1);
            sounds[11] = new Sound(sfxNameOk, 1);
        } catch (Exception e) {
        }
    }

    /**
     * Stops the previous sound so only one plays, then starts this one with a loop count of 1; a
     * failure, a null slot included, is ignored.
     */
    private static void playSound(int index) {
        stopSound();
        try {
            currentSound = sounds[index];
            currentSound.play(1);
        } catch (Exception e) {
        }
    }

    /**
     * currentSound is cleared only after stop returns without an exception.
     */
    private static void stopSound() {
        if (currentSound != null) {
            try {
                currentSound.stop();
                currentSound = null;
            } catch (Exception e) {
            }
        }
    }
}
