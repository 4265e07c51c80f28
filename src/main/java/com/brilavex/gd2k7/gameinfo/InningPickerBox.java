/*
 * Shows a modal list of innings for the play-by-play view: "Current" first, then each earlier
 * inning counting down to 1. Choosing an inning stores it in the feed's inningIndex and sets the
 * owning screen's needsRefresh, so that screen reloads once this picker is popped and it resumes.
 * A top image, a list drawn with a two-image selector, a bottom image and a title label make up
 * the box.
 */
package com.brilavex.gd2k7.gameinfo;

import com.brilavex.ui.AlternateImageView;
import com.brilavex.ui.ImageView;
import com.brilavex.ui.LabelView;
import com.brilavex.ui.ListView;
import com.brilavex.ui.SelectionListener;
import com.brilavex.ui.VectorListModel;
import com.brilavex.ui.Widget;
import com.brilavex.ui.WidgetCanvas;

public final class InningPickerBox extends ImageView implements SelectionListener
   {

   GameInfoScreen screen;
   ListView inningList;
   AlternateImageView inningSelector;
   int currentInning;

   public InningPickerBox(GameInfoScreen screen)
      {
      super("gameinfo/GameBoxTop.png");
      this.screen = screen;

      // If the current inning is 5, the items are Current, Inning 4, Inning 3, Inning 2 and Inning
      // 1. An inning of 1 or less gives only Current.
      int innings = screen.gameData.game.inning;
      VectorListModel items = new VectorListModel();
      items.addElement("Current");
      for (int i=innings-1; i>0; i--)
         items.addElement("Inning " + i);

      // This is the inning shown when the picker opens, where -1 means the current one.
      // onItemSelected compares against it to skip reloads that change nothing.
      currentInning = screen.feed.inningIndex;

      inningSelector = new AlternateImageView(
         "gameinfo/GameBoxMiddle.png",
         "gameinfo/GameBoxSelect.png"
      );


      LabelView dummy = new LabelView(3, 3);
      dummy.offsetX = 6;
      dummy.textWidth = 1;
      dummy.offsetY = 2;
      dummy.textHeight = 1;
      inningSelector.innerView = dummy;

      inningSelector.setPosition(0, 0);
      inningSelector.highlightOffsetX = 1;
      inningSelector.highlightOffsetY = 1;
      inningSelector.drawBaseFirst = true;

      ImageView botBox = new ImageView("gameinfo/GameBoxBottom.png");
      botBox.setPosition(0, image.getHeight() + 2 * inningSelector.height);

      int maxBoxWidth = image.getWidth();
      int maxBoxHeight = botBox.y + botBox.height;
      // The box is centred horizontally at a fixed top of 82. Its height runs down to the bottom
      // edge of the bottom image.
      setBounds(
            (WidgetCanvas.instance.width - maxBoxWidth) / 2,
            82,
            maxBoxWidth,
            maxBoxHeight);
      children = new Widget[4];
      children[0] = botBox;

      inningList = new ListView(1, items, inningSelector.height);
      inningList.itemRenderer = inningSelector;
      inningList.setBounds(
               0,
               image.getHeight(),
               image.getWidth() - 1,
               3 * inningSelector.height);
      inningList.selectionListener = this;
      children[1] = inningSelector;
      children[2] = inningList;

      LabelView title = new LabelView(3, 3);
      title.offsetX = 8;
      title.textWidth = 1;
      title.offsetY = 6;
      title.textHeight = 1;
      title.setBounds(0, 0, width, image.getHeight());
      title.tag = "Pick Inning";
      children[3] = title;
      }

   /**
    * Index 0 maps to -1 (current). Index k maps to inning minus k; for example, at inning 5, index
    * 2 gives 3, which is the "Inning 3" entry. A different choice is written to the feed and
    * marked for refresh, and the picker closes either way.
    */
   public void onItemSelected(Object item, int index)
      {
      int newInning = -1;
      if (index > 0)
         newInning = screen.gameData.game.inning - (index);
      if (newInning != currentInning)
         {
         screen.feed.inningIndex = newInning;
         screen.needsRefresh = true;
         }
      WidgetCanvas.instance.popWidget();
      WidgetCanvas.instance.repaint();
      }

   public boolean handlePress(int keycode, int action, boolean longPress)
      {
      boolean handled = false;

      if ( !(handled = super.handlePress(keycode, action, longPress)) )
         {
         switch(keycode)
            {
            case -11:
            case -8:
            case -6:
               {
               WidgetCanvas.instance.popWidget();
               WidgetCanvas.instance.repaint();
               handled = true;
               break;
               }
            case -7:
               // consumed without closing the picker
               handled = true;
               break;
            }
         }
      return handled;
      }

   public void paintContent(WidgetCanvas canvas)
      {
      // Before each paint, the selector's tag is cleared and it is moved to one row below the
      // list's top.
      inningSelector.tag = null;
      inningSelector.setBounds(
               0,
               inningList.y + inningSelector.height,
               inningSelector.width,
               inningSelector.height);
      super.paintContent(canvas);
      }

   }
