import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelsTest
{
    /** Key sequences that play each level from its start to its exit, and the apples left then. */
    static final String[] RUNS = {
        "4 6 6 6 6 6 6 6 6 2 6 6 6 6 6",
        "6 6 6 6x30 3 6 3 6 6 9x40 6 6 6x70 6 2 6",
        "6 6 6 3 6x30 6 6 6 6h22 1 7x40 4h12 4 2 4",
        "6 6x40 6 6x30 3 6 6 6x30 3 6 3 3 1 4x40 2 4 4x40 4 4",
        "4 4 6 6 6 6 6x30 6 6h14 6 2 w16 6x40 w8 6x30 6 6 6 6 6 2 6 6 6",
        "4 6 6 6x40 4 4 2 6 6 6 6x40 6x40 6 6" };
    /**
     * Applees left at each level's exit, in level order, checked against applesEaten.
     */
    static final int[] APPLES_LEFT = { 4, 2, 2, 3, 3, 3 };

    @Test
    public void everyLevelIsFinishedAtItsExitWithAllBonuses() throws Exception
    {
        Game.start();
        for (int level = 1; level <= 6; level++)
        {
            Game.newGame(level);
            assertEquals(12, Game.intField("gameState"));
            Game.play(RUNS[level - 1]);
            assertTrue("level " + level, Game.flag("levelDone"));
            // The level ends only with every bonus collected.
            assertEquals("level " + level, Game.intField("targetCount"), Game.intField("bonusCount"));
            assertEquals("level " + level, APPLES_LEFT[level - 1], Game.intField("applesEaten"));
            // the first time of a level always makes its top five: name entry, Results, main menu
            Game.nameEntry();
            Game.tap(Game.SELECT);
            assertEquals(4, Game.intField("gameState"));
            Game.tap(Game.SOFT_LEFT);
            assertEquals(10, Game.intField("gameState"));
        }
    }
}
