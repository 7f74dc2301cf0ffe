import org.microemu.app.Main;
import org.microemu.device.ui.EventDispatcher;

/**
 * Starts the game in MicroEmulator's window, capped at a phone's 20 frames a second because the
 * game counts its time in frames.
 */
public final class Launcher
{
    public static void main(String[] args)
    {
        // Set before the emulator starts, so its dispatcher paces the game from the first frame.
        EventDispatcher.maxFps = 20;
        Main.main(new String[] { "--device", "device/springy.xml", "--quit", "Midlet" });
    }
}
