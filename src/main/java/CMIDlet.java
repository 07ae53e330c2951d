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
        if (GameScreen.instance == null) 
		{
			instance = this;
	        GameScreen.instance = new GameScreen();
	        new Thread(GameScreen.instance).start();
	        Display.getDisplay(instance).setCurrent(GameScreen.instance);
        } 
		else
		{
       	    GameScreen.instance.resume(); 
       	}
	}

	public void pauseApp()
	{
     	GameScreen.pause();
	}

	public void destroyApp(boolean unconditional)  throws MIDletStateChangeException
	{
		if (!unconditional)
		{
	        throw new MIDletStateChangeException();
	    }
    
     	GameScreen.accessSaveStore(true);
	  	Display.getDisplay(this).setCurrent(null);
        GameScreen.started = false;
		notifyDestroyed();
	}
}
