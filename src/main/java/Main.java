/*
 * Creates the game canvas, makes it the current display and starts it on its own thread from the
 * constructor; exitApp clears the canvas's running flag, then ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    private static GameCanvas canvas;
    private Thread gameThread;

    public Main() {
        canvas = new GameCanvas(this);
        gameThread = new Thread(canvas);
        Display.getDisplay(this).setCurrent(canvas);
        gameThread.start();  // ここでゲームループを開始
    }

    public void startApp() {}
    public void pauseApp() {}
    public void destroyApp(boolean unconditional) {}

	public void exitApp() {
		canvas.running = false;
		canvas = null;
		destroyApp(true);
		notifyDestroyed();
	}
}
