/*
 * Overlay showing used, free and total heap plus the free percentage as four right-aligned rows
 * and a one-pixel usage bar, read fresh from Runtime on each paint. The 0 key toggles it.
 */
package com.brilavex.ui;

import com.brilavex.font.BitmapFont;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MemoryMonitor extends BorderedWidget {

    StringBuffer buffer = new StringBuffer();

    public MemoryMonitor() {

        backgroundColor = 0x0;
        filled = true;

        BitmapFont font = WidgetCanvas.instance.fonts[0];
        // Width fits the widest expected row plus 2 pixels.
        int w = font.stringWidth("F:888,888,888") + 2;
        int h = (font.getHeight() * 4) + 4;

        // The box is centred on three quarters of the canvas height: height 320 and box height 40
        // give y 80 - 20 + 160 = 220.
        setBounds(0, (WidgetCanvas.instance.height/4 - h/2) + WidgetCanvas.instance.height/2, w, h);
    }

    protected final void paintContent(WidgetCanvas c) {

        int w = width - 1;
        int yOffset = 0;
        Runtime r = Runtime.getRuntime();
        long freeMem = r.freeMemory();
        long totalMem = r.totalMemory();

        // Integer percentage, truncated: 3,000,000 free of 8,000,000 gives 37.
        long pctFree = 100L*freeMem/totalMem;
        long usedMem = (totalMem-freeMem);
        BitmapFont font = WidgetCanvas.instance.fonts[0];
        // Below 20 percent free, the used and free rows switch to font style 1; the total and
        // percentage rows always use style 3.
        if (pctFree < 20) {
            font.setColor(1);
        } else {
            font.setColor(3);
        }
        font.drawString(c.graphics, "U:", 1, yOffset+1, Graphics.TOP | Graphics.LEFT);
        font.drawString(c.graphics, formatNumber(usedMem), w, yOffset+1, Graphics.TOP | Graphics.RIGHT);
        yOffset += font.getHeight();
        font.drawString(c.graphics, "F:", 1, yOffset+1, Graphics.TOP | Graphics.LEFT);
        font.drawString(c.graphics, formatNumber(freeMem), w, yOffset+1, Graphics.TOP | Graphics.RIGHT);
        yOffset += font.getHeight();
        font.setColor(3);
        font.drawString(c.graphics, "T:", 1, yOffset+1, Graphics.TOP | Graphics.LEFT);
        font.drawString(c.graphics, formatNumber(totalMem), w, yOffset+1, Graphics.TOP | Graphics.RIGHT);
        yOffset += font.getHeight();
        font.drawString(c.graphics, "% Free:", 1, yOffset+1, Graphics.TOP | Graphics.LEFT);
        font.drawString(c.graphics, Long.toString(pctFree) + "%", w, yOffset+1, Graphics.TOP | Graphics.RIGHT);
        yOffset += (font.getHeight()+1);

        //draw memory chart
        c.graphics.setColor(0x008000);
        c.graphics.drawRect(0, yOffset+1, width, 1);

        // The red part scales with used memory: width 80 with 6 of 8 MB used gives 60 pixels over
        // the green full-width line.
        int usedW = (int)((totalMem - freeMem) * width / totalMem);
        c.graphics.setColor(0xD00000);
        c.graphics.drawRect(0, yOffset+1, usedW, 1);
    }

    private String formatNumber(long number) {

        buffer.setLength(0);
        buffer.append(number);

        int i = buffer.length()-1;
        int count = 1;
        // Walking back from the last digit, a comma goes before every third one and never at the
        // front, so 1234567 becomes 1,234,567 and 123 stays unchanged.
        while (i > 0) {
            if (count != 0 && ((count % 3) == 0)) {
                buffer.insert(i, ',');
            }
            i--;
            count++;
        }
        return buffer.toString();
    }

    public final boolean handlePress(int keyCode, int gameAction, boolean isRepeat) {

        if (keyCode == Canvas.KEY_NUM0) {
            visible = !visible;
            WidgetCanvas.instance.repaint();
            return true;
        }

        // Every other key is left unhandled.
        return false;
    }
}
