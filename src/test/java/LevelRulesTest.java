/*
 * Tests the level rules: bonuses that float away once collected, hazards that cost an apple and
 * push the player back, the game ending at zero apples, an exit that opens only after every bonus
 * is in, and a freeze bonus that stops the clock. Some checks read the canvas's fields by
 * reflection. Others read pixels of the last painted frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelRulesTest
{
    /** The flat colour of the placeholder bonus sheet. */
    static final int BONUS = 0xdcc800;

    /** The topmost y at which screen column x shows the bonus sheet, or -1. */
    static int topOfBonus(int x)
    {
        // The scan goes from y 0 downward, so it finds the highest bonus pixel. A rising bonus
        // therefore returns a smaller value each frame.
        for (int y = 0; y < 208; y++)
            if (Game.pixel(x, y) == BONUS) return y;
        return -1;
    }

    @Test
    public void aCollectedType2BonusFloatsUpFromItsRowUntilItLeavesTheScreen() throws Exception
    {
        Game.start();
        Game.newGame(2);
        int row = 160; // screen y of the bonus two cells right of the start
        assertEquals(row, topOfBonus(40));
        // Two steps right reach the bonus. The second tap lets no frame pass after the release, so
        // the loop below sees the collection on the first frame it comes.
        Game.tap('6', 12);
        Game.tap('6', 0);
        while (Game.intField("bonusCount") == 0) Game.frames(1);
        int last = row;
        // For five frames in a row, the bonus's top edge must be on screen and higher than it was
        // the frame before.
        for (int frame = 0; frame < 5; frame++)
        {
            Game.frames(1);
            int top = topOfBonus(40);
            assertTrue("frame " + frame + ": " + top, top >= 0 && top < last);
            last = top;
        }
        // After 45 more frames, no bonus pixel is left in screen column 40.
        Game.frames(45);
        assertEquals(-1, topOfBonus(40));
    }

    @Test
    public void aHazardTakesAnAppleAndSendsThePlayerBack() throws Exception
    {
        Game.start();
        Game.newGame(2);
        // Three steps take the player to column 3. The fourth step, given 30 frames, meets a
        // hazard, which takes one of the three apples and returns the player to column 3.
        Game.play("6 6 6");
        assertEquals(3, Game.column());
        Game.play("6x30");
        assertEquals(3, Game.column());
        assertEquals(2, Game.intField("applesEaten"));
        assertEquals(false, Game.flag("levelDone"));
    }

    @Test
    public void losingTheLastAppleEndsTheGameAndTheLeftSoftKeyLeavesIt() throws Exception
    {
        Game.start();
        Game.newGame(2);
        // Each of the three hazard steps takes one apple, so the count goes from 3 to 0.
        Game.play("6 6 6 6x30 6x30 6x30");
        assertEquals(0, Game.intField("applesEaten"));
        assertTrue(Game.flag("levelDone")); // with no apples: "Игра окончена! Вы проиграли!"
        // With the game over, another 6 no longer moves the player from column 3.
        Game.play("6");
        assertEquals(3, Game.column());
        Game.tap(Game.SOFT_LEFT);
        assertEquals(10, Game.intField("gameState"));
    }

    @Test
    public void theExitRefusesUntilEveryBonusIsCollected() throws Exception
    {
        Game.start();
        Game.newGame(1);
        // Twelve steps right reach the exit at column 13 with only one of the level's two bonuses.
        Game.play("6 6 6 6 6 6 6 6 6 6 6 6");
        assertEquals(13, Game.column());
        assertEquals(1, Game.intField("bonusCount"));
        assertTrue(Game.flag("blockedFlag")); // "Сначала Вам нужно собрать все яблоки!"
        assertEquals(false, Game.flag("levelDone"));
        // Five steps back, key 2, then five steps right collect the second bonus and come back to
        // the exit, which now finishes the level.
        Game.play("4 4 4 4 4 2 6 6 6 6 6");
        assertEquals(2, Game.intField("bonusCount"));
        assertTrue(Game.flag("levelDone"));
        Game.until(13);
    }

    @Test
    public void theFreezeBonusStopsTheClockForAHundredFrames() throws Exception
    {
        Game.start();
        Game.newGame(1);
        Game.play("6 6 6 6 6 6 6 6");
        // Only one frame passes after the release, so the loop below catches the first frame of
        // the freeze.
        Game.play("6x1");
        while (!Game.flag("bonusActive")) Game.frames(1);
        int frozen = Game.intField("elapsedDisplay");
        // 2.5 s of wall-clock time pass with the freeze on, and the shown seconds must not move.
        Thread.sleep(2500);
        Game.frames(1);
        assertEquals(frozen, Game.intField("elapsedDisplay"));
        assertEquals(PlayTest.RED, Game.pixel(25, 8)); // the clock is drawn red
        // After 100 frames the freeze is over. The clock may have gained at most one second since
        // it froze.
        Game.frames(100);
        assertEquals(false, Game.flag("bonusActive"));
        assertTrue(Game.intField("elapsedDisplay") - frozen <= 1);
    }
}
