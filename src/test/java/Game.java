import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEMutableImage;

import javax.microedition.rms.RecordStore;

/**
 * Runs the game in MicroEmulator's headless host (record stores in memory) and holds the painting
 * thread after every paint, so that a test moves the game on frame by frame and sends its keys
 * between two frames, as the device would.
 */
final class Game
{
    /**
     * Device key codes of the emulated phone; digit keys are sent as their characters, '0' to '9'.
     */
    static final int UP = -1, DOWN = -6, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    /**
     * Released by the painting thread after each paint and taken by the test, one permit a frame.
     */
    private static final Semaphore painted = new Semaphore(0);
    /**
     * Released by the test for each frame it grants; the painting thread waits on it after every
     * paint.
     */
    private static final Semaphore allowed = new Semaphore(0);
    static SpringyCanvas canvas;
    private static MutableImage screen;

    /** Starts the MIDlet, MicroEmulator's options before its name, and returns at its first paint. */
    static SpringyCanvas launch(String... options) throws Exception
    {
        String[] args = new String[options.length + 4];
        System.arraycopy(options, 0, args, 0, options.length);
        // The system class loader, so that SpringyCanvas here is the class the MIDlet runs, and
        // its statics are the game's own.
        System.arraycopy(new String[] { "--usesystemclassloader", "--device", "device/springy.xml", "Midlet" }, 0, args, options.length, 4);
        Headless.main(args);
        // The emulator context is private to Common, so it is read by reflection to reach the
        // display component.
        Field common = Common.class.getDeclaredField("instance");
        common.setAccessible(true);
        Field context = Common.class.getDeclaredField("emulatorContext");
        context.setAccessible(true);
        DisplayComponent display = ((EmulatorContext) context.get(common.get(null))).getDisplayComponent();
        display.addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image)
            {
                screen = image;
                painted.release();
                // Holds the painting thread here until frames() grants the next frame, so the game
                // never runs ahead of the test.
                allowed.acquireUninterruptibly();
            }
        });
        canvas = SpringyCanvas.getInstance();
        // Returns with the first frame painted and the game held before the second.
        painted.acquire();
        return canvas;
    }

    /**
     * Starts the MIDlet, once per test run, with its clock moved past logo and splash, and waits
     * for the main menu.
     */
    static synchronized SpringyCanvas start(String... options) throws Exception
    {
        // The emulator is launched once per JVM, so later tests share its game and record stores
        // and must first bring the game to a known state.
        if (canvas != null) return canvas;
        launch(options);
        skipIntro();
        return canvas;
    }

    /** A new start of the game in the same emulator, so over the same record stores. */
    static void restart() throws Exception
    {
        // Clearing the static instance makes getInstance build a new canvas, which reads the
        // record stores again.
        Field instance = SpringyCanvas.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Midlet.getInstance().startApp();
        canvas = SpringyCanvas.getInstance();
        // One frame so the new canvas has painted before its clock is moved.
        frames(1);
        skipIntro();
    }

    private static void skipIntro() throws Exception
    {
        Field start = SpringyCanvas.class.getDeclaredField("startSeconds");
        start.setAccessible(true);
        // startSeconds counts seconds: 7 back puts the clock past logo and splash, which StartTest
        // sees end 6 to 8 s after launch.
        start.setLong(null, start.getLong(null) - 7);
        until(10);
    }

    /** Lets the game paint n more frames. */
    static void frames(int n) throws InterruptedException
    {
        for (int i = 0; i < n; i++)
        {
            allowed.release();
            // Ten seconds without a paint fails the test instead of hanging it.
            if (!painted.tryAcquire(10, TimeUnit.SECONDS)) throw new AssertionError("no paint");
        }
    }

    /** Paints frames until the game is in the given state, then one more, for at most ten seconds. */
    static void until(int gameState) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (intField("gameState") != gameState)
        {
            if (System.currentTimeMillis() > end) throw new AssertionError("state " + intField("gameState"));
            frames(1);
            // A short sleep lets the game's wall-clock timers move on between frames.
            Thread.sleep(5);
        }
        // One more frame, so the new state has painted before a test reads its pixels.
        frames(1);
    }

    /** Paints a frame every 20 ms until the given wall-clock time has passed. */
    static void pass(long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end)
        {
            frames(1);
            // 20 ms a frame keeps about the game's 20 frames a second, so wall-clock time and
            // frame count agree.
            Thread.sleep(20);
        }
    }

    /** A key held for one frame, then the game left to run the given frames. */
    static void tap(int keyCode, int after) throws InterruptedException
    {
        hold(keyCode, 1, after);
    }

    static void tap(int keyCode) throws InterruptedException
    {
        hold(keyCode, 1, 2);
    }

    static void hold(int keyCode, int frames, int after) throws InterruptedException
    {
        // The key is down for the given number of frames, then released between two frames.
        canvas.keyPressed(keyCode);
        frames(frames);
        canvas.keyReleased(keyCode);
        frames(after);
    }

    /**
     * Plays digit keys as written: "6" taps 6 and waits 12 frames, "6x40" waits 40 instead,
     * "6h22" holds 6 for 22 frames, "w38" waits 38 frames.
     */
    static void play(String keys) throws InterruptedException
    {
        for (String k : keys.trim().split(" +"))
        {
            // Only one of 'x' and 'h' occurs, the other index is -1: "6x40" gives split 1 and n
            // 40; with neither, n stays 12.
            int split = Math.max(k.indexOf('x'), k.indexOf('h'));
            int n = split < 0 ? 12 : Integer.parseInt(k.substring(split + 1));
            if (k.charAt(0) == 'w') frames(Integer.parseInt(k.substring(1)));
            else if (k.indexOf('h') > 0) hold('0' + k.charAt(0) - '0', n, 12);
            else tap('0' + k.charAt(0) - '0', n);
        }
    }

    /** Moves the menu cursor down to the given item. */
    static void menu(int item) throws Exception
    {
        for (int i = 0; intField("menuCursor") != item; i++)
        {
            // Eight taps are more than a full round of the menu, so the item is not there.
            if (i == 8) throw new AssertionError("no menu item " + item);
            tap(DOWN);
        }
    }

    /** Waits for the name entry and for its 1.5 s time message to pass, after which it takes keys. */
    static void nameEntry() throws Exception
    {
        until(13);
        while (flag("ignoreKeys")) pass(50);
    }

    /** From a menu, a level in play or its end: New game, then the level in the list. */
    static void newGame(int level) throws Exception
    {
        // From the name entry, SELECT confirms the name and leads on to the Results.
        if (intField("gameState") == 13)
        {
            nameEntry();
            tap(SELECT);
        }
        // 10 is the main menu and 11 the pause menu; from play or a level's end the left soft key
        // leads to one of them.
        if (intField("gameState") != 10 && intField("gameState") != 11) tap(SOFT_LEFT);
        menu(1);
        tap(SELECT);
        for (int i = 0; intField("levelCursor") != level; i++)
        {
            // Six taps go round the whole level list.
            if (i == 6) throw new AssertionError("no level list, state " + intField("gameState") + " paused " + flag("pausedFlag"));
            tap(DOWN);
        }
        // Only one frame after the choice, so a test sees the level at its start.
        tap(SELECT, 1);
    }

    /** The colour of a pixel on the phone's screen after the last frame. */
    static int pixel(int x, int y)
    {
        // The mask drops alpha, so colours compare as 0xRRGGBB.
        return ((BufferedImage) ((J2SEMutableImage) screen).getImage()).getRGB(x, y) & 0xffffff;
    }

    /** Replaces a record store with one record written by the given writer. */
    static void writeStore(String name, Record record) throws Exception
    {
        // A missing store is not an error here; the new store then holds one record, whose ID in a
        // fresh store is 1, as readStore expects.
        try { RecordStore.deleteRecordStore(name); } catch (Exception none) { }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        record.write(new DataOutputStream(bytes));
        RecordStore store = RecordStore.openRecordStore(name, true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }

    static DataInputStream readStore(String name) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    interface Record
    {
        void write(DataOutputStream out) throws Exception;
    }

    static Object field(String name) throws Exception
    {
        Field f = SpringyCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    static int intField(String name) throws Exception
    {
        return ((Number) field(name)).intValue();
    }

    static boolean flag(String name) throws Exception
    {
        return ((Boolean) field(name)).booleanValue();
    }

    /** The player's level column. */
    static int column() throws Exception
    {
        // offsetX is shifted down by 4, so 16 of it make one column: scrollColumn 2 and offsetX 48
        // give column 5.
        return intField("scrollColumn") + (intField("offsetX") >> 4);
    }
}
