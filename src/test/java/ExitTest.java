/*
 * Checks that choosing the game's Exit item ends both the MIDlet and the emulator. The test starts
 * this class's main in a separate headless JVM, sends its output to a log file, and expects that
 * JVM to end within a minute with status 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ExitTest
{
    /** Run in a JVM of its own: the game started with --quit, then its Exit item chosen. */
    public static void main(String[] args) throws Exception
    {
        Game.start("--quit");
        // Item 7 is the last main-menu item. Game.menu moves the cursor down to it, and Game.tap
        // then chooses it with SELECT.
        Game.menu(7);
        Game.tap(Game.SELECT);
        Thread.sleep(10000);
        // This line runs only if the Exit item left the JVM running for ten seconds. Status 3 then
        // fails the exitValue check in the test.
        System.exit(3);
    }

    @Test
    public void theExitItemQuitsTheMidletAndTheEmulator() throws Exception
    {
        Process emulator = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), "ExitTest").redirectErrorStream(true)
                .redirectOutput(new File("target/exit-test.log")).start();
        assertTrue(emulator.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, emulator.exitValue());
    }
}
