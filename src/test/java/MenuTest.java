/*
 * Tests the menus reached from the main menu, state 10: moving and wrapping the cursor, the keys
 * that choose an item, Results paging, the help pages, the About screen and the level list.
 * Leaving a screen with the left soft key returns to state 10, and several tests check that the
 * cursor stays on the item that opened the screen. Where the state alone cannot show a result, a
 * pixel of the last frame is read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest
{
    @Test
    public void mainMenuSkipsContinueWrapsAndChoosesWithFiveSelectOrRightSoftKey() throws Exception
    {
        Game.start();
        Game.menu(1);
        // Key 8 moves down but passes over item 2, so the cursor goes from 1 to 3. UP then goes
        // from 3 back to 1, and UP again wraps to the last item, 7.
        Game.tap('8');
        assertEquals(3, Game.intField("menuCursor"));
        Game.tap(Game.UP);
        assertEquals(1, Game.intField("menuCursor"));
        Game.tap(Game.UP);
        assertEquals(7, Game.intField("menuCursor"));
        Game.tap(Game.DOWN);
        assertEquals(1, Game.intField("menuCursor"));
        // Key 5 chooses like SELECT. Item 1 opens the level list, state 1.
        Game.tap('5');
        assertEquals(1, Game.intField("gameState"));
        Game.tap(Game.SOFT_LEFT);
        Game.menu(3);
        // SOFT_RIGHT also chooses. Item 3 opens the settings screen, state 3.
        Game.tap(Game.SOFT_RIGHT);
        assertEquals(3, Game.intField("gameState"));
        Game.tap(Game.SOFT_LEFT);
        Game.menu(4);
        Game.tap(Game.SELECT);
        assertEquals(4, Game.intField("gameState"));
        Game.tap(Game.SOFT_LEFT);
        assertEquals(10, Game.intField("gameState"));
    }

    @Test
    public void resultsPageThroughTheSixLevels() throws Exception
    {
        Game.start();
        // a name with a letter that the fonts have no glyph for
        HighScoreTest.table("HIGHSCORES_L1", new String[] { "Пётр", "", "", "", "" }, new int[] { 50, 1000000, 1000000, 1000000, 1000000 });
        Game.restart();
        Game.menu(4);
        Game.tap(Game.SELECT);
        assertEquals(1, Game.intField("resultLevel"));
        assertEquals(PlayTest.RED, Game.pixel(165, 56)); // its time, drawn after the name
        for (int level = 2; level <= 7; level++)
        {
            Game.tap(Game.SOFT_RIGHT);
            assertEquals(level == 7 ? 1 : level, Game.intField("resultLevel"));
        }
        Game.tap(Game.SOFT_LEFT);
        assertEquals(10, Game.intField("gameState"));
        assertEquals(4, Game.intField("menuCursor"));
    }

    @Test
    public void helpHasFourPages() throws Exception
    {
        Game.start();
        Game.menu(5);
        Game.tap(Game.SELECT);
        assertEquals(5, Game.intField("gameState"));
        // UP on the first page keeps the page at 0 instead of wrapping.
        Game.tap(Game.UP);
        assertEquals(0, Game.intField("helpPage"));
        // Four presses of 8 stop at page 3, the last page.
        for (int i = 0; i < 4; i++) Game.tap('8');
        assertEquals(3, Game.intField("helpPage"));
        Game.tap('2');
        assertEquals(2, Game.intField("helpPage"));
        Game.tap(Game.SOFT_LEFT);
        assertEquals(10, Game.intField("gameState"));
        assertEquals(5, Game.intField("menuCursor"));
    }

    @Test
    public void aboutAndBack() throws Exception
    {
        Game.start();
        Game.menu(6);
        Game.tap(Game.SELECT);
        assertEquals(6, Game.intField("gameState"));
        Game.tap(Game.SOFT_LEFT);
        assertEquals(10, Game.intField("gameState"));
        assertEquals(6, Game.intField("menuCursor"));
    }

    /** The width of the text drawn on the level list's line of level i. */
    static int lineWidth(int i)
    {
        // Level lines are 20 px apart, starting at y 45, and the sample row is 4 px down inside
        // the text. For level 2 that is 45 + 20 + 4 = 69. Any pixel not in the background colour
        // counts as text.
        int y = 45 + 20 * (i - 1) + 4, left = -1, right = -1;
        for (int x = 0; x < 176; x++)
            if (Game.pixel(x, y) != 0xfef001)
            {
                if (left < 0) left = x;
                right = x;
            }
        // A row with no text gives 0, since both edges stay at -1.
        return right - left;
    }

    @Test
    public void levelListWrapsAndOpensLevelNOnlyAfterLevelsOneToNMinusTwo() throws Exception
    {
        Game.start();
        HighScoreTest.table("HIGHSCORES_L1", new String[] { "A", "", "", "", "" }, new int[] { 50, 1000000, 1000000, 1000000, 1000000 });
        HighScoreTest.table("HIGHSCORES_L3", new String[] { "C", "", "", "", "" }, new int[] { 70, 1000000, 1000000, 1000000, 1000000 });
        // Level 2 has no table, so it counts as not completed, while levels 1 and 3 count as
        // completed.
        SpringyCanvas.deleteStore("HIGHSCORES_L2");
        Game.restart();
        Game.menu(1);
        Game.tap(Game.SELECT);
        assertEquals(1, Game.intField("gameState"));
        assertEquals(1, Game.intField("levelCursor"));
        // levels 1 and 3 read "- пройден", a longer line than level 2's
        assertTrue(lineWidth(1) > lineWidth(2) + 30);
        assertTrue(lineWidth(3) > lineWidth(2) + 30);
        // UP from level 1 wraps to 6, and DOWN from 6 wraps back to 1.
        Game.tap(Game.UP);
        assertEquals(6, Game.intField("levelCursor"));
        Game.tap(Game.DOWN);
        assertEquals(1, Game.intField("levelCursor"));
        // level 4 needs level 2, which is missing
        for (int i = 0; i < 3; i++) Game.tap(Game.DOWN);
        // Choosing level 4 is refused, and the list stays in state 1. No frame passes after the
        // release, so the message box's border is still drawn at the checked pixel. Ten frames
        // later only the background shows there.
        Game.tap(Game.SELECT, 0);
        assertEquals(1, Game.intField("gameState"));
        assertEquals(0x0b5afa, Game.pixel(8, 100)); // the box's border
        Game.frames(10);
        assertEquals(0xfef001, Game.pixel(8, 100));
        // level 3 needs level 1 only
        Game.tap(Game.UP);
        // Level 3 opens because level 1 is completed. State 12 is play.
        Game.tap(Game.SELECT);
        assertEquals(12, Game.intField("gameState"));
        assertEquals(3, Game.intField("currentLevel"));
    }
}
