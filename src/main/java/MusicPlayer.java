/*
 * Plays numbered music tracks through MIDP media Players kept in a static array indexed by track
 * id, with one extra slot after the numbered tracks. In threaded mode play only records a pending
 * track, and a worker thread started on the instance made by init starts it on its next loop;
 * otherwise play switches tracks directly. The worker loop can also queue requestedTrack behind
 * the playing one, and with prefetchDisabled it deallocates the last track once suspended.
 * shutdown stops the loop, closes every player and drops the array, so the next play reloads the
 * tracks.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer implements Runnable
{
  static boolean suspended = false;
  static KozelCanvas game;
  static boolean running = true;
  static boolean trackCountFixed = false;
  static boolean prefetchDisabled = false;
  static boolean skipIfPlaying = false;
  static Player[] players;
  static boolean threaded = true;
  static MusicPlayer instance;
  /**
   * Track handed from play to the worker thread; the loop sets it back to -1 after starting it.
   */
  static int pendingTrack;
  static int requestedTrack = -1;
  /**
   * Id of the last track switchTo handled; -1 until the first switch.
   */
  static int currentTrack = -1;
  static Thread worker;


  private MusicPlayer( KozelCanvas aGame )
  {
    game = aGame;
    if( trackCountFixed )
      KozelCanvas.trackCount = 6;
  }

  /**
   * If the .mid resource is missing, the same name ending in .amr is tried, so /3.mid becomes
   * /3.amr, and the content type follows the final extension. The slot is cleared first, so it
   * stays null if the player cannot be created.
   */
  private static void loadTrack( String aResourceName, int slot )
  {
    players[slot] = null;
    InputStream is = null;

    try
    {
      is = game.getClass().getResourceAsStream( aResourceName );
    }
    catch( Exception e )
    {
      // Do nothing
    }

    try
    {
      if( ( is == null ) && aResourceName.endsWith( ".mid" ) )
      {
        aResourceName = aResourceName.substring( 0, aResourceName.length() - 4 ) + ".amr";
        is = game.getClass().getResourceAsStream( aResourceName );
      }
    }
    catch( Exception e )
    {
      // Do nothing
    }

    try
    {
      String type = "audio/midi";
      if( aResourceName.endsWith( ".amr" ) )
        type = "audio/amr";
      players[slot] = Manager.createPlayer( is, type );
      players[slot].realize();
      if( !prefetchDisabled )
        players[slot].prefetch();
    }
    catch( Exception e )
    {
    }
  }

  /**
   * Loads a track only when its slot is empty. Ids below trackCount map to /<id>.mid and id
   * trackCount maps to /mm.mid; with trackCount 6, id 6 loads /mm.mid.
   */
  private static void prepareTrack( int aID )
  {
    if( trackCountFixed )
      KozelCanvas.trackCount = 6;
    if( players == null )
      players = new Player[KozelCanvas.trackCount + 1];
    if( players[aID] != null )
      return;

    String path = "/" + aID + ".mid";
    if( aID == KozelCanvas.trackCount )
      path = "/mm.mid";
    loadTrack( path, aID );
  }

  /**
   * Starts the worker at most once while worker is non-null and keeps it at minimum priority.
   */
  private static void startThread()
  {
    if( players == null )
      loadMissingTracks();
    if( threaded )
    {
      running = true;
      if( worker == null )
      {
        worker = new Thread( instance );
        worker.start();
      }
      if( worker.getPriority() != Thread.MIN_PRIORITY )
        worker.setPriority( Thread.MIN_PRIORITY );
    }
  }

  /**
   * After this loop every id from 0 to trackCount has had one load attempt.
   */
  private static void loadMissingTracks()
  {
    if( players == null )
      players = new Player[KozelCanvas.trackCount + 1];

    for( int nextTrack = 0; nextTrack < players.length; nextTrack++ )
    {
      if( players[nextTrack] != null )
        continue;
      prepareTrack( nextTrack );
    }

  }

  public final void run()
  {
    if( players == null )
      loadMissingTracks();

    int track = -1;
    while( running )
    {
      if( requestedTrack >= 0 )
      {
        // A requested track is switched to only after a track this loop played has finished;
        // switchTo is called with false, so it is prefetched and made current but not started.
        if( track >= 0 && track != requestedTrack )
        {
          if( !isPlaying() )
          {
            switchTo( requestedTrack, false );
            currentTrack = track = requestedTrack;
          }
        }
      }
      // With prefetch off, a finished track is released once suspended and nothing is requested,
      // and the loop forgets it.
      if( prefetchDisabled )
      {
        if( suspended && ( requestedTrack < 0 ) && ( track >= 0 ) )
        {
          if( !isPlaying() )
          {
            deallocateTrack( track );
            track = -1;
          }

        }
      }
      try
      {
        Thread.sleep( 3 );
      }
      catch( Exception e )
      {
      }

      // Pending tracks are started on this thread between sleeps of 3 and 17 ms, so play waits at
      // most about one loop.
      if( pendingTrack >= 0 )
      {
        playNow( pendingTrack );
        track = pendingTrack;
        pendingTrack = -1;
      }

      try
      {
        Thread.sleep( 17 );
      }
      catch( Exception e )
      {
      }
    }
  }

  /**
   * Only the latest call before the loop wakes is played, since pendingTrack is overwritten.
   */
  public static final void play( int aTrackNumber )
  {
    if( players == null )
      startThread();
    if( threaded )
    {
      pendingTrack = aTrackNumber;
      return;
    }
    playNow( aTrackNumber );
  }

  private static void playNow( int aTrackNumber )
  {
    if( players == null )
      startThread();
    switchTo( aTrackNumber, true );
  }

  /**
   * The slot is cleared even when stop or close throws.
   */
  private static void closePlayer( int id )
  {
    try
    {
      if( players[id].getState() == Player.STARTED )
      {
        players[id].stop();
      }
      players[id].close();
    }
    catch( Exception e )
    {
      // do nothing
    }
    players[id] = null;
  }

  /**
   * Requests are cleared first so the loop has nothing to start, then it gets 33 ms to see running
   * false before the thread reference is dropped.
   */
  public static void shutdown()
  {
    pendingTrack = -1;
    requestedTrack = -1;
    if( threaded )
    {
      running = false;
      try
      {
        Thread.sleep( 33 );
      }
      catch( Exception e )
      {
      }
      worker = null;
    }
    if( players != null )
    {
      try
      {
        for( int i = 0; i < players.length; i++ )
        {
          closePlayer( i );
        }
      }
      catch( Exception exc )
      {
      }
    }

    players = null;
  }


  /**
   * Only a PREFETCHED player is deallocated, which returns it to REALIZED so prepareState can
   * prefetch it again.
   */
  private static void deallocateTrack( int id )
  {
    try
    {
      if( players[id] != null )
      {
        if( players[id].getState() == Player.PREFETCHED )
        {
          players[id].deallocate();
        }
      }
    }
    catch( Exception exc )
    {
      // do nothing
    }
  }

  private static void stopLast()
  {
    if( currentTrack >= 0 )
    {
      stopTrack( currentTrack );
    }
  }

  /**
   * Loads an empty slot, then advances UNREALIZED to REALIZED and REALIZED to PREFETCHED; the
   * checks run in this order so one call can take an unrealized player all the way to prefetched.
   */
  private static void prepareState( int id )
  {
    try
    {
      if( players[id] == null )
      {
        prepareTrack( id );
      }
      if( players[id] != null )
      {
        if( players[id].getState() == Player.CLOSED )
          prepareTrack( id );
        if( players[id].getState() == Player.UNREALIZED )
        {
          players[id].realize();
        }
        if( players[id].getState() == Player.REALIZED )
        {
          players[id].prefetch();
        }


      }
    }
    catch( Exception e )
    {
      // do nothing
    }
  }

  /**
   * With skipIfPlaying, asking for the track already playing changes nothing. Otherwise the
   * current track is stopped, with prefetch off a different old track is deallocated, and the new
   * one is prefetched; currentTrack changes only if start does not throw.
   */
  private static void switchTo( int aTrackID, boolean startPlaying )
  {
    if( skipIfPlaying )
    {
      if( isPlaying() && ( aTrackID == currentTrack ) )
        return;
    }
    stopLast();

    if( prefetchDisabled )
    {
      if( aTrackID != currentTrack )
        deallocateTrack( currentTrack );
    }
    prepareState( aTrackID );
    try
    {
      if( startPlaying )
      {
        players[aTrackID].start();
      }
      currentTrack = aTrackID;
    }
    catch( Exception e )
    {
      // do nothing
    }
  }

  /**
   * Must run before a threaded play, because the worker thread is built on this instance.
   */
  public static final void init( KozelCanvas aGame )
  {
    instance = new MusicPlayer( aGame );
    if( trackCountFixed )
      KozelCanvas.trackCount = 6;
  }


  /**
   * Any error while checking counts as not playing.
   */
  private static boolean isPlaying()
  {
    try
    {
      if( currentTrack >= 0 && players[currentTrack] != null )
      {
        if( players[currentTrack].getState() == Player.STARTED )
          return true;
      }

    }
    catch( Exception exc )
    {
      // do nothing
    }
    return false;
  }

  private static void stopTrack( int aID )
  {
    if( aID < 0 || players[aID] == null )
      return;
    try
    {
      if( players[aID].getState() == Player.STARTED )
        players[aID].stop();
    }
    catch( Exception e )
    {
      // Do nothing
    }
  }

  /**
   * Stops started players but keeps them loaded, unlike shutdown.
   */
  public static void stopAll()
  {
    if( players != null )
    {
      try
      {
        for( int i = 0; i < players.length; i++ )
        {
          stopTrack( i );
        }
      }
      catch( Exception e )
      {
        // Do nothing
      }
    }
  }

}
