/*
 * Creates the GameScreen on first start, runs it on its own thread and shows it; later starts
 * resume that same screen. Pausing and destruction go through GameScreen statics, and destruction
 * saves first.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class CMIDlet extends MIDlet 
{
    public static CMIDlet instance;
    
	public CMIDlet()
	{
        super();
	}

	public void startApp()
    {
        if (GameScreen._this == null) 
		{
			instance = this;
	        GameScreen._this = new GameScreen();
	        new Thread(GameScreen._this).start();
	        Display.getDisplay(instance).setCurrent(GameScreen._this);
        } 
		else
		{
       	    GameScreen._this.resume(); 
       	}
	}

	public void pauseApp()
	{
     	GameScreen.pause();
	}

	public void destroyApp(boolean unconditional)  throws MIDletStateChangeException
	{
		// Refusing a conditional destroy keeps the MIDlet alive, so the save below runs only on
		// unconditional exit.
		if (!unconditional)
		{
	        throw new MIDletStateChangeException();
	    }
    
     	GameScreen.accessSaveStore(true);
	  	Display.getDisplay(this).setCurrent(null);
        GameScreen._started = false;
		notifyDestroyed();
	}
}
