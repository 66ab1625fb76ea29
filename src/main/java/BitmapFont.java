import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
  // Metadata для каждого глифа.
  // Ключи:
  // 0 - X
  // 1 - Y
  // 2 - Ширина
  // 3 - Высота
  // 4 - Смещение символа по X (для рисования)
  // 5 - Смещение символа по Y (для рисования)
  byte[][] glyphMetrics;

  // Пустое место между отрисовываемыми символами
  // (в пикселях)
  int letterSpacing = 1;
  int baseline = 1;

  // Изображение файла шрифта
  Image fontImage;

  // Общее количество корректно поддерживаемых символов.
  // Если индекс символа выходит за это значение,
  // - будет использоваться глиф с индексом 0
  int charCount = 127;

  // Выровнять смещение
  private final int[] alignOffsets( String aString, int aAlignation, int aFrom, int aChars )
  {
    // Returns {dx, dy} to add to the anchor. With width 21, HCENTER gives dx = -10, while LEFT and
    // TOP leave 0.
    int[] offsets = new int[2];
    int totalHeight = getLineHeight();
    int totalWidth = measureRange( aString, aFrom, aChars );

    // Выровнять по вертикали
    if( ( aAlignation & Graphics.BOTTOM ) > 0 )
      offsets[1] -= totalHeight;
    if( ( aAlignation & Graphics.VCENTER ) > 0 )
      offsets[1] -= totalHeight >> 1;

    // Выровнять по горизонтали
    if( ( aAlignation & Graphics.RIGHT ) > 0 )
      offsets[0] -= totalWidth;
    if( ( aAlignation & Graphics.HCENTER ) > 0 )
      offsets[0] -= totalWidth >> 1;

    return offsets;
  }

  public final int charAdvance( char aChar )
  {
    int adv = letterSpacing + glyphMetrics[2][toGlyphIndex( aChar )];

    // Line breaks take no horizontal space.
    if( ( aChar == '\n' ) | ( aChar == '\r' ) )
      adv = 0;

    return adv;
  }

  // Загрузка данных
  private final void loadMetrics()
  {
    int len = ( charCount + 2 ) * 6;
    byte[] bytes = readResourceBytes( "cf", len );

    this.glyphMetrics = new byte[6][charCount + 2];
    int at = 0;
    // The file is glyph-major, six bytes per glyph in key order, and is transposed here to
    // glyphMetrics[key][glyph]. Only charCount glyphs are filled, so the two extra columns stay
    // zero.
    for( int e = 0; e < charCount; e++ )
    {
      for( int i = 0; i < 6; i++ )
      {
        // Bytes are signed, so a metric above 127 reads back negative.
        this.glyphMetrics[i][e] = bytes[at];
        at++;
      }
    }

  }

  // Загрузка изображения шрифта
  private final void loadImage()
  {
    try
    {
      fontImage = Image.createImage( "/fnt.png" );
    }
    catch( Exception e )
    {
      // Do nothing
    }
  }

  private int drawChar( Graphics target, char aChar, int at_x, int at_y )
  {
    int clip_x = target.getClipX();
    int clip_y = target.getClipY();
    int clip_w = target.getClipWidth();
    int clip_h = target.getClipHeight();

    int index = toGlyphIndex( aChar );

    int h = glyphMetrics[3][index];

    // at_y is the baseline. The clip is set to the glyph's box so only that cell of the atlas
    // shows, then the atlas is shifted so its (X, Y) lands on the box's top-left corner.
    target.setClip( at_x + glyphMetrics[4][index], at_y - glyphMetrics[5][index] - h,
        glyphMetrics[2][index], glyphMetrics[3][index] );

    target.drawImage( fontImage, at_x - glyphMetrics[0][index] + glyphMetrics[4][index],
        at_y - glyphMetrics[1][index] - glyphMetrics[5][index] - h, Graphics.LEFT | Graphics.TOP );
    // setClip replaces the clip rather than narrowing it, so the caller's clip must be restored
    // after every glyph.
    target.setClip( clip_x, clip_y, clip_w, clip_h );

    // Вернуть величину продвижения
    return charAdvance( aChar );
  }



  // РИСУЕТ стринг
  public final void drawString( Graphics target, String aStr, int at_x, int at_y, int aAlignation )
  {
    drawStringRange( target, aStr, 0, aStr.length(), at_x, at_y, aAlignation );
  }

  // РИСУЕТ ЧАСТЬ СТРИНГА
  private void drawStringRange( Graphics target, String aString, int aFrom, int aLength, int at_x,
      int at_y, int aAlignation )
  {
    int cx = at_x;
    // Moves from the top of the line to the baseline. With baseline 1 and a glyph height of 12, cy
    // = at_y + 12.
    int cy = at_y + getLineHeight() - baseline;
    int[] offsets = alignOffsets( aString, aAlignation, aFrom, aLength );
    cx += offsets[0];
    cy += offsets[1];

    for( int ch = aFrom; ch < ( aFrom + aLength ); ch++ )
    {
      // Нарисовать букву и продвинуть указатель

      cx += drawChar( target, aString.charAt( ch ), cx, cy );
    }
  }

  // Получить путь для загрузки ресурса
  private static String normalizePath( String aPath )
  {
    String path = aPath;
    try
    {

      if( path.length() > 0 )
      {
        if( path.charAt( 0 ) != '/' )
          path = "/" + path;
      }
      else
      {
        path = "/" + path;
      }

      if( path.length() > 3 )
      {
        // Appends ".png" unless there is a three-letter extension. "cf" becomes "/cf.png", and
        // "a.bin" stays "/a.bin".
        if( path.charAt( path.length() - 4 ) != '.' )
        {
          path = path + ".png";
        }
      }
      else
      {
        path = path + ".png";
      }
    }
    catch( Exception e )
    {
    }

    // A null path throws inside the try and comes back as null.
    return path;
  }

  // СОЗДАЙ
  public static BitmapFont create()
  {
    return new BitmapFont();
  }


  public BitmapFont()
  {
    // Загрузить данные
    if( glyphMetrics == null )
      loadMetrics();
    // Загрузить изображения
    if( fontImage == null )
      loadImage();
  }

  // Получить высоту строки
  public final int getLineHeight()
  {
    // Line height comes from the glyph for U+0419: 0x419 - 0x350 = 0xC9 (201), minus 96 gives 105,
    // minus 0x20 gives glyph 73.
    return baseline + glyphMetrics[3][toGlyphIndex( 0x419 )];
  }


  // НОМЕР ИНДЕКСА

  private int toGlyphIndex( int aUnicodeIndex )
  {
    /*
     * Преобразует код символа в индекс глифа. Кириллица из
     * Unicode сдвигается в диапазон Windows-1251, строчные
     * буквы отображаются на заглавные.
     */

    int result = aUnicodeIndex;

    // This shift must run before the case folding below, because it moves U+0410..U+044F onto
    // 0xC0..0xFF. Every code above 0x350 is shifted, so other characters there fall out of range
    // and draw glyph 0.
    if( result > 0x350 )
      result -= 0x350;

    if( ( result >= 'a' ) & ( result <= 'z' ) )
    {
      result -= 32;
    }
    // Заглавные русские буквы
    else
    {
      if( ( result >= 192 ) & ( result <= 223 ) )
      {
        result -= 96;
      }
      else
      {
        // Строчные русские буквы - на место заглавных
        if( ( result >= 224 ) & ( result <= 255 ) )
        {
          result -= 128;
        }
      }

    }

    // 0x20 - первый поддерживаемый символ
    result -= 0x20;
    if( ( result < 0 ) | ( result >= charCount ) )
      result = 0;

    return result;
  }

  // ПОЛУЧИТЬ ШИРИНУ СТРИНГА
  public final int measureWidth( String aStr )
  {
    int res = 0;
    int len = aStr.length();

    for( int i = 0; i < len; i++ )
    {
      res += charAdvance( aStr.charAt( i ) );
    }
    return res;
  }

  private byte[] readResourceBytes( String resource, int bytes )
  {
    // A negative size returns null. A missing resource gives a zero-filled array from either path.
    if( bytes < 0 )
      return null;

    resource = normalizePath( resource );
    try
    {
      // На устройствах Nokia ресурс читается в цикле
      Class.forName( "com.nokia.mid.ui.FullCanvas" );
      return readStream( resource, bytes );

    }
    catch( Exception ee )
    {
      byte[] res = new byte[bytes];
      try
      {
        InputStream is = getClass().getResourceAsStream( resource );
        is.read( res );
        is.close();
      }
      catch( Exception e )
      {
        // Do nothing
      }
      return res;
    }
  }

  private byte[] readStream( String resource, int bytes )
  {
    byte[] data = new byte[bytes];

    try
    {
      InputStream stream = getClass().getResourceAsStream( resource );
      if( stream == null )
        return data;

      DataInputStream jar = new DataInputStream( stream );
      int total = 0;
      int count;
      do
      {
        // Keeps reading until the array is full or read returns -1 at end of stream.
        count = jar.read( data, total, data.length - total );
        total += count;
      }
      while( ( count != -1 ) && ( total < data.length ) );
      jar.close();
    }
    catch( Exception e )
    {
      // do nothing
    }
    return data;
  }

  private int measureRange( String aString, int aFrom, int aChars )
  {
    int r = 0;
    for( int i = 0; i < aChars; i++ )
    {
      r += charAdvance( aString.charAt( i + aFrom ) );
    }
    return r;
  }


}
