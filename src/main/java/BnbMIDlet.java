/*
 * MIDlet entry point that builds one GameCanvas around the device Display and keeps itself in a
 * static field for getInstance; startApp hands control to the canvas, and exit or destroyApp drop
 * the canvas and blank the screen before notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BnbMIDlet extends MIDlet {

    protected Display display;
    private GameCanvas game = null;
    private static BnbMIDlet instance = null;

    public BnbMIDlet(){
        display = Display.getDisplay(this);
        game = new GameCanvas(display, this);
        instance = this;
    }

    public void startApp(){
        game.showGame();
    }

    public static BnbMIDlet getInstance(){
        return instance;
    }

    public void exit(){
		destroyApp(true);
        notifyDestroyed();
	}
    public void pauseApp(){
		notifyPaused();
	}
    public void destroyApp(boolean par1){
        game = null;
        display.setCurrent(null);
		notifyDestroyed();
	}
}
