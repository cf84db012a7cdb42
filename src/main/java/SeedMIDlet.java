/*
 * Ties the MIDlet lifecycle to one SeedCanvas: the first startApp builds, shows and starts it, so
 * a later startApp after pause skips that; pauseApp pauses it and destroyApp calls
 * saveDataUnexpectedly.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SeedMIDlet extends MIDlet {

	private SeedCanvas canvas = null;

	protected void startApp() {
        if(canvas == null) {
            canvas = new SeedCanvas(this);
    		Display.getDisplay(this).setCurrent(canvas);
    		canvas.startCanvas();
        }
	}

	protected void pauseApp() {
	    if(canvas != null){
	    	canvas.pauseCanvas();

	    }
	}

	protected void destroyApp(boolean unconditional) {
	    if(canvas != null){
	    	canvas.saveDataUnexpectedly();

	    }
	}

}
