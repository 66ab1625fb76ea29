/*
 * Shows the title screen, then runs the game menu on a thread started by startGame, with MenuView
 * doing menus, text screens, key state and record storage, and MusicPlayer the music. The view
 * field is written by that thread and read by paint and the key handlers on the UI thread; it
 * picks what is drawn and where keys go. The loop handles the Exit and Sound nodes itself, and any
 * other node returned by runMenu opens a text screen, after which the menu is rebuilt.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class KozelCanvas extends Canvas implements Runnable
{
  // Число игровых мелодий (/0.mid ..); мелодия меню mm.mid - в ячейке trackCount
  static int trackCount = 0;

  // texts[0] - надписи меню, texts[1] - прочие строки
  static String[][] texts =
  {
    { "Выбор", "Назад", "Козел", "Помощь", "Настройки", "Звук: вкл", "Звук: выкл", "Выход", "Об игре" },
    { "Об игре\r\n|Козел\r\n{Карточная игра\r\nдля мобильного\r\nтелефона.\r\n{Версия 1.0\r\n{Приятной игры!}" }
  };

  // Узлы меню: меню {тип, заголовок, пунктов, выбранный, узлы...},
  // действие {1, надпись, доступно}, выбор {2, вариантов, текущий, доступно, надписи...},
  // подменю {3, надпись, узел меню, доступно}
  static final byte HELP = 1;
  static final byte SOUND = 4;
  static final byte ABOUT = 5;
  static final byte EXIT = 6;
  /**
   * Read by the layout above, node 0 is the root menu titled by label 2 with four items: nodes 1
   * (Help), 2 (Settings, opening menu node 3), 5 (About) and 6 (Exit); node 4 is the sound choice,
   * whose byte at index 2 is 0 for on and 1 for off.
   */
  static byte[][] menuTree =
  {
    { 0, 2, 4, 0, HELP, 2, ABOUT, EXIT },
    { 1, 3, 1 },
    { 3, 4, 3, 1 },
    { 0, 4, 1, 0, SOUND },
    { 2, 2, 0, 1, 5, 6 },
    { 1, 8, 1 },
    { 1, 7, 1 }
  };

  /**
   * Record store holding one byte: 1 if sound is on, 0 if off.
   */
  static final String RECORD = "kozel";

  // Что рисуется: 0 - название игры, 1 - меню, 2 - текст
  volatile int view = 0;
  BitmapFont font;
  Thread thread;

  public void startGame()
  {
    setFullScreenMode( true );
    Display.getDisplay( MainMidlet.instance ).setCurrent( this );
    // Only the first call starts the loop; later calls just make the canvas current again.
    if( thread == null )
    {
      thread = new Thread( this );
      thread.start();
    }
  }

  public void run()
  {
    MenuView.initHost( this, getWidth(), getHeight() );
    font = BitmapFont.create();
    MusicPlayer.init( this );

    // Настройки: звук включен, пока записи нет
    MenuView.loadRecord( RECORD, 1 );
    boolean soundOn = MenuView.popByte( (byte)1 ) != 0;
    MenuView.clearBin();
    // Index 0 selects the "on" label, so the choice shows the stored setting.
    menuTree[SOUND][2] = (byte)( soundOn ? 0 : 1 );
    if( soundOn )
      MusicPlayer.play( trackCount );

    showMenu();
    while( true )
    {
      // Blocks until a node is activated and returns its index.
      byte node = MenuView.runMenu();
      if( node == EXIT )
      {
        MusicPlayer.shutdown();
        MainMidlet.quit();
        return;
      }
      if( node == SOUND )
      {
        // By the time runMenu returns SOUND the choice has already flipped, so index 0 now means
        // the user turned sound on.
        soundOn = menuTree[SOUND][2] == 0;
        if( soundOn )
          MusicPlayer.play( trackCount );
        else
          MusicPlayer.stopAll();
        // The setting is written back as a fresh one-byte buffer, and continue leaves the menu as
        // it is.
        MenuView.allocBin( 1 );
        MenuView.putBytes( MenuView.boolBytes( soundOn ) );
        MenuView.saveRecord( RECORD );
        MenuView.clearBin();
        continue;
      }

      // Текстовый экран: помощь листается клавишами, об игре - сама
      MenuView.menuRelease();
      if( node == HELP )
        MenuView.layoutPlain( "help", 0, 0, 0, getWidth(), getHeight(), false, false, false, null, null,
            0xE0E0E0, 0x102040, 0x304080 );
      else
        MenuView.layout( null, 0, 0, 0, getWidth(), getHeight(), false, true, false, null, null,
            0xE0E0E0, 0x102040, 0x304080, texts[1][0] );
      // Set before runText so key presses go to feedHostKey while the text is shown.
      view = 2;
      MenuView.runText( node == ABOUT );
      view = 0;
      // The text screen's data is dropped and the menu rebuilt, since menuRelease freed it before
      // the text was laid out.
      MenuView.clearRefs();
      showMenu();
    }
  }

  private void showMenu()
  {
    int rowH = MenuView.lineHeight() + 4;
    // Title row plus four item rows; with lineHeight 10, rowH = 14 and menuH = 10 + 6 + 4 + 4 * 18
    // + 4 = 96, placed at y = (220 - 96) >> 1 = 62 on a 220-pixel screen.
    int menuH = MenuView.lineHeight() + 6 + 4 + 4 * ( rowH + 4 ) + 4;
    MenuView.initMenu( menuTree, texts[0], 16, ( getHeight() - menuH ) >> 1, getWidth() - 32, menuH, rowH,
        4, 0xE0E0E0, 0x404050, 0x203060, null, null, font, false );
    view = 1;
  }

  protected void paint( Graphics g )
  {
    if( view == 2 )
      MenuView.paint( g );
    else if( view == 1 )
      MenuView.menuPaint( g );
    else
    {
      g.setColor( 0 );
      g.fillRect( 0, 0, getWidth(), getHeight() );
      // font stays null until run creates it, so the first paints show only a black screen.
      if( font != null )
        font.drawString( g, texts[0][2], getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER );
    }
  }

  protected void keyPressed( int keyCode )
  {
    // Text screens read keys through the host calls; the title and menu use setKey.
    if( view == 2 )
      MenuView.feedHostKey( keyCode );
    else
      MenuView.setKey( keyCode );
  }

  protected void keyReleased( int keyCode )
  {
    if( view == 2 )
      MenuView.releaseHostKey();
    else
      MenuView.releaseKey();
  }

  /**
   * serviceRepaints makes the repaint finish before returning, so the calling thread waits for the
   * frame.
   */
  public void refresh()
  {
    repaint();
    serviceRepaints();
  }

  // Прямоугольник цвета color с прозрачностью alpha (0..255) поверх нарисованного
  static void fillRectAlphaOverlay( Graphics g, int x, int y, int w, int h, int color, int alpha )
  {
    // One ARGB pixel per point; alpha 128 with color 0x102040 gives 0x80102040.
    int[] rgb = new int[w * h];
    for( int i = 0; i < rgb.length; i++ )
      rgb[i] = ( alpha << 24 ) | ( color & 0xFFFFFF );
    g.drawImage( Image.createRGBImage( rgb, w, h, true ), x, y, Graphics.LEFT | Graphics.TOP );
  }
}
