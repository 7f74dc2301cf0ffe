/*
 * Checks that the two sound resources parse as MIDI sequences of positive length. It also checks
 * that, with sound on, play still collects a bonus and the player keeps moving.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.sound.midi.MidiSystem;

import org.junit.Test;

public class SoundTest
{
    @Test
    public void theSoundsAreMidiAndThePlayGoesOnWhereNoPlayerOpens() throws Exception
    {
        for (String name : new String[] { "/main1.mid", "/apple1.mid" })
            assertTrue(name, MidiSystem.getSequence(SpringyCanvas.class.getResourceAsStream(name)).getTickLength() > 0);
        Game.start();
        assertEquals(1, SpringyCanvas.soundOn);
        Game.newGame(1);
        Game.play("6 6");
        assertEquals(1, Game.intField("bonusCount"));
        Game.play("6");
        assertEquals(4, Game.column());
    }
}
