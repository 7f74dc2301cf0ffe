/**
 * Background loop that plays whatever MIDI sound play() queued, so the caller's thread never
 * blocks on starting a player.
 */
public final class SoundStopper implements Runnable
{
    public final void run()
    {
        while (true)
        {
            synchronized (this)
            {
                // Reads and clears the shared static slot; the lock is on this object only, not on
                // SoundPlayer.
                if (SoundPlayer.pending != null)
                {
                    SoundPlayer.pending.playNow();
                    SoundPlayer.pending = null;
                }
                Thread.yield();
            }
        }
    }
}
