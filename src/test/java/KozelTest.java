/*
 * Starts the game once in a headless MicroEmulator and checks it through MenuView, MusicPlayer and
 * KozelCanvas statics. Tests run in name order: the three check tests call font, record and layout
 * code directly, then job1 to job6 drive the running menu one step after another. Each job starts
 * from the menu state the one before left, and job6 ends the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Игра запускается один раз, как её запускает MicroEmulator; job6Exit - последний
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class KozelTest
{
  static KozelCanvas game;

  @BeforeClass
  public static void start() throws Exception
  {
    // An in-memory record store starts empty on each run, and the system class loader lets the
    // tests read the same statics the game uses.
    org.microemu.app.Headless.main( new String[] { "--rms", "memory", "--appclassloader", "system", "MainMidlet" } );
    // Waits until the game thread has built the menu.
    waitFor( () -> MainMidlet.game != null && MainMidlet.game.view == 1, 10000 );
    game = MainMidlet.game;
  }

  static void waitFor( BooleanSupplier done, long millis ) throws Exception
  {
    long end = System.currentTimeMillis() + millis;
    while( !done.getAsBoolean() )
    {
      // Fails the test once the deadline passes; until then it polls every 10 ms.
      assertTrue( "не дождались", System.currentTimeMillis() < end );
      Thread.sleep( 10 );
    }
  }

  // Клавиша держится, пока не сработает
  static void press( int key, BooleanSupplier done ) throws Exception
  {
    // Waits for any menu slide to finish so the key is not lost mid-animation.
    waitFor( () -> MenuView.slideLeft == 0, 5000 );
    game.keyPressed( key );
    waitFor( done, 5000 );
    game.keyReleased( key );
  }

  static boolean playing()
  {
    // Checks the menu track's player, kept in slot trackCount.
    return MusicPlayer.players[KozelCanvas.trackCount].getState() == Player.STARTED;
  }

  static String line( int i )
  {
    // lines[i][1] and lines[i][2] are inclusive start and end offsets into tx, hence the +1.
    return new String( MenuView.tx, MenuView.lines[i][1], MenuView.lines[i][2] - MenuView.lines[i][1] + 1 );
  }

  @Test
  public void checkGlyphMapping() throws Exception
  {
    BitmapFont font = BitmapFont.create();
    // Letter case is folded, and a glyph the font lacks measures like a space.
    assertEquals( font.measureWidth( "IЖ" ), font.measureWidth( "iж" ) );
    assertEquals( font.measureWidth( " " ), font.measureWidth( "\u2603" ) );

    MenuView.layout( null, 0, 0, 0, 176, 220, false, true, false, null, null, 0, 0, 0, "T\r\nIЖ\r\niж\r\n \r\n\u2603}" );
    assertEquals( MenuView.lines[1][4], MenuView.lines[2][4] );
    assertEquals( MenuView.lines[3][4], MenuView.lines[4][4] );
  }

  @Test
  public void checkRecords() throws Exception
  {
    // Loading a missing record fails but still leaves an empty store behind.
    assertFalse( MenuView.loadRecord( "new", 2 ) );
    assertEquals( 0, RecordStore.openRecordStore( "new", false ).getNumRecords() );

    MenuView.allocBin( 2 );
    assertTrue( MenuView.putBytes( MenuView.singleByte( (byte)1 ) ) );
    assertTrue( MenuView.putBytes( MenuView.singleByte( (byte)2 ) ) );
    // A two-byte buffer refuses a third byte.
    assertFalse( MenuView.putBytes( MenuView.singleByte( (byte)3 ) ) );
    assertTrue( MenuView.saveRecord( "new" ) );
    MenuView.clearBin();

    assertTrue( MenuView.loadRecord( "new", 2 ) );
    // Bytes come back last-in first-out, and the argument is returned once they run out.
    assertEquals( 2, MenuView.popByte( (byte)9 ) );
    assertEquals( 1, MenuView.popByte( (byte)9 ) );
    assertEquals( 9, MenuView.popByte( (byte)9 ) );
    MenuView.clearBin();
  }

  @Test
  public void checkTextLayout() throws Exception
  {
    MenuView.layout( null, 0, 0, 0, 176, 220, false, true, false, null, null, 0, 0, 0,
        "Заголовок\r\n|один\r\n]два{[слово слово слово слово}" );
    assertEquals( "Заголовок", line( 0 ) );
    assertEquals( "один", line( 1 ) );
    // Index 3 holds 1 after a "|" mark, 2 after "]" and 0 for plain text.
    assertEquals( 1, MenuView.lines[1][3] );
    assertEquals( "два", line( 2 ) );
    assertEquals( 2, MenuView.lines[2][3] );
    assertEquals( 0, MenuView.lines[3][3] );
    // A wrapped line keeps its trailing space yet fits within textW.
    assertTrue( line( 3 ).endsWith( " " ) );
    assertTrue( MenuView.lines[3][4] <= MenuView.textW );
    assertTrue( line( 4 ).startsWith( "слово" ) );
    assertEquals( 4, MenuView.sections[0][1] );
  }

  @Test
  public void job1Start() throws Exception
  {
    assertEquals( 0, MenuView.menu );
    assertSame( KozelCanvas.texts[0], MenuView.labels );
    assertEquals( 0, KozelCanvas.menuTree[KozelCanvas.SOUND][2] );
    waitFor( () -> MusicPlayer.currentTrack == KozelCanvas.trackCount, 5000 );
  }

  @Test
  public void job2Menu() throws Exception
  {
    // Down moves to 1, up to 0, up again wraps to 3, down wraps back to 0, then to Settings at 1.
    press( -2, () -> MenuView.sel == 1 );
    press( -1, () -> MenuView.sel == 0 );
    press( -1, () -> MenuView.sel == 3 );
    press( -2, () -> MenuView.sel == 0 );
    press( -2, () -> MenuView.sel == 1 );
    // -5 opens Settings (menu 3) and -7 returns, keeping the selection at 1.
    press( -5, () -> MenuView.menu == 3 );
    press( -7, () -> MenuView.menu == 0 );
    assertEquals( 1, MenuView.sel );
  }

  @Test
  public void job3Sound() throws Exception
  {
    press( -5, () -> MenuView.menu == 3 );
    // Selecting the choice turns sound off.
    press( -5, () -> KozelCanvas.menuTree[KozelCanvas.SOUND][2] == 1 );
    press( -7, () -> MenuView.menu == 0 );
    assertFalse( playing() );
    // The off state was saved as byte 0.
    assertTrue( MenuView.loadRecord( KozelCanvas.RECORD, 1 ) );
    assertEquals( 0, MenuView.popByte( (byte)1 ) );
    MenuView.clearBin();

    press( -5, () -> MenuView.menu == 3 );
    // Sound is turned back on so later jobs start from the default.
    press( -5, () -> KozelCanvas.menuTree[KozelCanvas.SOUND][2] == 0 );
    waitFor( () -> playing(), 5000 );
    press( -7, () -> MenuView.menu == 0 );
  }

  @Test
  public void job4Help() throws Exception
  {
    // Help is item 0; after the select press the text view is up.
    press( -1, () -> MenuView.sel == 0 );
    press( -5, () -> game.view == 2 );
    // Отпускание клавиши выбора дошло до runText
    waitFor( () -> MenuView.keyConsumed && !MenuView.keyOff, 5000 );
    // The help text is taller than the text area, which lets the down press scroll it.
    assertTrue( MenuView.lines[0][0] > MenuView.textH );
    press( -2, () -> MenuView.topLine > 1 );
    // KEY_NUM5 leaves the help screen.
    press( Canvas.KEY_NUM5, () -> game.view == 1 );
  }

  @Test
  public void job5About() throws Exception
  {
    press( -2, () -> MenuView.sel == 1 );
    // About is item 2.
    press( -2, () -> MenuView.sel == 2 );
    press( -5, () -> game.view == 2 );
    // About scrolls by itself to its last line and then returns to the menu.
    waitFor( () -> game.view == 1, 30000 );
    assertTrue( MenuView.lastLine > 1 );
    assertEquals( MenuView.lastLine, MenuView.topLine );
  }

  @Test
  public void job6Exit() throws Exception
  {
    // Back on the root menu quits the game; afterwards the thread has ended and shutdown has
    // cleared the players.
    press( -7, () -> MainMidlet.instance == null );
    game.thread.join( 5000 );
    assertFalse( game.thread.isAlive() );
    assertEquals( null, MusicPlayer.players );
  }
}
