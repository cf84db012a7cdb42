/*
 * Runs a full-screen tile game and its menus on a phone canvas. startCanvas starts one worker
 * thread. While the splash screens show, that thread loads one image or sound per pass. Once the
 * state is STATE_RUN, it advances the game every REFRESH_RATE ms. Key events arrive on the UI
 * thread, and keyPressed routes them by nState to a handler for each screen. Screens change
 * through setCurrentState and goPreviousState, which keep a two-deep history, set the soft-key
 * labels and ask paint to redraw according to the same nState. Settings, a saved game and the
 * high-score table are kept in a record store as numbered 4-byte records.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SeedCanvas extends FullCanvas implements Runnable  {

    /*
     * Drawing attributes
     */
    // Colors
    protected static final int COLOR_YELLOW = 0xFFFF00;
    protected static final int COLOR_ORANGE = 0xFFA200;
    protected static final int COLOR_RED = 0xFF0000;
    protected static final int COLOR_BROWN = 0x773300;
    protected static final int COLOR_SKY_BLUE = 0x8CDAFC;
    protected static final int COLOR_WHITE = 0xffffff;
    protected static final int COLOR_BLACK = 0;
    protected static final int COLOR_LIGHT_GRAY = 0xc0c0c0;
    protected static final int COLOR_GRAY = 0x808080;
    protected static final int COLOR_DARK_GRAY = 0x404040;
    protected static final int COLOR_BLUE = 0x0000FF;
    protected static final int COLOR_LIGHT_BLUE = 0x8080FF;

    /**
     * Background of most screens, and also the fill for menu frames and the strip under the
     * command labels.
     */
    protected static final int COLOR_BACKGROUND = 0xceffff;
    protected static final int COLOR_NORMAL_BLOCK = 0xff9900;

    protected static final int COLOR_LIST_BG = COLOR_BACKGROUND;
    protected static final int COLOR_LIST_SHADOW = 0x404040;
    protected static final int COLOR_LIST_BORDER = COLOR_BLACK;
    protected static final int COLOR_LIST_PANE = 0xffffff;
    protected static final int COLOR_LIST_TEXT = COLOR_BLACK;
    protected static final int COLOR_LIST_SELECTED = 0x8080ff;
    /**
     * Passed to drawItems as the current-item colour; -1 makes drawItems skip redrawing the
     * selected row in another colour.
     */
    protected static final int COLOR_LIST_SELECTED_TEXT = -1;

    /**
     * Read once, when the instance is built, from the canvas size; every layout value below is
     * derived from these two.
     */
    protected final int SCREEN_WIDTH = getWidth();
    protected final int SCREEN_HEIGHT = getHeight();

    protected static final int RANKING_COUNT = 4;

    protected static final int HEADER_HEIGHT_MARGIN = 7;
    protected final int SCORE_BOARD_HEIGHT = 15;

    protected final Font FONT_LARGE = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    protected final Font FONT_MEDIUM = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    protected final Font FONT_SMALL = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    protected final Font FONT_SCORE_BOARD = FONT_SMALL;

    
    /*
     * Stage attributes
     */
    protected static final int BOARD_WIDTH = 12;
    /**
     * Board size in cells; each string in STAGE_DATA must hold BOARD_WIDTH * BOARD_HEIGHT
     * characters in row-major order.
     */
    protected static final int BOARD_HEIGHT = 11;
    /**
     * One string per stage, read by initializeStage at index x + BOARD_WIDTH * y: '1' normal
     * block, '2' solid block, '3' dandelion start, '4' monkey start, '5' seed, '6' golden seed,
     * '7' flower spot; any other character is empty. Each string here starts and ends with a full
     * row of '2', and the movement code reads neighbours at y - 1 and y + 1.
     */
    protected static final String[] STAGE_DATA = new String[]{
            "222222222222"
            + "200760005002"
            + "201111111102"
            + "200300005002"
            + "201111111102"
            + "200000000002"
            + "202020202002"
            + "200000000002"
            + "202020202002"
            + "240000000042"
            + "222222222222",
            "222222222222"
            + "207000000002"
            + "211110000002"
            + "200000055552"
            + "211100022222"
            + "260005520042"
            + "211002222222"
            + "200552000042"
            + "210222222222"
            + "230200000042"
            + "222222222222",
            "222222222222"
            + "200003000002"
            + "200000000002"
            + "222251152222"
            + "200250052002"
            + "200251152002"
            + "204250052402"
            + "222251152222"
            + "200256752002"
            + "204251152402"
            + "222222222222",
            "222222222222"
            + "206002200702"
            + "201105501102"
            + "200002200002"
            + "201105501102"
            + "200002200002"
            + "201105501102"
            + "200002200002"
            + "201105501102"
            + "230002200042"
            + "222222222222",
            "222222222222"
            + "216101010702"
            + "200000000002"
            + "201010101012"
            + "210101010102"
            + "200505050502"
            + "214141414102"
            + "201014101012"
            + "205050505052"
            + "231010101012"
            + "222222222222",
            "222222222222"
            + "245500005622"
            + "201100201102"
            + "200050550002"
            + "200020110022"
            + "200055000002"
            + "202011002002"
            + "205500700552"
            + "201100200112"
            + "230000000042"
            + "222222222222",
            "222222222222"
            + "220000000422"
            + "200500050002"
            + "200100010002"
            + "250005000502"
            + "210071000102"
            + "200500050002"
            + "200100610052"
            + "210022200012"
            + "232000000002"
            + "222222222222",
            "222222222222"
            + "250003006052"
            + "251111111152"
            + "250007000052"
            + "251111111152"
            + "250000000052"
            + "251111111152"
            + "250000000452"
            + "251111111152"
            + "255555555552"
            + "222222222222",
            "222222222222"
            + "205050505052"
            + "201010101012"
            + "205050505052"
            + "201010101012"
            + "205057505052"
            + "201010101012"
            + "205050505052"
            + "201010101012"
            + "235056505452"
            + "222222222222",
            "222222222222"
            + "205050505052"
            + "202010201012"
            + "205050505052"
            + "201020102012"
            + "205057505052"
            + "202010201012"
            + "205050505052"
            + "201020102012"
            + "235056505452"
            + "222222222222",
            "222222222222"
            + "235550455552"
            + "222220022222"
            + "200000000002"
            + "200000000002"
            + "255550755552"
            + "211110611112"
            + "255550055552"
            + "211110011112"
            + "255555555552"
            + "222222222222",
            "222222222222"
            + "235500554062"
            + "201100110022"
            + "205500550052"
            + "201100110022"
            + "205500550052"
            + "201107110022"
            + "205500550052"
            + "201100110022"
            + "205500550052"
            + "222222222222",
            "222222222222"
            + "255000000552"
            + "211000000222"
            + "255500005552"
            + "211100002222"
            + "255550055552"
            + "211110022222"
            + "255550055552"
            + "211116722222"
            + "230000000042"
            + "222222222222",
            "222222222222"
            + "230205000502"
            + "220502050162"
            + "220105020502"
            + "220101050102"
            + "220101010502"
            + "220101010102"
            + "220101010102"
            + "220101010102"
            + "227141414142"
            + "222222222222",
            "222222222222"
            + "200055550002"
            + "200522220562"
            + "255220505522"
            + "252250502522"
            + "255550202522"
            + "253020202522"
            + "252020202022"
            + "252020202022"
            + "222424242722"
            + "222222222222",
            "222222222222"
            + "203000400072"
            + "205050505052"
            + "205050500112"
            + "205050505052"
            + "200000011102"
            + "205050505052"
            + "215011111012"
            + "211002605052"
            + "222222222222"
            + "222222222222",
            "222222222222"
            + "235555555502"
            + "251545545152"
            + "255155551552"
            + "255510015552"
            + "255557055552"
            + "255051150552"
            + "255515515552"
            + "200100001002"
            + "265555555552"
            + "222222222222",
            "222222222222"
            + "255547645552"
            + "211102201112"
            + "255502205552"
            + "211102201112"
            + "255502205552"
            + "211102201112"
            + "255502205552"
            + "211102201112"
            + "255532205552"
            + "222222222222",
            "222222222222"
            + "205545505502"
            + "201101101102"
            + "250555555052"
            + "210111111312"
            + "205500005502"
            + "201100001102"
            + "250555555062"
            + "210111111012"
            + "200004700002"
            + "222222222222",
            "222222222222"
            + "254506705452"
            + "210101101012"
            + "205005500502"
            + "201001100102"
            + "250503005052"
            + "210101101012"
            + "250555555052"
            + "210111111012"
            + "255555555552"
            + "222222222222",
            "222222222222"
            + "264505450572"
            + "210101010102"
            + "255005500552"
            + "211001100112"
            + "255500355502"
            + "211100011102"
            + "255550000552"
            + "211110000112"
            + "255555555552"
            + "222222222222",
            "222222222222"
            + "220000000652"
            + "202505505252"
            + "240251152052"
            + "200025520052"
            + "200001100752"
            + "202200002252"
            + "200002200052"
            + "211000000112"
            + "231222222142"
            + "222222222222",
            "222222222222"
            + "200700555552"
            + "212222222222"
            + "200000555552"
            + "211111111112"
            + "260000000002"
            + "212222222222"
            + "255555000042"
            + "211111111112"
            + "235555000042"
            + "222222222222",
            "222222222222"
            + "270420042462"
            + "205505550552"
            + "202505250522"
            + "250555055502"
            + "220515051502"
            + "203505550552"
            + "202020202022"
            + "202020202022"
            + "242024202022"
            + "222222222222",
            "222222222222"
            + "204000400042"
            + "201000100012"
            + "230000700002"
            + "211111111152"
            + "265555555552"
            + "251111111112"
            + "255555555552"
            + "211111111152"
            + "255555555552"
            + "222222222222",
            "222222222222"
            + "255505505552"
            + "211101101112"
            + "255055550552"
            + "211011110112"
            + "255505505552"
            + "211101101112"
            + "200007600002"
            + "211111111112"
            + "241013010142"
            + "222222222222",
            "222222222222"
            + "250004000052"
            + "215000000512"
            + "251500005152"
            + "215150051512"
            + "255516715552"
            + "215100001512"
            + "251010010152"
            + "210100001012"
            + "230000000042"
            + "222222222222",
            "222222222222"
            + "255404040552"
            + "251000055052"
            + "255006052052"
            + "201005552002"
            + "255000000552"
            + "212001107212"
            + "232000000242"
            + "222001100222"
            + "222000000222"
            + "222222222222",
            "222222222222"
            + "255404040552"
            + "251000005052"
            + "255005502052"
            + "201000002002"
            + "265000000552"
            + "212001155212"
            + "232000055242"
            + "222001100222"
            + "222000007222"
            + "222222222222",
            "222222222222"
            + "235555555562"
            + "210000000012"
            + "205555555502"
            + "210007000012"
            + "205555555502"
            + "210000000012"
            + "205555555502"
            + "210000000012"
            + "245555555542"
            + "222222222222",
            "222222222222"
            + "235555555562"
            + "210100001012"
            + "205555555502"
            + "210107001012"
            + "205555555502"
            + "210100001012"
            + "205555555502"
            + "210100001012"
            + "245555555542"
            + "222222222222",
            "222222222222"
            + "235550055502"
            + "251210012152"
            + "255250052552"
            + "251210012152"
            + "255256752552"
            + "251210012152"
            + "255250052552"
            + "251210012152"
            + "204004000402"
            + "222222222222",
            "222222222222"
            + "240000000042"
            + "202120021202"
            + "201510015102"
            + "202120021202"
            + "200006700002"
            + "202120021202"
            + "201510015102"
            + "202120021202"
            + "230000000042"
            + "222222222222",
            "222222222222"
            + "240001140072"
            + "200015510002"
            + "200155551002"
            + "201511115102"
            + "215555555512"
            + "261115511102"
            + "200155551002"
            + "210015510012"
            + "230001100042"
            + "222222222222",
            "222222222222"
            + "245555555542"
            + "215510015512"
            + "255000000552"
            + "251010010152"
            + "250006700052"
            + "251010010152"
            + "255000000552"
            + "215510015512"
            + "235555555542"
            + "222222222222"
    };

    /*
     * State attributes
     */
    protected final int VIEW_HEIGHT = SCREEN_HEIGHT - FONT_MEDIUM.getHeight() - 1;
    /**
     * Height of the title line drawn by drawHeader plus the gradient band below it; the score and
     * settings screens lay out their rows from here.
     */
    protected final int HEADER_HEIGHT = FONT_LARGE.getHeight() + HEADER_HEIGHT_MARGIN;

    protected String leftCommand;
    protected String rightCommand;

    /**
     * Owner of this canvas; destroyCanvas asks it to end the application.
     */
    private SeedMIDlet midlet;
    private Thread thread;
    /**
     * Next resource slot for waitForID to load; slots below IDB_COUNT are images and the next
     * IDS_COUNT slots are sounds. paintLoading reads it to size the progress bar.
     */
    private int nCurrentIndex;
    /**
     * Set by destroyCanvas so that saveDataUnexpectedly stores nothing after the player has chosen
     * Quit.
     */
    private boolean noticeDestroy;

    protected static final int STATE_INIT = 0,
            STATE_CARRIER = 1,
            STATE_COM2US = 2,
            STATE_TITLE = 3,
            STATE_MENU = 4,
            STATE_MODE = 5,
            STATE_INSTRUCTION = 6,
            STATE_SETTINGS = 7,
            STATE_SCORE = 8,
            STATE_ABOUT = 9,
            STATE_GAMEOVER = 10,
            STATE_RUN = 11,
            STATE_PAUSE = 12,
            STATE_LOAD = 1000,
            STATE_TITLE_Q = 1002,
            STATE_SAVE_COMPLETE = 1003;

    /**
     * Current screen; keyPressed, paint and run all branch on it.
     */
    protected int nState;
    /**
     * History for goPreviousState: setCurrentState shifts the current state into nPreviousState
     * and the old previous one into nSecondPreviousState, so two steps back can be restored.
     */
    protected int nPreviousState;
    protected int nSecondPreviousState;

    protected static final int KEY_OFF = 0,
            KEY_PRESSED = 1,
            KEY_RELEASED = 2,
            KEY_REPEATED = 3;

    /**
     * Last key after getKeyDirection mapping; during play it persists across frames until
     * keyReleased or keyReset clears it.
     */
    protected int nKeyCode;
    protected int nKeyState;

    /**
     * Start time for the splash timeouts; runPlaying reuses it to time each frame.
     */
    protected long lStopWatchStartTime;

    /*
     * Drawing attributes
     */
    protected static final int REFRESH_RATE = 250;
    /**
     * Pixel origin and tile size are set in initialize once the tile images exist, so nothing may
     * draw the board before loading has finished.
     */
    protected int BOARD_X; // the left top point of board
    protected int BOARD_Y; // the left top point of board
    protected int TILE_WIDTH;
    protected int TILE_HEIGHT;
    protected int SCORE_Y;
    protected String[] INSTRUCTION_TEXT;
    protected String[] DEMO_TEXT;

    /*
     * Image attributes
     */
    protected static final int IDB_CARRIER = 0, IDB_COM2US = 1, IDB_ABOUT = 2, IDB_ICON = 3, IDB_COPYRIGHT = 4, IDB_FAIL = 5;
    /**
     * Slots of IMAGES; slot n is loaded from /image/ with the file name n + 100, so these indices
     * must match the files. The MIN/MAX pairs are consecutive frames or sprites picked by an
     * offset.
     */
    protected static final int IDB_FLOWER_MIN = 6, IDB_FLOWER_MAX = 9;
    protected static final int IDB_FLOWER_CLEAR_MIN = 10, IDB_FLOWER_CLEAR_MAX = 13;
    protected static final int IDB_FLOWER_S = 14, IDB_TITLE = 15;
    protected static final int IDB_MON_MIN = 16, IDB_MON_MAX = 19;
    protected static final int IDB_TITLESKY = 20;
    protected static final int IDB_SEED_MIN = 21, IDB_SEED_MAX = 24;
    protected static final int IDB_SEED_FLY = 25;
    protected static final int IDB_TILE_MIN = 26, IDB_TILE_MAX = 31;
    protected static final int IDB_COUNT = 32;

    /**
     * Sound slots; waitForID loads slot n from /sound/n.ott after all image slots.
     */
    protected static final int IDS_TITLE = 0, IDS_CLEAR = 1, IDS_FAIL = 2, IDS_ITEM = 3;
    protected static final int IDS_COUNT = 4;

    private Image[] IMAGES = new Image[IDB_COUNT];
    /**
     * Byte count that readFile reads for each sound slot; the buffer is exactly this long.
     */
    private static int[] SOUND_SIZES = new int[]{110, 53, 56, 28};
    private Sound[] SOUNDS = new Sound[IDS_COUNT];
    private Sound currentSound;

    protected static final int SETTING_ITEMS_COUNT = 2;
    protected static final byte SETTING_ON = 0, SETTING_OFF = 1;

    protected RecordStore rsData;
    /**
     * Settings bytes: index 0 sound, 1 vibration, 2 lights, each SETTING_ON or SETTING_OFF. The
     * settings screen changes only the first SETTING_ITEMS_COUNT entries.
     */
    protected byte[] byGameSetting = new byte[4];
    /**
     * High scores in descending order, best first; updateHighScore keeps the order.
     */
    protected int[] nHighScore = new int[RANKING_COUNT];

    protected int nScore;
    protected int nStage;
    protected int nLife;

    // for store RMS
    protected int nStageStored;
    /**
     * Snapshot written to records 2 to 5; nFlagStored is 1 when a game has been saved and 0 when
     * none has, which also hides Continue in the menu.
     */
    protected int nScoreStored;
    protected int nLifeStored;
    protected int nFlagStored;

    private int nTitleAniSeq;

    /**
     * doJob compares against these exact elements by reference; index 0 is Continue, which is
     * hidden when no game is saved.
     */
    protected static final String[] MENU_ITEMS = new String[]{Text.CONTINUE, Text.PLAY, Text.INSTRUCTION, Text.SCORE, Text.SETTINGS, Text.ABOUT, Text.QUIT};
    private int nMenuIndex;

    protected static final int MODE_INDEX_MIN = 0;

    private int nModeIndex;

    /**
     * Index 0 is Save, which is hidden from the pause list when nLife is 0.
     */
    protected static final String[] PAUSE_ITEMS = new String[]{Text.SAVE, Text.INSTRUCTION, Text.SCORE, Text.SETTINGS, Text.ABOUT, Text.QUIT};
    private int nPauseIndex;

    private int nInstructionIndex;
    protected int nSettingIndex;

    /*
     * Game routines
     */
    // stage state
    private static final int STAGE_MINIMUM = 0;
    private static final int STAGE_DEMO = 3;

    // game run state
    public static final int RUN_STATE_READY = 0,
            RUN_STATE_ALIVE = 1,
            RUN_STATE_CLEAR = 2,
            RUN_STATE_ALL_CLEAR = 3,
            RUN_STATE_DEAD = 4,
            RUN_STATE_ALL_DEAD = 5;

    // stage setting
    private boolean bContinueGame;
    private boolean bEasyMode;

    // monkey
    private static final int MAX_MONKEY = 6;
    private static final int N_MONKEY_FROZEN_TIME = 35;

    //dandelion move control
    private static final int X = 0;
    /**
     * X and Y index a cell, H counts how many cells a jump has risen so far (0 means not jumping)
     * and D holds the DIRECTION_* value used to pick the sprite.
     */
    private static final int Y = 1;
    private static final int H = 2;
    private static final int D = 3;

    // tile state
    private static final int TILE_EMPTY = 0,
            TILE_NORMAL_BLOCK = 1,
            TILE_SOLID_BLOCK = 2,
            TILE_NORMAL_SEED = 3,
            TILE_GOLDEN_SEED = 4,
            TILE_FLOWER = 5;

    private static final int CHAR_STATE_NORMAL = 0,
            CHAR_STATE_ANGRY = 1,
            CHAR_STATE_DEAD = 2;

    // direction state
    private static final int DIRECTION_DOWN = 0,
            DIRECTION_UP = 1,
            DIRECTION_LEFT = 2,
            DIRECTION_RIGHT = 3;

    private Random random = new Random();

    /**
     * Indexed [x][y], holding TILE_* values; drawTile draws image IDB_TILE_MIN + value, so the
     * tile values must stay within 0 to 5.
     */
    private int[][] board = new int[BOARD_WIDTH][BOARD_HEIGHT];
    private boolean[][] layer = new boolean[BOARD_WIDTH][BOARD_HEIGHT];

    /**
     * Phase inside STATE_RUN: READY waits for FIRE, ALIVE runs the game, and the other phases wait
     * for FIRE to continue.
     */
    private int nRunState;

    /**
     * Remainder of the REFRESH_RATE budget after a frame's work; it is skipped when the work ran
     * over.
     */
    private long lSleepingTime;
    private int nCurrentTile;
    private int nMonkeyDirection;

    /**
     * Written by the game thread and by key handlers and read in paintPlaying; true makes the next
     * paint redraw the whole board instead of just the moved cells.
     */
    private volatile boolean bUpdatingScreen = false;

    // dandelion data
    private int nDandelionState;
    /**
     * nDandelionPreviousPosition holds the cell to erase on the next incremental paint; move
     * records it only when falling, so it can lag two cells behind during a jump.
     */
    private int[] nDandelionPosition = new int[4];
    private int[] nDandelionPreviousPosition = new int[2];

    // monkey data
    private int nMonkeyCount;
    /**
     * Frames left with the monkeys frozen; glean sets it to N_MONKEY_FROZEN_TIME when a golden
     * seed is taken.
     */
    private int nMonkeyFrozenTime;
    private int[] nMonkeyState = new int[MAX_MONKEY];
    private int[][] nMonkeyPosition = new int[MAX_MONKEY][4];
    private int[][] nMonkeyPreviousPosition = new int[MAX_MONKEY][2];

    // seed data
    private int nNormalSeedCount;
    /**
     * Seeds left on the stage; the flower opens and the stage can be cleared only when it reaches
     * 0.
     */
    private int[] nGoldenSeedPosition = new int[2];

    // flower data
    private int[] nFlowerPosition = new int[2];
    /**
     * Counts down by one each frame from 3 to 0 and picks the frames for the flower, the clear
     * flower and the fail mark; most overlay text waits until it is 0.
     */
    private int nAnimationIndex;

    /**
     * Stores the soft-key labels that drawCurrentCommands paints; null hides a side.
     */
    protected void setCommands(String leftCommand, String rightCommand) {
        this.leftCommand = leftCommand;
        this.rightCommand = rightCommand;
    }

    /**
     * Sets the soft-key labels for a screen; a state not listed, such as the splash states, keeps
     * whatever labels were set last.
     */
    protected void updateCommands(int nState) {
        if (nState == SeedCanvas.STATE_PAUSE) {
            setCommands(Text.Select, Text.Back);
        } else if (nState == SeedCanvas.STATE_MENU) {
            setCommands(Text.Select, Text.Back);
        } else if (nState == SeedCanvas.STATE_MODE) {
            setCommands(Text.Select, Text.Back);
        } else if (nState == SeedCanvas.STATE_GAMEOVER) {
            setCommands(Text.Close, Text.Retry);
        } else if (nState == SeedCanvas.STATE_INSTRUCTION) {
            setCommands(null, Text.Back);
        } else if (nState == SeedCanvas.STATE_SCORE) {
            setCommands(null, Text.Back);
        } else if (nState == SeedCanvas.STATE_SETTINGS) {
            setCommands(Text.Change, Text.Back);
        } else if (nState == SeedCanvas.STATE_TITLE) {
            setCommands(Text.Options, Text.PLAY);
        } else if (nState == SeedCanvas.STATE_ABOUT) {
            setCommands(null, Text.Back);
        } else if (nState == SeedCanvas.STATE_RUN) {
            setCommands(null, Text.Options);
        } else if (nState == SeedCanvas.STATE_SAVE_COMPLETE) {
            setCommands(null, Text.Back);
        }
    }

    /**
     * Fills the strip below VIEW_HEIGHT and writes the labels at its left and right bottom
     * corners; the clip is reset first because earlier drawing may have narrowed it.
     */
    private void drawCurrentCommands(Graphics graphics, int color) {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(color);
        graphics.fillRect(0, VIEW_HEIGHT, SCREEN_WIDTH, SCREEN_HEIGHT - VIEW_HEIGHT);
        graphics.setColor(COLOR_BLACK);
        graphics.setFont(FONT_MEDIUM);
        if (leftCommand != null) {
            graphics.drawString(leftCommand, 2, SCREEN_HEIGHT, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (rightCommand != null) {
            graphics.drawString(rightCommand, SCREEN_WIDTH - 2, SCREEN_HEIGHT, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /**
     * The worker thread is not started here; startCanvas must be called, and run waits until the
     * canvas is shown.
     */
    public SeedCanvas(SeedMIDlet midlet) {
        super();
        this.midlet = midlet;
        noticeDestroy = false;
    }

    /**
     * The null check keeps repeated calls from starting a second loop thread.
     */
    protected void startCanvas() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Only interrupts a running game; a menu or splash screen is left as it is.
     */
    protected void pauseCanvas() {
        if (nState == SeedCanvas.STATE_RUN) {
            initializePause();
        }
    }

    /**
     * The flag is set before notifyDestroyed so that any saveDataUnexpectedly call that follows
     * skips saving.
     */
    protected void destroyCanvas() {
        noticeDestroy = true;
        midlet.notifyDestroyed();
    }

    /**
     * Records the outgoing state for goPreviousState, forces a full game redraw and refreshes the
     * soft-key labels. Example: going from TITLE to MENU to SCORE leaves nPreviousState MENU and
     * nSecondPreviousState TITLE.
     */
    protected void setCurrentState(int nState) {
        nSecondPreviousState = nPreviousState;
        nPreviousState = this.nState;
        this.nState = nState;

        bUpdatingScreen = true;

        updateCommands(nState);
        repaint();
    }

    /**
     * Goes back one step only; nSecondPreviousState is not shifted further, so a second call can
     * land on the same state again.
     */
    protected void goPreviousState() {
        nState = nPreviousState;
        nPreviousState = nSecondPreviousState;

        bUpdatingScreen = true;

        updateCommands(nState);
        repaint();
    }

    /**
     * Compares by identity, not equals. Callers must pass the MENU_ITEMS or PAUSE_ITEMS element
     * itself. Both lists hold the same Text constants for "Instructions", "Score", "Settings",
     * "About" and "Quit", so those pause entries take the same branches as the menu ones.
     */
    protected void doJob(String job) {
        // Continue resumes the saved snapshot through initializePlaying; Play only opens the mode
        // choice, and bContinueGame then stays false for later retries.
        if (job == SeedCanvas.MENU_ITEMS[0]) {
            bContinueGame = true;
            initializePlaying(true);
        } else if (job == SeedCanvas.MENU_ITEMS[1]) {
            bContinueGame = false;
            initializeMode();
        } else if (job == SeedCanvas.MENU_ITEMS[2]) {
            initializeInstruction();
        } else if (job == SeedCanvas.MENU_ITEMS[3]) {
            initializeScore();
        } else if (job == SeedCanvas.MENU_ITEMS[4]) {
            initializeSettings();
        } else if (job == SeedCanvas.MENU_ITEMS[5]) {
            initializeAbout();
        } else if (job == SeedCanvas.MENU_ITEMS[6]) {
            if (nState == SeedCanvas.STATE_MENU) {
                destroyCanvas();
            } else {
                initializeTitle();
            }
        } else if (job == SeedCanvas.PAUSE_ITEMS[0]) {
            initializeSaveGame();
        }

    }

    /**
     * Runs on the UI thread. It maps the code once, stores it in nKeyCode for every screen, and
     * then hands it to the handler for the current state.
     */
    protected void keyPressed(int nKeyCode) {
        this.nKeyCode = getKeyDirection(nKeyCode);

        if (nState == SeedCanvas.STATE_RUN) {
            keyPressedPlaying(this.nKeyCode);
        } else if (nState == SeedCanvas.STATE_MENU) {
            keyPressedMenu(this.nKeyCode);
        } else if (nState == SeedCanvas.STATE_MODE) {
            keyPressedMode(this.nKeyCode);
        } else if (nState == SeedCanvas.STATE_INSTRUCTION) {
            keyPressedInstruction(this.nKeyCode);
        } else if (nState == SeedCanvas.STATE_SCORE) {
            keyPressedScore(this.nKeyCode);
        } else if (nState == SeedCanvas.STATE_SETTINGS) {
            keyPressedSetup(this.nKeyCode);
        } else if (nState == SeedCanvas.STATE_ABOUT) {
            keyPressedAbout(this.nKeyCode);
        } else if (nState == SeedCanvas.STATE_GAMEOVER) {
            keyPressedGameOver(this.nKeyCode);
        } else if (nState == SeedCanvas.STATE_TITLE) {
            keyPressedTitle(this.nKeyCode);
        } else if (nState == SeedCanvas.STATE_PAUSE) {
            keyPressedPause(this.nKeyCode);
        } else if (nState == SeedCanvas.STATE_SAVE_COMPLETE) {
            keyPressedSaveGame(this.nKeyCode);
        } else if (nState == SeedCanvas.STATE_CARRIER || nState == SeedCanvas.STATE_COM2US) {
            keyPressedSplash();
        }
    }

    /**
     * Override in subclass for use.
     */
    protected void keyRepeated(int nKeyCode) {

    }

    /**
     * A release that comes before the game loop has seen the press leaves KEY_RELEASED, so the
     * press still counts for one frame; otherwise the key is cleared at once.
     */
    protected void keyReleased(int keyCode) {
        if (nKeyState == SeedCanvas.KEY_PRESSED) {
            nKeyState = SeedCanvas.KEY_RELEASED;
        } else {
            nKeyState = SeedCanvas.KEY_OFF;
            nKeyCode = 0;
        }
    }

    /**
     * Called once at the end of each game frame: a fresh press becomes KEY_REPEATED, which keeps
     * nKeyCode so a held key keeps moving, and a pending release is finished by clearing the code.
     */
    protected void keyReset() {
        if (nKeyState == SeedCanvas.KEY_PRESSED) {
            nKeyState = SeedCanvas.KEY_REPEATED;
        } else if (nKeyState == SeedCanvas.KEY_RELEASED) {
            nKeyState = SeedCanvas.KEY_OFF;
            nKeyCode = 0;
        }
    }

    /**
     * Main loop: waits until the canvas is shown, then drives the splash,
     * loading and playing states according to the current state.
     */
    public void run() {
        // Polls every 100 ms because loading and timing must not start before the canvas is on
        // screen.
        do {
            sleep(100);
        } while (!this.isShown());

        // waitForID advances nCurrentIndex after each attempt, so two calls load the first two
        // image slots, both splash pictures, before the first splash is shown.
        nCurrentIndex = IDB_CARRIER;

        waitForID(nCurrentIndex);
        waitForID(nCurrentIndex);

        initializeSplash(STATE_CARRIER);

        // Loops for the life of the thread. runPlaying returns only when the state leaves
        // STATE_RUN, and runSplash does one loading step per pass.
        while (true) {
            if (nState == SeedCanvas.STATE_RUN) {
                runPlaying();
            } else if (nState == SeedCanvas.STATE_CARRIER
                    || nState == SeedCanvas.STATE_COM2US
                    || nState == SeedCanvas.STATE_LOAD) {
                runSplash();
            } else if (nState == SeedCanvas.STATE_TITLE) {
                sleep(200);
            } else if (nState == SeedCanvas.STATE_SAVE_COMPLETE) {
                sleep(200);

                repaint();
            } else {
                sleep(200);
            }
        }
    }

    /**
     * Chooses the screen by nState. The pause and game-over states repaint the board under their
     * overlay, and most menu screens add the soft-key strip last so that it stays on top.
     */
    protected void paint(Graphics graphics) {
        if (nState == SeedCanvas.STATE_RUN) {
            paintPlaying(graphics);
        } else if (nState == SeedCanvas.STATE_PAUSE) {
            clearScreen(graphics, COLOR_BACKGROUND);
            showPlaying(graphics);
            paintPause(graphics);
            drawCurrentCommands(graphics, COLOR_BACKGROUND);
        } else if (nState == SeedCanvas.STATE_MENU) {
            paintMenu(graphics);
            drawCurrentCommands(graphics, COLOR_BACKGROUND);
        } else if (nState == SeedCanvas.STATE_MODE) {
            paintMode(graphics);
            drawCurrentCommands(graphics, COLOR_BACKGROUND);
        } else if (nState == SeedCanvas.STATE_GAMEOVER) {
            clearScreen(graphics, COLOR_BACKGROUND);
            showPlaying(graphics);
            paintGameOver(graphics);
            drawCurrentCommands(graphics, COLOR_BACKGROUND);
        } else if (nState == SeedCanvas.STATE_INSTRUCTION) {
            paintInstruction(graphics);
            drawCurrentCommands(graphics, COLOR_BACKGROUND);
        } else if (nState == SeedCanvas.STATE_SCORE) {
            paintScore(graphics);
            drawCurrentCommands(graphics, COLOR_BACKGROUND);
        } else if (nState == SeedCanvas.STATE_SETTINGS) {
            paintSettings(graphics);
            drawCurrentCommands(graphics, COLOR_BACKGROUND);
        } else if (nState == SeedCanvas.STATE_TITLE) {

            paintTitle(graphics);
            drawCurrentCommands(graphics, COLOR_BACKGROUND);
        } else if (nState == SeedCanvas.STATE_ABOUT) {

            paintAbout(graphics);
            drawCurrentCommands(graphics, COLOR_WHITE);
        } else if (nState == SeedCanvas.STATE_SAVE_COMPLETE) {
            paintSaveGame(graphics);
            drawCurrentCommands(graphics, COLOR_BACKGROUND);
        } else if (nState == SeedCanvas.STATE_CARRIER || nState == SeedCanvas.STATE_COM2US
                || nState == SeedCanvas.STATE_LOAD) {
            paintSplash(graphics);
        }
    }

    /**
     * Sleeps the current thread, ignoring any interruption.
     *
     * @param nMillisec the time to sleep
     */
    private void sleep(int nMillisec) {
        try {
            Thread.sleep(nMillisec);
        } catch (Exception e) {

        }
    }

    /**
     * Reads up to size bytes with one read call into a new buffer of exactly that length; any
     * failure, including a missing resource, returns null.
     */
    private byte[] readFile(String path, int size) {

        InputStream is;
        byte[] data = new byte[size];

        try {
            is = getClass().getResourceAsStream(path);

            is.read(data);
            is.close();

            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Draws the shadow colour one pixel above and one below, then the face colour in the middle,
     * to give a thicker look.
     */
    private void drawBoldString(Graphics graphics, String nText, int nX, int nY, int nAnchor, int nShadowColor, int nFaceColor) {
        graphics.setColor(nShadowColor);
        graphics.drawString(nText, nX, nY - 1, nAnchor);
        graphics.drawString(nText, nX, nY + 1, nAnchor);
        graphics.setColor(nFaceColor);
        graphics.drawString(nText, nX, nY, nAnchor);
    }

    protected void clearScreen(Graphics graphics, int nColor) {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(nColor);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Clips to the destination rectangle and shifts the whole image so that its pixel (nLeft,
     * nTop) lands at (nX, nY), which shows one cell of a strip image.
     */
    private void drawImageClip(Graphics graphics, int nX, int nY, Image image, int nLeft, int nTop, int nWidth, int nHeight) {
        graphics.setClip(nX, nY, nWidth, nHeight);
        graphics.drawImage(image, nX - nLeft, nY - nTop, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a track of nHeight pixels at the right edge, with the thumb spanning the fraction
     * nIndex to nMaxIndex of nIndexCount.
     */
    private void drawScrollBar(Graphics graphics,
            int nHeight,
            int nScrollBarWidth,
            int nIndex,
            int nMaxIndex,
            int nIndexCount,
            int nScrollBarBG,
            int nScrollBar,
            int nScrollGage) {
        // Example: nHeight 100, nIndex 2, nMaxIndex 7 and nIndexCount 10 give the thumb top at 20
        // and its end at 70, so the fill is drawn from y 21 with height 48.
        int nPosition = nHeight * nIndex / nIndexCount;

        if (nMaxIndex > nIndexCount) {
            nMaxIndex = nIndexCount;
        }

        graphics.setColor(nScrollBarBG);
        graphics.fillRect(SCREEN_WIDTH - nScrollBarWidth, 0, nScrollBarWidth, nHeight);

        graphics.setColor(nScrollBar);
        graphics.fillRect(SCREEN_WIDTH + 1 - nScrollBarWidth, 1, nScrollBarWidth - 2, nHeight - 2);

        graphics.setColor(nScrollGage);
        graphics.fillRect(SCREEN_WIDTH + 1 - nScrollBarWidth, nPosition + 1, nScrollBarWidth - 2, nHeight * nMaxIndex / nIndexCount - nPosition - 2);
    }

    /**
     * Splits nText at each '&' and draws one segment per line, nHeight pixels apart, skipping
     * segments outside the screen; it returns the y below the last line.
     */
    protected int drawText(Graphics graphics, String nText, int nX, int nY, int nAnchor, int nHeight) {
        int nTopKey;
        int nBottomKey;
        int nSubStringLength;

        nTopKey = 0;
        nBottomKey = 0;

        do {
            nBottomKey = nText.indexOf("&", nTopKey);

            // An empty segment, as between "&&", draws nothing but still moves down a line.
            // Example: "A&&B" at y 0 with height 10 draws A at 0 and B at 20 and returns 30.
            nSubStringLength = (nBottomKey == -1 ? nText.length() : nBottomKey) - nTopKey;
            if (nSubStringLength > 0 && (nY >= 0)) {
                if ((nY >= 0) && nY < SCREEN_HEIGHT) {
                    graphics.drawSubstring(nText, nTopKey, nSubStringLength, nX, nY, nAnchor);
                }
            }

            // When no '&' is left, nBottomKey is -1, so this becomes 0 and the loop condition then
            // stops after the last segment.
            nTopKey = nBottomKey + 1;
            nY += nHeight;
        } while (nBottomKey != -1);

        return nY;
    }

    /**
     * Layered fills: nColorBackground fills the band, nColorShadow is offset by 4 px, nColorBorder
     * is an edge at 2 px, and nColorPane the inner face at 3 px. The order matters, because each
     * fill covers part of the one before.
     */
    private void drawFrame(Graphics graphics, int nBottom, int nH, int nColorBackground, int nColorShadow, int nColorBorder, int nColorPane) {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(nColorBackground);
        graphics.fillRect(0, nBottom - nH, SCREEN_WIDTH, nH);
        graphics.setColor(nColorShadow);
        graphics.fillRect(4, nBottom - nH + 4, SCREEN_WIDTH - 5, nH - 5);
        graphics.setColor(nColorBorder);
        graphics.fillRect(2, nBottom - nH + 2, SCREEN_WIDTH - 5, nH - 5);
        graphics.setColor(nColorPane);
        graphics.fillRect(3, nBottom - nH + 3, SCREEN_WIDTH - 7, nH - 7);
    }

    /**
     * Draws the layered frame and writes nText inside it, 10 pixels from the left and 7 below its
     * top, breaking lines at '&' through drawText.
     */
    private void drawAlert(Graphics graphics, int nBottom, int nH, String nText, int nColorBackground, int nColorShadow, int nColorBorder, int nColorPane, int nColorText) {
        drawFrame(graphics, nBottom, nH, nColorBackground, nColorShadow, nColorBorder, nColorPane);

        graphics.setColor(nColorText);

        graphics.setFont(FONT_MEDIUM);
        drawText(graphics, nText, 10, nBottom - nH + 7, Graphics.TOP | Graphics.LEFT, FONT_MEDIUM.getHeight());
    }

    /**
     * Draws a list frame that sits on VIEW_HEIGHT. nIndex is the cursor, nIndexM the first item
     * shown and nIndexCount the number of rows wanted. When the rows do not fit, it shows fewer
     * and scrolls so the cursor stays visible.
     */
    protected void drawItems(Graphics graphics, String[] nItems, int nIndex, int nIndexM, int nIndexCount, int nColorBackground, int nColorShadow, int nColorBorder, int nColorPane, int nColorItem, int nColorCursor, int nColorCurrentItem) {
        int nH = nIndexCount * FONT_MEDIUM.getHeight() + 7;
        int nBottom;
        int nY;

        // Keeps the cursor from pointing above the first shown item, as when Continue is hidden
        // and a stored index of 0 is passed with nIndexM 1.
        if (nIndex < nIndexM) {
            nIndex = nIndexM;
        }

        // Example: a font 14 px high and VIEW_HEIGHT 100 with 7 items gives nH 105, so only (100 -
        // 7) / 14 = 6 rows are shown. With the cursor at 6 and nIndexM 0, the list starts at item
        // 1.
        if (nH > VIEW_HEIGHT) {
            nIndexCount = (VIEW_HEIGHT - 7) / FONT_MEDIUM.getHeight();

            nH = nIndexCount * FONT_MEDIUM.getHeight() + 7;

            if (nIndex - nIndexM >= nIndexCount) {
                nIndexM = nIndex - nIndexCount + 1;
            }
        }

        nBottom = VIEW_HEIGHT;

        drawFrame(graphics, nBottom, nH, nColorBackground, nColorShadow, nColorBorder, nColorPane);

        graphics.setColor(nColorCursor);
        // The cursor bar is filled before the text so that the item names are written on top of
        // it.
        graphics.fillRect(3, nBottom - nH + 3 + FONT_MEDIUM.getHeight() * (nIndex - nIndexM), SCREEN_WIDTH - 7, FONT_MEDIUM.getHeight());

        graphics.setFont(FONT_MEDIUM);

        graphics.setColor(nColorItem);

        nY = nBottom - nH + 3;

        for (int i = nIndexM; i < nIndexM + nIndexCount; i++) {
            graphics.drawString(nItems[i], 10, nY, Graphics.TOP | Graphics.LEFT);
            nY += FONT_MEDIUM.getHeight();
        }

        // Only for a real colour; the lists in this class pass -1 and so keep all items in
        // nColorItem.
        if (nColorCurrentItem != -1) {
            graphics.setColor(nColorBackground);
            graphics.drawString(nItems[nIndex], 10, nBottom - nH + 4 + FONT_MEDIUM.getHeight() * (nIndex - nIndexM), Graphics.TOP | Graphics.LEFT);
        }

    }

    private void drawImageCenter(Graphics graphics, Image image) {
        drawImageCenter(graphics, image, 0, 0);
    }

    /**
     * Centres the image horizontally and vertically on the full screen, then shifts it by the
     * offsets; a null image is skipped.
     */
    private void drawImageCenter(Graphics graphics, Image image, int nMoveX, int nMoveY) {
        if (image != null) {
            graphics.drawImage(image, (SCREEN_WIDTH / 2) + nMoveX, (SCREEN_HEIGHT - image.getHeight()) / 2 + nMoveY, Graphics.TOP | Graphics.HCENTER);
        }

    }

    /**
     * The four offset copies in nOutlineColor ring the centred copy in nTextColor.
     */
    public static void drawOutlineString(Graphics graphics, String nString, int nX, int nY, int nAnchor, int nOutlineColor, int nTextColor) {
        graphics.setColor(nOutlineColor);
        graphics.drawString(nString, nX - 1, nY, nAnchor);
        graphics.drawString(nString, nX + 1, nY, nAnchor);
        graphics.drawString(nString, nX, nY - 1, nAnchor);
        graphics.drawString(nString, nX, nY + 1, nAnchor);
        graphics.setColor(nTextColor);
        graphics.drawString(nString, nX, nY, nAnchor);
    }

    /**
     * Word-wraps nData to lines no wider than nWidth in font. '&' forces a line break, and a
     * single word too wide for a line is cut and given a hyphen. It returns just the lines
     * produced.
     */
    public static String[] getStringArray(Font font, String nData, int nWidth) {
        int nDataLength;
        int nWordEnd;
        int nLineStart;
        int nNextWordEnd;
        int nNextBreak;
        int nIndex;
        boolean enter;
        String nStringArray_[];
        String nStringArray[];

        nDataLength = nData.length();
        // Scratch array sized at twice the number of full widths in the text; the result is copied
        // into an array of the exact line count at the end.
        nStringArray_ = new String[font.stringWidth(nData) / nWidth * 2];

        nLineStart = 0;
        nIndex = 0;
        nWordEnd = 0;
        nNextWordEnd = 0;
        // nNextBreak always holds the next '&' position, or the text length when none is left, so
        // the comparisons below need no -1 checks.
        nNextBreak = nData.indexOf('&');
        enter = false;

        if (-1 == nNextBreak) {
            nNextBreak = nDataLength;
        }

        // nWordEnd moves one word at a time to the next space, and nNextWordEnd looks one word
        // further, cut short at an '&', to test whether that word still fits on the current line.
        do {
            nWordEnd = nData.indexOf(' ', nWordEnd + 1);

            if (-1 == nWordEnd) {
                nWordEnd = nDataLength;
            } else {
                nNextWordEnd = nData.indexOf(' ', nWordEnd + 1);

                if (-1 == nNextWordEnd) {
                    nNextWordEnd = nDataLength;
                }

                if (nNextBreak != nDataLength) {
                    int i = nData.indexOf('&', nWordEnd + 1);

                    if (i < nNextWordEnd) {
                        nNextWordEnd = i;
                    }
                }
            }

            // A forced break at or before the current word end closes the line there, and the
            // search moves on to the following '&'.
            if (nNextBreak <= nWordEnd) {
                enter = true;
                nWordEnd = nNextBreak;
                nNextBreak = nData.indexOf('&', nNextBreak + 1);

                if (-1 == nNextBreak) {
                    nNextBreak = nDataLength;
                }
            }

            // A line is closed on a forced break, or when adding the next word would make it wider
            // than nWidth; otherwise the loop takes in more words.
            if (enter == true
                    || nWidth
                    < font.substringWidth(nData, nLineStart, nNextWordEnd - nLineStart)) {
                enter = false;
                // The line up to this word is already too wide, so characters are removed until
                // the text fits within nWidth - 10, leaving room for the '-' that is added.
                if (nWidth < font.substringWidth(nData, nLineStart, nWordEnd - nLineStart)) {
                    do {
                        nWordEnd--;
                    } while (nWidth - 10
                            < font.substringWidth(nData, nLineStart, nWordEnd - nLineStart));

                    nStringArray_[nIndex] = new StringBuffer().append(nData.substring(nLineStart, nWordEnd)).append("-").toString();
                    // Together with the increment below this leaves nWordEnd unchanged, so the
                    // next line starts at the first character that was cut off.
                    nWordEnd--;
                } else {
                    nStringArray_[nIndex] = nData.substring(nLineStart, nWordEnd);
                }

                nIndex++;
                nWordEnd++;
                nLineStart = nWordEnd;
            }
        } while (nWordEnd < nDataLength);

        // Only the nIndex filled entries are kept.
        nStringArray = new String[nIndex];
        System.arraycopy(nStringArray_, 0, nStringArray, 0, nIndex);

        return nStringArray;
    }

    /**
     * Draws each line with a step of the font height plus one, drawing only lines whose top lies
     * in [nTop, nBottom); it returns the y below the last line, counting skipped lines too.
     */
    public static int drawStringArray(Graphics graphics, int nTop, int nBottom, Font font, String[] nString, int nX, int nY, int nAnchor) {
        int nHeight;

        nHeight = font.getHeight() + 1;

        for (int i = 0; i < nString.length; i++) {
            if (nTop <= nY && nY < nBottom) {
                graphics.drawString(nString[i], nX, nY, nAnchor);
            }

            nY += nHeight;
        }

        return nY;
    }

    /**
     * Maps number keys 2, 4, 5, 6 and 8 to game actions and keeps the soft keys as their raw codes
     * -6 and -7, which the handlers test for; -5 is treated as FIRE, and any other key goes to
     * getGameAction.
     */
    private int getKeyDirection(int keyCode) {
        if (keyCode == KEY_NUM5) {
            return Canvas.FIRE;
        } else if (keyCode == KEY_NUM2) {
            return Canvas.UP;
        } else if (keyCode == KEY_NUM8) {
            return Canvas.DOWN;
        } else if (keyCode == KEY_NUM6) {
            return Canvas.RIGHT;
        } else if (keyCode == KEY_NUM4) {
            return Canvas.LEFT;
        } else if (keyCode == -6) {	// -6 = Left soft key
            return -6;
        } else if (keyCode == -7) {
            return -7;	// Right soft key
        } else if (keyCode == -5) {
            return Canvas.FIRE;
        }
        return this.getGameAction(keyCode);
    }

    /**
     * Draws a band of eleven coloured blocks under the title text, then centres the text at the
     * top in black.
     */
    protected void drawHeader(Graphics graphics, String nText) {
        int nColor = COLOR_WHITE;

        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        // draw header

        for (int i = 10; i >= 0; i--) {
            // Each block is set before the step is subtracted, so the colours run from white down
            // to 0x050500 in steps that take 0x19 off red and green, from the rightmost block to
            // the leftmost.
            graphics.setColor(nColor);
            nColor -= 0x191900;

            // The blocks are drawn right to left and each one reaches to the right edge, so each
            // later fill covers all but the left part of the one before.
            graphics.fillRect(i * (SCREEN_WIDTH / 10), HEADER_HEIGHT - HEADER_HEIGHT_MARGIN, (i + 1) * (SCREEN_WIDTH / 10), HEADER_HEIGHT_MARGIN);
        }

        // draw string
        graphics.setColor(COLOR_BLACK);
        graphics.setFont(FONT_LARGE);

        graphics.drawString(nText, SCREEN_WIDTH / 2, 0, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Needs the images loaded, since the tile size comes from a seed sprite; runSplash calls it
     * only after waitForID reports every slot done.
     */
    protected void initialize() {
        // The top row is made solid once here; initializeStage later overwrites the whole board
        // from the stage string.
        for (int i = 0; i < BOARD_WIDTH; i++) {
            board[i][0] = TILE_SOLID_BLOCK;
        }

        TILE_WIDTH = IMAGES[IDB_SEED_MIN].getWidth();
        TILE_HEIGHT = IMAGES[IDB_SEED_MIN].getHeight();

        // Centres the board horizontally. Example: a width of 128 and 10 px tiles give (128 - 120)
        // / 2 = 4.
        BOARD_X = (SCREEN_WIDTH - BOARD_WIDTH * TILE_WIDTH) / 2;
        BOARD_Y = 0;

        SCORE_Y = SCREEN_HEIGHT - FONT_SMALL.getHeight();

        // Wraps the help text and the notice text to the screen width once, so the paint methods
        // only draw the prepared lines.
        INSTRUCTION_TEXT = getStringArray(FONT_MEDIUM, Text.INSTRUCTIONS, SCREEN_WIDTH - BOARD_WIDTH);
        DEMO_TEXT = getStringArray(FONT_MEDIUM, Text.DEMO_NOTICE, SCREEN_WIDTH - 4);

        // Drop the small stage flowers when the board leaves no room for them above the score line.
        if (TILE_HEIGHT * BOARD_HEIGHT > SCORE_Y - IMAGES[IDB_TILE_MAX].getHeight()) {
            IMAGES[IDB_FLOWER_S] = null;
        }
    }

    // only for splash
    private boolean waitForID(int nIndex) {
        // Loads one slot, either an image or a sound, and advances nCurrentIndex even when that
        // fails, leaving the slot null. It returns true only once every slot has been passed.
        try {
            if (nIndex < IDB_COUNT) {
                // Example: slot 3 loads "/image/103.png".
                IMAGES[nIndex] = Image.createImage(new StringBuffer().append("/image/").append(nIndex + 100).append(".png").toString());
            } else if (nIndex < IDB_COUNT + IDS_COUNT) {
                // Sound slot k reads SOUND_SIZES[k] bytes from "/sound/k.ott" and builds a
                // tone-format sound from them.
                SOUNDS[nIndex - IDB_COUNT] = new Sound(readFile(new StringBuffer().append("/sound/").append(nIndex - IDB_COUNT).append(".ott").toString(), SOUND_SIZES[nIndex - IDB_COUNT]), Sound.FORMAT_TONE);
            } else {
                return true;
            }
        } catch (Exception e) {
        }

        // Advancing on failure keeps loading going, so code that draws a slot has to allow for
        // null where it checks.
        nCurrentIndex++;

        return false;
    }

    /**
     * Plays the sound once if the sound setting is on. currentSound is remembered so that
     * stopSound can stop it; any failure is ignored.
     */
    private void playSound(int nIndex) {
        if (byGameSetting[0] == SETTING_ON) {
            try {
                currentSound = SOUNDS[nIndex];
                currentSound.play(1);
            } catch (Exception e) {
            }
        }
    }

    private void stopSound() {
        if (currentSound != null) {
            try {
                currentSound.stop();
                currentSound = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Vibrates only when setting 1 is on; any device failure is ignored.
     */
    private void vibrate(int nTime, int nIntensity) {
        if (byGameSetting[1] == SETTING_ON) {
            try {
                DeviceControl.startVibra(nTime, nIntensity);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Flashes the lights only when setting 2 is on; any device failure is ignored.
     */
    public void flashLights(long millis) {
        if (byGameSetting[2] == SETTING_ON) {
            try {
                DeviceControl.flashLights(millis);
            } catch (Exception e) {
            }
        }

    }

    /**
     * Sets the light level to 100 or 0 from setting 2; runSplash calls it right after loadData has
     * read the settings.
     */
    private void setBacklight() {
        try {
            DeviceControl.setLights(0, byGameSetting[2] == SETTING_ON ? 100 : 0);
        } catch (Exception e) {
        }
    }

    /**
     * Stores the current run only if the player has saved during this game and still has lives,
     * and not after a Quit through destroyCanvas.
     */
    public void saveDataUnexpectedly() {
        if (!noticeDestroy) {
            if ((nFlagStored != 0) && (nLife > 0)) {
                setDataStored(true);
                saveData();
            }
        }
    }

    /**
     * false wipes the current run and clears the saved-game flag before the snapshot, so the
     * stored stage, score and lives become 0; true snapshots the live values and sets the flag.
     */
    protected void setDataStored(boolean isStored) {
        if (false == isStored) {
            nStage = 0;
            nScore = 0;
            nLife = 0;

            nFlagStored = 0;
        } else {
            nFlagStored = 1;
        }

        nStageStored = nStage;
        nScoreStored = nScore;
        nLifeStored = nLife;
    }

    /**
     * Opens or creates the "glide" store. A new store gets nine records: 1 settings, 2 stage, 3
     * score, 4 lives, 5 saved flag, 6 to 9 high scores. Otherwise those records are read back.
     */
    protected void loadData() {
        try {
            rsData = RecordStore.openRecordStore("glide", true);

            // Fewer than two records counts as a new store. The first added record gets id 1, so
            // the loop creates ids 1 to 9 in the order that saveData writes them.
            if (rsData.getNumRecords() < 2) {
                // Zeroes all four settings bytes, which equals SETTING_ON for each, and the same
                // four zero bytes are used as the start value of every record.
                putInt(byGameSetting, 0);
                for (int i = 0; i < 9; i++) {
                    rsData.addRecord(byGameSetting, 0, byGameSetting.length);
                }
            } else {
                // Replaces the settings array with the stored bytes, so its length follows the
                // record as it was saved.
                byGameSetting = rsData.getRecord(1);

                nStageStored = getInt(rsData.getRecord(2));
                nScoreStored = getInt(rsData.getRecord(3));
                nLifeStored = getInt(rsData.getRecord(4));

                nFlagStored = getInt(rsData.getRecord(5));

                for (int i = 0; i < RANKING_COUNT; i++) {
                    nHighScore[i] = getInt(rsData.getRecord(6 + i));
                }
            }

            rsData.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Overwrites records 1 to 9 by id, so loadData must have created them first. Any store error
     * is ignored, and the rest of that save is then skipped.
     */
    protected void saveData() {
        try {
            rsData = RecordStore.openRecordStore("glide", true);

            // One 4-byte buffer is reused; each setRecord writes the bytes into the store before
            // putInt fills the buffer again.
            byte[] data = new byte[4];

            rsData.setRecord(1, byGameSetting, 0, byGameSetting.length);

            putInt(data, nStageStored);
            rsData.setRecord(2, data, 0, data.length);

            putInt(data, nScoreStored);
            rsData.setRecord(3, data, 0, data.length);

            putInt(data, nLifeStored);
            rsData.setRecord(4, data, 0, data.length);

            putInt(data, nFlagStored);
            rsData.setRecord(5, data, 0, data.length);

            for (int i = 0; i < RANKING_COUNT; i++) {
                putInt(data, nHighScore[i]);
                rsData.setRecord(6 + i, data, 0, data.length);
            }

            rsData.closeRecordStore();

        } catch (RecordStoreException e) {
        }
    }

    /**
     * Inserts nScore into the table at the first entry it beats and shifts the lower entries down
     * by one, dropping the last. Example: [50, 40, 30, 20] with 35 becomes [50, 40, 35, 30].
     */
    protected void updateHighScore() {
        for (int i = 0; i < RANKING_COUNT; i++) {
            // The test is strictly greater, so a score equal to an entry goes below it. A score
            // that beats nothing leaves the table and nScore as they were.
            if (nHighScore[i] < nScore) {
                if (RANKING_COUNT - 1 != i) {
                    // The slice is copied through a temporary array so that the shift by one
                    // cannot overwrite values before they are read.
                    int[] nTemp = new int[RANKING_COUNT - 1 - i];

                    System.arraycopy(nHighScore, i, nTemp, 0, nTemp.length);
                    System.arraycopy(nTemp, 0, nHighScore, i + 1, nTemp.length);
                }

                nHighScore[i] = nScore;
                // Clearing the score means a second call for the same game cannot insert it again.
                nScore = 0;
                break;
            }
        }
    }

    /**
     * Reads the four bytes as a big-endian int, the reverse of putInt. Example: 0, 0, 1, 44 gives
     * 300.
     */
    private int getInt(byte[] data) {
        return ((data[0] & 0xff) << 24)
                | ((data[1] & 0xff) << 16)
                | ((data[2] & 0xff) << 8)
                | ((data[3] & 0xff) << 0);
    }

    /**
     * Writes value in big-endian order into the first four bytes. Example: 300 gives 0, 0, 1, 44.
     */
    private void putInt(byte[] data, int value) {
        data[0] = (byte) ((value >> 24) & 0xff);
        data[1] = (byte) ((value >> 16) & 0xff);
        data[2] = (byte) ((value >> 8) & 0xff);
        data[3] = (byte) ((value >> 0) & 0xff);
    }

    /**
     * Snapshots the current stage, score and lives, marks a game as saved, writes the store and
     * shows the confirmation screen.
     */
    protected void initializeSaveGame() {
        setDataStored(true);
        saveData();
        setCurrentState(SeedCanvas.STATE_SAVE_COMPLETE);
    }

    /**
     * Any confirm key returns straight to the game; the stage was not reset, so play goes on where
     * it was paused.
     */
    protected void keyPressedSaveGame(int nCode) {
        if (nCode == Canvas.FIRE
                || nCode == -7
                || nCode == -5) {
            setCurrentState(SeedCanvas.STATE_RUN);
        }
    }

    protected void paintSaveGame(Graphics graphics) {
        clearScreen(graphics, COLOR_BACKGROUND);

        graphics.setColor(COLOR_BLACK);
        graphics.setFont(FONT_MEDIUM);
        drawText(graphics, Text.Save_complete, SCREEN_WIDTH / 2, VIEW_HEIGHT / 2, Graphics.HCENTER | Graphics.TOP, FONT_MEDIUM.getHeight());
    }

    /**
     * Only the two timed splash screens restart the stopwatch; the loading state runs until every
     * resource is loaded, however long that takes.
     */
    protected void initializeSplash(int nSplashState) {
        if (nSplashState == SeedCanvas.STATE_CARRIER || nSplashState == SeedCanvas.STATE_COM2US) {
            lStopWatchStartTime = System.currentTimeMillis();
        }

        setCurrentState(nSplashState);
    }

    /**
     * A key press skips the current splash picture early; loading still goes on in the next state.
     */
    protected void keyPressedSplash() {
        if (nState == SeedCanvas.STATE_CARRIER) {
            initializeSplash(SeedCanvas.STATE_COM2US);
        } else if (nState == SeedCanvas.STATE_COM2US) {
            initializeSplash(SeedCanvas.STATE_LOAD);
        }
    }

    /**
     * Called repeatedly by run without a sleep. Each pass loads one more resource and repaints.
     * The picture splashes move on after 3000 ms, and the loading state finishes by reading the
     * store, setting the lights, laying out and opening the title.
     */
    protected void runSplash() {
        if (nState == SeedCanvas.STATE_CARRIER) {
            waitForID(nCurrentIndex);

            repaint();
            if (System.currentTimeMillis() - lStopWatchStartTime >= 3000) {
                initializeSplash(SeedCanvas.STATE_COM2US);
            }
        } else if (nState == SeedCanvas.STATE_COM2US) {
            waitForID(nCurrentIndex);

            repaint();
            if (System.currentTimeMillis() - lStopWatchStartTime >= 3000) {
                initializeSplash(SeedCanvas.STATE_LOAD);
            }
        } else if (nState == SeedCanvas.STATE_LOAD) {
            repaint();

            // Only the call that passes the last slot returns true, so the setup below runs once.
            if (waitForID(nCurrentIndex)) {
                loadData();
                setBacklight();

                initialize();

                initializeTitle();
            }
        }
    }

    protected void paintSplash(Graphics graphics) {
        if (nState == SeedCanvas.STATE_CARRIER) {
            clearScreen(graphics, COLOR_BLACK);
            drawImageCenter(graphics, IMAGES[IDB_CARRIER]);
        } else if (nState == SeedCanvas.STATE_COM2US) {
            clearScreen(graphics, COLOR_WHITE);
            drawImageCenter(graphics, IMAGES[IDB_COM2US]);
        } else if (nState == SeedCanvas.STATE_LOAD) {
            paintLoading(graphics);
        }
    }

    /**
     * Draws a loading box at the bottom of the screen with a bar that fills as nCurrentIndex
     * grows, capped so it never runs past the bar's end.
     */
    private void paintLoading(Graphics graphics) {
        int nBarLength = SCREEN_WIDTH - 30;
        // Example: a bar of 98 px and nCurrentIndex 14 give 14 * 98 / 35 = 39 px filled.
        int nPosition = (nCurrentIndex * nBarLength) / 35;

        if (nPosition > nBarLength) {
            nPosition = nBarLength;
        }

        drawAlert(graphics, SCREEN_HEIGHT, 45, Text.Loading, COLOR_WHITE, COLOR_LIGHT_GRAY, COLOR_BLACK, COLOR_WHITE, COLOR_DARK_GRAY);
        // color = dark gray
        graphics.setColor(COLOR_DARK_GRAY);
        graphics.fillRect((SCREEN_WIDTH - nBarLength) / 2 - 1, SCREEN_HEIGHT - 18, nBarLength + 2, 11);

        // color = white
        graphics.setColor(COLOR_WHITE);
        graphics.fillRect((SCREEN_WIDTH - nBarLength) / 2, SCREEN_HEIGHT - 17, nBarLength, 9);

        // color = light gray
        graphics.setColor(COLOR_LIGHT_GRAY);

        graphics.fillRect((SCREEN_WIDTH - nBarLength) / 2, SCREEN_HEIGHT - 17, nPosition, 9);
    }

    /**
     * Functions that operates on the title screen.
     */
    protected void initializeTitle() {
        // Resets the stage so that the title's score strip and later layout start from the first
        // stage; the title sound is stopped and restarted each time this screen is entered.
        nStage = 0;

        stopSound();
        playSound(IDS_TITLE);

        repaint();

        setCurrentState(SeedCanvas.STATE_TITLE);
    }

    /**
     * The left soft key opens the menu; the confirm keys start a game straight away with bEasy
     * true and the bContinueGame left by the last menu choice.
     */
    protected void keyPressedTitle(int nCode) {
        if (nCode == -6) {	// -6 = Left soft key
            initializeMenu();
        } else if (nCode == Canvas.FIRE
                || nCode == -7
                || nCode == -5) {
            initializePlaying(true);
        }
    }

    /**
     * When the bordered board does not fit above the score strip, the title fits inside an 11-row
     * border; otherwise it draws 2 more rows, with a yellow strip over the lower rows and the side
     * margins filled with background.
     */
    private void paintTitle(Graphics graphics) {
        clearScreen(graphics, COLOR_BACKGROUND);

        if (TILE_HEIGHT * BOARD_HEIGHT > VIEW_HEIGHT - SCORE_BOARD_HEIGHT) {
            drawBlockBorder(graphics, BOARD_WIDTH, BOARD_HEIGHT);
            
            graphics.setClip(0, 0, SCREEN_WIDTH, VIEW_HEIGHT);

            if (IMAGES[IDB_TITLESKY] != null) {
                // Draw background sky
                graphics.drawImage(IMAGES[IDB_TITLESKY], SCREEN_WIDTH / 2, TILE_HEIGHT, Graphics.TOP | Graphics.HCENTER);
            }

            // Draw title
            graphics.drawImage(IMAGES[IDB_TITLE], SCREEN_WIDTH / 2, TILE_HEIGHT * 2, Graphics.TOP | Graphics.HCENTER);

            // Draw copyright text
            graphics.drawImage(IMAGES[IDB_COPYRIGHT],
                    SCREEN_WIDTH / 2, TILE_HEIGHT * (BOARD_HEIGHT - 1) - 3, Graphics.BOTTOM | Graphics.HCENTER);
            
        } else {

            if (IMAGES[IDB_TITLESKY] != null) {
                // Draw background sky
                graphics.drawImage(IMAGES[IDB_TITLESKY], SCREEN_WIDTH / 2, TILE_HEIGHT, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(IMAGES[IDB_TITLESKY], SCREEN_WIDTH / 2, TILE_HEIGHT, Graphics.TOP | Graphics.RIGHT);
            }
            
            graphics.setColor(COLOR_YELLOW);
            graphics.fillRect(BOARD_X, TILE_HEIGHT * (BOARD_HEIGHT - 1), TILE_WIDTH * BOARD_WIDTH, TILE_HEIGHT * 2);
            graphics.setColor(COLOR_BACKGROUND);
            graphics.fillRect(0, 0, BOARD_X, SCREEN_HEIGHT);
            graphics.fillRect(BOARD_X + TILE_WIDTH * BOARD_WIDTH, 0, BOARD_X + 1, SCREEN_HEIGHT);
            
            drawBlockBorder(graphics, BOARD_WIDTH, BOARD_HEIGHT + 2);

            graphics.setClip(0, 0, SCREEN_WIDTH, VIEW_HEIGHT);

            // Draw title
            graphics.drawImage(IMAGES[IDB_TITLE], SCREEN_WIDTH / 2, TILE_HEIGHT * 2, Graphics.TOP | Graphics.HCENTER);

            // Draw copyright text
            graphics.drawImage(IMAGES[IDB_COPYRIGHT],
                    SCREEN_WIDTH / 2, TILE_HEIGHT * (BOARD_HEIGHT + 1) - 3, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Clamps the kept cursor into range; with no saved game it may not rest on Continue at index
     * 0.
     */
    protected void initializeMenu() {
        if (nMenuIndex > MENU_ITEMS.length - 1) {
            nMenuIndex = MENU_ITEMS.length - 1;
        } else if (nFlagStored == 0) {
            if (nMenuIndex < 1) {
                nMenuIndex = 1;
            }
        } else if (nMenuIndex < 0) {
            nMenuIndex = 0;
        }

        setCurrentState(SeedCanvas.STATE_MENU);
    }

    protected void keyPressedMenu(int nKeyCode) {
        if (nKeyCode == Canvas.UP) {
            // Moving up past the first visible item wraps to the last one; the first visible item
            // is Continue only when a game is saved.
            if (nMenuIndex > (nFlagStored == 0 ? 1 : 0)) {
                nMenuIndex--;
            } else {
                nMenuIndex = MENU_ITEMS.length - 1;
            }

            repaint();
        } else if (nKeyCode == Canvas.DOWN) {
            if (nMenuIndex < MENU_ITEMS.length - 1) {
                nMenuIndex++;
            } else {
                nMenuIndex = (nFlagStored == 0 ? 1 : 0);
            }

            repaint();
        } else if (nKeyCode == Canvas.FIRE
                || nKeyCode == -6) {
            doJob(MENU_ITEMS[nMenuIndex]);
        } else if (nKeyCode == -7
                || nKeyCode == -5) {
            initializeTitle();
        }

        this.nKeyCode = nKeyCode;

        repaint();
    }

    private void paintMenu(Graphics graphics) {
        paintTitle(graphics);
        // With no saved game the list starts at item 1 and shows one item fewer, so Continue does
        // not appear.
        if (nFlagStored == 0) {
            drawItems(graphics, MENU_ITEMS, nMenuIndex, 1, MENU_ITEMS.length - 1, COLOR_LIST_BG, COLOR_LIST_SHADOW, COLOR_LIST_BORDER, COLOR_LIST_PANE, COLOR_LIST_TEXT, COLOR_LIST_SELECTED, COLOR_LIST_SELECTED_TEXT);
        } else {
            drawItems(graphics, MENU_ITEMS, nMenuIndex, 0, MENU_ITEMS.length, COLOR_LIST_BG, COLOR_LIST_SHADOW, COLOR_LIST_BORDER, COLOR_LIST_PANE, COLOR_LIST_TEXT, COLOR_LIST_SELECTED, COLOR_LIST_SELECTED_TEXT);
        }
    }

    /**
     * The mode cursor always starts on MODE_INDEX_MIN, the easy mode.
     */
    protected void initializeMode() {
        nModeIndex = MODE_INDEX_MIN;

        setCurrentState(SeedCanvas.STATE_MODE);
    }

    /**
     * Up and down toggle between the two modes. Selecting starts a game with bEasy true only for
     * MODE_INDEX_MIN, and back returns to the previous screen.
     */
    protected void keyPressedMode(int nCode) {
        if (nCode == Canvas.UP || nCode == Canvas.DOWN) {
            if (nModeIndex != MODE_INDEX_MIN) {
                nModeIndex = MODE_INDEX_MIN;
            } else {
                nModeIndex = 1;
            }

            repaint();
        } else if (nCode == Canvas.FIRE
                || nCode == -6) {
            initializePlaying(nModeIndex == MODE_INDEX_MIN);
        } else if (nCode == -7
                || nCode == -5) {
            goPreviousState();
        }
    }

    private void paintMode(Graphics graphics) {
        clearScreen(graphics, COLOR_BACKGROUND);

        drawItems(graphics, Text.MODE_ITEMS, nModeIndex, 0, Text.MODE_ITEMS.length, COLOR_LIST_BG, COLOR_LIST_SHADOW, COLOR_LIST_BORDER, COLOR_LIST_PANE, COLOR_LIST_TEXT, COLOR_LIST_SELECTED, COLOR_LIST_SELECTED_TEXT);
    }

    /**
     * Clamps the kept pause cursor; with no lives left it may not rest on Save at index 0.
     */
    protected void initializePause() {
        if (nPauseIndex > PAUSE_ITEMS.length - 1) {
            nPauseIndex = PAUSE_ITEMS.length - 1;
        } else if (nLife == 0) {
            if (nPauseIndex < 1) {
                nPauseIndex = 1;
            }
        } else if (nPauseIndex < 0) {
            nPauseIndex = 0;
        }

        setCurrentState(SeedCanvas.STATE_PAUSE);
    }

    /**
     * Same wrap rule as the main menu, with Save at index 0 skipped while nLife is 0. Back resumes
     * the game without resetting the stage.
     */
    protected void keyPressedPause(int nKeyCode) {
        if (nKeyCode == Canvas.UP) {
            if (nPauseIndex > (nLife != 0 ? 0 : 1)) {
                nPauseIndex--;
            } else {
                nPauseIndex = PAUSE_ITEMS.length - 1;
            }

            repaint();
        } else if (nKeyCode == Canvas.DOWN) {
            if (nPauseIndex < PAUSE_ITEMS.length - 1) {
                nPauseIndex++;
            } else {
                nPauseIndex = (nLife != 0 ? 0 : 1);
            }

            repaint();
        } else if (nKeyCode == Canvas.FIRE
                || nKeyCode == -6) {
            doJob(PAUSE_ITEMS[nPauseIndex]);
        } else if (nKeyCode == -7
                || nKeyCode == -5) {
            setCurrentState(SeedCanvas.STATE_RUN);
        }
    }

    /**
     * With no lives the list starts at item 1 and Save is not shown.
     */
    private void paintPause(Graphics graphics) {

        if (nLife != 0) {
            drawItems(graphics, PAUSE_ITEMS, nPauseIndex, 0, PAUSE_ITEMS.length, COLOR_LIST_BG, COLOR_LIST_SHADOW, COLOR_LIST_BORDER, COLOR_LIST_PANE, COLOR_LIST_TEXT, COLOR_LIST_SELECTED, COLOR_LIST_SELECTED_TEXT);
        } else {
            drawItems(graphics, PAUSE_ITEMS, nPauseIndex, 1, PAUSE_ITEMS.length - 1, COLOR_LIST_BG, COLOR_LIST_SHADOW, COLOR_LIST_BORDER, COLOR_LIST_PANE, COLOR_LIST_TEXT, COLOR_LIST_SELECTED, COLOR_LIST_SELECTED_TEXT);
        }
    }

    /**
     * Help always opens scrolled to the top.
     */
    protected void initializeInstruction() {
        nInstructionIndex = 0;

        setCurrentState(SeedCanvas.STATE_INSTRUCTION);
    }

    protected void keyPressedInstruction(int keyCode) {
        int nHeight = FONT_MEDIUM.getHeight();
        // Lines that fit under the 20 px title area, with a line step of the font height plus one
        // to match drawStringArray. DOWN stops once the last line has come into view.
        int nInstructionCountViewable = (VIEW_HEIGHT - 20) / (nHeight + 1);

        if (keyCode == Canvas.UP && nInstructionIndex > 0) {
            nInstructionIndex--;

            repaint();
        } else if (keyCode == Canvas.DOWN && nInstructionIndex < INSTRUCTION_TEXT.length - nInstructionCountViewable) {
            nInstructionIndex++;

            repaint();
        } else if (keyCode == -7 || keyCode == -5 || keyCode == Canvas.FIRE) {
            goPreviousState();
        }
    }

    /**
     * Scrolls the title and the wrapped lines together by nInstructionIndex lines, and clips the
     * text so it stays clear of the scroll bar on the right.
     */
    private void paintInstruction(Graphics graphics) {
        int nHeight = FONT_MEDIUM.getHeight();
        // Uses the same step as drawStringArray, the font height plus one, so one press moves the
        // text by exactly one line.
        int nScrollY = nInstructionIndex * (nHeight + 1);
        int nInstructionCountViewable = (VIEW_HEIGHT - 20) / nHeight;

        clearScreen(graphics, COLOR_BACKGROUND);
        graphics.setFont(FONT_MEDIUM);

        drawScrollBar(graphics, VIEW_HEIGHT, 8, nInstructionIndex, nInstructionIndex + nInstructionCountViewable, INSTRUCTION_TEXT.length, COLOR_BLACK, COLOR_LIGHT_GRAY, COLOR_BLUE);

        graphics.setColor(COLOR_RED);
        graphics.drawString(Text.INSTRUCTION, SCREEN_WIDTH / 2, 4 - nScrollY, Graphics.TOP | Graphics.HCENTER);

        graphics.setColor(COLOR_BLACK);

        graphics.setClip(0, 0, SCREEN_WIDTH - 10, VIEW_HEIGHT);
        drawStringArray(graphics, 0, VIEW_HEIGHT, FONT_MEDIUM, INSTRUCTION_TEXT, 2, 20 - nScrollY, Graphics.TOP | Graphics.LEFT);
    }

    protected void initializeScore() {
        setCurrentState(SeedCanvas.STATE_SCORE);
    }

    protected void keyPressedScore(int keyCode) {
        if (keyCode == -7 || keyCode == -5 || keyCode == Canvas.FIRE) {
            goPreviousState();
        }
    }

    /**
     * Each table row takes a medium line for the rank and label and a small line for the points;
     * rows that would reach the command strip are skipped.
     */
    protected void paintScore(Graphics graphics) {
        int nDY = FONT_MEDIUM.getHeight() + FONT_SMALL.getHeight() + 1;

        clearScreen(graphics, COLOR_BACKGROUND);

        graphics.setColor(COLOR_BLACK);
        graphics.drawLine(20, HEADER_HEIGHT, 20, VIEW_HEIGHT - 2);
        graphics.drawLine(20, VIEW_HEIGHT - 2, getWidth(), VIEW_HEIGHT - 2);

        for (int i = 0; i < RANKING_COUNT; i++) {
            if (HEADER_HEIGHT + (i + 1) * nDY < VIEW_HEIGHT) {
                graphics.setFont(FONT_MEDIUM);
                graphics.drawString(String.valueOf(i + 1), 16, HEADER_HEIGHT + 1 + i * nDY, Graphics.TOP | Graphics.RIGHT);
                graphics.drawString(Text.Player, 26, HEADER_HEIGHT + 1 + i * nDY, Graphics.TOP | Graphics.LEFT);
                graphics.setFont(FONT_SMALL);
                graphics.drawString(new StringBuffer().append(nHighScore[i]).append(" ").append(Text.points).toString(), 30, HEADER_HEIGHT + i * nDY + FONT_MEDIUM.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }

        drawHeader(graphics, Text.Score);
    }

    protected void initializeGameOver() {
        setCurrentState(SeedCanvas.STATE_GAMEOVER);
    }

    protected void keyPressedGameOver(int nKeyCode) {
        // Leaving the screen ranks the finished score and stores the table. updateHighScore zeroes
        // nScore, so this runs only after the screen has shown it.
        if (nKeyCode == -6 || nKeyCode == Canvas.FIRE) {
            updateHighScore();
            saveData();
            initializeTitle();
        } else if (nKeyCode == -7 || nKeyCode == -5) {
            updateHighScore();
            saveData();
            initializePlaying(bEasyMode);
        }
    }

    protected void paintGameOver(Graphics graphics) {
        // The '&' splits the message into two lines, high score and this game's score, and the box
        // height allows for two medium lines.
        drawAlert(graphics, VIEW_HEIGHT, FONT_MEDIUM.getHeight() * 2 + 10, new StringBuffer().append(Text.High_Score).append(": ").append(nHighScore[0]).append("&").append(Text.Your_Score).append(": ").append(nScore).toString(), COLOR_BACKGROUND, COLOR_LIGHT_GRAY, COLOR_BLACK, COLOR_YELLOW, COLOR_BLACK);
    }

    protected void initializeSettings() {
        setCurrentState(SeedCanvas.STATE_SETTINGS);
    }

    /**
     * Toggles the selected byte between SETTING_ON and SETTING_OFF; the stored value is not
     * written until the next saveData.
     */
    protected void changeSetting() {
        byGameSetting[nSettingIndex] = (byte) ((byGameSetting[nSettingIndex] + 1) % 2);

        repaint();
    }

    /**
     * The change keys toggle first; back returns without toggling, and up and down move the cursor
     * without wrapping.
     */
    protected void keyPressedSetup(int keyCode) {
        if (keyCode == -6 || keyCode == Canvas.FIRE) {
            changeSetting();
        }

        if (keyCode == -7 || keyCode == -5) {
            goPreviousState();
            return;
        }

        switch (keyCode) {
            case Canvas.UP:
                if (nSettingIndex > 0) {
                    nSettingIndex--;

                    repaint();
                }
                break;

            case Canvas.DOWN:
                if (nSettingIndex < SETTING_ITEMS_COUNT - 1) {
                    nSettingIndex++;

                    repaint();
                }
                break;

        }

    }

    /**
     * Each setting takes one large line for its name and one medium line for its ON/OFF gauge; the
     * selected row is marked by a light-blue bar drawn over a grey one offset by one pixel.
     */
    protected void paintSettings(Graphics graphics) {
        int nHeight = FONT_LARGE.getHeight() + FONT_MEDIUM.getHeight() + 7;

        clearScreen(graphics, COLOR_BACKGROUND);

        graphics.setColor(COLOR_BLACK);

        // Draw left rule.
        graphics.drawLine(5, HEADER_HEIGHT, 5, HEADER_HEIGHT + nHeight * 2);

        graphics.setColor(COLOR_LIGHT_GRAY);
        graphics.fillRect(2, HEADER_HEIGHT + 2 + nSettingIndex * nHeight, SCREEN_WIDTH - 3, nHeight - 2);
        graphics.setColor(COLOR_LIGHT_BLUE);
        graphics.fillRect(1, HEADER_HEIGHT + 1 + nSettingIndex * nHeight, SCREEN_WIDTH - 3, nHeight - 2);

        for (int i = 0; i < SETTING_ITEMS_COUNT; i++) {
            // Draw underline.
            graphics.setColor(COLOR_BLACK);
            graphics.drawLine(5, HEADER_HEIGHT + nHeight * (i + 1), SCREEN_WIDTH, HEADER_HEIGHT + nHeight * (i + 1));

            graphics.setFont(FONT_LARGE);
            graphics.drawString(Text.SETTING_ITEMS[i], 20, HEADER_HEIGHT + 2 + nHeight * i, Graphics.TOP | Graphics.LEFT);

            // Fill switch gauge.
            graphics.setColor(COLOR_DARK_GRAY);
            graphics.fillRect(SCREEN_WIDTH / 3 - 4, HEADER_HEIGHT + 3 + FONT_LARGE.getHeight() + nHeight * i, SCREEN_WIDTH * 2 / 3, FONT_MEDIUM.getHeight());

            graphics.setFont(FONT_MEDIUM);
            graphics.setColor(COLOR_LIGHT_GRAY);
            // The value is taken modulo 2 so that only index 0 or 1 of the switch labels is read.
            graphics.drawString(Text.SWITCH_ITEMS[byGameSetting[i] % 2], SCREEN_WIDTH * 2 / 3 - 4, HEADER_HEIGHT + 4 + FONT_LARGE.getHeight() + nHeight * i, Graphics.TOP | Graphics.HCENTER);
        }

        drawHeader(graphics, Text.SETTINGS);
    }

    protected void initializeAbout() {
        setCurrentState(SeedCanvas.STATE_ABOUT);
    }

    protected void keyPressedAbout(int nCode) {
        if (nCode == -7 || nCode == -5 || nCode == Canvas.FIRE) {
            goPreviousState();
        }
    }

    /**
     * Centres the picture on the area above the command strip by shifting it up by half the
     * strip's height.
     */
    protected void paintAbout(Graphics graphics) {
        clearScreen(graphics, COLOR_WHITE);
        drawImageCenter(graphics, IMAGES[IDB_ABOUT], 0, (VIEW_HEIGHT - SCREEN_HEIGHT) / 2);

        drawHeader(graphics, Text.ABOUT);
    }

    /**
     * bEasy selects easy mode, which starts at the first stage. The other mode starts halfway,
     * at STAGE_DATA.length / 2. Retry and the title's play key reuse bContinueGame from the last
     * menu choice.
     */
    private void initializePlaying(boolean bEasy) {

        // Kept for the retry key on the game-over screen, which starts the same mode again.
        bEasyMode = bEasy;

        // A saved run is resumed only when continuing and the stored values pass these checks;
        // otherwise a fresh run starts with 5 lives and no score.
        if (bContinueGame && nStageStored >= STAGE_MINIMUM && nScoreStored >= 5 && nLifeStored >= 0) {
            // A stored stage outside 1 to the last stage index falls back to the first stage.
            nStage = ((0 < nStageStored && nStageStored < STAGE_DATA.length) ? nStageStored : STAGE_MINIMUM);
            nScore = nScoreStored;
            nLife = nLifeStored;
        } else {
            nScore = 0;
            nLife = 5;

            if (true == bEasyMode) {
                nStage = STAGE_MINIMUM;
            } else {
                // Example: the 35 stages here make the other mode start at stage 17, shown to the
                // player as stage 18.
                nStage = STAGE_DATA.length / 2;
            }
        }

        initializeStage();

        setCurrentState(SeedCanvas.STATE_RUN);
    }

    /**
     * Resets the run state, counters and sprites for nStage, then rebuilds the board from the
     * stage string. It is called at the start of a run, on retry and on the next stage.
     */
    private void initializeStage() {
        bUpdatingScreen = true;

        // Drops any held key so that the FIRE that started the stage does not also move the
        // dandelion once play begins.
        nKeyState = KEY_OFF;

        nRunState = RUN_STATE_READY;

        // initialize counters
        nMonkeyFrozenTime = 0;
        nMonkeyCount = 0;
        nNormalSeedCount = 0;

        // initialize dandelion
        nDandelionState = CHAR_STATE_NORMAL;
        nDandelionPosition[D] = DIRECTION_DOWN;
        nDandelionPosition[H] = 0;

        // initialize monkeys
        for (int i = 0; i < MAX_MONKEY; i++) {
            nMonkeyState[i] = CHAR_STATE_NORMAL;
            nMonkeyPosition[i][D] = DIRECTION_DOWN;
            nMonkeyPosition[i][H] = 0;
        }

        nAnimationIndex = 0;

        // initialize board
        for (int y = 0; y < BOARD_HEIGHT; y++) {
            for (int x = 0; x < BOARD_WIDTH; x++) {
                // Example: in the first stage, row 1 is "200760005002", so x 3 sets the flower
                // spot to (3, 1) and x 4 puts the golden seed at (4, 1).
                switch (STAGE_DATA[nStage].charAt(x + BOARD_WIDTH * y)) {
                    case '1':
                        board[x][y] = TILE_NORMAL_BLOCK;
                        break;
                    case '2':
                        board[x][y] = TILE_SOLID_BLOCK;
                        break;
                    // The start cell is also the previous cell, so the first incremental paint has
                    // nothing to erase.
                    case '3':
                        board[x][y] = TILE_EMPTY;
                        nDandelionPosition[X] = x;
                        nDandelionPosition[Y] = y;

                        nDandelionPreviousPosition[X] = x;
                        nDandelionPreviousPosition[Y] = y;
                        break;
                    case '4':
                        board[x][y] = TILE_EMPTY;
                        // Monkey markers beyond MAX_MONKEY are cleared but ignored.
                        if (nMonkeyCount < MAX_MONKEY) {
                            nMonkeyPosition[nMonkeyCount][X] = x;
                            nMonkeyPosition[nMonkeyCount][Y] = y;

                            nMonkeyPreviousPosition[nMonkeyCount][X] = x;
                            nMonkeyPreviousPosition[nMonkeyCount][Y] = y;

                            nMonkeyCount++;
                        }
                        break;
                    case '5':
                        board[x][y] = TILE_NORMAL_SEED;
                        nNormalSeedCount++;
                        break;
                    case '6':
                        board[x][y] = TILE_GOLDEN_SEED;
                        nGoldenSeedPosition[X] = x;
                        nGoldenSeedPosition[Y] = y;
                        break;
                    case '7':
                        board[x][y] = TILE_EMPTY;
                        nFlowerPosition[X] = x;
                        nFlowerPosition[Y] = y;
                        break;

                    default:
                        board[x][y] = TILE_EMPTY;
                }
            }
        }
    }

    /**
     * During play the soft keys open the pause menu; any other key becomes the held key that
     * runPlaying reads each frame.
     */
    protected void keyPressedPlaying(int nCode) {
        if (nCode == -7
                || nCode == -5) {
            initializePause();
        } else {
            nKeyCode = nCode;
            nKeyState = KEY_PRESSED;
        }
    }

    /**
     * Runs one game tick per REFRESH_RATE ms until the state leaves STATE_RUN. While the game is
     * live it moves the dandelion, checks for death, moves or freezes the monkeys, checks again
     * and then checks for a clear. In the other phases FIRE moves to the next phase.
     */
    private void runPlaying() {
        while (nState == SeedCanvas.STATE_RUN) {
            // make animation
            if (nAnimationIndex != 0) {
                // Counting down here means each overlay animation lasts three frames after it is
                // started with nAnimationIndex = 3.
                nAnimationIndex--;
            }

            // Start time of this frame; it sets how long to sleep at the end.
            lStopWatchStartTime = System.currentTimeMillis();

            if (nRunState == RUN_STATE_ALIVE) {
                // move dandelion
                moveDandelion();

                // check life
                if (!checkDead()) {
                    // is monkey frozen?
                    if (nMonkeyFrozenTime != 0) {
                        // While frozen, monkeys cannot choose a move; move only lets them fall,
                        // and they face down.
                        nMonkeyFrozenTime--;

                        for (int i = 0; i < nMonkeyCount; i++) {
                            nMonkeyPosition[i][D] = DIRECTION_DOWN;

                            move(nMonkeyPosition[i], nMonkeyPreviousPosition[i]);
                        }
                    } else {
                        // move monkeys
                        for (int i = 0; i < nMonkeyCount; i++) {
                            moveMonkey(i);
                        }
                    }

                    // check life
                    if (!checkDead() && nRunState == RUN_STATE_ALIVE) {
                        // check stage clear, unless the jump in moveDandelion has cleared it
                        checkClearStage();
                    }
                } else {
                    playSound(IDS_FAIL);
                }
            } else if ((nKeyState == KEY_PRESSED || nKeyState == KEY_RELEASED) && nKeyCode == Canvas.FIRE) {

                // Each phase change needs a full redraw, because the overlays cover parts of the
                // board.
                bUpdatingScreen = true;

                if (nRunState == RUN_STATE_READY) {
                    nRunState = RUN_STATE_ALIVE;
                } else if (nRunState == RUN_STATE_DEAD) {
                    retry();
                } else if (nRunState == RUN_STATE_ALL_DEAD) {
                    initializeGameOver();
                } else if (nRunState == RUN_STATE_CLEAR) {
                    goNextStage();
                } else if (nRunState == RUN_STATE_ALL_CLEAR) {
                    initializeGameOver();
                }
            }

            // Must run after the frame's input has been used, so a press counts in at least one
            // frame before it becomes KEY_REPEATED or is cleared.
            keyReset();

            repaint();

            // Example: a frame whose work took 40 ms sleeps 210 ms; one that took 300 ms does not
            // sleep.
            lSleepingTime = REFRESH_RATE - (System.currentTimeMillis() - lStopWatchStartTime);

            if (lSleepingTime > 0) {
                sleep((int) lSleepingTime);
            }
        }
    }

    /**
     * Draws the whole board only when a full redraw is pending; otherwise it restores the tiles
     * under cells that sprites have left and redraws the sprites and score on top.
     */
    protected void paintPlaying(Graphics graphics) {
        if (bUpdatingScreen) {
            bUpdatingScreen = false;

            showPlaying(graphics);
        }

        if (nRunState == RUN_STATE_ALIVE) {
            // erase dandelion
            if (nDandelionPosition[H] == 2) {
                // At jump height 2 the dandelion is two cells above the recorded previous cell, so
                // the middle cell is restored too.
                drawTile(graphics, nDandelionPreviousPosition[X], nDandelionPreviousPosition[Y] - 1);
            }

            // Cells are restored only for sprites whose cell changed, which saves redrawing the
            // whole board each frame.
            if (nDandelionPreviousPosition[X] != nDandelionPosition[X] || nDandelionPreviousPosition[Y] != nDandelionPosition[Y]) {
                drawTile(graphics, nDandelionPreviousPosition[X], nDandelionPreviousPosition[Y]);
            }

            // erase monkeys
            for (int i = 0; i < nMonkeyCount; i++) {
                if (nMonkeyPreviousPosition[i][X] != nMonkeyPosition[i][X] || nMonkeyPreviousPosition[i][Y] != nMonkeyPosition[i][Y]) {
                    drawTile(graphics, nMonkeyPreviousPosition[i][X], nMonkeyPreviousPosition[i][Y]);
                }
            }

            // draw flower
            drawFlower(graphics);

            // draw dandelion
            drawDandelion(graphics);

            // draw monkeys
            for (int i = 0; i < nMonkeyCount; i++) {
                drawMonkey(graphics, i);
            }

            // draw score
            drawScore(graphics);
        } else {
            if (nRunState == RUN_STATE_READY) {
                // draw dandelion
                drawDandelion(graphics);
                // draw READY
                drawReady(graphics);
            } else if (nRunState == RUN_STATE_DEAD) {
                // draw monkeys
                for (int i = 0; i < nMonkeyCount; i++) {
                    drawMonkey(graphics, i);
                }
                drawDandelion(graphics);
            } else if (nRunState == RUN_STATE_ALL_DEAD) {
                drawGameOver(graphics);
            } else if (nRunState == RUN_STATE_CLEAR) {
                drawStageClear(graphics);
            } else if (nRunState == RUN_STATE_ALL_CLEAR) {
                drawAllStageClear(graphics);
            }
        }

    }

    /**
     * Clears to white and draws all tiles, the monkeys and the score strip; the dandelion and the
     * flower are drawn by the caller afterwards.
     */
    private void showPlaying(Graphics graphics) {
        graphics.setColor(COLOR_WHITE);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        // Every cell is drawn here, which costs more than the frame-by-frame updates in
        // paintPlaying.
        for (int y = 0; y < BOARD_HEIGHT; y++) {
            for (int x = 0; x < BOARD_WIDTH; x++) {
                drawTile(graphics, x, y);
            }
        }

        for (int i = 0; i < nMonkeyCount; i++) {
            drawMonkey(graphics, i);
        }

        drawScoreBoard(graphics);
    }

    /**
     * Spends a life and restarts the same stage from its stored layout, so seeds already taken
     * come back.
     */
    private void retry() {
        nLife--;

        initializeStage();
    }

    /**
     * Called only from RUN_STATE_CLEAR, which checkClearStage sets only when a later stage exists.
     */
    private void goNextStage() {
        nStage++;

        initializeStage();
    }

    /**
     * The dandelion dies when it shares a cell with any monkey. The death is final when no spare
     * lives are left: with 1 life a death gives DEAD and retry leaves 0, and the next death gives
     * ALL_DEAD.
     */
    private boolean checkDead() {
        for (int i = 0; i < nMonkeyCount; i++) {
            if (nDandelionPosition[X] == nMonkeyPosition[i][X]
                    && nDandelionPosition[Y] == nMonkeyPosition[i][Y]) {
                bUpdatingScreen = true;

                nDandelionState = CHAR_STATE_DEAD;

                // nLife counts spare lives: retry spends one, and a death at 0 ends the game.
                if (nLife > 0) {
                    nRunState = RUN_STATE_DEAD;
                } else {
                    nRunState = RUN_STATE_ALL_DEAD;
                }

                nAnimationIndex = 3;

                vibrate(50, 100);

                return true;
            }
        }

        return false;
    }

    /**
     * Clears the stage when every seed is taken and the dandelion stands on the flower cell, adds
     * 100 points and picks a normal clear or the final clear for the last stage.
     */
    private boolean checkClearStage() {
        if (nNormalSeedCount == 0
                && nDandelionPosition[X] == nFlowerPosition[X]
                && nDandelionPosition[Y] == nFlowerPosition[Y]) {
            bUpdatingScreen = true;

            nScore += 100; // score

            playSound(IDS_CLEAR);

            // Extra life whenever the score's hundreds count is a multiple of five.
            if (nScore / 100 % 5 == 0) {
                // Example: 423 points become 523, and 523 / 100 = 5, which is a multiple of five,
                // so a life is added.
                nLife++;
            }

            // The last stage index leads to ALL_CLEAR, whose FIRE goes to the game-over screen and
            // not to goNextStage.
            if (nStage < STAGE_DATA.length - 1) {
                nRunState = RUN_STATE_CLEAR; // not all stage clear
            } else {
                nRunState = RUN_STATE_ALL_CLEAR; // all stage clear
            }
            nAnimationIndex = 3;
            return true;
        }

        return false;
    }

    /**
     * Any key other than left, right or up, FIRE included, maps to DIRECTION_DOWN.
     */
    private int getDir(int nCode) {
        if (nCode == Canvas.LEFT) {
            return DIRECTION_LEFT;
        } else if (nCode == Canvas.RIGHT) {
            return DIRECTION_RIGHT;
        } else if (nCode == Canvas.UP) {
            return DIRECTION_UP;
        } else {
            return DIRECTION_DOWN;
        }
    }

    /**
     * Takes whatever lies on the dandelion's cell: a seed gives 1 point and is removed, and a
     * golden seed gives 10 points, freezes the monkeys and is removed.
     */
    private void glean() {
        nCurrentTile = board[nDandelionPosition[X]][nDandelionPosition[Y]];

        if (nCurrentTile == TILE_NORMAL_SEED) {
            playSound(IDS_ITEM);

            board[nDandelionPosition[X]][nDandelionPosition[Y]] = TILE_EMPTY;
            nNormalSeedCount--;
            nScore += 1;

            // The last seed starts the flower's opening animation, but only when the flower frames
            // were loaded; otherwise drawFlower shows the open flower at once.
            if (nNormalSeedCount == 0) {
                if (IMAGES[IDB_FLOWER_MIN] != null) {
                    nAnimationIndex = 3;
                } else {
                    nAnimationIndex = 0;
                }
            }
        } else if (nCurrentTile == TILE_GOLDEN_SEED) {
            vibrate(50, 100);
            board[nDandelionPosition[X]][nDandelionPosition[Y]] = TILE_EMPTY;

            nMonkeyFrozenTime = N_MONKEY_FROZEN_TIME;

            nScore += 10;
        } else if (nCurrentTile == TILE_FLOWER) {

        }
    }

    /**
     * Applies one step of jump or gravity. A jump rises one more cell while H is below 2 and the
     * cell above is open, then ends. A sprite that is not jumping falls one cell when the cell
     * below holds no block.
     */
    private void move(int[] nPosition, int[] nPreviousPosition) {
        // 현재 점프중인가?
        if (nPosition[H] != 0) {
            // Example: a jump from y 5 goes to y 4 with H 1 in control, then to y 3 with H 2 here,
            // and on the next call H goes back to 0 and falling starts.
            if (nPosition[H] < 2) {
                // 상승중이라면, 천장에 부딪히는가?
                nCurrentTile = board[nPosition[X]][nPosition[Y] - 1];
                if (nCurrentTile != TILE_SOLID_BLOCK && nCurrentTile != TILE_NORMAL_BLOCK) {
                    nPosition[Y]--;
                    nPosition[H]++;
                } else {
                    // A block overhead cuts the jump short; falling resumes on the next call.
                    nPosition[H] = 0;
                }

                nPosition[D] = DIRECTION_UP;
            } else {
                nPosition[H] = 0;
                nPosition[D] = DIRECTION_DOWN;
            }
        } else { // 점프상태가 아닌 경우
            // 밑에 장애물이 없으면 아래로 이동.
            nCurrentTile = board[nPosition[X]][nPosition[Y] + 1];
            // The previous cell is recorded only when falling; during the rise it stays at the
            // cell where the jump began, which paintPlaying depends on.
            if (nCurrentTile != TILE_SOLID_BLOCK && nCurrentTile != TILE_NORMAL_BLOCK) {
                nPreviousPosition[X] = nPosition[X];
                nPreviousPosition[Y] = nPosition[Y];
                nPosition[D] = DIRECTION_DOWN;
                nPosition[Y]++;
            }
        }
    }

    /**
     * Tries one step in nDirection. It records the previous cell and sets the facing before
     * moving. It returns false when the step was refused, and the caller then applies gravity
     * through move. The facing stays at nDirection even when the step is refused.
     */
    private boolean control(int[] nPosition, int[] nPreviousPosition, int nDirection) {
        // 입력에 따라 왼쪽, 오른쪽 이동이나 점프를 시도.

        nPosition[D] = nDirection;
        // The previous cell is recorded before the step so that a refused step can be undone and
        // paintPlaying knows which cell to restore.
        nPreviousPosition[X] = nPosition[X];
        nPreviousPosition[Y] = nPosition[Y];
        // A sideways step cancels any jump in progress, so the sprite falls on the following
        // calls.
        if (nDirection == DIRECTION_LEFT) {
            nPosition[X]--;
            nPosition[H] = 0;
        } else if (nDirection == DIRECTION_RIGHT) {
            nPosition[X]++;
            nPosition[H] = 0;
        } else if (nDirection == DIRECTION_UP) { // 점프
            // A jump can only start with H at 0. With no block below it moves nowhere but still
            // returns true.
            if (nPosition[H] == 0) { // 현재 공중에 있지 않아야 함.
                nCurrentTile = board[nPosition[X]][nPosition[Y] + 1];
                // Only a solid block overhead stops the jump; a normal block overhead can be
                // jumped into from below.
                if (nCurrentTile == TILE_SOLID_BLOCK || nCurrentTile == TILE_NORMAL_BLOCK) {
                    // 머리 위가 사각블럭인가?
                    if (board[nPosition[X]][nPosition[Y] - 1] == TILE_SOLID_BLOCK) {
                        return false;
                    } else {
                        nPosition[Y]--;
                        nPosition[H] = 1;
                    }

                }
                // A jump returns at once, so the block check below never undoes a jump into a
                // normal block.
                return true;
            } else {
                return false;
            }
        }

        // Sideways and downward steps are refused when the target cell holds any block, and the
        // sprite returns to its previous cell.
        nCurrentTile = board[nPosition[X]][nPosition[Y]];

        if (nCurrentTile == TILE_SOLID_BLOCK || (nCurrentTile == TILE_NORMAL_BLOCK && nDirection != DIRECTION_UP)) {
            nPosition[X] = nPreviousPosition[X];
            nPosition[Y] = nPreviousPosition[Y];
            return false;
        }

        return true;
    }

    /**
     * Moves the dandelion by the held key, or by gravity when no key is held, then takes whatever
     * lies on its final cell.
     */
    private void moveDandelion() {
        if (nKeyCode != 0) {
            // A refused step falls back to gravity, so walking into a wall still lets the
            // dandelion drop.
            if (!control(nDandelionPosition, nDandelionPreviousPosition, getDir(nKeyCode))) {
                move(nDandelionPosition, nDandelionPreviousPosition);
            } else {
                // After a successful jump the first cell is checked for a monkey and for the
                // flower before the second rise step. A clear or a death here stops the jump, and
                // runPlaying then skips its own clear check.
                if (nKeyCode == Canvas.UP && !checkDead() && !checkClearStage()) {
                    glean();

                    move(nDandelionPosition, nDandelionPreviousPosition);

                }
            }

        } else {
            move(nDandelionPosition, nDandelionPreviousPosition);
        }

        // Also runs after a death or a clear found above, so a seed on that cell is still taken.
        glean();
    }

    /**
     * Monkeys only choose a move while standing on a block. In the air they only fall.
     * nMonkeyDirection holds a DIRECTION_* value, and DIRECTION_DOWN leaves the monkey in place.
     */
    private void moveMonkey(int p) {
        // Starts as DIRECTION_DOWN, so a monkey that picks nothing only has gravity applied
        // through control and move.
        nMonkeyDirection = DIRECTION_DOWN;

        // Monkeys stand on both kinds of block; the cell below decides between choosing a move and
        // falling.
        nCurrentTile = board[nMonkeyPosition[p][X]][nMonkeyPosition[p][Y] + 1];
        // 몬스터 밑에 장애물이 있는가?
        if (nCurrentTile == TILE_NORMAL_BLOCK || nCurrentTile == TILE_SOLID_BLOCK) {

            // Roughly half the frames, the monkey picks no new direction and nMonkeyDirection stays
            // DIRECTION_DOWN, so it stands still. Math.abs is needed because nextInt() % 100 ranges
            // from -99 to 99.
            if (Math.abs(random.nextInt() % 100) < 50) {
                // 만약 같은 높이에서 이동중이라면,
                if (nMonkeyPosition[p][Y] == nDandelionPosition[Y]) {
                    // 민들레와의 방향이 어딘가?
                    if (nMonkeyPosition[p][X] > nDandelionPosition[X]) {
                        // 왼쪽에 사각블럭이 있는가?
                        nCurrentTile = board[nMonkeyPosition[p][X] - 1][nMonkeyPosition[p][Y]];

                        // Only a solid block turns a monkey away; a normal block beside it is
                        // chosen anyway, and control then refuses the step.
                        if (nCurrentTile == TILE_SOLID_BLOCK) {
                            // 왼쪽에 사각블럭이 있는 경우. 오른쪽으로 이동
                            nMonkeyDirection = DIRECTION_RIGHT;
                        } else {
                            // 왼쪽에 사각블럭이 없는 경우. 왼쪽으로 이동
                            nMonkeyDirection = DIRECTION_LEFT;
                        }
                    } else if (nMonkeyPosition[p][X] < nDandelionPosition[X]) {
                        // 오른쪽에 사각블럭이 있는가?
                        nCurrentTile = board[nMonkeyPosition[p][X] + 1][nMonkeyPosition[p][Y]];

                        if (nCurrentTile == TILE_SOLID_BLOCK) {
                            // 오른쪽에 사각블럭이 있는 경우. 왼쪽으로 이동
                            nMonkeyDirection = DIRECTION_LEFT;
                        } else {
                            // 오른쪽에 사각블럭이 없는 경우. 오른쪽으로 이동
                            nMonkeyDirection = DIRECTION_RIGHT;
                        }
                    }
                } else if (nMonkeyPosition[p][Y] > nDandelionPosition[Y]) {
                    // 민들레가 더 높이 있는 경우.
                    nCurrentTile = board[nMonkeyPosition[p][X]][nMonkeyPosition[p][Y] - 1];

                    // With the dandelion higher up and a normal block overhead, the monkey jumps,
                    // since control allows a jump into a normal block.
                    if (nCurrentTile == TILE_NORMAL_BLOCK) {
                        // 위에 일반블럭이 있는 경우. 점프한다.
                        nMonkeyDirection = DIRECTION_UP;
                    } else {
                        nCurrentTile = board[nMonkeyPosition[p][X]][nMonkeyPosition[p][Y] + 1];
                        // On a solid floor a calm monkey walks away from the dandelion and turns
                        // angry when it reaches column 1 or BOARD_WIDTH - 2. An angry monkey uses
                        // the branch below and walks toward the dandelion.
                        if (nCurrentTile == TILE_SOLID_BLOCK && nMonkeyState[p] != CHAR_STATE_ANGRY) {
                            // 민들레와의 방향이 어딘가?
                            if (nMonkeyPosition[p][X] < nDandelionPosition[X]) {
                                // The state is changed before the move, so the next frame already
                                // uses the angry branch.
                                if (nMonkeyPosition[p][X] == 1) {
                                    nMonkeyState[p] = CHAR_STATE_ANGRY;
                                }
                                nMonkeyDirection = DIRECTION_LEFT;
                            } else if (nMonkeyPosition[p][X] > nDandelionPosition[X]) {
                                if (nMonkeyPosition[p][X] == BOARD_WIDTH - 2) {
                                    nMonkeyState[p] = CHAR_STATE_ANGRY;
                                }
                                nMonkeyDirection = DIRECTION_RIGHT;
                            } else {
                                // 50% 랜덤확률로 왼쪽이나 오른쪽으로 이동.
                                nMonkeyDirection = (Math.abs(random.nextInt() % 100) < 50 ? DIRECTION_LEFT : DIRECTION_RIGHT);
                            }
                        } else {
                            // 민들레 쪽으로 이동
                            if (nMonkeyPosition[p][X] > nDandelionPosition[X]) {
                                // 왼쪽
                                nMonkeyDirection = DIRECTION_LEFT;
                            } else if (nMonkeyPosition[p][X] < nDandelionPosition[X]) {
                                // 오른쪽
                                nMonkeyDirection = DIRECTION_RIGHT;
                            } else {
                                // 50% 확률로 방향결정
                                nMonkeyDirection = (Math.abs(random.nextInt() % 100) < 50 ? DIRECTION_LEFT : DIRECTION_RIGHT);
                            }
                        }
                    }
                } else if (nMonkeyPosition[p][Y] < nDandelionPosition[Y]) {
                    // 민들레가 더 낮게 있는 경우,
                    // 현재 선 이동중인지 여부를 판단.
                    if (nMonkeyPosition[p][D] == DIRECTION_LEFT || nMonkeyPosition[p][D] == DIRECTION_RIGHT) {
                        // 선이동중이라면, 기존 방향을 유지.
                        nMonkeyDirection = nMonkeyPosition[p][D];
                    } else {
                        // 선 이동중이 아닌 경우.
                        // 50% 랜덤확률로 왼쪽이나 오른쪽으로 방향을 정한다.
                        nMonkeyDirection = (Math.abs(random.nextInt() % 100) < 50 ? DIRECTION_LEFT : DIRECTION_RIGHT);
                    }
                }
            }

            // 방향에 따른 이동을 시작한다.
            if (!control(nMonkeyPosition[p], nMonkeyPreviousPosition[p], nMonkeyDirection)) {
                // A refused step falls back to gravity. After a successful jump the first cell is
                // checked for the dandelion before the second rise step.
                move(nMonkeyPosition[p], nMonkeyPreviousPosition[p]);
            } else {
                // Only a jump needs the extra step; sideways moves wait for the next frame to
                // fall.
                if (nMonkeyDirection == DIRECTION_UP) {

                    if (!checkDead()) {
                        move(nMonkeyPosition[p], nMonkeyPreviousPosition[p]);
                    }
                }
            }
        } else {
            // 밑에 장애물이 없는 경우. 아래로 하강
            move(nMonkeyPosition[p], nMonkeyPreviousPosition[p]);
        }
    }

    /**
     * Draws a frame of solid tiles nW by nH cells from the board origin, without touching board;
     * the title screen uses it.
     */
    private void drawBlockBorder(Graphics graphics, int nW, int nH) {
        for (int y = 0; y < nH; y++) {
            drawTileWithType(graphics, 0, y, TILE_SOLID_BLOCK);
            drawTileWithType(graphics, nW - 1, y, TILE_SOLID_BLOCK);
        }

        for (int x = 1; x < nW - 1; x++) {
            drawTileWithType(graphics, x, 0, TILE_SOLID_BLOCK);
            drawTileWithType(graphics, x, nH - 1, TILE_SOLID_BLOCK);
        }
    }

    /**
     * Draws the score and shows the stage count as icons: one flower tile 16 px wide for each
     * whole ten beyond the first, then one small flower 10 px wide for each stage left. Nothing is
     * shown when the small flower image was dropped.
     */
    private void drawScoreBoard(Graphics graphics) {
        int x;
        int nStage;

        drawScore(graphics);

        if (IMAGES[IDB_FLOWER_S] != null) {
            nStage = this.nStage;
            x = 3;

            // Example: nStage 23 draws two tiles (23 to 13 to 3), then three small flowers; nStage
            // 20 draws one tile and then ten small flowers.
            while (nStage > 10) {
                graphics.drawImage(IMAGES[IDB_TILE_MAX], x, SCORE_Y - 2, Graphics.BOTTOM | Graphics.LEFT);

                x += 16;
                nStage -= 10;
            }

            for (int i = 0; i < nStage; i++) {
                graphics.drawImage(IMAGES[IDB_FLOWER_S], x, SCORE_Y - 2, Graphics.BOTTOM | Graphics.LEFT);

                x += 10;
            }
        }
    }

    /**
     * Clears the strip from SCORE_Y and writes the lives on the right and the score on the left;
     * paintPlaying calls it every live frame, so the values stay current.
     */
    private void drawScore(Graphics graphics) {
        graphics.setColor(COLOR_WHITE);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.fillRect(0, SCORE_Y, SCREEN_WIDTH, FONT_SMALL.getHeight() + 2);

        graphics.setColor(0x101010);
        graphics.setFont(FONT_SMALL);
        graphics.drawString(new StringBuffer().append(Text.Lives).append(":").append(nLife).toString(), SCREEN_WIDTH - 2, SCORE_Y, Graphics.TOP | Graphics.RIGHT);
        graphics.drawString(new StringBuffer().append(Text.Score).append(": ").append(String.valueOf(nScore)).toString(), 2, SCORE_Y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Shows the stage number counted from 1, clipped to keep clear of the bottom strip.
     */
    private void drawReady(Graphics graphics) {
        graphics.setFont(FONT_LARGE);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT - 10);
        drawOutlineString(graphics, new StringBuffer().append(Text.STAGE).append(" ").append(nStage + 1).toString(), SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.TOP | Graphics.HCENTER, COLOR_ORANGE, COLOR_RED);
    }

    /**
     * Draws the blank tile first and then the tile for tileType over it, so images with
     * transparent parts sit on the empty background.
     */
    private void drawTileWithType(Graphics graphics, int x, int y, int tileType) {
        graphics.drawImage(IMAGES[IDB_TILE_MIN], x * TILE_WIDTH + BOARD_X, y * TILE_WIDTH + BOARD_Y, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(IMAGES[IDB_TILE_MIN + tileType], x * TILE_WIDTH + BOARD_X, y * TILE_WIDTH + BOARD_Y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Same two-layer drawing as drawTileWithType, with the type read from board; paintPlaying uses
     * it to restore cells that sprites have left.
     */
    private void drawTile(Graphics graphics, int x, int y) {
        graphics.drawImage(IMAGES[IDB_TILE_MIN], x * TILE_WIDTH + BOARD_X, y * TILE_WIDTH + BOARD_Y, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(IMAGES[IDB_TILE_MIN + board[x][y]], x * TILE_WIDTH + BOARD_X, y * TILE_WIDTH + BOARD_Y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The sprite is chosen by the facing in D. After a death the fail mark is drawn at the cell's
     * top right and moves down 2 px per frame, from an offset of 0 at animation index 3 to 6 at 0.
     */
    private void drawDandelion(Graphics graphics) {
        graphics.drawImage(IMAGES[IDB_SEED_MIN + nDandelionPosition[D]], nDandelionPosition[X] * TILE_WIDTH + BOARD_X, nDandelionPosition[Y] * TILE_HEIGHT + BOARD_Y, Graphics.TOP | Graphics.LEFT);

        if (nDandelionState == CHAR_STATE_DEAD) {
            graphics.drawImage(IMAGES[IDB_FAIL], nDandelionPosition[X] * TILE_WIDTH + BOARD_X + TILE_WIDTH, nDandelionPosition[Y] * TILE_HEIGHT + BOARD_Y + 6 - nAnimationIndex * 2, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * The monkey sprite is chosen by its facing, so frozen monkeys, forced to face down, show
     * their down sprite.
     */
    private void drawMonkey(Graphics graphics, int p) {
        graphics.drawImage(IMAGES[IDB_MON_MIN + nMonkeyPosition[p][D]], nMonkeyPosition[p][X] * TILE_WIDTH + BOARD_X, nMonkeyPosition[p][Y] * TILE_HEIGHT + BOARD_Y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The flower appears only once every seed is taken. While the counter runs it shows opening
     * frames IDB_FLOWER_MAX - 3 to IDB_FLOWER_MAX - 1, and after that the open flower tile.
     */
    private void drawFlower(Graphics graphics) {
        if (nNormalSeedCount == 0) {
            if (nAnimationIndex != 0
                    && IMAGES[IDB_FLOWER_MIN] != null) {
                graphics.drawImage(IMAGES[IDB_FLOWER_MAX - nAnimationIndex], nFlowerPosition[X] * TILE_WIDTH + BOARD_X, nFlowerPosition[Y] * TILE_HEIGHT + BOARD_Y, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(IMAGES[IDB_TILE_MAX], nFlowerPosition[X] * TILE_WIDTH + BOARD_X, nFlowerPosition[Y] * TILE_HEIGHT + BOARD_Y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Shows frame IDB_FLOWER_CLEAR_MAX - nAnimationIndex, rising from the bottom centre of the
     * flower cell, so a taller image grows upward over the board.
     */
    private void drawBigFlower(Graphics graphics) {
        graphics.drawImage(IMAGES[IDB_FLOWER_CLEAR_MAX - nAnimationIndex], nFlowerPosition[X] * TILE_WIDTH + BOARD_X + TILE_WIDTH / 2, nFlowerPosition[Y] * TILE_HEIGHT + BOARD_Y + TILE_HEIGHT, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * The clear text waits until the flower animation has finished.
     */
    private void drawStageClear(Graphics graphics) {
        drawBigFlower(graphics);

        if (nAnimationIndex == 0) {
            graphics.setFont(FONT_LARGE);

            drawOutlineString(graphics, Text.STAGE_CLEAR, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.TOP | Graphics.HCENTER, COLOR_YELLOW, COLOR_RED);
        }
    }

    /**
     * Two lines, the first one font height above the centre.
     */
    private void drawAllStageClear(Graphics graphics) {
        drawBigFlower(graphics);

        if (nAnimationIndex == 0) {
            graphics.setFont(FONT_LARGE);
            drawOutlineString(graphics, Text.ALL_STAGE, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2 - FONT_LARGE.getHeight(), Graphics.TOP | Graphics.HCENTER, COLOR_YELLOW, COLOR_RED);
            drawOutlineString(graphics, Text.CLEAR, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.TOP | Graphics.HCENTER, COLOR_YELLOW, COLOR_RED);
        }
    }

    private void drawGameOver(Graphics graphics) {
        // draw seeds and monkeys.
        for (int i = 0; i < nMonkeyCount; i++) {
            drawMonkey(graphics, i);
        }

        drawDandelion(graphics);

        // The text waits until the counter started by checkDead has run down, so the fail mark
        // animates first.
        if (nAnimationIndex == 0) {
            graphics.setFont(FONT_LARGE);
            drawOutlineString(graphics, Text.GAME_OVER, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.TOP | Graphics.HCENTER, COLOR_YELLOW, COLOR_RED);
        }
    }
}
