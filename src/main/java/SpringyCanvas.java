/*
 * Runs a tile-based arcade game on one full-screen 176×208 canvas. A background thread repaints in
 * a loop, and paint dispatches on gameState to the logo, the splash, the menus, settings, results,
 * help, name entry or the gameplay frame. During play each paint first updates the player state
 * machine (moving blocks, input, animation, collisions, scrolling) and then draws the pre-rendered
 * level buffer, the player, the objects and the HUD. Level tiles, objects and per-object state are
 * byte arrays read from a level resource. Settings and each level's best five times are kept in
 * record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Singleton canvas that is both the screen and the Runnable for its own repaint thread. Key
 * callbacks change flags, cursors and gameState, and the next paint acts on them. Because
 * serviceRepaints in run waits for paint, one frame's update and draw finish before the next
 * begins.
 */
public final class SpringyCanvas extends Canvas implements Runnable {
    // === Singleton ===
    private static SpringyCanvas instance = null;
    /**
     * Start of the current one-second window for countFrames; frameCount is zeroed whenever a
     * window closes.
     */
    private long lastFpsTimeMillis = 0L;
    private int frameCount = 0;
    /**
     * Gate for handlePlayerInput. Any movement, jump or roll press sets it and any such release
     * clears it, so releasing one key stops input handling even while another key is still down.
     */
    private boolean keyHeld = false;

    // === Graphics ===
    private Font font;
    /**
     * Player sheet; its 16×16 cells are cut out by spriteRects and drawn into the four quadrants
     * of the player's 2×2 tile grid.
     */
    private Image springyImage;
    /**
     * Tile sheet cut by tileRects; used for the level background and for moving blocks drawn
     * straight into levelBuffer.
     */
    private Image brickImage;
    /**
     * Object sheet for objectFrames entries outside 26..38; those frames come from bonusImage
     * instead.
     */
    private Image miscImage;
    /**
     * Sheet for objectFrames 26..38 and for type 2 items while they fly off the top of the screen.
     */
    private Image bonusImage;
    /**
     * Small icons cut by panelRects and drawn over the top bar.
     */
    private Image panelImage;
    /**
     * The 176×18 strip drawn across the top of the gameplay screen behind the HUD text.
     */
    private Image panImage;
    /**
     * Held only while the logo screen shows; unloadLogo drops it before the splash is loaded.
     */
    private Image logoImage;
    /**
     * Held only while the splash shows; loadGameImages drops it before the game sheets are loaded.
     */
    private Image splashImage;

    // === Sprite frame table (46 rows: x, y, w, h) ===
    private final byte[][] spriteRects = {
        {0, 16, 16, 16}, {16, 16, 16, 16}, {0, 32, 16, 16}, {0, 0, 16, 16},
        {16, 0, 16, 16}, {16, 32, 16, 16}, {48, 16, 16, 16}, {64, 16, 16, 16},
        {48, 0, 16, 16}, {64, 0, 16, 16}, {80, 16, 16, 16}, {96, 16, 16, 16},
        {80, 0, 16, 16}, {96, 0, 16, 16}, {64, 32, 16, 16}, {0, 80, 16, 16},
        {16, 80, 16, 16}, {64, 80, 16, 16}, {80, 80, 16, 16}, {64, 48, 16, 16},
        {80, 48, 16, 16}, {96, 80, 16, 16}, {0, 80, 16, 16}, {32, 65, 32, 25},
        {0, 48, 7, 6}, {0, 54, 7, 6}, {16, 48, 12, 6}, {16, 54, 12, 6},
        {32, 48, 12, 6}, {32, 54, 12, 6}, {48, 48, 12, 6}, {48, 54, 12, 6},
        {96, 32, 16, 16}, {96, 48, 16, 16}, {96, 64, 16, 16}, {64, 64, 16, 16},
        {80, 64, 16, 16}, {0, 64, 16, 16}, {16, 64, 16, 16}, {32, 32, 16, 16},
        {48, 32, 16, 16}, {32, 0, 16, 16}, {32, 16, 16, 16}, {0, 48, 16, 16},
        {16, 48, 16, 16}, {32, 48, 16, 16}
    };

    /**
     * Sprite indices into spriteRects for the four quadrants of the player grid, in frameOffsets
     * order; -1 leaves a quadrant empty. Only entries 0..3 are ever written or read.
     */
    private byte[] currentFrame = {-1, -1, -1, -1, 0};
    /**
     * Pixel offsets of the quadrants inside the 32×32 grid: top-left, top-right, bottom-left,
     * bottom-right.
     */
    private final byte[][] frameOffsets = {{0, 0}, {16, 0}, {0, 16}, {16, 16}};
    /**
     * Top-left of the player grid in view pixels. The grid's level column is scrollColumn +
     * (offsetX >> 4) and its top level row is scrollRow + (offsetY >> 4); the resting sprite sits
     * in the grid's lower row and stands on the tile two rows below the top.
     */
    private int offsetX = 0;
    private int offsetY = 0;

    /**
     * Sub-rectangles of panelImage for the top bar: entry 4 is drawn while bonusActive, and
     * panelIndex selects the one drawn at the right.
     */
    private final byte[][] panelRects = {
        {0, 0, 16, 22}, {32, 0, 16, 22}, {16, 0, 16, 18},
        {49, 3, 13, 11}, {81, 3, 13, 11}, {65, 3, 13, 11},
        {49, 17, 15, 13}, {64, 18, 15, 13}, {17, 35, 15, 13},
        {48, 34, 15, 13}, {64, 34, 15, 13}, {32, 34, 15, 13}
    };

    /**
     * 16×16 cells of brickImage indexed by tileMap ids 0..34. Empty cells hold -1 and are skipped
     * before any lookup here.
     */
    private final byte[][] tileRects = {
        {0, 48, 16, 16}, {0, 64, 16, 16}, {16, 48, 16, 16}, {16, 64, 16, 16},
        {32, 48, 16, 16}, {32, 64, 16, 16}, {64, 48, 16, 16}, {80, 48, 16, 16},
        {96, 48, 16, 16}, {112, 48, 16, 16}, {96, 16, 16, 16}, {96, 0, 16, 16},
        {96, 32, 16, 16}, {32, 16, 16, 16}, {32, 0, 16, 16}, {32, 32, 16, 16},
        {48, 48, 16, 16}, {48, 64, 16, 16}, {64, 64, 16, 16}, {80, 64, 16, 16},
        {96, 64, 16, 16}, {112, 64, 16, 16}, {80, 16, 16, 16}, {80, 0, 16, 16},
        {80, 32, 16, 16}, {16, 16, 16, 16}, {16, 0, 16, 16}, {16, 32, 16, 16},
        {112, 16, 16, 16}, {112, 0, 16, 16}, {112, 32, 16, 16}, {48, 16, 16, 16},
        {48, 0, 16, 16}, {48, 32, 16, 16}, {0, 0, 16, 16}
    };

    /**
     * Object animation frames: x, y, w, h in the sheet, ticks to show, then the index of the next
     * frame. A frame whose next index is itself holds forever; frames 20 and 21 alternate, 25
     * ticks and 5 ticks.
     */
    private final byte[][] objectFrames = {
        {0, 64, 16, 16, 5, 0}, {16, 64, 16, 16, 5, 1}, {32, 64, 16, 16, 5, 2},
        {0, 80, 16, 16, 50, 3}, {16, 80, 16, 16, 5, 5}, {32, 80, 16, 16, 5, 3},
        {80, 64, 16, 16, 5, 8}, {96, 64, 16, 16, 5, 9}, {80, 80, 16, 16, 5, 6},
        {96, 80, 16, 16, 5, 7}, {48, 64, 16, 16, 5, 11}, {64, 64, 16, 16, 5, 10},
        {48, 80, 16, 16, 5, 13}, {64, 80, 16, 16, 5, 12}, {0, 16, 16, 16, 5, 15},
        {16, 16, 16, 16, 5, 14}, {0, 0, 16, 16, 5, 17}, {16, 0, 16, 16, 5, 16},
        {32, 0, 16, 16, 8, 19}, {32, 16, 16, 16, 8, 19}, {48, 0, 32, 32, 25, 21},
        {80, 0, 32, 32, 5, 20}, {16, 48, 16, 16, 5, 22}, {0, 32, 16, 32, 5, 22},
        {96, 32, 16, 32, 5, 25}, {80, 32, 16, 32, 5, 24}, {32, 0, 16, 16, 50, 26},
        {32, 32, 16, 16, 50, 27}, {32, 48, 16, 16, 50, 28}, {0, 16, 16, 16, 8, 30},
        {16, 16, 16, 16, 8, 29}, {16, 32, 16, 16, 8, 32}, {0, 32, 16, 16, 8, 31},
        {16, 48, 16, 16, 50, 33}, {0, 48, 16, 16, 50, 34}, {32, 16, 16, 16, 50, 35},
        {16, 0, 16, 16, 8, 37}, {0, 0, 16, 16, 8, 36}, {0, 0, 1, 1, 50, 38},
        {48, 32, 16, 32, 50, 39}, {48, 48, 16, 16, 5, 40}, {32, 32, 16, 32, 5, 40}
    };

    // === Level rendering buffer ===
    private Image levelBuffer = Image.createImage(176, 208);
    /**
     * Level tiles as [row][col], levelHeight + 1 rows by levelWidth columns. -1 is open space, and
     * every movement check treats any other id as solid.
     */
    private byte[][] tileMap;
    /**
     * Per-cell index into levelData, or -1 for no object. Cells under moving blocks get 0, and
     * drawObjects skips any index of 0 or less.
     */
    private byte[][] objectMap;

    // === Moving blocks ===
    private int tickCounter = 0;
    /**
     * Scratch copies of the current movingBlocks row's fields, reloaded for each row on every
     * block step.
     */
    private int movingLength = 0;
    private int movingRange = 0;
    private int movingPos = 0;
    private int movingCurrent = 0;
    private byte[][] movingBlocks;
    /**
     * Teleport destinations. A row is [teleporter id, destination count, next destination, then
     * (column, row) pairs]; pair n is read at indices 1 + 2n and 2 + 2n, so pair 0 overlaps count
     * and next and numbering starts at 1.
     */
    private byte[][] triggers;
    /**
     * Scratch copies of the count and next-destination fields of the trigger row being used.
     */
    private int triggerCount = 0;
    private int triggerCurrent = 0;

    /**
     * Shared x, y, w, h source rectangle for drawSprite and direct tile draws; every caller fills
     * all four entries just before drawing.
     */
    private int[] drawRect = {0, 0, 0, 0};

    // === Animation frames (selected by playerState) ===
    private final byte[][] idleAnim = {
        {-1, -1, 41, -1, 5}, {-1, -1, 42, -1, 5}
    };
    /**
     * Each animation row holds four spriteRects indices, one per quadrant, followed by how many
     * ticks advanceAnim shows it; -1 leaves a quadrant blank. Sprite 41 in the lower-left quadrant
     * is the resting pose most moves begin or end on.
     */
    private final byte[][] stepUpRightAnim = {
        {-1, -1, 41, -1, 1}, {8, -1, 2, -1, 1}, {3, 9, 2, -1, 1},
        {3, 9, -1, -1, 1}, {-1, 9, -1, -1, 1}
    };
    private final byte[][] stepRightAnim = {
        {-1, -1, 41, -1, 1}, {-1, -1, 8, -1, 1}, {-1, -1, 3, 9, 1}, {-1, -1, -1, 9, 1}
    };
    private final byte[][] stepDownRightAnim = {
        {41, -1, -1, -1, 1}, {8, -1, -1, -1, 1}, {3, 9, -1, -1, 1},
        {3, 4, -1, 14, 1}, {-1, 4, -1, 14, 1}
    };
    private final byte[][] stepUpLeftAnim = {
        {-1, -1, -1, 41, 1}, {-1, 13, -1, 2, 1}, {12, 4, -1, 2, 1},
        {12, 4, -1, -1, 1}, {12, -1, -1, -1, 1}
    };
    private final byte[][] stepLeftAnim = {
        {-1, -1, -1, 41, 1}, {-1, -1, -1, 13, 1}, {-1, -1, 12, 4, 1}, {-1, -1, 12, -1, 1}
    };
    private final byte[][] stepDownLeftAnim = {
        {-1, 41, -1, -1, 1}, {-1, 13, -1, -1, 1}, {12, 4, -1, -1, 1},
        {3, 4, 14, -1, 1}, {3, -1, 14, -1, 1}
    };
    /**
     * Played by state 8, used both for hops toward a ledge and for spring bounces; bounceAnim, for
     * state 33, holds its second row 4 ticks instead of 1.
     */
    private final byte[][] stompAnim = {{41, -1, 2, -1, 2}, {41, -1, -1, -1, 1}};
    private final byte[][] bounceAnim = {{41, -1, 2, -1, 2}, {41, -1, -1, -1, 4}};
    /**
     * Played while falling (state 9); each completed cycle moves the grid down one tile.
     */
    private final byte[][] fallAnim = {{14, -1, -1, -1, 1}, {2, -1, 14, -1, 1}};
    private final byte[][] rollRightStartAnim = {
        {-1, -1, 41, -1, 1}, {8, -1, 2, -1, 1}, {3, 9, 2, -1, 1}, {3, 4, 2, 7, 1}
    };
    private final byte[][] rollLeftStopAnim = {
        {3, 4, 2, 7, 1}, {3, 9, 2, -1, 1}, {8, -1, 2, -1, 1}, {-1, -1, 41, -1, 1}
    };
    /**
     * A single row held 1 tick, so one roll cycle takes two advanceAnim calls and moves velX = ±8
     * px; four calls cover one tile.
     */
    private final byte[][] rollAnim = {{3, 4, 0, 1, 1}};
    private final byte[][] rollLeftStartAnim = {
        {-1, -1, -1, 41, 1}, {-1, 13, -1, 2, 1}, {12, 4, -1, 2, 1}, {3, 4, 10, 2, 1}
    };
    private final byte[][] rollRightStopAnim = {
        {3, 4, 10, 2, 1}, {12, 4, -1, 2, 1}, {-1, 13, -1, 2, 1}, {-1, -1, -1, 41, 1}
    };
    private final byte[][] jumpRightAnim = {
        {-1, -1, 41, -1, 1}, {8, -1, 2, -1, 1}, {3, 16, -1, -1, 1}, {-1, 16, -1, -1, 1}
    };
    private final byte[][] jumpRightEndAnim = {{5, 9, -1, -1, 1}, {-1, 4, -1, 14, 1}};
    private final byte[][] jumpLeftAnim = {
        {-1, -1, -1, 41, 1}, {-1, 13, -1, 2, 1}, {15, 4, -1, -1, 1}, {15, -1, -1, -1, 1}
    };
    private final byte[][] jumpLeftEndAnim = {{12, 5, -1, -1, 1}, {3, -1, 14, -1, 1}};
    private final byte[][] fallRightAnim = {
        {2, -1, 10, -1, 1}, {-1, -1, 0, 9, 1}, {-1, -1, -1, 9, 1}
    };
    private final byte[][] fallLeftAnim = {
        {-1, 2, -1, 7, 1}, {-1, -1, 12, 1, 1}, {-1, -1, 12, -1, 1}
    };
    /**
     * Played by state 23; when it ends the player returns to savedX/savedY.
     */
    private final byte[][] deathAnim = {
        {-1, -1, 41, -1, 5}, {-1, -1, 19, -1, 5}, {-1, -1, 20, -1, 5}
    };
    /**
     * Held 30 ticks per row, the longest in the file, so a state 24 hit keeps the player still for
     * about 62 updates before it returns to idle.
     */
    private final byte[][] hurtAnim = {{-1, -1, 39, -1, 30}, {-1, -1, 40, -1, 30}};
    private final byte[][] spinAnim = {
        {-1, -1, 32, -1, 5}, {-1, -1, 33, -1, 5}, {-1, -1, 34, -1, 5}
    };
    private final byte[][] fallOutAnim = {
        {-1, -1, 32, -1, 5}, {-1, -1, 35, -1, 5}, {-1, -1, 36, -1, 5}
    };
    /**
     * Played by state 27; its end returns the player to respawnX/respawnY instead of
     * savedX/savedY.
     */
    private final byte[][] trapAnim = {{-1, -1, 37, 38, 10}, {-1, -1, 37, 38, 10}};
    private final byte[][] endAnim = {
        {-1, -1, 17, -1, 3}, {-1, -1, 18, -1, 3}, {-1, -1, 21, -1, 3}
    };
    /**
     * One row used by the slide states 29 and 30, which move 8 px per cycle until the slide
     * surface ends.
     */
    private final byte[][] sitAnim = {{-1, -1, 41, -1, 1}};
    /**
     * Played when entering a teleporter; teleportInAnim is the same rows reversed and plays at the
     * destination.
     */
    private final byte[][] teleportOutAnim = {
        {-1, -1, 43, -1, 3}, {-1, -1, 44, -1, 3}, {-1, -1, 45, -1, 5}
    };
    private final byte[][] teleportInAnim = {
        {-1, -1, 45, -1, 5}, {-1, -1, 44, -1, 3}, {-1, -1, 43, -1, 3}
    };

    /**
     * Row of the active animation table; every state switch below resets it to 0 so the new table
     * starts at its first row.
     */
    private int animIndex = 0;
    /**
     * Ticks already spent on the current row; advanceAnim resets it whenever it moves to another
     * row.
     */
    private int animTick = 0;
    /**
     * Player state number. setAnimation maps it to a table and a velocity; 2 is standing, 9
     * falling, and 0 hides the player once a level is over.
     */
    private int playerState = 0;
    /**
     * Pixels added to offsetX/offsetY once per completed animation cycle, not per tick; 16 is one
     * whole tile.
     */
    private int velX = 0;
    private int velY = 0;

    // === Input ===
    private boolean jumpLeftHeld = false;
    /**
     * Held-key flags set by keyPressed and cleared by keyReleased; handlePlayerInput polls them on
     * each update.
     */
    private boolean jumpRightHeld = false;
    private boolean moveRightHeld = false;
    private boolean moveLeftHeld = false;
    private boolean jumpUpHeld = false;
    private boolean rollLeftHeld = false;
    private boolean rollRightHeld = false;

    // === Level state ===
    private short levelWidth = 0;
    /**
     * Level height in tiles, 14 for every level; the maps get one extra row beyond it.
     */
    private short levelHeight = 0;
    /**
     * Level tile shown at the view's top-left corner; scrollView changes these one tile at a time.
     */
    private int scrollColumn = 0;
    private int scrollRow = 0;
    /**
     * Wall-clock second at the last resetTimer; getElapsedSeconds subtracts it.
     */
    private static long startSeconds;
    /**
     * Milliseconds per second for getElapsedSeconds. It is zero until resetTimer sets it, which
     * the constructor does before any thread starts.
     */
    private static int secondsDivisor;
    private int applesEaten = 0;
    /**
     * Items collected against the count the exit requires; the exit only finishes the level when
     * both are equal.
     */
    private int bonusCount = 0;
    private int targetCount = 0;
    /**
     * Object rows of six bytes: type, live flag (1 = active), current objectFrames index, ticks
     * left on that frame, a triggered-animation flag, and a per-type extra byte (teleporter
     * enable, fly-up height).
     */
    private byte[][] levelData;
    /**
     * Toggled by the star key; while set, updateGame calls countFrames.
     */
    private boolean countingFrames = false;
    /**
     * Set while a type 4 object plays its sequence; drawPlayer draws nothing until drawObjects
     * clears it.
     */
    private boolean spikeFlag = false;
    /**
     * Where hazards send the player back to. Moves save their start tile here, and death,
     * fall-out, spin and type 7 restore it.
     */
    private int savedX = 0;
    private int savedY = 0;
    /**
     * Checkpoint recorded by a type 100 object and restored when a trap sequence ends.
     */
    private int respawnX = 0;
    private int respawnY = 0;
    private int springBounces = 0;
    /**
     * Set when a level starts or resumes. keyPressed ignores all keys until the next gameplay
     * paint clears it.
     */
    private boolean resumeFlag = false;
    /**
     * Set for hazard, teleport, slide and finish sequences. keyPressed drops every key while it is
     * set, and advanceAnim clears it when the sequence ends.
     */
    private boolean animLocked = false;
    /**
     * Blocks keyPressed across a screen change. The main menu and in-game menu clear it after
     * their first frame and name entry after its message delay, so keys during the logo and splash
     * are ignored.
     */
    private boolean ignoreKeys = false;
    /**
     * Seconds removed from the level time; menu pauses, auto-pauses and bonus freezes all add to
     * it.
     */
    public int pausedTime = 0;
    /**
     * Elapsed-second mark at which the clock was stopped; resumeClock and the end of a freeze
     * measure from it.
     */
    public int pauseStartTime = 0;
    /**
     * True once the level is won or lives reach zero. Gameplay then accepts only the left softkey,
     * and the HUD time stops.
     */
    private boolean levelDone = false;
    /**
     * Level time shown by the HUD and passed to checkHighScore when the finish animation ends.
     */
    private int elapsedDisplay = 0;
    /**
     * Set by paint's auto-pause. updateGame skips all game logic while it is set, and the next key
     * press resumes.
     */
    private boolean pausedFlag = false;
    /**
     * Updates left in a bonus freeze, or -1 when no freeze runs.
     */
    private int bonusTimer = -1;
    private boolean bonusActive = false;

    // === Title/menu state ===
    private int gameState = 0;
    /**
     * Index 0 is blank so indices match menuCursor 1..7. Item 2 resumes the level from the in-game
     * menu and is hidden on the main menu.
     */
    private final String[] menuItems = {
        "", "Новая игра", "Продолжить", "Установки",
        "Результаты", "Помощь", "Об игре", "Выход"
    };
    /**
     * Cursor shared by the main menu and the in-game menu, 1..7.
     */
    private int menuCursor = 1;
    /**
     * Level being played, 1..6. It is stored in the settings record and picks the high-score row
     * for this level.
     */
    private int currentLevel = 1;
    /**
     * Index 0 is blank so indices match levelCursor 1..6.
     */
    private final String[] levelNames = {
        "", "Уровень 1", "Уровень 2", "Уровень 3",
        "Уровень 4", "Уровень 5", "Уровень 6"
    };
    /**
     * Cursor on the level list, wrapping 1..6.
     */
    private int levelCursor = 1;
    /**
     * True from loadLevel until the level ends. Backing out of help, about, settings or results
     * returns to the in-game menu while it is set and to the main menu otherwise.
     */
    private boolean gameInProgress = false;
    /**
     * Line shown above the name box, set by checkHighScore to the finishing time.
     */
    private String statusMessage = "";

    // === Name entry ===
    private final StringBuffer playerName = new StringBuffer("");
    /**
     * Letters each digit key cycles through during name entry, indexed by key - KEY_NUM0. Key 1
     * has none and key 0 gives a single space.
     */
    private static final String[] keypadLetters = {
        " ", "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"
    };
    /**
     * Digit whose letter is still being chosen, or -1; pendingKeyIndex is the position within that
     * key's letters.
     */
    private int pendingKey = -1;
    private int pendingKeyIndex = -1;
    /**
     * Time of the last digit press. drawNameEntry commits the pending letter after enough idle
     * time.
     */
    private long lastKeyTime = Long.MIN_VALUE;
    /**
     * Reused buffer holding the committed name plus the pending letter for display.
     */
    public final StringBuffer nameBuffer = new StringBuffer();
    /**
     * When true, the next name-entry paint only rebuilds nameBuffer and draws nothing before
     * clearing it.
     */
    private boolean nameRedraw = true;

    // === High score ===
    public static final String[] highScoreStores = {
        "HIGHSCORES_L1", "HIGHSCORES_L2", "HIGHSCORES_L3",
        "HIGHSCORES_L4", "HIGHSCORES_L5", "HIGHSCORES_L6"
    };
    /**
     * Whether each level's store has been read; the menu reloads scores only when the current
     * level's entry is false.
     */
    private boolean[] hasHighScores = new boolean[6];
    /**
     * Set by addHighScore; the results screen saves the current level's store on exit only when
     * set.
     */
    private boolean[] highScoresDirty = new boolean[6];
    /**
     * Best five per level, fastest first. An empty slot has an empty name and the time 1000000,
     * which sorts after any real time.
     */
    private static String[][] highScoreNames = new String[6][5];
    private static int[][] highScoreTimes = new int[6][5];
    /**
     * Slot of the score just entered, highlighted on the results screen; -1 when there is none.
     */
    private int newScoreRank = -1;
    /**
     * Time being placed by addHighScore, set by checkHighScore.
     */
    private int newScoreTime = 0;

    // === Settings ===
    private static String settingsStore = "SETTINGS";
    /**
     * True only after a stored settings record was read, so the settings screen retries loading
     * until one exists.
     */
    private boolean settingsLoaded = false;
    /**
     * When the name-entry message appeared; the name box waits 1.5 s from it.
     */
    private long messageStartTime = 0;
    /**
     * Level shown on the results screen, paged 1..6 with the right softkey.
     */
    private int resultLevel = 0;
    /**
     * panelRects entry drawn at the right of the top bar; every level sets it to 8.
     */
    private int panelIndex = 0;
    /**
     * Last horizontal direction, -1 or 1 (0 at level start). A type 19 floor uses it to choose
     * which way to slide.
     */
    private int facing = 0;
    /**
     * levelData row of the teleporter just entered, matched against the first byte of each
     * triggers row.
     */
    private int switchId = 0;
    /**
     * Step counters for tickAndDrawGame; at zero every paint both updates and draws.
     */
    private int updateTick = 0;
    private int drawTick = 0;
    /**
     * Set by loadLevel when the level file has a moving-block table.
     */
    private boolean hasMovingBlocks = false;
    /**
     * Recomputed on every update; set while the player stands at the exit without enough items.
     */
    private boolean blockedFlag = false;
    private boolean canAdvance = false;
    /**
     * Mark a state 8 hop that ends by stepping up onto the ledge on that side instead of landing
     * back in place.
     */
    private boolean ledgeJumpLeft = false;
    private boolean ledgeJumpRight = false;
    /**
     * Set during a plain state 8 hop whose top grid row holds a solid tile; drawPlayer then draws
     * 8 px lower, and any move or spring clears it.
     */
    private boolean climbFlag = false;
    /**
     * Level-list paints left to show the locked-level box.
     */
    private int levelErrorTimer = 0;
    /**
     * Set by toggling sound; leaving settings saves only when it is set.
     */
    private boolean settingsDirty = false;

    // === Sound ===
    public static int soundOn = 1;
    /**
     * Shared players for the menu music and the pickup sound; soundOn is the persisted switch
     * saved with the settings.
     */
    public static final SoundPlayer mainMusic = new SoundPlayer("/main1.mid");
    public static final SoundPlayer appleSound = new SoundPlayer("/apple1.mid");

    // === Paint timing ===
    private long lastPaintMillis = 0;
    /**
     * Time of the current paint; compared with lastPaintMillis to detect a long gap.
     */
    private long currentPaintMillis = 0;
    /**
     * Level seconds at the previous paint, used as the pause start when paint detects a long gap,
     * so the gap itself counts as paused.
     */
    private int elapsedSeconds = 0;

    // === Fonts ===
    private BitmapFont greenFont = new BitmapFont("verdana10g");
    /**
     * greenFont marks titles, selected items and live values; redFont draws the rest.
     */
    private BitmapFont redFont = new BitmapFont("verdana10r");

    // === Help state ===
    private int helpPage = 0;
    private String[] helpText = {
        "SPRINGY - это веселая",
        "и забавная аркадная",
        "игра. Главный герой -",
        "эластичный Springy",
        "должен максимально",
        "быстро дойти до конца",
        "уровня, при этом собрав",
        "все яблоки, размещенные",
        "на нем.",
        "Однако это не так",
        "легко, как кажется,",
        "поскольку на своем пути",
        "Springy будет встречать",
        "различные помехи и",
        "препятствия, для",
        "преодоления которых надо",
        "будет проявить всю свою",
        "ловкость и смекалку.",
        "Управление",
        "шаг влево:", "left (4)",
        "шаг вправо:", "right (6)",
        "прыжок вверх:", "up (2)",
        "прыжок влево:", "1",
        "прыжок вправо:", "3",
        "катиться влево / стоп:", "7",
        "катиться вправо / стоп:", "9",
        "выход в меню:", "left softkey"
    };

    // === Constructor ===
    public SpringyCanvas() {
        // Small bold system font, set on the Graphics for the settings and name-entry screens.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

        // Removes the system title and softkey bars; every layout constant in this class assumes a
        // 176×208 drawing area.
        setFullScreenMode(true);

        // Every score slot gets its empty defaults first, so a level with no store keeps empty
        // rows after loadHighScores.
        for (int i = 0; i < 6; ++i) {
            hasHighScores[i] = false;
            highScoresDirty[i] = false;
            for (int j = 0; j < 5; ++j) {
                highScoreNames[i][j] = "";
                highScoreTimes[i][j] = 1000000;
            }
        }

        // Restores currentLevel and soundOn from the settings store when it exists.
        loadSettings();
        loadHighScores();
        System.gc();
        // Starts the clock now, so the logo and splash durations in paint are measured from
        // construction.
        resetTimer();
        gameState = 0;

        // Starts the repaint loop only after all the state above is ready; a second thread runs a
        // SoundStopper.
        new Thread(this).start();
        new Thread(new SoundStopper()).start();
    }

    /**
     * Creates the canvas on the first call and returns that same instance afterwards; construction
     * also starts its repaint thread.
     */
    public static final SpringyCanvas getInstance() {
        if (instance == null) {
            instance = new SpringyCanvas();
        }
        return instance;
    }

    // === Main paint dispatcher ===
    public final void paint(Graphics g) {
        // The first paint only seeds the timing fields, so the long-gap check below cannot fire on
        // it.
        if (lastPaintMillis == 0L) {
            lastPaintMillis = System.currentTimeMillis();
            elapsedSeconds = (int) getElapsedSeconds();
        }

        currentPaintMillis = System.currentTimeMillis();
        // A gap of more than 4 s between paints while playing (for example, after the app was
        // hidden) auto-pauses the game. pauseStartTime records the moment so the idle time can
        // later be removed from the timer; during a bonus freeze the clock already stands still
        // since the freeze began.
        if (currentPaintMillis - lastPaintMillis > 4000L && gameState == 12) {
            pausedFlag = true;
            if (!bonusActive) {
                pauseStartTime = elapsedSeconds;
            }
        }

        // The previous-paint marks move forward on every paint, in every state, so only a gap
        // between two consecutive paints counts.
        lastPaintMillis = currentPaintMillis;
        elapsedSeconds = (int) getElapsedSeconds();

        // States: 0 start, 8 logo, 9 splash, 10 main menu, 11 in-game menu, 12 gameplay, 13 name
        // entry, 1 level list, 3 settings, 4 results, 5 help, 6 about.
        switch (gameState) {
            // Runs once: blocks keys, loads the logo and moves to state 8 without drawing anything
            // this frame.
            case 0:
                ignoreKeys = true;
                gameState = 8;
                loadLogo();
                return;
            // Level list; the music is started from every menu-type state.
            case 1:
                mainMusic.play();
                drawLevelList(g);
                return;
            case 3:
                mainMusic.play();
                clearBackground(g);
                g.setFont(font);
                // soundOn of 0 or 1 chooses which status line shows; the right softkey or select
                // flips it.
                switch (soundOn) {
                    case 0: {
                        redFont.setStyle(2, 0, 0);
                        redFont.drawStyled("Звук выкл.", g, 88 - (redFont.measureWidth("Звук выкл.") >> 1), 90);
                        break;
                    }
                    case 1: {
                        greenFont.setStyle(2, 0, 0);
                        greenFont.drawStyled("Звук вкл.", g, 88 - (greenFont.measureWidth("Звук вкл.") >> 1), 90);
                        break;
                    }
                }
                drawTitle("Установки", g);
                drawRightSoftkey("Выбрать", g);
                drawLeftSoftkey("Назад", g);
                return;
            case 4:
                mainMusic.play();
                clearBackground(g);
                drawResults(g);
                return;
            case 5:
                mainMusic.play();
                drawHelp(g);
                return;
            case 6:
                mainMusic.play();
                clearBackground(g);
                drawTextAt("(c)Разработчик:", 0, -28, g, 102171);
                drawTextAt("Example Studio", 0, -10, g, 14294273);
                drawTextAt("www.studio.example", 0, 8, g, 14294273);
                drawTitle("Об игре", g);
                drawLeftSoftkey("Назад", g);
                return;
            // Logo screen on a near-black fill. Anchor 3 is HCENTER | VCENTER, so the 176×204 logo
            // is centred on (88, 104).
            case 8:
                g.setColor(65793);
                g.fillRect(0, 0, 176, 208);
                drawRect[0] = 0;
                drawRect[1] = 0;
                drawRect[2] = 176;
                drawRect[3] = 204;
                // The logo stays while fewer than 3 seconds have passed since resetTimer in the
                // constructor.
                if (getElapsedSeconds() < 3L) {
                    drawSprite(g, logoImage, drawRect, 88, 104, 3);
                    return;
                } else {
                    // The logo is freed before the splash is loaded, so both images are never held
                    // at once.
                    unloadLogo();
                    gameState = 9;
                    loadSplash();
                    return;
                }
            case 9:
                mainMusic.play();
                drawRect[0] = 0;
                drawRect[1] = 0;
                drawRect[2] = 176;
                drawRect[3] = 208;
                // The splash runs on the same clock, so it shows until 7 s after construction,
                // about 4 s after the logo ends.
                if (getElapsedSeconds() < 7L) {
                    drawSprite(g, splashImage, drawRect, 0, 0, 20);
                    return;
                } else {
                    // Every game sheet is loaded once here, after the splash is released, and the
                    // main menu follows on the next paint.
                    loadGameImages();
                    gameState = 10;
                    return;
                }
            case 10:
                mainMusic.play();
                drawMainMenu(g);
                // ignoreKeys, set on entry to a menu, is cleared after the menu's first drawn
                // frame, so a key pressed during the change is dropped.
                if (ignoreKeys) {
                    ignoreKeys = false;
                    return;
                }
                break;
            case 11:
                mainMusic.play();
                drawLevelSelect(g);
                if (ignoreKeys) {
                    ignoreKeys = false;
                    return;
                }
                break;
            case 12:
                tickAndDrawGame(g);
                // resumeFlag is cleared by the first gameplay paint after a start or resume;
                // keyPressed ignores keys until then.
                if (resumeFlag) {
                    resumeFlag = false;
                    return;
                }
                break;
            // Name entry after a qualifying time; drawNameEntry also handles the letter timeouts.
            case 13:
                mainMusic.play();
                clearBackground(g);
                drawNameEntry(g);
                break;
        }
    }

    /**
     * Runs one update and then one draw per paint while both counters are zero. A negative counter
     * would skip its step on each call until it counted back up to zero; loadLevel zeroes both.
     */
    private final void tickAndDrawGame(Graphics g) {
        if (updateTick >= 0) {
            updateTick = 0;
            updateGame();
        } else {
            ++updateTick;
        }
        if (drawTick >= 0) {
            drawTick = 0;
            drawGame(g);
        } else {
            ++drawTick;
        }
    }

    private final void updateGame() {
        // Order matters: blocks move first, input picks a state on the updated map, setAnimation
        // plays it and applies motion at cycle end, collisions react to the new cell, and
        // scrollView recentres last. While paused none of this runs, but a running freeze still
        // counts down below.
        if (!pausedFlag) {
            if (hasMovingBlocks) {
                updateMovingBlocks();
            }
            handlePlayerInput();
            setAnimation();
            handleCollisions();
            scrollView();
            if (countingFrames) {
                countFrames();
            }
        }
        // bonusTimer counts update calls, not seconds, so a freeze of 100 lasts 100 updates.
        if (bonusActive) {
            --bonusTimer;
        }
        // When the bonus freeze ends, the frozen interval is added to pausedTime so it does not
        // count toward the level time; if the game is paused then, the resume adds it.
        if (bonusTimer == 0) {
            bonusActive = false;
            bonusTimer = -1;
            if (!pausedFlag) {
                pausedTime += (int) getElapsedSeconds() - pauseStartTime;
            }
        }
    }

    /**
     * The player is drawn before the objects, so animated objects and fly-ups appear over it; the
     * HUD and messages go on top of both.
     */
    private final void drawGame(Graphics g) {
        drawBackground(g);
        drawPlayer(g);
        drawObjects(g);
        drawHud(g);
        // With lives left the win text shows, otherwise the loss text.
        if (levelDone) {
            if (applesEaten > 0) {
                drawTextAt("Поздравляем!", 0, -10, g, 16777215);
                drawTextAt("Уровень пройден!", 0, 3, g, 16777215);
            } else {
                drawTextAt("Игра окончена!", 0, -10, g, 16777215);
                drawTextAt("Вы проиграли!", 0, 3, g, 16777215);
            }
        }
        if (pausedFlag) {
            drawCenteredText("Пауза", g, 16777215);
        }
        // Shown only on updates when the player stands at the exit without enough items, since
        // handleCollisions clears the flag on every update.
        if (blockedFlag) {
            drawTextAt("Сначала Вам нужно", 0, -10, g, 16777215);
            drawTextAt("собрать все яблоки!", 0, 3, g, 16777215);
        }
        drawLeftSoftkey("Меню", g);
    }

    // === Key handling ===
    public final void keyPressed(int keyCode) {
        // Some devices report game keys as negative codes, so the sign is dropped.
        // 20/21/22 are treated as select, left softkey and right softkey.
        int key = keyCode < 0 ? -keyCode : keyCode;
        // Every key is dropped while a resume is pending or a locked sequence (hazard, teleport,
        // slide, finish) plays.
        if (resumeFlag || animLocked) {
            return;
        }
        if (ignoreKeys) {
            return;
        }
        // After the level ends only the left softkey, which leaves for the main menu, gets
        // through. While auto-paused, any key only resumes the clock and is otherwise swallowed.
        if (gameState == 12) {
            if (levelDone && key != 21) {
                return;
            }
            if (pausedFlag) {
                resumeClock();
                pausedFlag = false;
                return;
            }
        }
        // Name entry: 20 or 22 accepts the name, 21 deletes the last committed letter, and digits
        // type letters.
        if (gameState == 13) {
            switch (key) {
                case 20:
                case 22: {
                    confirmName();
                    break;
                }
                case 21: {
                    if (playerName.length() > 0) {
                        playerName.deleteCharAt(playerName.length() - 1);
                    }
                    break;
                }
            }
            // Digits are taken only while the committed name is shorter than 8 characters.
            if (playerName.length() < 8 && key >= KEY_NUM0 && key <= KEY_NUM9) {
                // With no pending letter, this key starts one at its first letter. A one-letter
                // key (0, the space) commits at once; key 1 has no letters and reaches
                // commitNameChar, which does nothing without a pending key.
                if (pendingKey == -1) {
                    int idx = key - KEY_NUM0;
                    int len = keypadLetters[idx].length();
                    if (len > 0) {
                        pendingKey = idx;
                        pendingKeyIndex = 0;
                        if (len == 1) {
                            commitNameChar();
                        }
                    } else {
                        commitNameChar();
                    }
                } else {
                    int newKey = key - KEY_NUM0;
                    int len = keypadLetters[newKey].length();
                    // The same key again moves to its next letter and wraps; for example, key 2
                    // pressed three times in a row selects C, and a fourth press goes back to A.
                    if (pendingKey == key - KEY_NUM0) {
                        if (len > 0) {
                            if (pendingKeyIndex == len - 1) {
                                pendingKeyIndex = 0;
                            } else {
                                ++pendingKeyIndex;
                            }
                        }
                    } else {
                        // A different key first commits the pending letter, then starts cycling on
                        // the new key.
                        commitNameChar();
                        if (len > 0) {
                            pendingKey = newKey;
                            pendingKeyIndex = 0;
                            if (len == 1) {
                                commitNameChar();
                            }
                        }
                    }
                }
                // The press time restarts the idle timeout after which drawNameEntry commits the
                // pending letter.
                lastKeyTime = System.currentTimeMillis();
                return;
            }
            return;
        }
        switch (key) {
            // The pound and zero keys do nothing outside name entry.
            case KEY_POUND:
            case KEY_NUM0:
                return;
            // The star key toggles frame counting on and off.
            case KEY_STAR: {
                if (!countingFrames) {
                    countingFrames = true;
                    return;
                }
                countingFrames = false;
                return;
            }
            // 1, 2, 5 and 6 equal Canvas.UP, LEFT, RIGHT and DOWN, so game codes and the digit
            // keys 2, 4, 6 and 8 reach the same branches.
            case 1:
            case KEY_NUM2: {
                switch (gameState) {
                    case 12: {
                        jumpUpHeld = true;
                        keyHeld = true;
                        return;
                    }
                    // The main menu skips hidden item 2: up from 3 lands on 1, and up from 1 wraps
                    // to 7.
                    case 10: {
                        --menuCursor;
                        if (menuCursor == 2) {
                            menuCursor = 1;
                        }
                        if (menuCursor == 0) {
                            menuCursor = 7;
                        }
                        return;
                    }
                    // The in-game menu shows all seven items and wraps from 1 to 7.
                    case 11: {
                        --menuCursor;
                        if (menuCursor == 0) {
                            menuCursor = 7;
                        }
                        return;
                    }
                    // Help pages are clamped to 0..3 without wrapping.
                    case 5: {
                        --helpPage;
                        if (helpPage == -1) {
                            helpPage = 0;
                        }
                        return;
                    }
                    case 1: {
                        --levelCursor;
                        if (levelCursor == 0) {
                            levelCursor = 6;
                        }
                        return;
                    }
                }
                return;
            }
            // Left, right, jumps and rolls only set held flags here; handlePlayerInput turns them
            // into moves during gameplay.
            case 2:
            case KEY_NUM4: {
                moveLeftHeld = true;
                keyHeld = true;
                return;
            }
            case 5:
            case KEY_NUM6: {
                moveRightHeld = true;
                keyHeld = true;
                return;
            }
            case KEY_NUM1: {
                jumpLeftHeld = true;
                keyHeld = true;
                return;
            }
            case KEY_NUM3: {
                jumpRightHeld = true;
                keyHeld = true;
                return;
            }
            case KEY_NUM9: {
                rollRightHeld = true;
                keyHeld = true;
                return;
            }
            case KEY_NUM7: {
                rollLeftHeld = true;
                keyHeld = true;
                return;
            }
            case 6:
            case KEY_NUM8: {
                switch (gameState) {
                    // Down on the main menu jumps from 1 straight to 3 and wraps from 7 to 1.
                    case 10: {
                        ++menuCursor;
                        if (menuCursor == 2) {
                            menuCursor = 3;
                        }
                        if (menuCursor == 8) {
                            menuCursor = 1;
                        }
                        return;
                    }
                    case 11: {
                        ++menuCursor;
                        if (menuCursor == 8) {
                            menuCursor = 1;
                        }
                        return;
                    }
                    // Help stops on the last page, 3.
                    case 5: {
                        ++helpPage;
                        if (helpPage == 4) {
                            helpPage = 3;
                        }
                        return;
                    }
                    case 1: {
                        ++levelCursor;
                        if (levelCursor == 7) {
                            levelCursor = 1;
                        }
                        return;
                    }
                }
                return;
            }
            // Select, the 5 key or code 20, activates the highlighted item on each screen.
            case KEY_NUM5:
            case 20: {
                switch (gameState) {
                    case 10: {
                        switch (menuCursor) {
                            // New game opens the level list with the cursor on the last level
                            // played.
                            case 1: {
                                levelCursor = currentLevel;
                                gameState = 1;
                                return;
                            }
                            case 3: {
                                // The settings store is read only if it has not been read yet.
                                if (!settingsLoaded) {
                                    loadSettings();
                                    System.gc();
                                }
                                gameState = 3;
                                return;
                            }
                            // Results open on the current level; scores are reloaded only when
                            // that level's store has not been read.
                            case 4: {
                                if (!hasHighScores[currentLevel - 1]) {
                                    loadHighScores();
                                    System.gc();
                                }
                                nameRedraw = true;
                                resultLevel = currentLevel;
                                gameState = 4;
                                return;
                            }
                            case 5: {
                                helpPage = 0;
                                gameState = 5;
                                return;
                            }
                            case 6: {
                                gameState = 6;
                                return;
                            }
                            // Exit calls SoundPlayer.resetAll before asking the midlet to quit.
                            case 7: {
                                SoundPlayer.resetAll();
                                Midlet.getInstance().quit();
                                return;
                            }
                        }
                        return;
                    }
                    case 11: {
                        switch (menuCursor) {
                            case 1: {
                                levelCursor = currentLevel;
                                gameState = 1;
                                return;
                            }
                            // Continue removes the time since the menu opened from the clock, and
                            // resumeFlag makes the first resumed paint swallow keys.
                            case 2: {
                                resumeFlag = true;
                                SoundPlayer.resetAll();
                                resumeClock();
                                gameState = 12;
                                return;
                            }
                            case 3: {
                                if (!settingsLoaded) {
                                    loadSettings();
                                    System.gc();
                                }
                                gameState = 3;
                                return;
                            }
                            case 4: {
                                if (!hasHighScores[currentLevel - 1]) {
                                    loadHighScores();
                                    System.gc();
                                }
                                nameRedraw = true;
                                resultLevel = currentLevel;
                                gameState = 4;
                                return;
                            }
                            case 5: {
                                helpPage = 0;
                                gameState = 5;
                                return;
                            }
                            case 6: {
                                gameState = 6;
                                return;
                            }
                            case 7: {
                                SoundPlayer.resetAll();
                                Midlet.getInstance().quit();
                                return;
                            }
                        }
                        return;
                    }
                    // Level list: checks the unlock rule, then starts the chosen level.
                    case 1: {
                        canAdvance = false;
                        // Levels 1 and 2 are always open. Level n ≥ 3 is locked if any of levels
                        // 1..n-2 still has both default values in its top slot; for example, level
                        // 5 checks levels 1, 2 and 3, so level 4 need not be finished.
                        if (levelCursor < 3) {
                            canAdvance = true;
                        } else {
                            canAdvance = true;
                            for (int i = 0; i < levelCursor - 2; ++i) {
                                if (highScoreNames[i][0] != "" || highScoreTimes[i][0] != 1000000) continue;
                                canAdvance = false;
                            }
                        }
                        if (canAdvance) {
                            resumeFlag = true;
                            SoundPlayer.resetAll();
                            currentLevel = levelCursor;
                            // The chosen level is written to settings before loading, so the list
                            // opens on it next time.
                            saveSettings();
                            try {
                                loadLevel();
                            } catch (IOException e) {
                            }
                            // The clock restarts after the level file is read, so loading time is
                            // not counted.
                            resetTimer();
                            gameState = 12;
                        } else {
                            // A locked level shows the notice box for the next 10 level-list
                            // paints.
                            levelErrorTimer = 10;
                        }
                        return;
                    }
                    // Sound only flips soundOn and marks settings dirty; the record is written
                    // when the screen is left with the left softkey.
                    case 3: {
                        SoundPlayer.resetAll();
                        switch (soundOn) {
                            case 0: {
                                soundOn = 1;
                                break;
                            }
                            case 1: {
                                soundOn = 0;
                                break;
                            }
                        }
                        settingsDirty = true;
                        return;
                    }
                }
                return;
            }
            // The right softkey does the same as select on the menus, level list and settings, and
            // also pages the results screen.
            case 22: {
                switch (gameState) {
                    case 10: {
                        switch (menuCursor) {
                            case 1: {
                                levelCursor = currentLevel;
                                gameState = 1;
                                return;
                            }
                            case 3: {
                                if (!settingsLoaded) {
                                    loadSettings();
                                    System.gc();
                                }
                                gameState = 3;
                                return;
                            }
                            case 4: {
                                if (!hasHighScores[currentLevel - 1]) {
                                    loadHighScores();
                                    System.gc();
                                }
                                nameRedraw = true;
                                resultLevel = currentLevel;
                                gameState = 4;
                                return;
                            }
                            case 5: {
                                helpPage = 0;
                                gameState = 5;
                                return;
                            }
                            case 6: {
                                gameState = 6;
                                return;
                            }
                            case 7: {
                                SoundPlayer.resetAll();
                                Midlet.getInstance().quit();
                                return;
                            }
                        }
                        return;
                    }
                    case 11: {
                        switch (menuCursor) {
                            case 1: {
                                levelCursor = currentLevel;
                                gameState = 1;
                                return;
                            }
                            case 2: {
                                resumeFlag = true;
                                SoundPlayer.resetAll();
                                resumeClock();
                                gameState = 12;
                                return;
                            }
                            case 3: {
                                if (!settingsLoaded) {
                                    loadSettings();
                                    System.gc();
                                }
                                gameState = 3;
                                return;
                            }
                            case 4: {
                                if (!hasHighScores[currentLevel - 1]) {
                                    loadHighScores();
                                    System.gc();
                                }
                                nameRedraw = true;
                                resultLevel = currentLevel;
                                gameState = 4;
                                return;
                            }
                            case 5: {
                                helpPage = 0;
                                gameState = 5;
                                return;
                            }
                            case 6: {
                                gameState = 6;
                                return;
                            }
                            case 7: {
                                SoundPlayer.resetAll();
                                Midlet.getInstance().quit();
                                return;
                            }
                        }
                        return;
                    }
                    case 1: {
                        canAdvance = false;
                        if (levelCursor < 3) {
                            canAdvance = true;
                        } else {
                            canAdvance = true;
                            for (int i = 0; i < levelCursor - 2; ++i) {
                                if (highScoreNames[i][0] != "" || highScoreTimes[i][0] != 1000000) continue;
                                canAdvance = false;
                            }
                        }
                        if (canAdvance) {
                            resumeFlag = true;
                            SoundPlayer.resetAll();
                            currentLevel = levelCursor;
                            saveSettings();
                            try {
                                loadLevel();
                            } catch (IOException e) {
                            }
                            resetTimer();
                            gameState = 12;
                        } else {
                            levelErrorTimer = 10;
                        }
                        return;
                    }
                    case 3: {
                        SoundPlayer.resetAll();
                        switch (soundOn) {
                            case 0: {
                                soundOn = 1;
                                break;
                            }
                            case 1: {
                                soundOn = 0;
                                break;
                            }
                        }
                        settingsDirty = true;
                        return;
                    }
                    // Results page forward through levels 1..6 and wrap around.
                    case 4: {
                        ++resultLevel;
                        if (resultLevel == 7) {
                            resultLevel = 1;
                        }
                        return;
                    }
                }
                return;
            }
            // The left softkey is back on every screen except name entry.
            case 21: {
                switch (gameState) {
                    // In gameplay a finished level returns to the main menu. Otherwise the clock
                    // stop is recorded and the in-game menu opens on Continue.
                    case 12: {
                        ignoreKeys = true;
                        if (levelDone) {
                            gameState = 10;
                            menuCursor = 1;
                        } else {
                            // During a freeze pauseStartTime already marks the freeze start, so it
                            // is kept and the freeze end removes both intervals.
                            if (!bonusActive) {
                                pauseStartTime = (int) getElapsedSeconds();
                            }
                            gameState = 11;
                            menuCursor = 2;
                        }
                        return;
                    }
                    case 5: {
                        if (!gameInProgress) {
                            gameState = 10;
                        } else {
                            gameState = 11;
                        }
                        menuCursor = 5;
                        return;
                    }
                    case 6: {
                        if (!gameInProgress) {
                            gameState = 10;
                        } else {
                            gameState = 11;
                        }
                        menuCursor = 6;
                        return;
                    }
                    case 1: {
                        if (!gameInProgress) {
                            gameState = 10;
                            menuCursor = 1;
                        } else {
                            gameState = 11;
                            menuCursor = 2;
                        }
                        return;
                    }
                    // Leaving settings writes the record only if sound was toggled.
                    case 3: {
                        if (!gameInProgress) {
                            gameState = 10;
                        } else {
                            gameState = 11;
                        }
                        menuCursor = 3;
                        if (settingsDirty) {
                            saveSettings();
                            System.gc();
                        }
                        return;
                    }
                    case 4: {
                        if (!gameInProgress) {
                            gameState = 10;
                        } else {
                            gameState = 11;
                        }
                        // Scores for the current level are written only if changed; clearing
                        // newScoreRank ends the highlight of the new row.
                        if (highScoresDirty[currentLevel - 1]) {
                            saveHighScores();
                            System.gc();
                        }
                        newScoreRank = -1;
                        menuCursor = 4;
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Clears the flag for the released key and also keyHeld; down (6) holds no flag.
     */
    public final void keyReleased(int keyCode) {
        int key = keyCode < 0 ? -keyCode : keyCode;
        switch (key) {
            case KEY_NUM2:
            case 1:
                jumpUpHeld = false;
                keyHeld = false;
                return;
            case KEY_NUM6:
            case 5:
                moveRightHeld = false;
                keyHeld = false;
                return;
            case 6:
                return;
            case KEY_NUM4:
            case 2:
                moveLeftHeld = false;
                keyHeld = false;
                return;
            case KEY_NUM1:
                jumpLeftHeld = false;
                keyHeld = false;
                return;
            case KEY_NUM3:
                jumpRightHeld = false;
                keyHeld = false;
                return;
            case KEY_NUM9:
                rollRightHeld = false;
                keyHeld = false;
                return;
            case KEY_NUM7:
                rollLeftHeld = false;
                keyHeld = false;
                return;
        }
    }

    // === Game loop ===
    public final void run() {
        // Endless paint loop with no sleep. serviceRepaints blocks until paint returns and yield
        // lets other threads in, so game speed follows how fast the device paints.
        while (true) {
            repaint();
            serviceRepaints();
            try {
                Thread.yield();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // === Rendering helpers ===
    public final Image loadImage(String path) {
        // Returns null when the image cannot be read, and drawSprite skips null images, so a
        // missing sheet leaves its sprites blank.
        Image img = null;
        try {
            img = Image.createImage(path);
            System.gc();
            System.out.println("loaded>" + path + " < > " + Runtime.getRuntime().freeMemory());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return img;
    }

    /**
     * Draws the rect sub-image of img by clipping to the rect's size at the anchored spot and
     * drawing the whole sheet shifted by the rect's origin. Example: rect (16, 32, 16, 16) at (40,
     * 50) with anchor 20 (TOP | LEFT) clips to 40..56 × 50..66 and draws the sheet at (24, 18).
     */
    public final void drawSprite(Graphics g, Image img, int[] rect, int dstX, int dstY, int anchor) {
        if (img == null) {
            return;
        }
        // The clip is reset first so a clip left by an earlier draw cannot shrink this one.
        g.setClip(0, 0, 176, 208);
        // An anchor without HCENTER, RIGHT, VCENTER or BOTTOM aligns to the top-left.
        int ax = dstX + getXOffset(rect[2], anchor);
        int ay = dstY + getYOffset(rect[3], anchor);
        g.clipRect(ax, ay, rect[2], rect[3]);
        // The image is drawn only when at least one side of the resulting clip is positive.
        if ((g.getClipWidth() | g.getClipHeight()) > 0) {
            g.drawImage(img, ax - rect[0], ay - rect[1], 0);
        }
        // Reset afterwards so direct draws on the same Graphics see the whole screen.
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Left shift for an anchor: half the width for HCENTER, the full width for RIGHT, and HCENTER
     * wins if both bits are set. A 32-px sprite centred shifts by -16.
     */
    public final int getXOffset(int w, int anchor) {
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            return -(w >>> 1);
        }
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            return -w;
        }
        return 0;
    }

    /**
     * Upward shift for an anchor: half the height for VCENTER, the full height for BOTTOM, and
     * VCENTER wins if both bits are set.
     */
    public final int getYOffset(int h, int anchor) {
        if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            return -(h >>> 1);
        }
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            return -h;
        }
        return 0;
    }

    /**
     * Counts frames in one-second windows while counting is toggled on; the count restarts at each
     * new window.
     */
    private final void countFrames() {
        ++frameCount;
        long now = System.currentTimeMillis();
        if (now - lastFpsTimeMillis >= 1000L) {
            lastFpsTimeMillis = now;
            frameCount = 0;
        }
    }

    /**
     * Rebuilds the 11×13-tile view in levelBuffer from tileMap. drawBackground blits the buffer
     * every frame, so this runs only when a level loads or the view scrolls; moving blocks patch
     * the buffer themselves.
     */
    public final void renderLevelBackground() {
        Graphics g = levelBuffer.getGraphics();
        // The same background colour is painted over cells that moving blocks vacate, so cleared
        // cells match the rest.
        g.setColor(13948116);
        g.fillRect(0, 0, 176, 208);
        for (int row = 0; row < 13; ++row) {
            for (int col = 0; col < 11; ++col) {
                // View cell (col, row) shows level tile (scrollColumn + col, scrollRow + row).
                int tile = tileMap[row + scrollRow][col + scrollColumn];
                // Empty cells are skipped, and so are cells whose object has type 9 or 18, the
                // springs, which drawObjects draws from objectFrames instead of as a tile.
                if (tile == -1 || levelData[objectMap[row + scrollRow][col + scrollColumn]][0] == 9 || levelData[objectMap[row + scrollRow][col + scrollColumn]][0] == 18) continue;
                drawRect[0] = tileRects[tile][0];
                drawRect[1] = tileRects[tile][1];
                drawRect[2] = tileRects[tile][2];
                drawRect[3] = tileRects[tile][3];
                g.setClip(0, 0, 176, 208);
                // View cell (col, row) starts at pixel (16·col, 16·row); clipping to one tile and
                // offsetting the sheet cuts out just that tile.
                g.clipRect(col << 4, row << 4, drawRect[2], drawRect[3]);
                g.drawImage(brickImage, (col << 4) - drawRect[0], (row << 4) - drawRect[1], 0);
            }
        }
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Blits the pre-rendered view, anchored at the top-left (20 = TOP | LEFT).
     */
    public final void drawBackground(Graphics g) {
        drawRect[0] = 0;
        drawRect[1] = 0;
        drawRect[2] = 176;
        drawRect[3] = 208;
        drawSprite(g, levelBuffer, drawRect, 0, 0, 20);
    }

    /**
     * Walks the visible cells and draws each object's current frame, advancing animations as it
     * goes, so object animation runs at the draw rate. Three cases: live objects, type 2 items
     * flying away, and type 4 objects playing their triggered sequence.
     */
    public final void drawObjects(Graphics g) {
        int yOffset = 0;
        for (int row = 0; row < 13; ++row) {
            for (int col = 0; col < 11; ++col) {
                int objIdx = objectMap[row + scrollRow][col + scrollColumn];
                // -1 means no object and 0 marks a moving-block cell, so neither draws anything
                // here.
                if (objIdx <= 0) continue;
                if (levelData[objIdx][1] == 1) {
                    // When a frame's ticks run out it moves to its successor and loads that
                    // frame's tick count, then spends one tick. Example: frame 20 with 0 ticks
                    // left becomes frame 21 with 5, and is drawn with 4 left.
                    if (levelData[objIdx][3] == 0) {
                        levelData[objIdx][2] = objectFrames[levelData[objIdx][2]][5];
                        levelData[objIdx][3] = objectFrames[levelData[objIdx][2]][4];
                    }
                    levelData[objIdx][3] = (byte) (levelData[objIdx][3] - 1);
                    drawRect[0] = objectFrames[levelData[objIdx][2]][0];
                    drawRect[1] = objectFrames[levelData[objIdx][2]][1];
                    drawRect[2] = objectFrames[levelData[objIdx][2]][2];
                    drawRect[3] = objectFrames[levelData[objIdx][2]][3];
                    // Frames 23 and 41 are 32 px tall and are drawn one tile higher so their
                    // bottom edge sits on the object's cell.
                    yOffset = (levelData[objIdx][2] == 23 || levelData[objIdx][2] == 41) ? -16 : 0;
                    // Frames 26..38 come from bonusImage; all other frames come from miscImage.
                    if (levelData[objIdx][2] > 25 && levelData[objIdx][2] < 39) {
                        drawSprite(g, bonusImage, drawRect, col << 4, (row << 4) + yOffset, 20);
                        continue;
                    }
                    drawSprite(g, miscImage, drawRect, col << 4, (row << 4) + yOffset, 20);
                    continue;
                }
                // A collected type 2 item keeps its map cell and flies up the screen.
                if (levelData[objIdx][0] == 2 && levelData[objIdx][4] == 1) {
                    // Byte 5 is the sprite's y in 4-px units and starts at -100. The first draw
                    // sets it to 4·row, and each later draw lowers it by one, moving 4 px up,
                    // until the whole sprite is above the screen. Example: row 5 starts at y 80
                    // and is drawn 25 times, the last at y -16.
                    if (levelData[objIdx][5] == -100 || levelData[objIdx][5] << 2 > -objectFrames[levelData[objIdx][2]][3]) {
                        if (levelData[objIdx][3] == 0) {
                            levelData[objIdx][2] = objectFrames[levelData[objIdx][2]][5];
                            levelData[objIdx][3] = objectFrames[levelData[objIdx][2]][4];
                        }
                        levelData[objIdx][3] = (byte) (levelData[objIdx][3] - 1);
                        drawRect[0] = objectFrames[levelData[objIdx][2]][0];
                        drawRect[1] = objectFrames[levelData[objIdx][2]][1];
                        drawRect[2] = objectFrames[levelData[objIdx][2]][2];
                        drawRect[3] = objectFrames[levelData[objIdx][2]][3];
                        levelData[objIdx][5] = levelData[objIdx][5] == -100 ? (byte) (row << 2) : (byte) (levelData[objIdx][5] - 1);
                        drawSprite(g, bonusImage, drawRect, col << 4, levelData[objIdx][5] << 2, 20);
                        continue;
                    }
                    // Off screen the flag clears; its live flag was already cleared on pickup, so
                    // the item is never drawn again.
                    levelData[objIdx][4] = 0;
                }
                // Only type 4 objects whose sequence was triggered remain for this last case.
                if (levelData[objIdx][0] != 4 || levelData[objIdx][4] != 1) continue;
                // The sequence ends when frame 19 runs out. The object cell under the player's
                // lower row is cleared and the hidden player reappears standing.
                if (levelData[objIdx][2] == 19 && levelData[objIdx][3] == 0) {
                    levelData[objIdx][4] = 0;
                    objectMap[scrollRow + (offsetY >> 4) + 1][scrollColumn + (offsetX >> 4)] = -1;
                    spikeFlag = false;
                    playerState = 2;
                    continue;
                }
                if (levelData[objIdx][3] == 0) {
                    levelData[objIdx][2] = objectFrames[levelData[objIdx][2]][5];
                    levelData[objIdx][3] = objectFrames[levelData[objIdx][2]][4];
                }
                levelData[objIdx][3] = (byte) (levelData[objIdx][3] - 1);
                drawRect[0] = objectFrames[levelData[objIdx][2]][0];
                drawRect[1] = objectFrames[levelData[objIdx][2]][1];
                drawRect[2] = objectFrames[levelData[objIdx][2]][2];
                drawRect[3] = objectFrames[levelData[objIdx][2]][3];
                drawSprite(g, miscImage, drawRect, col << 4, row << 4, 20);
                // While frame 19 shows, the 32×25 player sprite 23 is drawn 8 px left of and 15 px
                // above the cell.
                if (levelData[objIdx][2] == 19) {
                    drawRect[0] = spriteRects[23][0];
                    drawRect[1] = spriteRects[23][1];
                    drawRect[2] = spriteRects[23][2];
                    drawRect[3] = spriteRects[23][3];
                    drawSprite(g, springyImage, drawRect, (col << 4) - 8, (row << 4) - 15, 20);
                }
            }
        }
    }

    /**
     * Applies landing corrections that depend on the tile map, then draws the four quadrant
     * sprites. Because it can change playerState, offsets and animIndex, drawing is part of the
     * player logic as well.
     */
    public final void drawPlayer(Graphics g) {
        // During a type 4 sequence the object draws the player, so nothing is drawn here.
        if (spikeFlag) {
            return;
        }
        // A fall whose grid's lower row has entered a solid tile is lifted back one row and
        // stands.
        if (tileMap[scrollRow + (offsetY >> 4) + 1][scrollColumn + (offsetX >> 4)] != -1 && playerState == 9) {
            offsetY -= 16;
            playerState = 2;
            animIndex = 0;
            currentFrame[0] = idleAnim[animIndex][0];
            currentFrame[1] = idleAnim[animIndex][1];
            currentFrame[2] = idleAnim[animIndex][2];
            currentFrame[3] = idleAnim[animIndex][3];
        } else if (playerState == 4 && tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4) + 1] != -1 && tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)] != 34) {
            // A step down right (4) whose floor one column right is already solid, while the floor
            // below is not tile 34, ends early one tile right as a level step and stands.
            offsetX += 16;
            playerState = 2;
            animIndex = 0;
            currentFrame[0] = idleAnim[animIndex][0];
            currentFrame[1] = idleAnim[animIndex][1];
            currentFrame[2] = idleAnim[animIndex][2];
            currentFrame[3] = idleAnim[animIndex][3];
        } else if (playerState == 7 && tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4) - 1] != -1 && tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)] != 34) {
            // Mirror of the step-down-right case for a step down left (7).
            offsetX -= 16;
            playerState = 2;
            animIndex = 0;
            currentFrame[0] = idleAnim[animIndex][0];
            currentFrame[1] = idleAnim[animIndex][1];
            currentFrame[2] = idleAnim[animIndex][2];
            currentFrame[3] = idleAnim[animIndex][3];
        }
        // A plain hop with a solid tile in its top grid row sets climbFlag, which lowers the
        // drawing by 8 px.
        if (playerState == 8 && !ledgeJumpLeft && !ledgeJumpRight && tileMap[scrollRow + (offsetY >> 4)][scrollColumn + (offsetX >> 4)] != -1) {
            climbFlag = true;
        }
        // A ledge hop that meets a solid tile in its top row is cancelled and stands where it is.
        if (playerState == 8 && (ledgeJumpLeft || ledgeJumpRight) && tileMap[scrollRow + (offsetY >> 4)][scrollColumn + (offsetX >> 4)] != -1) {
            ledgeJumpLeft = false;
            ledgeJumpRight = false;
            playerState = 2;
            animIndex = 0;
            currentFrame[0] = idleAnim[animIndex][0];
            currentFrame[1] = idleAnim[animIndex][1];
            currentFrame[2] = idleAnim[animIndex][2];
            currentFrame[3] = idleAnim[animIndex][3];
        }
        // A step up (1 or 5) whose grid overlaps solid tiles: in its first two rows it is undone,
        // a ledge hop back to its start row standing and a plain step falling from there; at row 2
        // it jumps ahead to row 3.
        if ((playerState == 5 || playerState == 1) && (tileMap[scrollRow + (offsetY >> 4)][scrollColumn + (offsetX >> 4)] != -1 || tileMap[scrollRow + (offsetY >> 4) + 1][scrollColumn + (offsetX >> 4)] != -1)) {
            if (animIndex < 2) {
                if (ledgeJumpLeft || ledgeJumpRight) {
                    ledgeJumpLeft = false;
                    ledgeJumpRight = false;
                    offsetY += 16;
                    playerState = 2;
                    animIndex = 0;
                    currentFrame[0] = idleAnim[animIndex][0];
                    currentFrame[1] = idleAnim[animIndex][1];
                    currentFrame[2] = idleAnim[animIndex][2];
                    currentFrame[3] = idleAnim[animIndex][3];
                } else {
                    offsetY += 16;
                    playerState = 9;
                    animIndex = 0;
                    currentFrame[0] = fallAnim[animIndex][0];
                    currentFrame[1] = fallAnim[animIndex][1];
                    currentFrame[2] = fallAnim[animIndex][2];
                    currentFrame[3] = fallAnim[animIndex][3];
                }
            } else if (animIndex == 2) {
                animIndex = 3;
                setAnimation();
            }
        }
        if (playerState == 33 && tileMap[scrollRow + (offsetY >> 4)][scrollColumn + (offsetX >> 4)] != -1) {
            playerState = 2;
            animIndex = 0;
            currentFrame[0] = idleAnim[animIndex][0];
            currentFrame[1] = idleAnim[animIndex][1];
            currentFrame[2] = idleAnim[animIndex][2];
            currentFrame[3] = idleAnim[animIndex][3];
        }
        // Draw offsets: states moving left draw the grid one tile left and states moving down one
        // tile lower, so the quadrants cover the tiles the move crosses before offsetX/offsetY
        // change at cycle end. Rolls (21, 22) sit 4 px lower.
        int xOffset = 0;
        int yOffset = 0;
        switch (playerState) {
            case 4: {
                xOffset = 0;
                yOffset = 16;
                break;
            }
            case 5: {
                xOffset = -16;
                yOffset = 0;
                break;
            }
            case 6: {
                xOffset = -16;
                yOffset = 0;
                break;
            }
            case 7: {
                xOffset = -16;
                yOffset = 16;
                break;
            }
            case 9: {
                xOffset = 0;
                yOffset = 16;
                break;
            }
            case 13: {
                xOffset = -16;
                yOffset = 0;
                break;
            }
            case 17: {
                xOffset = -16;
                yOffset = 0;
                break;
            }
            case 18: {
                xOffset = -16;
                yOffset = 0;
                break;
            }
            case 19: {
                xOffset = 0;
                yOffset = 16;
                break;
            }
            case 20: {
                xOffset = -16;
                yOffset = 16;
                break;
            }
            case 21:
            case 22: {
                xOffset = 0;
                yOffset = 4;
                break;
            }
        }
        // climbFlag lowers every state's drawing by another 8 px.
        if (climbFlag) {
            yOffset += 8;
        }
        // Each non-empty quadrant is cut from springyImage by spriteRects and drawn at its
        // frameOffsets position.
        for (int i = 0; i < 4; ++i) {
            int spriteIdx = currentFrame[i];
            if (spriteIdx == -1) continue;
            drawRect[0] = spriteRects[spriteIdx][0];
            drawRect[1] = spriteRects[spriteIdx][1];
            drawRect[2] = spriteRects[spriteIdx][2];
            drawRect[3] = spriteRects[spriteIdx][3];
            drawSprite(g, springyImage, drawRect, offsetX + frameOffsets[i][0] + xOffset, offsetY + frameOffsets[i][1] + yOffset, 20);
        }
    }

    /**
     * Called once per update. It fixes velX/velY for the state and advances that state's table by
     * one tick through advanceAnim, which applies the velocity only when the table finishes. State
     * 0 and any state not listed change nothing.
     */
    public final void setAnimation() {
        switch (playerState) {
            case 0: {
                return;
            }
            case 2: {
                velX = 0;
                velY = 0;
                advanceAnim(idleAnim);
                return;
            }
            case 8: {
                velX = 0;
                velY = 0;
                advanceAnim(stompAnim);
                return;
            }
            case 10: {
                velX = 0;
                velY = 0;
                advanceAnim(rollRightStartAnim);
                return;
            }
            case 11: {
                velX = 0;
                velY = 0;
                advanceAnim(rollLeftStopAnim);
                return;
            }
            case 33: {
                velX = 0;
                velY = 0;
                advanceAnim(bounceAnim);
                return;
            }
            case 23: {
                velX = 0;
                velY = 0;
                advanceAnim(deathAnim);
                return;
            }
            // Rolling moves 8 px per cycle, so a roll passes tile boundaries only on every other
            // cycle, and advanceAnim checks for stops only there.
            case 21: {
                velX = -8;
                velY = 0;
                advanceAnim(rollAnim);
                return;
            }
            case 22: {
                velX = 8;
                velY = 0;
                advanceAnim(rollAnim);
                return;
            }
            case 31: {
                velX = 0;
                velY = 0;
                advanceAnim(teleportOutAnim);
                return;
            }
            // Slides also move 8 px per cycle, like rolls.
            case 29: {
                velX = -8;
                velY = 0;
                advanceAnim(sitAnim);
                return;
            }
            case 30: {
                velX = 8;
                velY = 0;
                advanceAnim(sitAnim);
                return;
            }
            case 27: {
                velX = 0;
                velY = 0;
                advanceAnim(trapAnim);
                return;
            }
            case 32: {
                velX = 0;
                velY = 0;
                advanceAnim(teleportInAnim);
                return;
            }
            case 26: {
                velX = 0;
                velY = 0;
                advanceAnim(fallOutAnim);
                return;
            }
            case 1: {
                velX = 16;
                velY = -16;
                advanceAnim(stepUpRightAnim);
                return;
            }
            case 7: {
                velX = -16;
                velY = 16;
                advanceAnim(stepDownLeftAnim);
                return;
            }
            case 4: {
                velX = 16;
                velY = 16;
                advanceAnim(stepDownRightAnim);
                return;
            }
            case 25: {
                velX = 0;
                velY = 0;
                advanceAnim(spinAnim);
                return;
            }
            case 15: {
                velX = 16;
                velY = 0;
                advanceAnim(jumpRightAnim);
                return;
            }
            case 5: {
                velX = -16;
                velY = -16;
                advanceAnim(stepUpLeftAnim);
                return;
            }
            case 6: {
                velX = -16;
                velY = 0;
                advanceAnim(stepLeftAnim);
                return;
            }
            case 9: {
                velX = 0;
                velY = 16;
                advanceAnim(fallAnim);
                return;
            }
            case 14: {
                velX = 16;
                velY = 0;
                advanceAnim(rollRightStopAnim);
                return;
            }
            case 13: {
                velX = -16;
                velY = 0;
                advanceAnim(rollLeftStartAnim);
                return;
            }
            case 16: {
                velX = 16;
                velY = 0;
                advanceAnim(jumpRightEndAnim);
                return;
            }
            case 28: {
                velX = 0;
                velY = 0;
                advanceAnim(endAnim);
                return;
            }
            case 24: {
                velX = 0;
                velY = 0;
                advanceAnim(hurtAnim);
                return;
            }
            case 3: {
                velX = 16;
                velY = 0;
                advanceAnim(stepRightAnim);
                return;
            }
            case 19: {
                velX = 16;
                velY = 16;
                advanceAnim(fallRightAnim);
                return;
            }
            case 20: {
                velX = -16;
                velY = 16;
                advanceAnim(fallLeftAnim);
                return;
            }
            case 18: {
                velX = -16;
                velY = 0;
                advanceAnim(jumpLeftEndAnim);
                return;
            }
            case 17: {
                velX = -16;
                velY = 0;
                advanceAnim(jumpLeftAnim);
                return;
            }
        }
    }

    /**
     * Shows the current row until its tick count is used, then moves to the next row within the
     * same call; a row of 0 ticks is skipped. Example with idleAnim (5 ticks per row): calls 1–5
     * show row 0, calls 6–10 show row 1, and call 11 runs past the end.
     */
    public final void advanceAnim(byte[][] frames) {
        if (animIndex < frames.length) {
            if (animTick < frames[animIndex][4]) {
                currentFrame[0] = frames[animIndex][0];
                currentFrame[1] = frames[animIndex][1];
                currentFrame[2] = frames[animIndex][2];
                currentFrame[3] = frames[animIndex][3];
                ++animTick;
            } else {
                ++animIndex;
                animTick = 0;
                advanceAnim(frames);
            }
            return;
        }
        // End of a cycle: the velocity is applied once and then the follow-up state is chosen.
        animIndex = 0;
        offsetX += velX;
        offsetY += velY;
        switch (playerState) {
            case 21:
            case 13: {
                // A left roll stops on a tile boundary at the level's left edge, over a gap in the
                // floor, against a solid tile in either grid row ahead, on a floor object of type
                // 19, 20 or 21, or when a type 17 object is two columns ahead in the top row.
                if (offsetX % 16 == 0 && (scrollColumn + (offsetX >> 4) == 0 || tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)] == -1 || tileMap[scrollRow + (offsetY >> 4)][scrollColumn + (offsetX >> 4) - 1] != -1 || tileMap[scrollRow + (offsetY >> 4) + 1][scrollColumn + (offsetX >> 4) - 1] != -1 || levelData[objectMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)]][0] == 19 || levelData[objectMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)]][0] == 20 || levelData[objectMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)]][0] == 21 || scrollColumn + (offsetX >> 4) >= 2 && scrollRow + (offsetY >> 4) >= 0 && objectMap[scrollRow + (offsetY >> 4)][scrollColumn + (offsetX >> 4) - 2] != -1 && levelData[objectMap[scrollRow + (offsetY >> 4)][scrollColumn + (offsetX >> 4) - 2]][0] == 17)) {
                    facing = -1;
                    playerState = 11;
                    currentFrame[0] = rollLeftStopAnim[animIndex][0];
                    currentFrame[1] = rollLeftStopAnim[animIndex][1];
                    currentFrame[2] = rollLeftStopAnim[animIndex][2];
                    currentFrame[3] = rollLeftStopAnim[animIndex][3];
                    break;
                }
                // Otherwise it keeps rolling, as state 21 so a roll that just started becomes a
                // continuous roll.
                playerState = 21;
                currentFrame[0] = rollAnim[animIndex][0];
                currentFrame[1] = rollAnim[animIndex][1];
                currentFrame[2] = rollAnim[animIndex][2];
                currentFrame[3] = rollAnim[animIndex][3];
                break;
            }
            case 22:
            case 10: {
                // The right-roll stop mirrors the left one measured from the grid's right column:
                // the edge is reached when that column is the level's last.
                if (offsetX % 16 == 0 && (scrollColumn + (offsetX >> 4) + 2 == levelWidth || tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4) + 1] == -1 || tileMap[scrollRow + (offsetY >> 4)][scrollColumn + (offsetX >> 4) + 2] != -1 || tileMap[scrollRow + (offsetY >> 4) + 1][scrollColumn + (offsetX >> 4) + 2] != -1 || levelData[objectMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4) + 1]][0] == 19 || levelData[objectMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4) + 1]][0] == 20 || levelData[objectMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4) + 1]][0] == 21 || scrollRow + (offsetY >> 4) >= 0 && objectMap[scrollRow + (offsetY >> 4)][scrollColumn + (offsetX >> 4) + 2] != -1 && levelData[objectMap[scrollRow + (offsetY >> 4)][scrollColumn + (offsetX >> 4) + 2]][0] == 17)) {
                    facing = 1;
                    playerState = 14;
                    currentFrame[0] = rollRightStopAnim[animIndex][0];
                    currentFrame[1] = rollRightStopAnim[animIndex][1];
                    currentFrame[2] = rollRightStopAnim[animIndex][2];
                    currentFrame[3] = rollRightStopAnim[animIndex][3];
                    break;
                }
                playerState = 22;
                currentFrame[0] = rollAnim[animIndex][0];
                currentFrame[1] = rollAnim[animIndex][1];
                currentFrame[2] = rollAnim[animIndex][2];
                currentFrame[3] = rollAnim[animIndex][3];
                break;
            }
            // A two-tile jump right continues into its landing table, which moves the second tile.
            case 15: {
                playerState = 16;
                currentFrame[0] = jumpRightEndAnim[animIndex][0];
                currentFrame[1] = jumpRightEndAnim[animIndex][1];
                currentFrame[2] = jumpRightEndAnim[animIndex][2];
                currentFrame[3] = jumpRightEndAnim[animIndex][3];
                break;
            }
            case 17: {
                playerState = 18;
                currentFrame[0] = jumpLeftEndAnim[animIndex][0];
                currentFrame[1] = jumpLeftEndAnim[animIndex][1];
                currentFrame[2] = jumpLeftEndAnim[animIndex][2];
                currentFrame[3] = jumpLeftEndAnim[animIndex][3];
                break;
            }
            // Death, fall-out and spin end back at savedX/savedY: standing when lives remain, or
            // hidden as state 0 once the level is over.
            case 23:
            case 26:
            case 25: {
                if (levelDone) {
                    offsetX = savedX;
                    offsetY = savedY;
                    playerState = 0;
                    currentFrame[0] = -1;
                    currentFrame[1] = -1;
                    currentFrame[2] = -1;
                    currentFrame[3] = -1;
                    animLocked = false;
                    break;
                }
                offsetX = savedX;
                offsetY = savedY;
                playerState = 2;
                currentFrame[0] = idleAnim[animIndex][0];
                currentFrame[1] = idleAnim[animIndex][1];
                currentFrame[2] = idleAnim[animIndex][2];
                currentFrame[3] = idleAnim[animIndex][3];
                animLocked = false;
                break;
            }
            // A trap ends at the checkpoint in respawnX/respawnY rather than at savedX/savedY.
            case 27: {
                if (levelDone) {
                    offsetX = respawnX;
                    offsetY = respawnY;
                    playerState = 0;
                    currentFrame[0] = -1;
                    currentFrame[1] = -1;
                    currentFrame[2] = -1;
                    currentFrame[3] = -1;
                    animLocked = false;
                    break;
                }
                offsetX = respawnX;
                offsetY = respawnY;
                playerState = 2;
                currentFrame[0] = idleAnim[animIndex][0];
                currentFrame[1] = idleAnim[animIndex][1];
                currentFrame[2] = idleAnim[animIndex][2];
                currentFrame[3] = idleAnim[animIndex][3];
                animLocked = false;
                break;
            }
            // Finish: the player is hidden and the displayed time is offered to the high-score
            // table, which may switch to name entry.
            case 28: {
                playerState = 0;
                currentFrame[0] = -1;
                currentFrame[1] = -1;
                currentFrame[2] = -1;
                currentFrame[3] = -1;
                animLocked = false;
                checkHighScore(elapsedDisplay);
                break;
            }
            case 31: {
                // Each trigger row for this teleporter moves the player to its next (column, row)
                // in view pixels and advances the cycle. Example with count 2 and next 1: pair 1
                // at indices 3, 4 is used and next becomes 2; the following use takes indices 5, 6
                // and next wraps to 1.
                for (int i = 0; i < triggers.length; ++i) {
                    if (triggers[i][0] != switchId) continue;
                    triggerCount = triggers[i][1];
                    triggerCurrent = triggers[i][2];
                    offsetX = (triggers[i][1 + (triggerCurrent << 1)] - scrollColumn) << 4;
                    offsetY = (triggers[i][2 + (triggerCurrent << 1)] - scrollRow) << 4;
                    ++triggerCurrent;
                    if (triggerCurrent > triggerCount) {
                        triggerCurrent = 1;
                    }
                    triggers[i][2] = (byte) triggerCurrent;
                }
                // Every teleporter whose extra byte is 1 is made live again, including the one
                // just used.
                for (int i = 0; i < levelData.length; ++i) {
                    if (levelData[i][0] != 14 || levelData[i][5] != 1) continue;
                    levelData[i][1] = 1;
                }
                // Arrival plays teleportInAnim; its end takes the default path, which clears
                // animLocked.
                playerState = 32;
                animIndex = 0;
                currentFrame[0] = teleportInAnim[animIndex][0];
                currentFrame[1] = teleportInAnim[animIndex][1];
                currentFrame[2] = teleportInAnim[animIndex][2];
                currentFrame[3] = teleportInAnim[animIndex][3];
                break;
            }
            case 29: {
                // A left slide stops on a tile boundary once the floor under the grid holds no
                // object or one of a type other than 19 or 20; otherwise it slides on.
                if (offsetX % 16 == 0 && (objectMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)] == 0 || objectMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)] == -1 || levelData[objectMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)]][0] != 19 && levelData[objectMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)]][0] != 20)) {
                    playerState = 2;
                    currentFrame[0] = idleAnim[animIndex][0];
                    currentFrame[1] = idleAnim[animIndex][1];
                    currentFrame[2] = idleAnim[animIndex][2];
                    currentFrame[3] = idleAnim[animIndex][3];
                    animLocked = false;
                    break;
                }
                playerState = 29;
                currentFrame[0] = sitAnim[animIndex][0];
                currentFrame[1] = sitAnim[animIndex][1];
                currentFrame[2] = sitAnim[animIndex][2];
                currentFrame[3] = sitAnim[animIndex][3];
                break;
            }
            case 30: {
                // A right slide does the same with types 19 and 21.
                if (offsetX % 16 == 0 && (objectMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)] == 0 || objectMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)] == -1 || levelData[objectMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)]][0] != 19 && levelData[objectMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)]][0] != 21)) {
                    playerState = 2;
                    currentFrame[0] = idleAnim[animIndex][0];
                    currentFrame[1] = idleAnim[animIndex][1];
                    currentFrame[2] = idleAnim[animIndex][2];
                    currentFrame[3] = idleAnim[animIndex][3];
                    animLocked = false;
                    break;
                }
                playerState = 30;
                currentFrame[0] = sitAnim[animIndex][0];
                currentFrame[1] = sitAnim[animIndex][1];
                currentFrame[2] = sitAnim[animIndex][2];
                currentFrame[3] = sitAnim[animIndex][3];
                break;
            }
            // The long hurt pause ends standing.
            case 24: {
                playerState = 2;
                currentFrame[0] = idleAnim[animIndex][0];
                currentFrame[1] = idleAnim[animIndex][1];
                currentFrame[2] = idleAnim[animIndex][2];
                currentFrame[3] = idleAnim[animIndex][3];
                animLocked = false;
                break;
            }
            default: {
                if (animLocked) {
                    animLocked = false;
                }
                // A ledge hop whose step-up has just finished clears its flag so the step-up does
                // not repeat.
                if (playerState == 5 && ledgeJumpLeft) {
                    ledgeJumpLeft = false;
                }
                if (playerState == 1 && ledgeJumpRight) {
                    ledgeJumpRight = false;
                }
                // A hop flagged as a ledge jump now turns into a step up onto the ledge, starting
                // one row higher.
                if (ledgeJumpLeft) {
                    savedX = offsetX;
                    savedY = offsetY;
                    offsetY -= 16;
                    playerState = 5;
                    animIndex = 0;
                    currentFrame[0] = stepUpLeftAnim[animIndex][0];
                    currentFrame[1] = stepUpLeftAnim[animIndex][1];
                    currentFrame[2] = stepUpLeftAnim[animIndex][2];
                    currentFrame[3] = stepUpLeftAnim[animIndex][3];
                    break;
                }
                if (ledgeJumpRight) {
                    savedX = offsetX;
                    savedY = offsetY;
                    offsetY -= 16;
                    playerState = 1;
                    animIndex = 0;
                    currentFrame[0] = stepUpRightAnim[animIndex][0];
                    currentFrame[1] = stepUpRightAnim[animIndex][1];
                    currentFrame[2] = stepUpRightAnim[animIndex][2];
                    currentFrame[3] = stepUpRightAnim[animIndex][3];
                    break;
                }
                // A spring gives springBounces extra automatic bounces: 3 for type 9 and 1 for type
                // 18. Each bounce raises the player one tile and re-enters stomp state 8.
                if (springBounces > 0) {
                    offsetY -= 16;
                    playerState = 8;
                    currentFrame[0] = stompAnim[animIndex][0];
                    currentFrame[1] = stompAnim[animIndex][1];
                    currentFrame[2] = stompAnim[animIndex][2];
                    currentFrame[3] = stompAnim[animIndex][3];
                    --springBounces;
                    break;
                }
                // With solid floor under the grid the player stands.
                if (tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)] != -1) {
                    playerState = 2;
                    animIndex = 0;
                    currentFrame[0] = idleAnim[animIndex][0];
                    currentFrame[1] = idleAnim[animIndex][1];
                    currentFrame[2] = idleAnim[animIndex][2];
                    currentFrame[3] = idleAnim[animIndex][3];
                    return;
                }
                // Otherwise the player falls, and savedX/savedY return to the tile where the move
                // began so a hazard below sends it back there. Example: a step down right (4) that
                // ends at (64, 96) saves (48, 80).
                switch (playerState) {
                    case 4: {
                        savedX = offsetX - 16;
                        savedY = offsetY - 16;
                        break;
                    }
                    case 7: {
                        savedX = offsetX + 16;
                        savedY = offsetY - 16;
                        break;
                    }
                    case 11: {
                        savedX = offsetX + 16;
                        savedY = offsetY;
                        break;
                    }
                    case 14: {
                        savedX = offsetX - 16;
                        savedY = offsetY;
                        break;
                    }
                    case 16: {
                        savedX = offsetX - 32;
                        savedY = offsetY;
                        break;
                    }
                    case 18: {
                        savedX = offsetX + 32;
                        savedY = offsetY;
                        break;
                    }
                }
                // State 9 repeats each cycle, one tile down, until a floor is met.
                playerState = 9;
                currentFrame[0] = fallAnim[animIndex][0];
                currentFrame[1] = fallAnim[animIndex][1];
                currentFrame[2] = fallAnim[animIndex][2];
                currentFrame[3] = fallAnim[animIndex][3];
            }
        }
    }

    /**
     * Turns held keys into a new state, mostly from resting states. Checks run in a fixed order
     * (right, left, up, jump left, jump right, roll right, roll left), and several guards return
     * early, which also skips the checks after them.
     */
    public final void handlePlayerInput() {
        if (keyHeld) {
            if (moveRightHeld) {
                // The grid's right column may not pass visible column 10 of the 11.
                if ((offsetX >> 4) + 1 == 11) {
                    return;
                }
                // Walking right starts only while standing, falling or hopping.
                if (playerState != 2 && playerState != 9 && playerState != 8) {
                    return;
                }
                facing = 1;
                // At the start of a fall cycle, open space one column right with solid ground just
                // below it turns the fall into a diagonal fall right (19).
                if (playerState == 9 && animIndex == 0 && tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4) + 1] == -1 && tileMap[scrollRow + (offsetY >> 4) + 3][scrollColumn + (offsetX >> 4) + 1] != -1) {
                    if (climbFlag) {
                        climbFlag = false;
                    }
                    playerState = 19;
                    animIndex = 0;
                    currentFrame[0] = fallRightAnim[animIndex][0];
                    currentFrame[1] = fallRightAnim[animIndex][1];
                    currentFrame[2] = fallRightAnim[animIndex][2];
                    currentFrame[3] = fallRightAnim[animIndex][3];
                    return;
                }
                // In the first two rows of a hop, a solid top-row tile to the right with space
                // above it lets the player step up onto it; any remaining spring bounces are
                // dropped.
                if (playerState == 8 && (animIndex == 0 || animIndex == 1) && tileMap[scrollRow + (offsetY >> 4)][scrollColumn + (offsetX >> 4) + 1] != -1 && tileMap[scrollRow + (offsetY >> 4) - 1][scrollColumn + (offsetX >> 4) + 1] == -1) {
                    if (climbFlag) {
                        climbFlag = false;
                    }
                    if (springBounces > 0) {
                        springBounces = 0;
                    }
                    savedX = offsetX;
                    savedY = offsetY;
                    offsetY -= 16;
                    playerState = 1;
                    animIndex = 0;
                    currentFrame[0] = stepUpRightAnim[animIndex][0];
                    currentFrame[1] = stepUpRightAnim[animIndex][1];
                    currentFrame[2] = stepUpRightAnim[animIndex][2];
                    currentFrame[3] = stepUpRightAnim[animIndex][3];
                    return;
                }
                // Standing saves the start tile, then tries a step up (solid tile ahead in the
                // lower row, free above), a level step (floor under both columns, free ahead) or a
                // step down (no floor ahead and free ahead).
                if (playerState == 2) {
                    savedX = offsetX;
                    savedY = offsetY;
                    if (tileMap[scrollRow + (offsetY >> 4) + 1][scrollColumn + (offsetX >> 4) + 1] != -1 && tileMap[scrollRow + (offsetY >> 4)][scrollColumn + (offsetX >> 4) + 1] == -1) {
                        if (climbFlag) {
                            climbFlag = false;
                        }
                        playerState = 1;
                        animIndex = 0;
                        currentFrame[0] = stepUpRightAnim[animIndex][0];
                        currentFrame[1] = stepUpRightAnim[animIndex][1];
                        currentFrame[2] = stepUpRightAnim[animIndex][2];
                        currentFrame[3] = stepUpRightAnim[animIndex][3];
                        return;
                    }
                    if (tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)] != -1 && tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4) + 1] != -1 && tileMap[scrollRow + (offsetY >> 4) + 1][scrollColumn + (offsetX >> 4) + 1] == -1) {
                        playerState = 3;
                        animIndex = 0;
                        currentFrame[0] = stepRightAnim[animIndex][0];
                        currentFrame[1] = stepRightAnim[animIndex][1];
                        currentFrame[2] = stepRightAnim[animIndex][2];
                        currentFrame[3] = stepRightAnim[animIndex][3];
                        return;
                    }
                    if (tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)] != -1 && tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4) + 1] == -1 && tileMap[scrollRow + (offsetY >> 4) + 1][scrollColumn + (offsetX >> 4) + 1] == -1) {
                        playerState = 4;
                        animIndex = 0;
                        currentFrame[0] = stepDownRightAnim[animIndex][0];
                        currentFrame[1] = stepDownRightAnim[animIndex][1];
                        currentFrame[2] = stepDownRightAnim[animIndex][2];
                        currentFrame[3] = stepDownRightAnim[animIndex][3];
                        return;
                    }
                }
            }
            // Walking left mirrors walking right.
            if (moveLeftHeld) {
                // Visible column 0 is the left limit.
                if (offsetX >> 4 == 0) {
                    return;
                }
                if (playerState != 2 && playerState != 9 && playerState != 8) {
                    return;
                }
                facing = -1;
                if (playerState == 9 && animIndex == 0 && tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4) - 1] == -1 && tileMap[scrollRow + (offsetY >> 4) + 3][scrollColumn + (offsetX >> 4) - 1] != -1) {
                    if (climbFlag) {
                        climbFlag = false;
                    }
                    playerState = 20;
                    animIndex = 0;
                    currentFrame[0] = fallLeftAnim[animIndex][0];
                    currentFrame[1] = fallLeftAnim[animIndex][1];
                    currentFrame[2] = fallLeftAnim[animIndex][2];
                    currentFrame[3] = fallLeftAnim[animIndex][3];
                    return;
                }
                if (playerState == 8 && (animIndex == 0 || animIndex == 1) && tileMap[scrollRow + (offsetY >> 4)][scrollColumn + (offsetX >> 4) - 1] != -1 && tileMap[scrollRow + (offsetY >> 4) - 1][scrollColumn + (offsetX >> 4) - 1] == -1) {
                    if (climbFlag) {
                        climbFlag = false;
                    }
                    if (springBounces > 0) {
                        springBounces = 0;
                    }
                    savedX = offsetX;
                    savedY = offsetY;
                    offsetY -= 16;
                    playerState = 5;
                    animIndex = 0;
                    currentFrame[0] = stepUpLeftAnim[animIndex][0];
                    currentFrame[1] = stepUpLeftAnim[animIndex][1];
                    currentFrame[2] = stepUpLeftAnim[animIndex][2];
                    currentFrame[3] = stepUpLeftAnim[animIndex][3];
                    return;
                }
                if (playerState == 2) {
                    savedX = offsetX;
                    savedY = offsetY;
                    if (tileMap[scrollRow + (offsetY >> 4) + 1][scrollColumn + (offsetX >> 4) - 1] != -1 && tileMap[scrollRow + (offsetY >> 4)][scrollColumn + (offsetX >> 4) - 1] == -1) {
                        if (climbFlag) {
                            climbFlag = false;
                        }
                        playerState = 5;
                        animIndex = 0;
                        currentFrame[0] = stepUpLeftAnim[animIndex][0];
                        currentFrame[1] = stepUpLeftAnim[animIndex][1];
                        currentFrame[2] = stepUpLeftAnim[animIndex][2];
                        currentFrame[3] = stepUpLeftAnim[animIndex][3];
                        return;
                    }
                    if (tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)] != -1 && tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4) - 1] != -1 && tileMap[scrollRow + (offsetY >> 4) + 1][scrollColumn + (offsetX >> 4) - 1] == -1) {
                        playerState = 6;
                        animIndex = 0;
                        currentFrame[0] = stepLeftAnim[animIndex][0];
                        currentFrame[1] = stepLeftAnim[animIndex][1];
                        currentFrame[2] = stepLeftAnim[animIndex][2];
                        currentFrame[3] = stepLeftAnim[animIndex][3];
                        return;
                    }
                    if (tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)] != -1 && tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4) - 1] == -1 && tileMap[scrollRow + (offsetY >> 4) + 1][scrollColumn + (offsetX >> 4) - 1] == -1) {
                        playerState = 7;
                        animIndex = 0;
                        currentFrame[0] = stepDownLeftAnim[animIndex][0];
                        currentFrame[1] = stepDownLeftAnim[animIndex][1];
                        currentFrame[2] = stepDownLeftAnim[animIndex][2];
                        currentFrame[3] = stepDownLeftAnim[animIndex][3];
                        return;
                    }
                }
            }
            if (jumpUpHeld) {
                // Jumps are refused in the top view row or when the floor tile has one of the
                // listed ids.
                if (offsetY < 1 || tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)] == 13 || tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)] == 14 || tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)] == 15 || tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)] == 25 || tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)] == 26 || tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)] == 27 || tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)] == 31 || tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)] == 32 || tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)] == 33) {
                    return;
                }
                // An upward jump starts only while standing or during a level step.
                if (playerState != 2 && playerState != 3 && playerState != 6) {
                    return;
                }
                // Standing on solid floor with free space in the top row bounces in place (33).
                if (playerState == 2 && tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)] != -1 && tileMap[scrollRow + (offsetY >> 4)][scrollColumn + (offsetX >> 4)] == -1) {
                    playerState = 33;
                    animIndex = 0;
                    currentFrame[0] = bounceAnim[animIndex][0];
                    currentFrame[1] = bounceAnim[animIndex][1];
                    currentFrame[2] = bounceAnim[animIndex][2];
                    currentFrame[3] = bounceAnim[animIndex][3];
                    return;
                }
            }
            if (jumpLeftHeld) {
                if (offsetY < 1 || tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)] == 13 || tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)] == 14 || tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)] == 15 || tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)] == 25 || tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)] == 26 || tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)] == 27 || tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)] == 31 || tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)] == 32 || tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)] == 33) {
                    return;
                }
                facing = -1;
                // A two-tile jump left needs at least two level columns to the left, a clear top
                // row across three columns, and a clear lower row two columns left.
                if (playerState == 2 && (offsetX >> 4) + scrollColumn >= 2 && tileMap[scrollRow + (offsetY >> 4)][scrollColumn + (offsetX >> 4) - 1] == -1 && tileMap[scrollRow + (offsetY >> 4)][scrollColumn + (offsetX >> 4) - 2] == -1 && tileMap[scrollRow + (offsetY >> 4)][scrollColumn + (offsetX >> 4)] == -1 && tileMap[scrollRow + (offsetY >> 4) + 1][scrollColumn + (offsetX >> 4) - 2] == -1) {
                    savedX = offsetX;
                    savedY = offsetY;
                    playerState = 17;
                    animIndex = 0;
                    currentFrame[0] = jumpLeftAnim[animIndex][0];
                    currentFrame[1] = jumpLeftAnim[animIndex][1];
                    currentFrame[2] = jumpLeftAnim[animIndex][2];
                    currentFrame[3] = jumpLeftAnim[animIndex][3];
                    return;
                }
                // Otherwise, with a solid top-row tile to the left and space above both columns, a
                // hop starts that ends by stepping up left onto that tile.
                if (playerState == 2 && (offsetX >> 4) + scrollColumn >= 1 && tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)] != -1 && tileMap[scrollRow + (offsetY >> 4)][scrollColumn + (offsetX >> 4) - 1] != -1 && tileMap[scrollRow + (offsetY >> 4)][scrollColumn + (offsetX >> 4)] == -1 && tileMap[scrollRow + (offsetY >> 4) - 1][scrollColumn + (offsetX >> 4)] == -1 && tileMap[scrollRow + (offsetY >> 4) - 1][scrollColumn + (offsetX >> 4) - 1] == -1) {
                    playerState = 8;
                    animIndex = 0;
                    currentFrame[0] = stompAnim[animIndex][0];
                    currentFrame[1] = stompAnim[animIndex][1];
                    currentFrame[2] = stompAnim[animIndex][2];
                    currentFrame[3] = stompAnim[animIndex][3];
                    ledgeJumpLeft = true;
                    return;
                }
            }
            if (jumpRightHeld) {
                if (offsetY < 1 || tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)] == 13 || tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)] == 14 || tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)] == 15 || tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)] == 25 || tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)] == 26 || tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)] == 27 || tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)] == 31 || tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)] == 32 || tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)] == 33) {
                    return;
                }
                facing = 1;
                // levelWidth - 3 keeps both landing columns of the jump right inside the level.
                if (playerState == 2 && (offsetX >> 4) + scrollColumn <= levelWidth - 3 && tileMap[scrollRow + (offsetY >> 4)][scrollColumn + (offsetX >> 4) + 1] == -1 && tileMap[scrollRow + (offsetY >> 4)][scrollColumn + (offsetX >> 4) + 2] == -1 && tileMap[scrollRow + (offsetY >> 4)][scrollColumn + (offsetX >> 4)] == -1 && tileMap[scrollRow + (offsetY >> 4) + 1][scrollColumn + (offsetX >> 4) + 2] == -1) {
                    savedX = offsetX;
                    savedY = offsetY;
                    playerState = 15;
                    animIndex = 0;
                    currentFrame[0] = jumpRightAnim[animIndex][0];
                    currentFrame[1] = jumpRightAnim[animIndex][1];
                    currentFrame[2] = jumpRightAnim[animIndex][2];
                    currentFrame[3] = jumpRightAnim[animIndex][3];
                    return;
                }
                // The right ledge hop mirrors the left one.
                if (playerState == 2 && (offsetX >> 4) + scrollColumn <= levelWidth - 2 && tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)] != -1 && tileMap[scrollRow + (offsetY >> 4)][scrollColumn + (offsetX >> 4) + 1] != -1 && tileMap[scrollRow + (offsetY >> 4)][scrollColumn + (offsetX >> 4)] == -1 && tileMap[scrollRow + (offsetY >> 4) - 1][scrollColumn + (offsetX >> 4)] == -1 && tileMap[scrollRow + (offsetY >> 4) - 1][scrollColumn + (offsetX >> 4) + 1] == -1) {
                    playerState = 8;
                    animIndex = 0;
                    currentFrame[0] = stompAnim[animIndex][0];
                    currentFrame[1] = stompAnim[animIndex][1];
                    currentFrame[2] = stompAnim[animIndex][2];
                    currentFrame[3] = stompAnim[animIndex][3];
                    ledgeJumpRight = true;
                    return;
                }
            }
            if (rollRightHeld) {
                // Rolls start or stop only on tile boundaries.
                if (offsetX % 16 != 0) {
                    return;
                }
                if ((offsetX >> 4) + 1 == 11) {
                    return;
                }
                // Roll right can start from standing or stop a right roll in progress.
                if (playerState != 2 && playerState != 22) {
                    return;
                }
                facing = 1;
                switch (playerState) {
                    case 2: {
                        // Starting needs floor ahead, a clear top row over both columns, a clear
                        // lower row ahead, and no objects in the top row.
                        if (tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4) + 1] != -1 && tileMap[scrollRow + (offsetY >> 4)][scrollColumn + (offsetX >> 4)] == -1 && tileMap[scrollRow + (offsetY >> 4)][scrollColumn + (offsetX >> 4) + 1] == -1 && tileMap[scrollRow + (offsetY >> 4) + 1][scrollColumn + (offsetX >> 4) + 1] == -1 && offsetY >> 4 >= 0 && objectMap[scrollRow + (offsetY >> 4)][scrollColumn + (offsetX >> 4)] == -1 && objectMap[scrollRow + (offsetY >> 4)][scrollColumn + (offsetX >> 4) + 1] == -1) {
                            playerState = 10;
                            animIndex = 0;
                            currentFrame[0] = rollRightStartAnim[animIndex][0];
                            currentFrame[1] = rollRightStartAnim[animIndex][1];
                            currentFrame[2] = rollRightStartAnim[animIndex][2];
                            currentFrame[3] = rollRightStartAnim[animIndex][3];
                            return;
                        }
                        break;
                    }
                    // Pressing 9 again while rolling right stops the roll.
                    case 22: {
                        playerState = 14;
                        animIndex = 0;
                        currentFrame[0] = rollRightStopAnim[animIndex][0];
                        currentFrame[1] = rollRightStopAnim[animIndex][1];
                        currentFrame[2] = rollRightStopAnim[animIndex][2];
                        currentFrame[3] = rollRightStopAnim[animIndex][3];
                        return;
                    }
                }
            }
            if (rollLeftHeld) {
                if (offsetX % 16 != 0) {
                    return;
                }
                // At visible column 0 only a rolling player may press, and only to stop.
                if (offsetX >> 4 == 0 && playerState != 21) {
                    return;
                }
                if (playerState != 2 && playerState != 21) {
                    return;
                }
                facing = -1;
                switch (playerState) {
                    case 2: {
                        // Starting left needs the mirror conditions, with only the top-row cell
                        // ahead checked for objects.
                        if (tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4) - 1] != -1 && tileMap[scrollRow + (offsetY >> 4)][scrollColumn + (offsetX >> 4)] == -1 && tileMap[scrollRow + (offsetY >> 4)][scrollColumn + (offsetX >> 4) - 1] == -1 && tileMap[scrollRow + (offsetY >> 4) + 1][scrollColumn + (offsetX >> 4) - 1] == -1 && offsetY >> 4 >= 0 && objectMap[scrollRow + (offsetY >> 4)][scrollColumn + (offsetX >> 4) - 1] == -1) {
                            playerState = 13;
                            animIndex = 0;
                            currentFrame[0] = rollLeftStartAnim[animIndex][0];
                            currentFrame[1] = rollLeftStartAnim[animIndex][1];
                            currentFrame[2] = rollLeftStartAnim[animIndex][2];
                            currentFrame[3] = rollLeftStartAnim[animIndex][3];
                            return;
                        }
                        break;
                    }
                    case 21: {
                        playerState = 11;
                        animIndex = 0;
                        currentFrame[0] = rollLeftStopAnim[animIndex][0];
                        currentFrame[1] = rollLeftStopAnim[animIndex][1];
                        currentFrame[2] = rollLeftStopAnim[animIndex][2];
                        currentFrame[3] = rollLeftStopAnim[animIndex][3];
                        return;
                    }
                }
            }
        }
    }

    /**
     * Keeps the grid between visible columns 2 and 7 and rows 2 and 6 while the level extends that
     * way, scrolling one tile per update. Every stored view position shifts with it so it still
     * names the same level tile. Example: scrollColumn 0 with offsetX 128 (column 8) becomes
     * scrollColumn 1 with offsetX 112.
     */
    public final void scrollView() {
        if (scrollColumn < levelWidth - 11 && offsetX >> 4 >= 8) {
            ++scrollColumn;
            offsetX -= 16;
            savedX -= 16;
            respawnX -= 16;
            // The whole buffer is redrawn, since every visible tile moved.
            renderLevelBackground();
        } else if (scrollColumn > 0 && offsetX >> 4 < 2) {
            --scrollColumn;
            offsetX += 16;
            savedX += 16;
            respawnX += 16;
            renderLevelBackground();
        }
        // Vertical scrolling follows the same rule, with 13 visible rows.
        if (scrollRow < levelHeight - 13 && offsetY >> 4 >= 7) {
            ++scrollRow;
            offsetY -= 16;
            savedY -= 16;
            respawnY -= 16;
            renderLevelBackground();
        } else if (scrollRow > 0 && offsetY >> 4 < 2) {
            --scrollRow;
            offsetY += 16;
            savedY += 16;
            respawnY += 16;
            renderLevelBackground();
        }
    }

    // === HUD ===
    public final void drawHud(Graphics g) {
        // The top strip and its icons come first, and the texts are drawn over them.
        drawTopBar(g);
        // While paused or frozen the last computed time is drawn in red and not recomputed.
        if (pausedFlag || bonusActive) {
            redFont.setStyle(2, 0, 0);
            redFont.drawStyled(formatTime(elapsedDisplay), g, 24, 4);
        } else {
            // The live time is elapsed seconds minus all paused intervals; once the level ends it
            // stays at the finishing value.
            if (!levelDone) {
                elapsedDisplay = (int) getElapsedSeconds() - pausedTime;
            }
            greenFont.setStyle(2, 0, 0);
            greenFont.drawStyled(formatTime(elapsedDisplay), g, 24, 4);
        }
        greenFont.setStyle(2, 0, 0);
        // Lives at x 94, then collected | needed at x 130.
        greenFont.drawStyled(applesEaten + "", g, 94, 4);
        greenFont.drawStyled(bonusCount + " | " + targetCount, g, 130, 4);
    }

    /**
     * Ends a pause: the paused interval leaves the clock, unless a bonus freeze still holds it,
     * whose end adds the interval instead.
     */
    private final void resumeClock() {
        if (!bonusActive) {
            pausedTime += (int) getElapsedSeconds() - pauseStartTime;
        }
    }

    /**
     * secondsDivisor must be set first because getElapsedSeconds divides by it. With startSeconds
     * at 0 the call returns absolute seconds, which become the new origin.
     */
    private final void resetTimer() {
        secondsDivisor = 1000;
        startSeconds = 0L;
        startSeconds = getElapsedSeconds();
    }

    /**
     * Whole seconds since resetTimer. Both instants are cut to whole seconds before subtracting,
     * so the first counted second can be shorter than 1000 ms.
     */
    public static final long getElapsedSeconds() {
        long now = System.currentTimeMillis() / secondsDivisor;
        return now - startSeconds;
    }

    /**
     * Minutes and seconds, each padded to two digits: 125 gives "02:05", and minutes above 99
     * print in full.
     */
    private final String formatTime(int totalSeconds) {
        int mins = totalSeconds / 60;
        int secs = totalSeconds % 60;
        String minStr = mins + "";
        String secStr = secs + "";
        if (mins < 10) {
            minStr = "0" + mins;
        }
        if (secs < 10) {
            secStr = "0" + secs;
        }
        return minStr + ":" + secStr;
    }

    // === Level loading ===
    private final void loadLevel() throws IOException {
        // Resets the per-run flags and counters before the map is read, so a new or restarted
        // level begins clean.
        lastFpsTimeMillis = 0L;
        frameCount = 0;
        keyHeld = false;
        countingFrames = false;
        spikeFlag = false;
        springBounces = 0;
        pausedTime = 0;
        pauseStartTime = 0;
        levelDone = false;
        pausedFlag = false;
        bonusTimer = -1;
        bonusActive = false;
        menuCursor = 1;
        gameInProgress = true;
        nameRedraw = true;
        messageStartTime = 0L;
        resultLevel = 0;
        settingsDirty = false;
        tickCounter = 0;
        movingLength = 0;
        movingRange = 0;
        movingPos = 0;
        movingCurrent = 0;
        facing = 0;
        switchId = 0;
        updateTick = 0;
        drawTick = 0;
        hasMovingBlocks = false;
        blockedFlag = false;
        ledgeJumpLeft = false;
        ledgeJumpRight = false;
        climbFlag = false;

        // Per-level start: position in view pixels, starting scroll, lives (3 or 5) and the count
        // needed at the exit. Level 6 starts scrolled six columns in.
        switch (currentLevel) {
            case 1: {
                levelHeight = 14;
                scrollColumn = 0;
                scrollRow = 0;
                offsetX = 16;
                offsetY = 160;
                playerState = 2;
                applesEaten = 3;
                bonusCount = 0;
                targetCount = 2;
                panelIndex = 8;
                break;
            }
            case 2: {
                levelHeight = 14;
                scrollColumn = 0;
                scrollRow = 0;
                offsetX = 0;
                offsetY = 160;
                playerState = 2;
                applesEaten = 3;
                bonusCount = 0;
                targetCount = 4;
                panelIndex = 8;
                break;
            }
            case 3: {
                levelHeight = 14;
                scrollColumn = 0;
                scrollRow = 0;
                offsetX = 0;
                offsetY = 160;
                playerState = 2;
                applesEaten = 3;
                bonusCount = 0;
                targetCount = 4;
                panelIndex = 8;
                break;
            }
            case 4: {
                levelHeight = 14;
                scrollColumn = 0;
                scrollRow = 0;
                offsetX = 0;
                offsetY = 128;
                playerState = 2;
                applesEaten = 5;
                bonusCount = 0;
                targetCount = 5;
                panelIndex = 8;
                break;
            }
            case 5: {
                levelHeight = 14;
                scrollColumn = 0;
                scrollRow = 0;
                offsetX = 48;
                offsetY = 48;
                playerState = 2;
                applesEaten = 5;
                bonusCount = 0;
                targetCount = 9;
                panelIndex = 8;
                break;
            }
            case 6: {
                levelHeight = 14;
                scrollColumn = 6;
                scrollRow = 0;
                offsetX = 64;
                offsetY = 48;
                playerState = 2;
                applesEaten = 3;
                bonusCount = 0;
                targetCount = 4;
                panelIndex = 8;
                break;
            }
        }

        // File layout: object count and level width, six bytes per object, tileMap then objectMap
        // row by row for levelHeight + 1 rows, then the moving-block and trigger tables, each with
        // a row count and, when non-zero, a column count.
        InputStream levelStream = Midlet.getInstance().getClass().getResourceAsStream("/level" + currentLevel + ".dat");
        DataInputStream dis = new DataInputStream(levelStream);

        // readByte is signed, so the object count and width cannot exceed 127.
        int dataRows = dis.readByte();
        levelWidth = dis.readByte();
        levelData = new byte[dataRows][6];
        tileMap = new byte[levelHeight + 1][levelWidth];
        objectMap = new byte[levelHeight + 1][levelWidth];

        for (int r = 0; r < dataRows; ++r) {
            for (int c = 0; c < 6; ++c) {
                levelData[r][c] = dis.readByte();
            }
        }
        for (int r = 0; r < levelHeight + 1; ++r) {
            for (int c = 0; c < levelWidth; ++c) {
                tileMap[r][c] = dis.readByte();
            }
        }
        for (int r = 0; r < levelHeight + 1; ++r) {
            for (int c = 0; c < levelWidth; ++c) {
                objectMap[r][c] = dis.readByte();
            }
        }

        // With no block rows hasMovingBlocks stays false, and updateGame never calls
        // updateMovingBlocks.
        byte movingRows = dis.readByte();
        if (movingRows > 0) {
            hasMovingBlocks = true;
            byte movingCols = dis.readByte();
            movingBlocks = new byte[movingRows][movingCols];
            for (int r = 0; r < movingRows; ++r) {
                for (int c = 0; c < movingCols; ++c) {
                    movingBlocks[r][c] = dis.readByte();
                }
            }
        }

        // With no trigger rows no column count follows and the triggers array is left as it was.
        byte triggerRows = dis.readByte();
        if (triggerRows > 0) {
            byte triggerCols = dis.readByte();
            triggers = new byte[triggerRows][triggerCols];
            for (int r = 0; r < triggerRows; ++r) {
                for (int c = 0; c < triggerCols; ++c) {
                    triggers[r][c] = dis.readByte();
                }
            }
        }

        dis.close();
        // The buffer is built from the starting scroll before the first gameplay paint.
        renderLevelBackground();
        System.out.println("after init heap: " + Runtime.getRuntime().freeMemory());
    }

    // === Moving blocks ===
    private final void updateMovingBlocks() {
        // Steps every block once per 10 updates: 9 calls only count, and the 10th moves all
        // blocks.
        if (tickCounter >= 9) {
            Graphics g = levelBuffer.getGraphics();
            tickCounter = 0;
            for (int i = 0; i < movingBlocks.length; ++i) {
                // Set when the player stands on any of this block's cells before it moves.
                boolean playerOnBlock = false;
                // Each row is laid out as [length, tile ids 1..length, range, pos, current, ...].
                // Positions are read as (row, col) pairs at index length + 2 + 2·n. Pos is the
                // next waypoint, current the one reached. Because pos and current share storage
                // with pair 0, waypoint numbering starts at 1.
                movingLength = movingBlocks[i][0];
                movingRange = movingBlocks[i][movingLength + 1];
                movingPos = movingBlocks[i][movingLength + 2];
                movingCurrent = movingBlocks[i][movingLength + 3];

                // The destination is the next waypoint and the source the one reached last; both
                // are (row, col) pairs.
                byte destRow = movingBlocks[i][movingLength + 2 + (movingPos << 1)];
                byte destCol = movingBlocks[i][movingLength + 3 + (movingPos << 1)];
                byte srcRow = movingBlocks[i][movingLength + 2 + (movingCurrent << 1)];
                byte srcCol = movingBlocks[i][movingLength + 3 + (movingCurrent << 1)];

                // Old cells become empty in both maps and are painted with the background colour
                // in levelBuffer, so no full rebuild is needed.
                for (int j = 1; j <= movingLength; ++j) {
                    tileMap[srcRow][srcCol + (j - 1)] = -1;
                    objectMap[srcRow][srcCol + (j - 1)] = -1;
                    if (srcRow - scrollRow >= 0 && srcCol + (j - 1) - scrollColumn >= 0) {
                        g.setColor(13948116);
                        g.fillRect((srcCol + (j - 1) - scrollColumn) << 4, (srcRow - scrollRow) << 4, 16, 16);
                    }
                    // The player rides the block when its column matches one of the block's cells
                    // and its top grid row is two above the block row, i.e. it stands on the
                    // block.
                    if (scrollColumn + (offsetX >> 4) != srcCol + (j - 1) || scrollRow + (offsetY >> 4) != srcRow - 2) continue;
                    playerOnBlock = true;
                }

                // Only a standing, hopping, bouncing or falling player is carried, and not during
                // a ledge hop. Sideways the player moves with the block if the cell ahead in its
                // lower row is free, else it falls if its floor is now gone; vertical moves always
                // carry it.
                if (playerOnBlock && !ledgeJumpLeft && !ledgeJumpRight && (playerState == 2 || playerState == 8 || playerState == 33 || playerState == 9)) {
                    if (destCol - srcCol == 1) {
                        if (tileMap[scrollRow + (offsetY >> 4) + 1][scrollColumn + (offsetX >> 4) + 1] == -1) {
                            offsetX += 16;
                        } else if (tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)] == -1) {
                            playerState = 9;
                            animIndex = 0;
                            currentFrame[0] = fallAnim[animIndex][0];
                            currentFrame[1] = fallAnim[animIndex][1];
                            currentFrame[2] = fallAnim[animIndex][2];
                            currentFrame[3] = fallAnim[animIndex][3];
                        }
                    }
                    if (destCol - srcCol == -1) {
                        if (tileMap[scrollRow + (offsetY >> 4) + 1][scrollColumn + (offsetX >> 4) - 1] == -1) {
                            offsetX -= 16;
                        } else if (tileMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)] == -1) {
                            playerState = 9;
                            animIndex = 0;
                            currentFrame[0] = fallAnim[animIndex][0];
                            currentFrame[1] = fallAnim[animIndex][1];
                            currentFrame[2] = fallAnim[animIndex][2];
                            currentFrame[3] = fallAnim[animIndex][3];
                        }
                    }
                    if (destRow - srcRow == 1) {
                        offsetY += 16;
                    }
                    if (destRow - srcRow == -1) {
                        offsetY -= 16;
                    }
                }

                // A block moving right into the player's cell pushes the player one tile further
                // if both cells beyond the block's new end are free.
                if (destCol - srcCol == 1 && scrollColumn + (offsetX >> 4) == destCol + movingBlocks[i][0] - 1 && scrollRow + (offsetY >> 4) == destRow - 1 && tileMap[destRow][destCol + movingBlocks[i][0]] == -1 && tileMap[destRow - 1][destCol + movingBlocks[i][0]] == -1) {
                    offsetX += 16;
                }
                // Mirror for a block moving left into the player's cell.
                if (destCol - srcCol == -1 && scrollColumn + (offsetX >> 4) == destCol && scrollRow + (offsetY >> 4) == destRow - 1 && tileMap[destRow][destCol - 1] == -1 && tileMap[destRow - 1][destCol - 1] == -1) {
                    offsetX -= 16;
                }

                // New cells get the block's tile ids and object index 0 and are drawn straight
                // into levelBuffer at their view position.
                for (int j = 1; j <= movingLength; ++j) {
                    tileMap[destRow][destCol + (j - 1)] = movingBlocks[i][j];
                    objectMap[destRow][destCol + (j - 1)] = 0;
                    if (destRow - scrollRow < 0 || destCol + (j - 1) - scrollColumn < 0) continue;
                    drawRect[0] = tileRects[movingBlocks[i][j]][0];
                    drawRect[1] = tileRects[movingBlocks[i][j]][1];
                    drawRect[2] = tileRects[movingBlocks[i][j]][2];
                    drawRect[3] = tileRects[movingBlocks[i][j]][3];
                    g.setClip(0, 0, 176, 208);
                    g.clipRect((destCol + (j - 1) - scrollColumn) << 4, (destRow - scrollRow) << 4, drawRect[2], drawRect[3]);
                    g.drawImage(brickImage, ((destCol + (j - 1) - scrollColumn) << 4) - drawRect[0], ((destRow - scrollRow) << 4) - drawRect[1], 0);
                }
                g.setClip(0, 0, 176, 208);

                // The waypoint advances cyclically. For example, with range 3, pos goes 1 → 2 → 3
                // → 1, and current always holds the waypoint just reached.
                movingCurrent = movingPos;
                movingBlocks[i][movingLength + 3] = (byte) movingCurrent;
                ++movingPos;
                if (movingPos > movingRange) {
                    movingPos = 1;
                }
                movingBlocks[i][movingLength + 2] = (byte) movingPos;
            }
            System.gc();
        } else {
            ++tickCounter;
        }
    }

    // === Collision detection ===
    private final void handleCollisions() {
        // blockedFlag is recomputed on every update, so the exit notice lasts only while the
        // player stands at the exit.
        blockedFlag = false;

        // Top grid row while hopping or bouncing, which catches teleporters, lives, freezes and
        // collectables reached from below.
        if ((playerState == 8 || playerState == 33) && objectMap[scrollRow + (offsetY >> 4)][scrollColumn + (offsetX >> 4)] > 0) {
            int objId = objectMap[scrollRow + (offsetY >> 4)][scrollColumn + (offsetX >> 4)];
            // An enabled teleporter (extra byte > 0) is switched off and the player lifts one row
            // and teleports out; the destination is picked when that animation ends.
            if (levelData[objId][0] == 14) {
                if (levelData[objId][5] > 0) {
                    levelData[objId][1] = 0;
                    animLocked = true;
                    switchId = objId;
                    offsetY -= 16;
                    playerState = 31;
                    animIndex = 0;
                    currentFrame[0] = teleportOutAnim[animIndex][0];
                    currentFrame[1] = teleportOutAnim[animIndex][1];
                    currentFrame[2] = teleportOutAnim[animIndex][2];
                    currentFrame[3] = teleportOutAnim[animIndex][3];
                }
            } else if (levelData[objId][1] == 1) {
                // Only live objects react; pickups clear the live flag so they count once.
                switch (levelData[objId][0]) {
                    case 1: {
                        ++applesEaten;
                        levelData[objId][1] = 0;
                        objectMap[scrollRow + (offsetY >> 4)][scrollColumn + (offsetX >> 4)] = -1;
                        break;
                    }
                    // A freeze stops the clock for 100 updates, starting now.
                    case 16: {
                        bonusActive = true;
                        bonusTimer = 100;
                        pauseStartTime = (int) getElapsedSeconds();
                        levelData[objId][1] = 0;
                        objectMap[scrollRow + (offsetY >> 4)][scrollColumn + (offsetX >> 4)] = -1;
                        break;
                    }
                    // Types 11–13 add to the collected count and leave the map.
                    case 13:
                    case 12:
                    case 11: {
                        ++bonusCount;
                        levelData[objId][1] = 0;
                        objectMap[scrollRow + (offsetY >> 4)][scrollColumn + (offsetX >> 4)] = -1;
                        appleSound.play();
                        break;
                    }
                    // Type 15 stays in the map as type 0 showing frame 34, which loops on itself,
                    // so it counts once and then only shows.
                    case 15: {
                        ++bonusCount;
                        levelData[objId][0] = 0;
                        levelData[objId][2] = 34;
                        appleSound.play();
                        break;
                    }
                }
            }
        }

        // Lower grid row for standing, falling, hopping and rolling states; this is the main
        // pickup and hazard check.
        if ((playerState == 8 || playerState == 33 || playerState == 9 || playerState == 2 || playerState == 13 || playerState == 10 || playerState == 14 || playerState == 11 || playerState == 21 || playerState == 22) && objectMap[scrollRow + (offsetY >> 4) + 1][scrollColumn + (offsetX >> 4)] > 0) {
            int objId = objectMap[scrollRow + (offsetY >> 4) + 1][scrollColumn + (offsetX >> 4)];
            if (levelData[objId][0] == 14) {
                if (levelData[objId][5] > 0) {
                    levelData[objId][1] = 0;
                    animLocked = true;
                    switchId = objId;
                    playerState = 31;
                    animIndex = 0;
                    currentFrame[0] = teleportOutAnim[animIndex][0];
                    currentFrame[1] = teleportOutAnim[animIndex][1];
                    currentFrame[2] = teleportOutAnim[animIndex][2];
                    currentFrame[3] = teleportOutAnim[animIndex][3];
                }
            } else if (levelData[objId][1] == 1) {
                switch (levelData[objId][0]) {
                    case 1: {
                        ++applesEaten;
                        levelData[objId][1] = 0;
                        objectMap[scrollRow + (offsetY >> 4) + 1][scrollColumn + (offsetX >> 4)] = -1;
                        break;
                    }
                    // Type 2 keeps its map entry and starts its fly-up in drawObjects instead of
                    // disappearing.
                    case 2: {
                        ++bonusCount;
                        levelData[objId][4] = 1;
                        levelData[objId][1] = 0;
                        appleSound.play();
                        break;
                    }
                    // Type 3 is removed and plays the long hurt pause without costing a life.
                    case 3: {
                        animLocked = true;
                        levelData[objId][1] = 0;
                        objectMap[scrollRow + (offsetY >> 4) + 1][scrollColumn + (offsetX >> 4)] = -1;
                        playerState = 24;
                        animIndex = 0;
                        currentFrame[0] = hurtAnim[animIndex][0];
                        currentFrame[1] = hurtAnim[animIndex][1];
                        currentFrame[2] = hurtAnim[animIndex][2];
                        currentFrame[3] = hurtAnim[animIndex][3];
                        break;
                    }
                    // Types 5 and 6 cost a life and play an animation that ends back at
                    // savedX/savedY.
                    case 5: {
                        animLocked = true;
                        --applesEaten;
                        playerState = 26;
                        animIndex = 0;
                        currentFrame[0] = fallOutAnim[animIndex][0];
                        currentFrame[1] = fallOutAnim[animIndex][1];
                        currentFrame[2] = fallOutAnim[animIndex][2];
                        currentFrame[3] = fallOutAnim[animIndex][3];
                        break;
                    }
                    case 6: {
                        animLocked = true;
                        --applesEaten;
                        playerState = 25;
                        animIndex = 0;
                        currentFrame[0] = spinAnim[animIndex][0];
                        currentFrame[1] = spinAnim[animIndex][1];
                        currentFrame[2] = spinAnim[animIndex][2];
                        currentFrame[3] = spinAnim[animIndex][3];
                        break;
                    }
                    // Type 7 costs a life and sends the player back at once with no animation; the
                    // object stays live.
                    case 7: {
                        --applesEaten;
                        offsetX = savedX;
                        offsetY = savedY;
                        break;
                    }
                    // Type 4 costs a life and hands the drawing over to the object: it starts at
                    // frame 18, the player is hidden, and drawObjects restores it when frame 19
                    // ends.
                    case 4: {
                        --applesEaten;
                        levelData[objId][2] = 18;
                        levelData[objId][4] = 1;
                        levelData[objId][1] = 0;
                        spikeFlag = true;
                        break;
                    }
                    case 13:
                    case 12:
                    case 11: {
                        ++bonusCount;
                        levelData[objId][1] = 0;
                        objectMap[scrollRow + (offsetY >> 4) + 1][scrollColumn + (offsetX >> 4)] = -1;
                        appleSound.play();
                        break;
                    }
                    case 16: {
                        bonusActive = true;
                        bonusTimer = 100;
                        pauseStartTime = (int) getElapsedSeconds();
                        levelData[objId][1] = 0;
                        objectMap[scrollRow + (offsetY >> 4) + 1][scrollColumn + (offsetX >> 4)] = -1;
                        break;
                    }
                    case 15: {
                        ++bonusCount;
                        levelData[objId][0] = 0;
                        levelData[objId][2] = 34;
                        appleSound.play();
                        break;
                    }
                    // Type 100 records a checkpoint that trap endings return to; it stays live.
                    case 100: {
                        respawnX = offsetX;
                        respawnY = offsetY;
                        break;
                    }
                }
            }
        }

        // Floor row under the grid while standing or starting a two-tile jump.
        if ((playerState == 2 || playerState == 17 || playerState == 15) && objectMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)] > 0) {
            int objId = objectMap[scrollRow + (offsetY >> 4) + 2][scrollColumn + (offsetX >> 4)];
            if (levelData[objId][1] == 1) {
                switch (levelData[objId][0]) {
                    // A type 8 floor costs a life; the death animation then returns to
                    // savedX/savedY.
                    case 8: {
                        --applesEaten;
                        animLocked = true;
                        playerState = 23;
                        break;
                    }
                    // The spring starts its 32-px frame 23 with that frame's full tick count, and
                    // the player goes into a hop.
                    case 9: {
                        if (climbFlag) {
                            climbFlag = false;
                        }
                        levelData[objId][2] = 23;
                        levelData[objId][3] = objectFrames[23][4];
                        springBounces = 3;
                        playerState = 8;
                        animIndex = 0;
                        currentFrame[0] = stompAnim[animIndex][0];
                        currentFrame[1] = stompAnim[animIndex][1];
                        currentFrame[2] = stompAnim[animIndex][2];
                        currentFrame[3] = stompAnim[animIndex][3];
                        break;
                    }
                    case 18: {
                        if (climbFlag) {
                            climbFlag = false;
                        }
                        levelData[objId][2] = 41;
                        levelData[objId][3] = objectFrames[41][4];
                        springBounces = 1;
                        playerState = 8;
                        animIndex = 0;
                        currentFrame[0] = stompAnim[animIndex][0];
                        currentFrame[1] = stompAnim[animIndex][1];
                        currentFrame[2] = stompAnim[animIndex][2];
                        currentFrame[3] = stompAnim[animIndex][3];
                        break;
                    }
                    // Types 20 and 21 slide the player left or right; type 19 slides the way it
                    // last faced.
                    case 21: {
                        animLocked = true;
                        playerState = 30;
                        animIndex = 0;
                        currentFrame[0] = sitAnim[animIndex][0];
                        currentFrame[1] = sitAnim[animIndex][1];
                        currentFrame[2] = sitAnim[animIndex][2];
                        currentFrame[3] = sitAnim[animIndex][3];
                        break;
                    }
                    case 20: {
                        animLocked = true;
                        playerState = 29;
                        animIndex = 0;
                        currentFrame[0] = sitAnim[animIndex][0];
                        currentFrame[1] = sitAnim[animIndex][1];
                        currentFrame[2] = sitAnim[animIndex][2];
                        currentFrame[3] = sitAnim[animIndex][3];
                        break;
                    }
                    case 19: {
                        animLocked = true;
                        switch (facing) {
                            case -1: {
                                playerState = 29;
                                break;
                            }
                            case 1: {
                                playerState = 30;
                                break;
                            }
                        }
                        animIndex = 0;
                        currentFrame[0] = sitAnim[animIndex][0];
                        currentFrame[1] = sitAnim[animIndex][1];
                        currentFrame[2] = sitAnim[animIndex][2];
                        currentFrame[3] = sitAnim[animIndex][3];
                    }
                }
            }
        }

        // Top-row checks for the exit and traps; skipped while already trapped or above the view.
        if (offsetY >= 0 && (playerState != 27 && objectMap[scrollRow + (offsetY >> 4)][scrollColumn + (offsetX >> 4)] > 0)) {
            int objId = objectMap[scrollRow + (offsetY >> 4)][scrollColumn + (offsetX >> 4)];
            if (levelData[objId][1] == 1) {
                switch (levelData[objId][0]) {
                    case 10: {
                        // Finishing needs the collected count to equal the target; the exit
                        // switches to frame 38 and the finish animation starts.
                        if (bonusCount == targetCount && !levelDone) {
                            animLocked = true;
                            gameInProgress = false;
                            levelDone = true;
                            levelData[objId][2] = 38;
                            playerState = 28;
                            animIndex = 0;
                            currentFrame[0] = endAnim[animIndex][0];
                            currentFrame[1] = endAnim[animIndex][1];
                            currentFrame[2] = endAnim[animIndex][2];
                            currentFrame[3] = endAnim[animIndex][3];
                            break;
                        }
                        if (!levelDone) {
                            blockedFlag = true;
                            break;
                        }
                        break;
                    }
                    // A trap acts only while showing frame 21, the short half of its 20/21 cycle.
                    case 17: {
                        if (levelData[objId][2] != 21) break;
                        --applesEaten;
                        animLocked = true;
                        playerState = 27;
                        animIndex = 0;
                        currentFrame[0] = trapAnim[animIndex][0];
                        currentFrame[1] = trapAnim[animIndex][1];
                        currentFrame[2] = trapAnim[animIndex][2];
                        currentFrame[3] = trapAnim[animIndex][3];
                    }
                }
            }
        }

        // Traps are 32 px wide, so the cell left of the player is checked too, and the player is
        // moved onto the trap's column.
        if (offsetY >= 0 && offsetX >= 16 && (playerState != 27 && objectMap[scrollRow + (offsetY >> 4)][scrollColumn + (offsetX >> 4) - 1] > 0)) {
            int objId = objectMap[scrollRow + (offsetY >> 4)][scrollColumn + (offsetX >> 4) - 1];
            if (levelData[objId][1] == 1) {
                switch (levelData[objId][0]) {
                    case 17: {
                        if (levelData[objId][2] != 21) break;
                        --applesEaten;
                        animLocked = true;
                        offsetX -= 16;
                        playerState = 27;
                    }
                }
            }
        }

        // applesEaten works as a lives counter here. When it reaches zero the level ends as lost,
        // and drawGame shows the game-over text.
        if (applesEaten == 0) {
            levelDone = true;
            gameInProgress = false;
        }
    }

    // === Screen loading ===
    public final void loadLogo() {
        // Loads the logo for state 8; if it fails, drawSprite receives null and draws nothing.
        logoImage = loadImage("/logo.png");
        System.gc();
    }

    /**
     * Drops the logo reference so the collector can reclaim it before the splash loads.
     */
    public final void unloadLogo() {
        logoImage = null;
        System.gc();
        System.out.println("heap: " + Runtime.getRuntime().freeMemory());
    }

    /**
     * Loads the splash for state 9.
     */
    public final void loadSplash() {
        splashImage = loadImage("/zastavka.png");
        System.gc();
    }

    /**
     * Releases the splash, then loads every sheet used by the menus and gameplay; they stay loaded
     * for the rest of the run.
     */
    public final void loadGameImages() {
        splashImage = null;
        System.gc();
        springyImage = loadImage("/springy.png");
        brickImage = loadImage("/brick.png");
        miscImage = loadImage("/misc.png");
        bonusImage = loadImage("/bonus.png");
        panelImage = loadImage("/panel.png");
        panImage = loadImage("/pan.png");
        System.gc();
        System.out.println("heap: " + Runtime.getRuntime().freeMemory());
    }

    // === Menu screens ===
    public final void drawMainMenu(Graphics g) {
        clearBackground(g);
        for (int i = 1; i < 8; ++i) {
            // Item 2 is skipped, and on the main menu later items move up a row, so the six
            // entries sit at y 50, 70, …, 150.
            if (i == 2) continue;
            String text = menuItems[i];
            int row = i;
            if (gameState == 10 && i >= 2) {
                row = i - 1;
            }
            if (i == menuCursor) {
                greenFont.setStyle(2, 0, 0);
                greenFont.drawStyled(text, g, 88 - (greenFont.measureWidth(text) >> 1), 50 + 20 * (row - 1));
                continue;
            }
            redFont.setStyle(2, 0, 0);
            redFont.drawStyled(text, g, 88 - (redFont.measureWidth(text) >> 1), 50 + 20 * (row - 1));
        }
        drawTitle("Сделайте выбор", g);
        drawRightSoftkey("Выбрать", g);
    }

    /**
     * In-game menu: all seven items, 18 px apart from y 45, Continue included.
     */
    public final void drawLevelSelect(Graphics g) {
        clearBackground(g);
        for (int i = 1; i < 8; ++i) {
            if (i == menuCursor) {
                greenFont.setStyle(2, 0, 0);
                greenFont.drawStyled(menuItems[i], g, 88 - (greenFont.measureWidth(menuItems[i]) >> 1), 45 + 18 * (i - 1));
                continue;
            }
            redFont.setStyle(2, 0, 0);
            redFont.drawStyled(menuItems[i], g, 88 - (redFont.measureWidth(menuItems[i]) >> 1), 45 + 18 * (i - 1));
        }
        drawTitle("Сделайте выбор", g);
        drawRightSoftkey("Выбрать", g);
    }

    public final void drawLevelList(Graphics g) {
        clearBackground(g);
        for (int i = 1; i < 7; ++i) {
            String levelText;
            // A level is marked as passed when both its top name and top time have left their
            // defaults.
            if (highScoreNames[i - 1][0] != "" && highScoreTimes[i - 1][0] != 1000000) {
                levelText = levelNames[i] + " - пройден";
            } else {
                levelText = levelNames[i];
            }
            if (i == levelCursor) {
                greenFont.setStyle(2, 0, 0);
                greenFont.drawStyled(levelText, g, 88 - (greenFont.measureWidth(levelText) >> 1), 45 + 20 * (i - 1));
                continue;
            }
            redFont.setStyle(2, 0, 0);
            redFont.drawStyled(levelText, g, 88 - (redFont.measureWidth(levelText) >> 1), 45 + 20 * (i - 1));
        }
        // The locked-level box shows over the list and counts down by one per paint.
        if (levelErrorTimer > 0) {
            g.setColor(16707585);
            g.fillRect(8, 84, 160, 45);
            g.setColor(744186);
            g.drawRect(8, 84, 160, 45);
            drawTextAt("Вы должны пройти", 0, -10, g, 744186);
            drawTextAt("пропущенные уровни!", 0, 3, g, 744186);
            --levelErrorTimer;
        }
        drawTitle("Выберите уровень", g);
        drawRightSoftkey("Старт", g);
        drawLeftSoftkey("Назад", g);
    }

    // === Shared UI helpers ===
    public final void drawTopBar(Graphics g) {
        // The top strip is 176×18, with the freeze icon at x 8 and the panelIndex icon at x 114.
        drawRect[0] = 0;
        drawRect[1] = 0;
        drawRect[2] = 176;
        drawRect[3] = 18;
        drawSprite(g, panImage, drawRect, 0, 0, 20);
        if (bonusActive) {
            drawRect[0] = panelRects[4][0];
            drawRect[1] = panelRects[4][1];
            drawRect[2] = panelRects[4][2];
            drawRect[3] = panelRects[4][3];
            drawSprite(g, panelImage, drawRect, 8, 3, 20);
        }
        drawRect[0] = panelRects[panelIndex][0];
        drawRect[1] = panelRects[panelIndex][1];
        drawRect[2] = panelRects[panelIndex][2];
        drawRect[3] = panelRects[panelIndex][3];
        drawSprite(g, panelImage, drawRect, 114, 2, 20);
    }

    /**
     * Green during gameplay and red on every other screen, along the bottom line at y 192.
     */
    public final void drawLeftSoftkey(String text, Graphics g) {
        if (gameState == 12) {
            greenFont.setStyle(2, 0, 0);
            greenFont.drawStyled(text, g, 2, 192);
        } else {
            redFont.setStyle(2, 0, 0);
            redFont.drawStyled(text, g, 2, 192);
        }
    }

    /**
     * Right-aligned 2 px from the screen edge on the bottom line.
     */
    public final void drawRightSoftkey(String text, Graphics g) {
        greenFont.setStyle(2, 0, 0);
        greenFont.drawStyled(text, g, 176 - greenFont.measureWidth(text) - 2, 192);
    }

    /**
     * Centres text on x 88 at y 99 in redFont.
     */
    public final void drawCenteredText(String text, Graphics g, int color) {
        redFont.setStyle(2, 0, 0);
        redFont.drawStyled(text, g, 88 - (redFont.measureWidth(text) >> 1), 99);
    }

    public final void showNotify() {
    }

    /**
     * Called when the canvas leaves the screen; sounds are reset, and the long gap before the next
     * paint lets paint auto-pause a running level.
     */
    public final void hideNotify() {
        SoundPlayer.resetAll();
    }

    /**
     * Appends the pending letter if the name still has room, then clears the pending key; with no
     * pending key it does nothing.
     */
    private void commitNameChar() {
        if (pendingKey != -1) {
            if (playerName.length() < 8) {
                playerName.append(keypadLetters[pendingKey].charAt(pendingKeyIndex));
            }
            pendingKey = -1;
        }
    }

    // === Name entry ===
    public final void drawNameEntry(Graphics g) {
        try {
            // The first paint after nameRedraw is set only commits a letter pending for over a
            // second and rebuilds nameBuffer; it draws nothing, and the following paints draw.
            if (nameRedraw) {
                try {
                    if (pendingKey != -1 && System.currentTimeMillis() - lastKeyTime > 1000L) {
                        commitNameChar();
                    }
                } catch (Exception e) {
                    System.out.println(e.toString() + "1");
                    e.printStackTrace();
                }

                nameBuffer.setLength(0);
                nameBuffer.append((Object) playerName);

                try {
                    if (pendingKey != -1) {
                        nameBuffer.append(keypadLetters[pendingKey].charAt(pendingKeyIndex));
                    }
                } catch (Exception e) {
                    System.out.println(e.toString() + "2");
                    e.printStackTrace();
                }

                nameRedraw = false;
            } else {
                drawTitle("В пятерку!", g);
                drawRightSoftkey("Готово", g);
                drawLeftSoftkey("Удалить", g);

                if (statusMessage != null) {
                    redFont.setStyle(2, 0, 0);
                    redFont.drawStyled(statusMessage, g, 88 - (redFont.measureWidth(statusMessage) >> 1), 60);
                }

                // For 1.5 s after the time message appears only the message shows and keys stay
                // blocked; after that the name box appears and keys are accepted.
                long now = System.currentTimeMillis();
                if (now - messageStartTime > 1500L) {
                    if (ignoreKeys) {
                        ignoreKeys = false;
                    }

                    greenFont.setStyle(0, 0, 0);
                    greenFont.drawText("Ваше имя:", g, 88 - (greenFont.measureWidth("Ваше имя:") >> 1), 90);
                    g.setColor(14294273);
                    g.drawRect(37, 107, 102, 14);
                    g.setFont(font);

                    try {
                        // A pending letter is committed after 500 ms without a press, so the same
                        // key then starts a new letter rather than cycling.
                        if (pendingKey != -1 && System.currentTimeMillis() - lastKeyTime > 500L) {
                            commitNameChar();
                        }
                    } catch (Exception e) {
                        System.out.println(e.toString() + "_1");
                        e.printStackTrace();
                    }

                    // The shown text is the committed name plus the pending letter, which is not
                    // yet part of playerName.
                    nameBuffer.setLength(0);
                    nameBuffer.append((Object) playerName);

                    try {
                        if (pendingKey != -1) {
                            nameBuffer.append(keypadLetters[pendingKey].charAt(pendingKeyIndex));
                        }
                    } catch (Exception e) {
                        System.out.println(e.toString() + "_2");
                        e.printStackTrace();
                    }

                    greenFont.setStyle(2, 0, 0);
                    greenFont.drawStyled(nameBuffer.toString(), g, 40, 110);
                }
            }
        } catch (Exception e1) {
            System.out.println(e1.toString());
            e1.printStackTrace();
        }
    }

    // === Record store utilities ===
    public static final void deleteStore(String storeName) {
        // Deletes the store only when it is listed, so a missing store is not an error.
        try {
            if (storeExists(storeName)) {
                RecordStore.deleteRecordStore(storeName);
            }
        } catch (RecordStoreException e) {
            System.out.println(e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Looks the name up in listRecordStores, which returns null when the suite has no stores; any
     * failure also reads as not found.
     */
    public static final boolean storeExists(String storeName) {
        boolean exists = false;
        try {
            String[] names;
            if ((names = RecordStore.listRecordStores()) == null) {
                return exists;
            }
            for (int i = 0; i < names.length; ++i) {
                String name = names[i];
                if (!name.equals(storeName)) continue;
                exists = true;
                break;
            }
        } catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();
        }
        return exists;
    }

    /**
     * Inserts newScoreTime for currentLevel. Ties rank below existing times. Example: [30, 45, 60,
     * 1000000, 1000000] with 50 gives rank 2 and [30, 45, 50, 60, 1000000].
     */
    public final void addHighScore(String name) {
        for (int i = 0; i < 5; ++i) {
            if (newScoreTime >= highScoreTimes[currentLevel - 1][i]) continue;
            newScoreRank = i;
            break;
        }
        // Entries from the rank down shift one slot and the last one drops off. checkHighScore has
        // already made sure the time beats slot 4, so a rank is always found.
        for (int i = 4; i > newScoreRank; --i) {
            highScoreNames[currentLevel - 1][i] = highScoreNames[currentLevel - 1][i - 1];
            highScoreTimes[currentLevel - 1][i] = highScoreTimes[currentLevel - 1][i - 1];
        }
        highScoreNames[currentLevel - 1][newScoreRank] = name;
        highScoreTimes[currentLevel - 1][newScoreRank] = newScoreTime;
        highScoresDirty[currentLevel - 1] = true;
    }

    /**
     * A time qualifies only when strictly faster than the fifth entry. Otherwise gameState stays
     * in gameplay, showing the finished level.
     */
    public final boolean checkHighScore(int score) {
        if (!hasHighScores[currentLevel - 1]) {
            loadHighScores();
        }
        newScoreRank = -1;
        if (score < highScoreTimes[currentLevel - 1][4]) {
            newScoreTime = score;
            statusMessage = "Ваше время " + formatTime(score);
            ignoreKeys = true;
            messageStartTime = System.currentTimeMillis();
            gameState = 13;
        } else {
            gameState = 12;
        }
        return true;
    }

    /**
     * Record 1 of each level's store holds five name/time pairs in rank order. A read failure
     * leaves that level's defaults and its loaded flag false.
     */
    private void loadHighScores() {
        for (int level = 0; level < 6; ++level) {
            // A level that has no store keeps its defaults; later levels are still read.
            if (!storeExists(highScoreStores[level])) {
                continue;
            }
            try {
                RecordStore store = RecordStore.openRecordStore(highScoreStores[level], false);
                ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream dis = new DataInputStream(bais);
                for (int i = 0; i < 5; ++i) {
                    highScoreNames[level][i] = dis.readUTF();
                    highScoreTimes[level][i] = dis.readInt();
                }
                store.closeRecordStore();
                hasHighScores[level] = true;
            } catch (Exception e) {
                System.out.println(e.toString());
                e.printStackTrace();
            }
        }
    }

    private void saveHighScores() {
        // The store is deleted and recreated so the single record added gets id 1, the id
        // loadHighScores reads.
        deleteStore(highScoreStores[currentLevel - 1]);
        try {
            RecordStore store = RecordStore.openRecordStore(highScoreStores[currentLevel - 1], true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream(200);
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < 5; ++i) {
                dos.writeUTF(highScoreNames[currentLevel - 1][i]);
                dos.writeInt(highScoreTimes[currentLevel - 1][i]);
            }
            byte[] data = baos.toByteArray();
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            highScoresDirty[currentLevel - 1] = false;
        } catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Shows the five entries for resultLevel; an empty slot shows its time as "0".
     */
    public final void drawResults(Graphics g) {
        drawTitle("Результаты", g);
        greenFont.setStyle(2, 0, 0);
        greenFont.drawStyled("Уровень " + resultLevel, g, 88 - (greenFont.measureWidth("Уровень " + resultLevel) >> 1), 28);
        drawRightSoftkey("Листать", g);
        drawLeftSoftkey("Назад", g);

        for (int i = 0; i < 5; ++i) {
            int y = 55 + i * 22;
            int color;
            String timeStr;
            if (highScoreTimes[resultLevel - 1][i] == 1000000) {
                timeStr = "0";
            } else {
                timeStr = "" + formatTime(highScoreTimes[resultLevel - 1][i]);
            }
            String nameStr = highScoreNames[resultLevel - 1][i];
            // The new entry is highlighted only when viewing the level it was set on.
            if (i == newScoreRank && resultLevel == currentLevel) {
                color = 102171;
                greenFont.setStyle(2, 0, 0);
                greenFont.drawStyled((i + 1) + "", g, 20 - greenFont.measureWidth((i + 1) + ""), y);
                greenFont.drawStyled(nameStr, g, 25, y);
                greenFont.drawStyled(timeStr, g, 169 - greenFont.measureWidth(timeStr), y);
            } else {
                color = 14294273;
                redFont.setStyle(2, 0, 0);
                redFont.drawStyled((i + 1) + "", g, 20 - redFont.measureWidth((i + 1) + ""), y);
                redFont.drawStyled(nameStr, g, 25, y);
                redFont.drawStyled(timeStr, g, 169 - redFont.measureWidth(timeStr), y);
            }
            g.setStrokeStyle(Graphics.SOLID);
            g.setColor(color);
            // A dotted leader runs from 4 px after the name to 4 px before the time, 13 px below
            // the row's y.
            int lineStart = 25 + redFont.measureWidth(nameStr) + 4;
            int lineEnd = 169 - redFont.measureWidth(timeStr) - 4;
            g.setStrokeStyle(Graphics.DOTTED);
            int lineY = y + 22 - 9;
            g.drawLine(lineStart, lineY, lineEnd, lineY);
        }
    }

    /**
     * Commits any pending letter, stores the score under the typed name and opens the results for
     * this level with the new row highlighted.
     */
    private void confirmName() {
        commitNameChar();
        addHighScore(playerName.toString());
        resultLevel = currentLevel;
        gameState = 4;
    }

    // === Settings load/save ===
    public final void loadSettings() {
        // Reads currentLevel then soundOn from record 1. Without a store the defaults stay and
        // settingsLoaded stays false; on a read failure the store is closed if it was opened.
        RecordStore store = null;
        try {
            if (storeExists(settingsStore)) {
                store = RecordStore.openRecordStore(settingsStore, false);
                ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream dis = new DataInputStream(bais);
                currentLevel = dis.readInt();
                soundOn = dis.readInt();
                store.closeRecordStore();
                settingsLoaded = true;
            }
        } catch (Exception e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException ex) {
            }
            e.printStackTrace();
        }
    }

    /**
     * Writes the same two ints in the order loadSettings reads them, replacing the store so the
     * record again has id 1.
     */
    public final void saveSettings() {
        try {
            try {
                if (storeExists(settingsStore)) {
                    RecordStore.deleteRecordStore(settingsStore);
                }
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
            RecordStore store = RecordStore.openRecordStore(settingsStore, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream(20);
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(currentLevel);
            dos.writeInt(soundOn);
            byte[] data = baos.toByteArray();
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            settingsDirty = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // === Screen drawing utilities ===
    public final void clearBackground(Graphics g) {
        // Fills the screen and draws rules at y 18 and 20 under the title and at y 190 above the
        // softkey line.
        g.setColor(16707585);
        g.fillRect(0, 0, 176, 208);
        g.setColor(14294273);
        g.drawLine(0, 18, 176, 18);
        g.drawLine(0, 20, 176, 20);
        g.drawLine(0, 190, 176, 190);
    }

    /**
     * The colour value 102171 selects greenFont and any other value redFont; text is centred on x
     * 88 plus offsetX, at y 104 plus offsetY.
     */
    public final void drawTextAt(String text, int offsetX, int offsetY, Graphics g, int color) {
        if (color == 102171) {
            greenFont.setStyle(2, 0, 0);
            greenFont.drawStyled(text, g, 88 - (greenFont.measureWidth(text) >> 1) + offsetX, 104 + offsetY);
        } else {
            redFont.setStyle(2, 0, 0);
            redFont.drawStyled(text, g, 88 - (redFont.measureWidth(text) >> 1) + offsetX, 104 + offsetY);
        }
    }

    /**
     * Centred on x 88 at y 4, above the rule at y 18.
     */
    public final void drawTitle(String text, Graphics g) {
        greenFont.setStyle(2, 0, 0);
        greenFont.drawStyled(text, g, 88 - (greenFont.measureWidth(text) >> 1), 4);
    }

    /**
     * Centred at y 192, on the softkey line.
     */
    public final void drawFooter(String text, Graphics g) {
        greenFont.setStyle(2, 0, 0);
        greenFont.drawStyled(text, g, 88 - (greenFont.measureWidth(text) >> 1), 192);
    }

    // === Help screen ===
    private void drawHelp(Graphics g) {
        int y = 33;
        clearBackground(g);
        for (int i = helpPage * 9; i < (helpPage + 1) * 9; ++i) {
            if (i > 34) continue;
            switch (i) {
                case 18: {
                    greenFont.setStyle(0, 0, 0);
                    greenFont.drawText(helpText[i], g, 88 - (greenFont.measureWidth(helpText[i]) >> 1), y);
                    break;
                }
                case 20:
                case 22:
                case 24:
                case 26:
                case 28:
                case 30:
                case 32:
                case 34: {
                    greenFont.setStyle(0, 0, 0);
                    greenFont.drawText(helpText[i], g, 15, y);
                    break;
                }
                case 19:
                case 21:
                case 23:
                case 25:
                case 27:
                case 29:
                case 31:
                case 33: {
                    redFont.setStyle(0, 0, 0);
                    redFont.drawText(helpText[i], g, 15, y);
                    break;
                }
                default: {
                    redFont.setStyle(0, 0, 0);
                    redFont.drawText(helpText[i], g, 7, y);
                }
            }
            y += 17;
        }
        // The footer numbers pages from 1, out of the fixed 4.
        drawFooter("Стр. " + (helpPage + 1) + " из " + 4, g);
        drawTitle("Помощь", g);
        drawLeftSoftkey("Назад", g);
    }
}
