/*
 * Shows the pitch-by-pitch panel. A header image holds the fielding and batting logos, the
 * pitcher's name and ERA, the batter's name and average, and three runner markers. The shared play
 * list fills the area below, and the shared menu button and a pitch map sit on top. paint reads
 * every value from the screen's current game data each time it draws. Fire opens a Player Cards
 * dialog, and its choice pushes a card screen and marks the owning screen for a refresh.
 */
package com.brilavex.gd2k7.gameinfo;

import com.brilavex.gameday2007.GDApp;
import com.brilavex.gameday2007.GameInfoBox;
import com.brilavex.gameday2007.PlayerCardScreen;
import com.brilavex.ui.ImageView;
import com.brilavex.ui.LabelView;
import com.brilavex.ui.SelectionListener;
import com.brilavex.ui.VectorListModel;
import com.brilavex.ui.Widget;
import com.brilavex.ui.WidgetCanvas;
import com.brilavex.utils.StringUtil;

import javax.microedition.lcdui.Canvas;

public final class PitcherBatterBox extends ImageView implements SelectionListener
   {

   GameInfoScreen screen;

   ImageView fieldingLogo, battingLogo;
   LabelView pitcherNameCell, eraCell, batterNameCell, averageCell;

   public PitcherBatterBox(GameInfoScreen screen)
      {
      super("gameinfo/PBPMain_02.png");
      this.screen = screen;

      children = new Widget[12];

      // playList and menuButton belong to GameInfoScreen and are placed here as children, so the
      // owner must create them before this panel.
      children[0] = screen.playList;

      fieldingLogo = new ImageView();
      children[1] = fieldingLogo;
      battingLogo = new ImageView();
      children[2] = battingLogo;

      pitcherNameCell = new LabelView(3, 3);
      pitcherNameCell.setBoundsWithFontHeight(
            33,
            46,
            88);
      children[3] = pitcherNameCell;

      eraCell = new LabelView(3, 3);
      // The ERA row sits one pixel below the pitcher name row, and the average row likewise sits
      // below the batter name row.
      eraCell.setBoundsWithFontHeight(
            33,
            46 + pitcherNameCell.height + 1,
            88);
      children[4] = eraCell;

      batterNameCell = new LabelView(3, 3);
      batterNameCell.setBoundsWithFontHeight(
            33,
            80,
            88);
      children[5] = batterNameCell;

      averageCell = new LabelView(3, 3);
      averageCell.setBoundsWithFontHeight(
            33,
            80 + batterNameCell.height + 1,
            88);
      children[6] = averageCell;

      children[7] = screen.menuButton;

      // Slots 8 to 10 are the runner markers for first, second and third base. paint sets whether
      // each is visible.
      ImageView w = new ImageView("gameinfo/RedBox1Small.png");
      w.setPosition(102, 16);
      w.visible = false;
      children[8] = w;

      w = new ImageView("gameinfo/RedBox2Small.png");
      w.setPosition(87, 7);
      w.visible = false;
      children[9] = w;

      w = new ImageView("gameinfo/RedBox3Small.png");
      w.setPosition(71, 16);
      w.visible = false;
      children[10] = w;

      children[11] = new PitchMap(screen);

      }

   public void paint(WidgetCanvas canvas)
      {
      // Nothing is drawn until onResult has stored game data.
      if (screen == null || screen.gameData == null)
         return;

      // The play list fills everything below the header image, and its size is taken again on
      // every paint.
      children[0].setBounds(
            0,
            image.getHeight(),
            width,
            height - image.getHeight());

      // getTeamLogo(true) returns the fielding team and false the batting team, so the logos
      // follow the half-inning.
      fieldingLogo.image = screen.getTeamLogo(true);
      fieldingLogo.setPosition(
            1,
            46);

      battingLogo.image = screen.getTeamLogo(false);
      battingLogo.setPosition(
            1,
            80);

      pitcherNameCell.tag = screen.gameData.game.pitcherName;

      // Values are wrapped as they arrive. An era of "3.45" shows as "(3.45 ERA)", and an average
      // of "287" shows as "(.287)", because the leading point is added here.
      eraCell.tag = "(" + screen.gameData.game.era + " ERA)";

      batterNameCell.tag = screen.gameData.game.batterName;

      averageCell.tag = "(." + screen.gameData.game.battingAverage + ")";

      // Each runner field is parsed as a boolean and decides whether that base's red marker shows.
      children[8].visible = StringUtil.parseBoolean(screen.gameData.game.runnerOnFirst);
      children[9].visible = StringUtil.parseBoolean(screen.gameData.game.runnerOnSecond);
      children[10].visible = StringUtil.parseBoolean(screen.gameData.game.runnerOnThird);

      super.paint(canvas);
      }

   public boolean handlePress(int keycode, int action, boolean longPress)
      {
      boolean handled = false;

      if ( !(handled = super.handlePress(keycode, action, longPress)) )
         {
         switch (action)
            {
            // The dialog reports its choice back to onItemSelected on this panel.
            case Canvas.FIRE:
               {
               VectorListModel items = new VectorListModel();
               items.addElement("Pitcher Card");
               items.addElement("Batter Card");
               items.addElement("Close");
               GameInfoBox cardsDialog = new GameInfoBox("Player Cards", items);
               cardsDialog.choiceListener = this;
               cardsDialog.swallowRightSoftKey = true;
               WidgetCanvas.instance.pushWidget(cardsDialog);
               WidgetCanvas.instance.repaint();
               handled = true;
               }
            }
         }
      return handled;
      }

   public void onItemSelected(Object item, int index)
      {
      // Index 0 opens the pitcher card by pitcherId and index 1 the batter card by batterId. "Close"
      // (index 2) does nothing here. needsRefresh makes onResume reload the feed when the card is
      // left.
      switch (index)
         {
         case 0:
            {
            // Updates stop while a player card is shown. GameInfoScreen.onResume turns them back
            // on.
            GDApp.netManager.setUpdateMode(0);
            PlayerCardScreen cardScreen =
                  new PlayerCardScreen(screen.gameData.game.pitcherId, true);
            WidgetCanvas.instance.pushWidget(cardScreen);
            WidgetCanvas.instance.repaint();
            screen.needsRefresh = true;
            break;
            }
         case 1:
            {
            GDApp.netManager.setUpdateMode(0);
            PlayerCardScreen cardScreen =
                  new PlayerCardScreen(screen.gameData.game.batterId, false);
            WidgetCanvas.instance.pushWidget(cardScreen);
            screen.needsRefresh = true;
            }
         }
      }

   }
