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
        Game.tap('6', 12);
        Game.tap('6', 0);
        while (Game.intField("bonusCount") == 0) Game.frames(1);
        int last = row;
        for (int frame = 0; frame < 5; frame++)
        {
            Game.frames(1);
            int top = topOfBonus(40);
            assertTrue("frame " + frame + ": " + top, top >= 0 && top < last);
            last = top;
        }
        Game.frames(45);
        assertEquals(-1, topOfBonus(40));
    }
}
