import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NameEntryTest
{
    static String name() throws Exception { return Game.field("playerName").toString(); }

    /** The name as the entry box shows it: the letters so far and the pending one. */
    static String shown() throws Exception { return Game.field("nameBuffer").toString(); }

    @Test
    public void multiTapLettersCommitDeleteAndStopAtEight() throws Exception
    {
        Game.start();
        HighScoreTest.finishLevel1();
        // One frame between taps keeps them on the same letter: three presses of 2 give C.
        Game.play("2x1 2x1 2x1");
        assertEquals("C", shown());
        Game.play("2x1");
        // A fourth press wraps to the key's first letter.
        assertEquals("A", shown());
        // another digit commits the pending letter
        Game.play("3x1");
        assertEquals("A", name());
        assertEquals("AD", shown());
        // key 1 has no letters: it commits the pending one and adds nothing
        Game.play("1x1");
        assertEquals("AD", name());
        assertEquals(-1, Game.intField("pendingKey"));
        Game.play("3x1");
        assertEquals("ADD", shown());
        // 0 has one character, a space, and commits at once, also after a pending letter
        Game.play("0x1 0x1");
        assertEquals("ADD  ", name());
        assertEquals(-1, Game.intField("pendingKey"));
        Game.tap(Game.SOFT_LEFT);
        assertEquals("ADD ", name());
        for (int i = 0; i < 4; i++) Game.tap(Game.SOFT_LEFT);
        assertEquals("", name());
        // Ten letters typed; the name stops at eight.
        Game.play("2x1 3x1 2x1 3x1 2x1 3x1 2x1 3x1 2x1 3x1");
        // The wait lets the last pending letter commit by itself.
        Game.pass(600);
        assertEquals("ADADADAD", name());
    }
}
