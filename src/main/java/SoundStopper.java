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
            SoundPlayer next;
            synchronized (SoundPlayer.class)
            {
                // Takes the shared static slot under the lock that play() queues under, so a reset
                // can't empty it between the check and the call, and a sound queued while this one
                // starts stays queued.
                next = SoundPlayer.pending;
                SoundPlayer.pending = null;
            }
            if (next != null)
            {
                next.playNow();
            }
            Thread.yield();
        }
    }
}
