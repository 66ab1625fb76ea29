/*
 * Holds the single MIDlet instance and the KozelCanvas built at construction; starting the app
 * starts the game, and quit destroys the app and clears the static instance.
 */
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet
{
  static MainMidlet instance;
  static KozelCanvas game;


  public MainMidlet()
  {
    instance = this;


    game = new KozelCanvas();

  }

  public final void destroyApp( boolean unconditional )
  {
    notifyDestroyed();
  }

  public final void pauseApp()
  {
    notifyPaused();
  }

  public static void quit()
  {
    instance.destroyApp( true );
    instance.notifyDestroyed();
    instance = null;
  }

  public final void startApp()
  {
    game.startGame();
  }

}
