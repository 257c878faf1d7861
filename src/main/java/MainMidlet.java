import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts: it shows the game canvas, runs its frame loop on a thread of
 * its own, and ends when the loop stops.
 */
public class MainMidlet extends MIDlet implements Runnable
{
    public static MainMidlet midlet;
    private RaceGame game;

    public MainMidlet()
    {
        midlet = this;
    }

    protected void startApp()
    {
        if (game != null) {
            return;
        }
        game = new RaceGame();
        Display.getDisplay(this).setCurrent(game);
        new Thread(this).start();
    }

    public void run()
    {
        game.run();
        notifyDestroyed();
    }

    protected void pauseApp()
    {
        RaceGame.suspendRace();
    }

    protected void destroyApp(boolean unconditional)
    {
        DataReader.running = false;
    }
}
