/*
 * Draws ASCII text from a per-color PNG strip. For each glyph it clips the graphics context to
 * that glyph's width, then draws the whole strip shifted left by the glyph's offset. The
 * constructor reads the binary metrics resource, then tries to load one strip for each entry in
 * COLOR_NAMES. The first strip that loads becomes the current image and sets the line height.
 * setColor switches strips and the bold flag. drawStringAligned and stringWidthRange apply the
 * same character substitutions, so measured widths match drawn advances. The caller's clip is
 * saved once per string, restored before each glyph and restored again at the end.
 */
package com.brilavex.font;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font drawn from one image strip per color.
 * <br>
 * A metrics file gives each of the 128 ASCII characters its left offset in the
 * strip and its width. Lower case letters without a glyph fall back to upper case,
 * characters above 127 are drawn as '?'.
 */
public final class BitmapFont
{
	/**
	 * The position of each name is the color index passed to setColor and also selects the
	 * "-name.png" suffix of that strip, so reordering changes both.
	 */
	public static final String[] COLOR_NAMES = { "black", "red", "blue", "white", "gold" };
    
    /** Left offset of each character in the font image. */
    int[] charOffsets = new int[128];
    
    /** Width information in pixels for rendering. */
    int[] charWidths = new int[128];
    
	/**
	 * A slot stays null when its strip failed to load; setColor refuses such an index instead of
	 * switching to it.
	 */
	Image[] colorImages = new Image[COLOR_NAMES.length];

    Image currentImage; 
    
    int height;
    
    private int color;

    private boolean bold;

    /**
     * Scratch buffer for building resource paths; the constructor drops it when loading ends, so
     * loadMetrics and loadImage can only run during construction.
     */
    StringBuffer pathBuilder = new StringBuffer();

	String fontName;

	public BitmapFont(String fontName) throws IOException
	{
		this.fontName = fontName;
		loadMetrics();
		for (int i = 0; i < COLOR_NAMES.length; i++)
		{
			loadImage(i);
		}
		
		pathBuilder = null;// <-- only use at start
	}
	
	/**
	 * Expects 128 big-endian 16-bit offsets followed by 128 one-byte widths, 384 bytes in all; for
	 * example bytes 0x01 0x2C give an offset of 300. A short stream throws IOException at the
	 * first missing byte.
	 */
	private void loadMetrics() throws IOException
	{
		pathBuilder.setLength(0);
		pathBuilder.append("/font/");
		pathBuilder.append(fontName);
		pathBuilder.append("/");
		pathBuilder.append(fontName);
		pathBuilder.append(".metrics");

		String path = pathBuilder.toString();

		InputStream in;
		if ((in = getClass().getResourceAsStream(path)) == null)
		{
			throw new IOException("Unable to load metrics data from " + path);
		}

		final int numValues = 128;
		
		for (int i = 0; i < numValues; i++)
		{
			int hi = in.read();
			int lo = in.read();
			if (hi == -1 || lo == -1)
			{
				throw new IOException("Invalid metrics data, not enough left values");
			}
			charOffsets[i] = ((hi << 8) & 0xff00) + (lo & 0xff);
		}
		
		for (int i = 0; i < numValues; i++)
		{
			charWidths[i] = in.read();
			if (charWidths[i] == -1)
			{
				throw new IOException("Invalid metrics data, not enough width values");
			}
		}
		
		in.close();
	}

	private void loadImage(int colorIndex) throws IOException
	{
		pathBuilder.setLength(0);
		pathBuilder.append("/font/");
		pathBuilder.append(fontName);
		pathBuilder.append("/");
		pathBuilder.append(fontName);
		pathBuilder.append("-");
		pathBuilder.append(COLOR_NAMES[colorIndex]);
		pathBuilder.append(".png");
		
		String path = pathBuilder.toString();

		try
		{
			colorImages[colorIndex] = Image.createImage(path);
			// Only the first strip that loads becomes current and fixes the height; if no strip
			// loads, currentImage stays null and height stays 0.
			if(currentImage == null)
			{
				currentImage = colorImages[colorIndex];
				height = currentImage.getHeight();
			}
		}
		catch(Exception e)
		{		    
			System.out.println("Failed to load font image from " + path);
		}
	}

	public final int getHeight()
	{
		return height;
	}

	/**
     * Sets the current color of the font
     * @param color index into COLOR_NAMES, with the 0x1000000 bit for boldness
     */
	public final void setColor(int color)
	{
		this.color = color;
    	bold = (color & 0x1000000) != 0;
		// The bold flag and the stored color are already updated here, so a refused index still
		// changes boldness, and getColor returns the unmasked value including the bold bit.
		color = (color & 0xffffff);
		if(colorImages[color] == null)
		{
		    System.out.println("Refusing to set color " + color + " for font " + fontName + " because image is null");	
		    return;
		}
		
	    currentImage = colorImages[color];
	    height = currentImage.getHeight();
	}

	public final int getColor()
	{
		return this.color;
	}

	public final void drawString(Graphics g, String str, int x, int y, int anchor)
	{
		drawStringAligned(g, str, 0, str.length(), x, y, anchor);
	}

	public final void drawStringAligned(Graphics g, String str, int startIndex, int endIndex, int x, int y, int anchor)
	{
		// Saved once per string so that each drawChar can reset to the caller's clip before
		// narrowing it to a single glyph.
		saveClip(g);

		//------------------------- handle x-axis alignment
		if ((anchor & Graphics.HCENTER) != 0)
		{
			// Measures the same range that will be drawn; for example a width of 40 with x at 100
			// starts drawing at 80.
			x -= stringWidthRange(str, startIndex, endIndex) / 2;
		}
		else if ((anchor & Graphics.RIGHT) != 0)
		{
			x -= stringWidthRange(str, startIndex, endIndex);
		}
		//------------------------- handle y-axis alignment
		if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= getHeight() / 2;
		}
		else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
		{
			// BOTTOM and BASELINE are both handled by lifting the text by its full height, since
			// these glyphs carry no separate baseline.
			y -= getHeight();
		}

		for (int i = startIndex; i < endIndex; i++)
		{
			x += drawChar(g, str.charAt(i), x, y);
		}		

		restoreClip(g);
	}

	private int drawChar(Graphics g, int c, int x, int y)
	{
		// Returns the pen advance: the glyph width, plus 1 when bold, or 0 for a zero-width glyph,
		// which draws nothing.
		if (c > 127)
		{
			c = 63; // ? character
		}

		// A lower case letter with no glyph borrows the upper case one, so 'q' with width 0 is
		// drawn as 'Q'.
		if (c >= 'a' && c <= 'z')
		{
			if (charWidths[c] == 0)
			{
				c = 'A' + (c - 'a');
			}
		}

		if (charWidths[c] == 0)
		{
			return 0;
		}

		// clipRect only intersects with the existing clip, so without this reset each glyph would
		// be clipped to the previous one.
		restoreClip(g);
		
		if(this.bold)
		{
		    //First draw at current x
		    g.clipRect(x, y, charWidths[c], height);
		    g.drawImage(currentImage, x - charOffsets[c], y, 0);
		    
		    restoreClip(g);
		    
		    //Then draw at x + 1
		    g.clipRect(x + 1, y, charWidths[c], height);
		    g.drawImage(currentImage, x + 1 - charOffsets[c], y, 0);
		}
		else
		{
		    g.clipRect(x, y, charWidths[c], height);
		    g.drawImage(currentImage, x - charOffsets[c], y, 0);
		}

		return charWidths[c] + (bold ? 1 : 0);
	}

	public final int stringWidth(String str)
	{
		return stringWidthRange(str, 0, str.length());
	}

	/**
	 * Applies the same '?' and upper case substitutions as drawChar; for example, bold "Ab" with
	 * widths 6 and 5 gives 6+1+5+1 = 13.
	 */
	public final int stringWidthRange(String str, int startPos, int endPos)
	{
		int w = 0;
		for (int i = startPos; i < endPos; i++)
		{
			int c = str.charAt(i);
			if (c > 127)
			{
				c = 63; // ? character
			}

			if (c >= 'a' && c <= 'z')
			{
				if (charWidths[c] == 0)
				{
					c = 'A' + (c - 'a');
				}
			}

			w += charWidths[c];
			if(bold){
				w++;
			}
		}
		return w;
	}

	/**
	 * Holds the caller's clip between saveClip and restoreClip; these fields are shared by all
	 * draw calls on this font.
	 */
	private int savedClipX, savedClipY;
	private int savedClipWidth, savedClipHeight;

	private void saveClip(Graphics g)
	{
		savedClipX = g.getClipX();
		savedClipY = g.getClipY();
		savedClipWidth = g.getClipWidth();
		savedClipHeight = g.getClipHeight();
	}

	private void restoreClip(Graphics g)
	{
		g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
	}
}
