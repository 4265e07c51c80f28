/*
 * Draws a scrollable list of the current at-bat. There is one row per pitch, a number cell and a
 * description cell, followed by the word-wrapped text of the last play. One scroll bar covers both
 * parts: its range is the pitch count plus the wrapped line count, and its window is visibleRows.
 * layout computes visibleRows as height / 14, because each pitch row is a 1-pixel gap and a
 * 13-pixel cell. refresh re-wraps the last play text when new game details arrive.
 */
package com.brilavex.gd2k7.gameinfo;

import com.brilavex.font.BitmapFont;
import com.brilavex.net.ChartEvent;
import com.brilavex.ui.BorderedWidget;
import com.brilavex.ui.LabelView;
import com.brilavex.ui.ScrollBar;
import com.brilavex.ui.WidgetCanvas;
import com.brilavex.utils.TextWrapper;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class PlayListBox extends BorderedWidget
   {

   LabelView numberCell, nameCell;
   GameInfoScreen screen;
   BitmapFont font;
   int fontStyle;
   TextWrapper rowRenderer;
   ScrollBar scrollBar;
   int panelWidth, visibleRows;

   public PlayListBox(GameInfoScreen screen)
      {
      this.screen = screen;
      filled = true;
      backgroundColor = 12434877;
      scrollBar = new ScrollBar();
      scrollBar.backgroundColor = 3158064;
      scrollBar.color = 12434877;

      // Leaves 7 pixels on the right for the scroll bar, which layout places at width - 7.
      panelWidth = WidgetCanvas.instance.width - 7;

      numberCell = new LabelView(3, 16777219);
      numberCell.filled = true;
      numberCell.backgroundColor = 3158064;
      numberCell.setBounds(1, 0, 17, 13);
      numberCell.alignment = Graphics.HCENTER | Graphics.VCENTER;

      nameCell = new LabelView(3, 0);
      nameCell.filled = true;
      nameCell.backgroundColor = 16777215;
      nameCell.setBounds(
                  numberCell.x + numberCell.width,
                  0,
                  panelWidth - numberCell.x - numberCell.width,
                  13);
      nameCell.offsetX = 6;
      nameCell.textWidth = 2;
      nameCell.alignment = Graphics.LEFT | Graphics.VCENTER;

      rowRenderer = new TextWrapper();
      font = WidgetCanvas.instance.fonts[3];
      fontStyle = 0;
      font.setColor(fontStyle);
      rowRenderer.setFont(font);
      // The wrap width is the panel width minus the 4-pixel left indent used when painting, minus
      // 2.
      rowRenderer.setWidth(panelWidth - 4 - 2);
      }

   public void layout()
      {
      if (screen == null || screen.gameData == null)
         return;
      visibleRows = height / 14;
      scrollBar.setBounds(width - 7, 0, 7, height);
      // visibleRows stays 0 until layout has run, so refresh before layout sets a zero window.
      int rows = screen.gameData.game.getPitchCount() + rowRenderer.getLineCount();
      scrollBar.setRange(visibleRows, rows);
      }

   public void refresh()
      {
      if (screen == null || screen.gameData == null)
         return;
      rowRenderer.setText(screen.gameData.game.lastPlay);
      int rows = screen.gameData.game.getPitchCount() + rowRenderer.getLineCount();
      scrollBar.setRange(visibleRows, rows);
      }

   public void paintContent(WidgetCanvas canvas)
      {
      if (screen == null || screen.gameData == null)
         return;
      // Pitch rows are drawn from the scroll position until the pitches or visibleRows run out.
      // The y position moves 1 plus 13 for each row.
      int currentRow = scrollBar.getScrollPosition();
      int y = 0;
      int drawnRows = 0;
      for (int i = currentRow; (i < screen.gameData.game.getPitchCount()) && (drawnRows < visibleRows); i++, drawnRows++)
         {
         ChartEvent pitch = screen.gameData.game.getPitch(i);
         y++;
         numberCell.y = y;
         numberCell.tag = Integer.toString(i+1);
         numberCell.render(canvas);

         nameCell.y = y;
         nameCell.tag = pitch.description;
         nameCell.render(canvas);
         y += 13;
         }

      // remaining rows show the wrapped text of the last play
      if (drawnRows < visibleRows)
         {
         int rows = visibleRows - drawnRows;
         int yOffset;
         yOffset = currentRow - screen.gameData.game.getPitchCount();
         if (yOffset < 0)
            yOffset = 0;
         rowRenderer.paint(canvas.graphics, 4, y, yOffset, rows, false);
         }

      scrollBar.render(canvas);
      }

   public boolean handlePress(int keycode, int action, boolean longPress)
      {
      boolean handled = false;

      if ( !(handled = super.handlePress(keycode, action, longPress)) )
         {
         switch (action)
            {
            case Canvas.UP:
               // Up and down move one row. The scroll bar receives the new position and applies
               // its own range.
               scrollBar.setPosition(scrollBar.getScrollPosition() - 1);
               WidgetCanvas.instance.repaint();
               handled = true;
               break;
            case Canvas.DOWN:
               scrollBar.setPosition(scrollBar.getScrollPosition() + 1);
               WidgetCanvas.instance.repaint();
               handled = true;
               break;
            }
         }
      return handled;
      }

   }
