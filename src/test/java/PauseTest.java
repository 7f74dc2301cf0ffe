/*
 * Tests that time spent paused is kept off the level clock, elapsedDisplay. The pause can come
 * from the pause menu, from four seconds without a paint, or during a freeze bonus. Each check
 * lets the clock gain at most one second across the pause.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest
{
    @Test
    public void thePauseMenuContinuesWithThePausedTimeLeftOffTheClock() throws Exception
    {
        Game.start();
        Game.newGame(1);
        Game.pass(1100);
        int before = Game.intField("elapsedDisplay");
        // In play, SOFT_LEFT opens the pause menu, state 11, with the cursor on item 2.
        Game.tap(Game.SOFT_LEFT);
        assertEquals(11, Game.intField("gameState"));
        assertEquals(2, Game.intField("menuCursor"));
        Game.pass(2200);
        // SELECT on that item goes back to play, state 12, after 2.2 s spent paused.
        Game.tap(Game.SELECT);
        assertEquals(12, Game.intField("gameState"));
        assertTrue(Game.intField("elapsedDisplay") - before <= 1);
    }

    @Test
    public void fourSecondsWithoutAPaintPauseThePlayUntilAnyKey() throws Exception
    {
        Game.start();
        Game.newGame(1);
        Game.frames(2);
        int before = Game.intField("elapsedDisplay");
        // No frame is let through for 4.5 s. The next frame is then drawn paused, with the word
        // shown in red.
        Thread.sleep(4500);
        Game.frames(1);
        assertTrue(Game.flag("pausedFlag"));
        assertEquals(PlayTest.RED, Game.pixel(72, 103)); // "Пауза"
        Game.play("6");
        assertEquals(false, Game.flag("pausedFlag"));
        assertEquals(1, Game.column()); // the key only resumed
        assertTrue(Game.intField("elapsedDisplay") - before <= 1);
    }

    @Test
    public void aPauseDuringTheFreezeBonusIsLeftOffTheClockOnce() throws Exception
    {
        Game.start();
        // The two passes run each kind of pause in turn, each in a new game of level 1.
        for (int autoPause = 0; autoPause < 2; autoPause++)
        {
            Game.newGame(1);
            Game.play("6 6 6 6 6 6 6 6 6x1");
            while (!Game.flag("bonusActive")) Game.frames(1);
            int frozen = Game.intField("elapsedDisplay");
            if (autoPause == 0)
            {
                // the pause menu, continued before the freeze ends
                Game.tap(Game.SOFT_LEFT);
                Game.pass(2200);
                // The 100 frames let after the continue give the rest of the freeze time to end.
                Game.tap(Game.SELECT, 100);
            }
            else
            {
                // an auto-pause in which the freeze ends
                Thread.sleep(4500);
                // 101 frames let the whole 100-frame freeze run out while the play is still
                // paused.
                Game.frames(101);
                assertTrue(Game.flag("pausedFlag"));
                Game.tap('6');
            }
            assertEquals(false, Game.flag("bonusActive"));
            int after = Game.intField("elapsedDisplay");
            assertTrue(frozen + " then " + after, after >= frozen && after - frozen <= 1);
        }
    }
}
