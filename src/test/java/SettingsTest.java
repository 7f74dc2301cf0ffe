/*
 * Tests the SETTINGS store, which holds two ints: first the level and then the sound flag. The
 * store is written when the settings screen is left and read when the game starts again.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

public class SettingsTest
{
    @Test
    public void theSoundSettingIsSavedWithTheCurrentLevelAndReadAtTheNextStart() throws Exception
    {
        Game.start();
        Game.menu(3);
        Game.tap(Game.SELECT);
        assertEquals(3, Game.intField("gameState"));
        assertEquals(1, SpringyCanvas.soundOn);
        // SELECT on the settings screen switches sound from 1 to 0.
        Game.tap(Game.SELECT);
        assertEquals(0, SpringyCanvas.soundOn);
        Game.tap(Game.SOFT_LEFT);
        assertEquals(10, Game.intField("gameState"));
        DataInputStream saved = Game.readStore("SETTINGS");
        assertEquals(1, saved.readInt());
        assertEquals(0, saved.readInt());

        // This writes level 2 with sound on. After the restart, sound is on again and the level
        // list opens with its cursor on 2.
        Game.writeStore("SETTINGS", out -> {
            out.writeInt(2);
            out.writeInt(1);
        });
        Game.restart();
        assertEquals(1, SpringyCanvas.soundOn);
        Game.menu(1);
        Game.tap(Game.SELECT);
        assertEquals(2, Game.intField("levelCursor"));
    }
}
