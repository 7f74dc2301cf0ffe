/*
 * Tests the per-level top-five tables. A finished level's time is ranked, named at the name entry,
 * written to its HIGHSCORES_L store and read back after a restart. Tables are seeded by writing
 * the store's record layout directly. The in-memory arrays highScoreNames and highScoreTimes are
 * read by reflection, indexed first by level minus one and then by rank.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

public class HighScoreTest
{
    /** A table in the layout saveHighScores writes: five pairs of UTF name and int time. */
    static void table(String store, String[] names, int[] times) throws Exception
    {
        Game.writeStore(store, out -> {
            // Exactly five pairs are written, so the names and times arrays must each hold at
            // least five entries.
            for (int i = 0; i < 5; i++)
            {
                out.writeUTF(names[i]);
                out.writeInt(times[i]);
            }
        });
    }

    static String[][] names() throws Exception { return (String[][]) Game.field("highScoreNames"); }

    static int[][] times() throws Exception { return (int[][]) Game.field("highScoreTimes"); }

    /** Plays level 1 to its exit and waits for the name entry. */
    static void finishLevel1() throws Exception
    {
        Game.newGame(1);
        Game.play(LevelsTest.RUNS[0]);
        Game.nameEntry();
    }

    @Test
    public void aTopFiveTimeIsNamedSavedAndLoadedAtTheNextStart() throws Exception
    {
        Game.start();
        SpringyCanvas.deleteStore("HIGHSCORES_L1");
        Game.restart();
        finishLevel1();
        // Two presses of key 2 leave a pending B. Key 3 commits the B and starts a D, and the 600
        // ms wait then commits the D, so the name is BD.
        Game.play("2x1 2x1 3");
        Game.pass(600);
        Game.tap(Game.SELECT);
        // SELECT ends the name entry and shows Results, state 4. Rank 0 means the time took the
        // top of the table that was just emptied.
        assertEquals(4, Game.intField("gameState"));
        assertEquals(0, Game.intField("newScoreRank"));
        int time = times()[0][0];
        Game.tap(Game.SOFT_LEFT);
        assertEquals(10, Game.intField("gameState"));
        // Once the main menu is back, the store already holds the new entry, followed by an empty
        // slot: an empty name with time 1000000.
        DataInputStream saved = Game.readStore("HIGHSCORES_L1");
        assertEquals("BD", saved.readUTF());
        assertEquals(time, saved.readInt());
        assertEquals("", saved.readUTF());
        assertEquals(1000000, saved.readInt());

        // Clearing the top entry in memory shows that the values seen after the restart come from
        // the store, not from the arrays left over.
        names()[0][0] = "";
        times()[0][0] = 1000000;
        Game.restart();
        assertEquals("BD", names()[0][0]);
        assertEquals(time, times()[0][0]);
        // level 1 now counts as completed, so level 3 opens
        Game.newGame(3);
        assertEquals(12, Game.intField("gameState"));
    }

    @Test
    public void aNewTimeIsInsertedInOrderAndTheSlowestDropped() throws Exception
    {
        Game.start();
        // Two times of 0 share the top, so a new time below 100 is placed at rank 2, after both. C
        // and D move down and E's 300 is dropped. SELECT at once leaves the new name empty, hence
        // the double space below.
        table("HIGHSCORES_L1", new String[] { "A", "B", "C", "D", "E" }, new int[] { 0, 0, 100, 200, 300 });
        Game.restart();
        finishLevel1();
        Game.tap(Game.SELECT);
        assertEquals(2, Game.intField("newScoreRank"));
        assertEquals("A B  C D", names()[0][0] + " " + names()[0][1] + " " + names()[0][2] + " " + names()[0][3] + " " + names()[0][4]);
        assertEquals(100, times()[0][3]);
        assertEquals(200, times()[0][4]);
    }

    @Test
    public void aLevelsTableIsReadWhenAnEarlierLevelHasNone() throws Exception
    {
        Game.start();
        table("HIGHSCORES_L2", new String[] { "BOB", "", "", "", "" }, new int[] { 42, 1000000, 1000000, 1000000, 1000000 });
        Game.restart();
        // Results opens even though level 1 has no table. SOFT_RIGHT then pages to level 2, whose
        // seeded entry must have been loaded.
        Game.menu(4);
        Game.tap(Game.SELECT);
        assertEquals(4, Game.intField("gameState"));
        Game.tap(Game.SOFT_RIGHT);
        assertEquals(2, Game.intField("resultLevel"));
        assertEquals("BOB", names()[1][0]);
        assertEquals(42, times()[1][0]);
    }
}
