/*
 * Tests play on levels 1 and 2. It checks a level's starting state, the running clock and its
 * colour in the top bar, the view scrolling as the player walks right, and a roll started by key
 * 9.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest
{
    /** The flat colours of the placeholder fonts. */
    static final int GREEN = 0x009600, RED = 0xbe1414;

    @Test
    public void aLevelLoadsWithItsClockAndTopBarAndTheViewScrolls() throws Exception
    {
        Game.start();
        Game.newGame(1);
        assertEquals(12, Game.intField("gameState"));
        // Level 1 starts the player at column 1, with 3 apples, no bonuses and two bonuses to
        // collect.
        assertEquals(1, Game.column());
        assertEquals(3, Game.intField("applesEaten"));
        assertEquals(0, Game.intField("bonusCount"));
        assertEquals(2, Game.intField("targetCount"));
        assertEquals(0, Game.intField("elapsedDisplay"));
        Game.pass(1100);
        assertTrue(Game.intField("elapsedDisplay") >= 1);
        assertEquals(GREEN, Game.pixel(25, 8)); // the clock in the top bar
        // Eleven steps take the player from column 1 to 12, collecting one bonus on the way. The
        // view must have scrolled.
        Game.play("6 6 6 6 6 6 6 6 6 6 6");
        assertEquals(12, Game.column());
        assertTrue(Game.intField("scrollColumn") > 0);
        assertEquals(1, Game.intField("bonusCount"));
    }

    @Test
    public void aRollStopsAtTheNextNine() throws Exception
    {
        Game.start();
        Game.newGame(2);
        Game.play("6 6 6 3 6 3 6 6");
        assertEquals(9, Game.column());
        // Key 9 pressed twice from column 9 leaves the player in state 2, somewhere between
        // columns 10 and 14.
        Game.play("9x8 9x12");
        assertEquals(2, Game.intField("playerState"));
        assertTrue(Game.column() > 9 && Game.column() < 15);
    }
}
