/*
 * Draws one lineup row for a roster entry, with a position marker and the player name. An entry
 * whose position is "OP" is drawn at double height: the top row shows an "Opposing Pitcher:" label
 * and the bottom row shows the player marked as "P". paint changes height and cell positions only
 * for the duration of the super.paint call and then restores them, so the renderer's layout is the
 * same for the next row.
 */
package com.brilavex.gd2k7.gameinfo;

import com.brilavex.net.RosterEntry;
import com.brilavex.ui.AlternateImageView;
import com.brilavex.ui.LabelView;
import com.brilavex.ui.Widget;
import com.brilavex.ui.WidgetCanvas;

public final class OpposingPitcherBox extends AlternateImageView
   {

   LabelView markerCell, playerNameCell, opposingLabelCell;

   public OpposingPitcherBox()
      {
      super("gameinfo/LineUpBox.png",
            "gameinfo/LineUpSelected.png");
      setPosition(0, 0);
      children = new Widget[3];
      markerCell = new LabelView(3, 3);
      markerCell.setBoundsWithFontHeight(4, 1, 18);
      children[0] = markerCell;

      playerNameCell = new LabelView(3, 0);
      playerNameCell.setBoundsWithFontHeight(34, 1, width - 34);
      children[1] = playerNameCell;

      opposingLabelCell = new LabelView(3, 3);
      opposingLabelCell.setBoundsWithFontHeight(34, 1, width - 34);
      opposingLabelCell.tag = "Opposing Pitcher:";
      opposingLabelCell.visible = false;
      children[2] = opposingLabelCell;

      alignment = 36;
      }

   public void paint(WidgetCanvas canvas)
      {
      // When the tag is not a RosterEntry, the cells keep the text from the previous paint.
      if (tag != null && tag instanceof RosterEntry)
         {
         RosterEntry re = (RosterEntry)tag;
         markerCell.tag = re.position;
         playerNameCell.tag = re.playerName;
         }

      // Because the marker is rewritten to "P" right away, a later paint with no new entry will
      // not take this branch again.
      if ("OP".equals(markerCell.tag))
         {
         markerCell.tag = "P";
         int saveHeight = height;
         // Doubles the height and moves the marker and name down one row, leaving the top row for
         // the label. The original values are restored after super.paint.
         height *= 2;
         markerCell.y += saveHeight;
         playerNameCell.y += saveHeight;
         opposingLabelCell.visible = true;
         super.paint(canvas);
         height = saveHeight;
         markerCell.y -= saveHeight;
         playerNameCell.y -= saveHeight;
         opposingLabelCell.visible = false;
         }
      else
         super.paint(canvas);
      }

   }
