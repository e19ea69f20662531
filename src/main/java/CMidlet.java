import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMidlet extends MIDlet {
	
	static CMidlet instance;
	private GameCanvas canvas;
    
    public CMidlet()
    {
		// Only the first instance builds and shows the canvas; the static field then lets exit
		// reach this midlet.
		if (instance == null) {
	    	instance = this;
	    	canvas = new GameCanvas();
	    	Display.getDisplay(this).setCurrent(canvas);
	    	// The canvas is a Runnable and runs on its own thread.
	    	new Thread(canvas).start();
		}
    }
	
	protected void startApp()
	{
		// resumes the game: MicroEmulator calls only startApp when its window is restored
		canvas.showNotify();
	}

	protected void pauseApp()
	{
		canvas.hideNotify();
	}
	
	protected void destroyApp(boolean unconditional) {}
	
	public static void exit() {
		// Calls destroyApp before notifyDestroyed, then clears the instance.
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

}
