/*
 * Wraps MMAPI players for audio resources and files each one in a static MIDI or sample list by
 * extension. An immediate sound starts at once through playNow, which deallocates every other
 * listed player first. A non-immediate MIDI sound is parked in the static pending slot, which
 * SoundStopper's loop takes under the class lock and starts.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer
{
    private boolean limited = false;
    
    private static long lastStartTime = 0;
    private static boolean throttled = false;
    
    private int minInterval = 0;
    private static int throttleInterval = 0;
    
    private Player player = null;
    private boolean midi;
    
    private boolean immediate;
    
    public static SoundPlayer pending = null;
    
    private static final Vector sampleList = new Vector();
    private static final Vector midiList = new Vector();

    public SoundPlayer() { }
    
    public SoundPlayer(String filename) { this(filename, false); }
    
    public SoundPlayer(String filename, boolean immediate)
    {
        InputStream i = getClass().getResourceAsStream(filename);
        try
        {
            // MIDI is the default, so a name ending in .amr or .mp3 is opened as a sample and any
            // other name is opened as MIDI.
            String type = "audio/midi";
            midi = true;
            
            if (filename.endsWith(".amr"))
            {
                type = "audio/amr";
                midi = false;
            }

            if (filename.endsWith(".mp3"))
            {
                type = "audio/mp3";
                midi = false;
            }
            
            // If creation fails, player stays null and play() returns early. If realize fails, the
            // player is kept but never added to a list, so the sweeps never deallocate it.
            player = Manager.createPlayer(i, type);
            player.realize();
            if (midi) midiList.addElement(this);
            else sampleList.addElement(this);
        }
        catch (Exception e) { }
        
        this.immediate = immediate;
    }
    
    public static final void resetAll()
    {
        // A zero interval lets the next play() through even while throttled is still true.
        throttleInterval = 0;
        pending = null;
        deallocateAll(midiList);
        deallocateAll(sampleList);
    }
    
    public final void play()
    {
        if (throttled)
        {
            // For example, with a 500 ms interval, a call 200 ms after the last limited start
            // returns here, but one 600 ms after it goes on.
            if (System.currentTimeMillis() - lastStartTime < throttleInterval)
                return;
        }
        
        if (SpringyCanvas.soundOn == 0) return;
        if (player == null) return;
        
        if (immediate) { playNow(); return; }
        
        if (midi)
        {
            // A newer MIDI request replaces one that has not started yet.
            synchronized (SoundPlayer.class) { pending = this; }
            return;
        }
    }
    
    private static final void deallocateAll(Vector v)
    {
        for (int i=0; i<v.size(); i++)
        {
            SoundPlayer sp = (SoundPlayer)v.elementAt(i);
            try { sp.player.deallocate(); } catch (Exception ex) { }
        }
    }
    
    /**
     * An immediate start clears the queue; then every other player in both lists is deallocated
     * before this one is rewound and started.
     */
    public final void playNow()
    {
        if (immediate) pending = null;
        
        // kill all midi and sample players!
        Vector kill = null;
        Vector keep = null;
        
        if (midi) { kill = midiList; keep = sampleList; }
        else { kill = sampleList; keep = midiList; }
        
        for (int i=0; i<kill.size(); i++)
        {
            SoundPlayer sp = null;
            if ((sp = (SoundPlayer)kill.elementAt(i)) != this)
                try { sp.player.deallocate(); } catch (Exception ex) { }
        }
        
        for (int i=0; i<keep.size(); i++)
        {
            SoundPlayer sp = (SoundPlayer)keep.elementAt(i);
            try { sp.player.deallocate(); } catch (Exception ex) { }
        }
        
        try { Thread.yield(); } catch (Exception ex) { }
        
        // Rewinding makes a replayed sound start from its beginning.
        try { player.setMediaTime(0); } catch (Exception ex) { }
        
        try
        {
            // Only a limited sound arms the throttle, and any other start disarms it.
            if (limited)
            {
                lastStartTime = System.currentTimeMillis();
                throttleInterval = minInterval;
                throttled = true;
            }
            else throttled = false;
            
            player.start();
        }
        catch (Exception ex) { }
    }
}
