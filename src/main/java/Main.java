/*
 * MIDlet entry point: startApp builds the single GameScreen, shows the splash state and makes it
 * current, and later resumes do nothing because canvas stays set; pauseApp pauses it. destroyApp
 * and quit release it through releaseCanvas, which clears the display, saves settings and frees
 * music.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    public static Main instance = null;
    public static GameScreen canvas = null;

    public void startApp()
    {
        if(canvas == null)
        {
            instance = this;
            canvas = new GameScreen();
            canvas.setState(GameScreen.SCREEN_SPLASH, false);
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    public void pauseApp()
    {
        canvas.setPaused(true);
    }

    public void destroyApp(boolean unconditional)
    {
        releaseCanvas();
        instance = null;
    }

    public static void quit()
    {
        // Runs before instance is cleared because releaseCanvas passes instance to Display.
        releaseCanvas();
        instance.notifyDestroyed();
        instance = null;
    }

    public static void releaseCanvas()
    {
        if(canvas != null)
        {
            Display.getDisplay(instance).setCurrent(null);
            canvas.saveSettings();
            canvas.releaseMusic();
            canvas = null;
        }
    }
}
