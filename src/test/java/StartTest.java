/*
 * Times the start sequence from launch. The logo, state 8, must give way to the splash, state 9,
 * between 2 and 4 s after launch. The main menu, state 10, must follow between 6 and 8 s, and each
 * screen is checked by one pixel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
    @Test
    public void logoThenSplashThenTheMainMenu() throws Exception
    {
        long start = System.currentTimeMillis();
        // Game.launch is used here, not Game.start, so the clock is not moved past the logo and
        // splash.
        Game.launch();
        Game.frames(1);
        assertEquals(8, Game.intField("gameState"));
        assertEquals(0x283c8c, Game.pixel(88, 104)); // the logo
        Game.until(9);
        long logo = System.currentTimeMillis() - start;
        assertTrue("logo for " + logo + " ms", logo >= 2000 && logo < 4000);
        assertEquals(0x5a8cc8, Game.pixel(88, 104)); // the splash
        Game.until(10);
        long splash = System.currentTimeMillis() - start;
        assertTrue("splash until " + splash + " ms", splash >= 6000 && splash < 8000);
        assertEquals(0xfef001, Game.pixel(4, 30)); // the menu's background
        assertEquals(1, Game.intField("menuCursor"));
    }
}
