/*
 * Entry point of the MIDlet: the constructor stores the running instance in a static field for
 * global lookup, startApp shows the shared SpringyCanvas, and quit shuts the application down
 * through destroyApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Midlet extends MIDlet
{
    public static Midlet instance = null;
    private static Display display = null;
    
    public Midlet() { instance = this; }
    
    public static final Midlet getInstance() { return instance; }
    
    public final void startApp() throws MIDletStateChangeException
    {
    	// set screen to canvas
    	display = Display.getDisplay(this);
    	// A failure while fetching or showing the canvas is printed and swallowed, so startApp
    	// never throws and the previous screen stays current.
    	try { display.setCurrent(SpringyCanvas.getInstance()); }
    	catch (Exception e) { e.printStackTrace(); }
   	}
   	
   	public final void pauseApp() { this.notifyPaused(); }
   	
   	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException { this.notifyDestroyed(); }
   	
    public final void quit()
    { 
	    try
	    { 
	    	destroyApp(true);
	    	notifyDestroyed();
    	}
    	catch (Exception ex) { ex.printStackTrace(); }
    }
}
