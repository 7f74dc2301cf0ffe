import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text from one glyph atlas image, clipping the atlas to each glyph's width.
 */
public final class BitmapFont
{
    /** Array of short containing width+offset, one per glyph.  Each short contains
     * a width in the high six bits and the glyph's x offset within the
     * image in the low ten bits. */
    private short glyphWidths [] = null;
    
    /** Image holding all glyphs of this font */
    private Image atlas = null;
    
    /** Current width of clipping rectangle */
    private int clipWidth = 0;
    
    /** Line height: image height plus one */
    public int lineHeight = 0;
    
    private int glyphCount = 0;
    
    /** Current index within the glyph table */
    private int index;
    
    private int extraSpacing = 0;
    
    public int spaceWidth = 6;
    
    public int charSpacing = 1;
    
    public int baseOffset = 0;
    
    public int style = 0;
    
    public int backColor = 0x810000;
    
    public int underlineColor = 0xf00000;
    
    public BitmapFont(String fontName)
    {
        try { atlas = Image.createImage("/" + fontName + ".png"); }
        catch (IOException ex)
        {
            throw new RuntimeException("/" + fontName + ".png: " + ex.getMessage());
        }
        lineHeight = atlas.getHeight() + 1;
      
        InputStream fontData =
                getClass().getResourceAsStream("/" + fontName + ".dat");
        
        try
        {
        	// Glyph count is a big-endian 16-bit value, e.g. bytes 0x00 0x5E give 94 glyphs.
        	glyphCount = fontData.read();
            glyphCount = glyphCount << 8;
            glyphCount = glyphCount + fontData.read();
            System.out.println("Sym count = " + glyphCount);
            glyphWidths = new short[glyphCount];
            
            // read file and fill array
            for (index = 0; index < glyphCount; index++)
            {
                glyphWidths[index] = 0;
                // Each entry is little-endian: low byte first, then high byte shifted up by 8.
                glyphWidths[index] += fontData.read();
                int upper = fontData.read();
                upper = upper << 8;
                glyphWidths[index] += upper;              	
            }
            fontData.close();
        }
        catch (IOException ex) {  }
        
    }
    
    // output is to the given graphics context at x,y
    public final int drawText(String text, Graphics target, int x, int y)
    {
    	int index = 0;
    	int size = 0;
    	int offset = 0;
        
    	clipWidth = 256;
    	int startPos = x;
    	
    	extraSpacing = (style & 0x2) != 0 ? 1 : 0;
    	
        target.setClip(x, y, clipWidth, lineHeight);

        for (int i = 0; i < text.length(); i++)
        {
            index = text.charAt(i);
            
            // Remaps character codes: codes above 140 drop by 64, and if the result is still above
            // 250 it drops by a further 848.
            if (index > 140)
                index -= 64;
            if (index > 250)
                index -= 848;
            
            // valid character?
            if (index != 32 && index - 33 <= glyphCount-1)
            {
                // pull out width of chracter code in question
                if (index < 32)
                {
                    if (index == 10)
                    {
                        y += lineHeight; x = startPos;
                    }
                }
                else
                {
                    // Width is the top six bits and atlas x offset the low ten, e.g. 0x1C2A gives
                    // width 7 at offset 42.
                    size = glyphWidths[index - 33] >> 10;
                    offset = glyphWidths[index - 33] & 0x3FF;
                    
                    // The clip is reset to the line each glyph because clipRect only narrows the
                    // current clip.
                    target.setClip(startPos, y, clipWidth, lineHeight);
                    target.clipRect(x, y, size, lineHeight);
                    // Shifting the atlas left by the offset places the glyph at x inside the
                    // narrowed clip.
                    target.drawImage(atlas, x - offset, y, 0);
                    
                    // setup for next char
                    x += size + charSpacing + extraSpacing;
                }
            }
            else
            {
                x += spaceWidth + extraSpacing;
            }
        }
        
        // Restores a full-screen clip of 176 by 208.
        target.setClip(0,0,176,208);
        
        return 0;
    }
    
    public final int measureWidth(String s)
    {
        int i = 0;
        int addWidth = 0;
        int index = 0;
        
        extraSpacing = (style & 0x2) != 0 ? 1 : 0;
        
        for (i = 0; i < s.length(); i++)
        {
            index = s.charAt(i);
            
            if (index > 140)
                index -= 64;
            if (index > 250)
                index -= 848;
            
            // As in drawText, a space or a code beyond the glyph table is as wide as a space.
            if (index <= 32 || index - 33 > glyphCount-1)
                addWidth += spaceWidth + extraSpacing;
            else addWidth +=
                    (glyphWidths[index - 33] >> 10) + charSpacing + extraSpacing;
        }
        return addWidth;
    }
    
    public final void drawStyled(String text, Graphics target, int x, int y)
    {
        // draw background if needed
        int width = measureWidth(text);
        
        // Style bits: 0x1 underline, 0x2 bold, 0x4 background fill.
        if ((style & 0x4) != 0)
        {
            target.setClip(x, y - 1, width, lineHeight - 1);
            target.setColor(backColor);
            target.fillRect(x, y - 1, width, lineHeight - 1);
        }
        
        // underline if required
        if ((style & 0x1) != 0)
        {
            target.setColor(underlineColor);
            
            target.setClip(x, y, width, lineHeight);
            target.drawLine(x, y + lineHeight - 2, x + width, y + lineHeight - 2);
        }
        
        // draw the string!
        drawText(text, target, x, y);
        
        // Bold is drawn as a second pass one pixel to the right; the extra spacing keeps glyphs
        // from touching.
        if ((style & 0x2) != 0) drawText(text, target, x + 1, y);
        
        target.setClip(0,0,176,208);
    }
    
    public final void setStyle(int style, int backColor, int underlineColor)
    {
    	this.style = style;
    	this.backColor = backColor;
    	this.underlineColor = underlineColor;
    }
}
