/*
 * Shows one game as a full-screen view whose body slot, children[0], holds one of several content
 * panels picked by screen index (0 to 7). Left and right keys step through per-state transition
 * tables. onEnter pushes a loading screen and requests game data, and onResult is the callback.
 * onResult removes that loading screen, checks the response against the feed's game state,
 * subscribes this screen to the data objects and the feed, and feeds each one through handle.
 * handle refreshes the panel that matches the changed object and rebuilds the whole screen through
 * open when the game state has moved. The child panels read the public fields gameData, feed,
 * playList, menuButton and needsRefresh.
 */
package com.brilavex.gd2k7.gameinfo;

import com.brilavex.gameday2007.BottomBar;
import com.brilavex.gameday2007.GDApp;
import com.brilavex.gameday2007.GameInfoPanel;
import com.brilavex.gameday2007.HeaderBar;
import com.brilavex.gameday2007.NetProgressScreen;
import com.brilavex.gameday2007.NetworkErrorScreen;
import com.brilavex.net.BoxScore;
import com.brilavex.net.Callback;
import com.brilavex.net.DataHandler;
import com.brilavex.net.GameData;
import com.brilavex.net.GameDetails;
import com.brilavex.net.GameInfo;
import com.brilavex.net.ListenableNetObject;
import com.brilavex.net.Roster;
import com.brilavex.net.TickerList;
import com.brilavex.ui.BorderedWidget;
import com.brilavex.ui.LabelView;
import com.brilavex.ui.Widget;
import com.brilavex.ui.WidgetCanvas;
import com.brilavex.utils.Logger;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameInfoScreen
      extends BorderedWidget
      implements Callback, DataHandler
   {
   /**
    * Each row is a feed.gameState (0 to 3) and each column is the current screen index (0 to 7).
    * An entry is the screen to show next, and -1 means there is no move. For example, in state 1
    * on screen 4, left gives leftTransitions[1][4] = 3 and right gives rightTransitions[1][4] = 5.
    * showScreen also uses this table to decide which screens a state allows. Both tables are
    * static, so the constructor's audio edits stay in place for every later instance.
    */
   public static int leftTransitions[][] =
      {
         { 1, 0, -1, -1, -1, -1, -1, 1 },
         { 5, 0, 1, 2, 3, 4, -1, 5 },
         { 6, 0, -1, -1, -1, -1, 1, 6 },
         { 1, 0, -1, -1, -1, -1, -1, 1 }
      };

   public static int rightTransitions[][] =
      {
         { 1, 0, -1, -1, -1, -1, -1, 0 },
         {1, 2, 3, 4, 5, 0, -1, 0},
         {1, 6, -1, -1, -1, -1, 0, 0},
         {1, 0, -1, -1, -1, -1, -1, 0}
      };

   /**
    * Tab labels in screen-index order: index 0 is the home lineup and index 7 is audio.
    */
   public static final String[] tabNames =
      {
         "Home Lineup",
         "Visitor Lineup",
         "Play-by-Play",
         "Scoring Plays",
         "Pitch-By-Pitch",
         "On Base",
         "Postgame",
         "Gameday Audio"
      };

   /**
    * Lower-cased team ids, used as keys when asking GDApp for logos.
    */
   public String homeCode, visitorCode;

   public GameInfo feed;
   public GameData gameData;

   private HeaderBar softKeyBar;

   GameInfoPanel header;
   BottomBar statusBar;

   private ActionPanel playByPlayScreen;

   private NetProgressScreen loadingScreen;


   public PlayListBox playList;
   public CountIndicator menuButton;

   private int currentScreen;

   private LineUpScreen lineupScreen;
   private PostGameSummary postGameSummary;
   private FieldPanel onBaseScreen;
   private PitcherBatterBox cardsScreen;

   private AudioSelector audioScreen;

   /**
    * The game state this instance was built or last loaded for. onResult and handle compare it
    * with feed.gameState to spot a change of state.
    */
   private int lastState = -1;
   public int lastOptionIndex;

   /**
    * Static, so every instance shares it. It points into the ticker list, moves forward by one on
    * each ticker update, and currentPlayText wraps it back to 0.
    */
   private static int playIndex;
   private LabelView timestampLabel;

   /**
    * InningPickerBox and PitcherBatterBox set this flag. When it is true, onResume rebuilds the
    * screen on the same panel so the changed feed settings take effect.
    */
   public boolean needsRefresh;

   /**
    * Fills slot 1 with the header, 2 with the soft-key bar, 3 with the status bar and 4 with the
    * debug timestamp; showScreen fills slot 0. menuButton and playList must exist before
    * PitcherBatterBox is built, because that panel puts them into its own children.
    */
   protected GameInfoScreen(GameInfo feed)
      {
      this.feed = feed;

      homeCode = feed.homeTeamId.toLowerCase();
      visitorCode = feed.awayTeamId.toLowerCase();

      setFullScreen();
      backgroundColor = 0;
      filled = true;

      children = new Widget[6];

      header = new GameInfoPanel();
      header.setGame(this);
      children[1] = header;

      softKeyBar = new HeaderBar();
      softKeyBar.titleLabel.tag = "BACK";
      softKeyBar.valueLabel.tag = "OPTIONS";
      children[2] = softKeyBar;

      statusBar = new BottomBar(softKeyBar.height);
      children[3] = statusBar;

      menuButton = new CountIndicator(this);
      menuButton.setBounds(0, 0, 50, 50);

      playList = new PlayListBox(this);

      cardsScreen = new PitcherBatterBox(this);

      onBaseScreen = new FieldPanel(this);

      lineupScreen = new LineUpScreen(this);

      playByPlayScreen = new ActionPanel(this);

      postGameSummary = new PostGameSummary(this);

      if (GDApp.soundSupported)
         audioScreen = new AudioSelector(this);

      timestampLabel = new LabelView();
      timestampLabel.font = WidgetCanvas.instance.fonts[2];
      timestampLabel.fontStyle = 0;
      timestampLabel.backgroundColor = 16724016;
      timestampLabel.filled = true;
      // The timestamp label sits right above the status bar and is one font line tall. It stays
      // hidden until the star key toggles it while logging is on.
      timestampLabel.setBounds(
         0,
         statusBar.y - timestampLabel.font.getHeight(),
         100,
         timestampLabel.font.getHeight());
      timestampLabel.alignment = 20;
      timestampLabel.visible = false;
      children[4] = timestampLabel;

      // with audio available, the audio screen joins the screen cycle
      if (GDApp.soundSupported)
         {
         // With sound, left from screen 0 in any state leads to 7. Right leads to 7 from the last
         // screen of each state's cycle: column 1 in states 0 and 3, column 5 in state 1 and
         // column 6 in state 2.
         leftTransitions[0][0] = 7;
         leftTransitions[1][0] = 7;
         leftTransitions[2][0] = 7;
         leftTransitions[3][0] = 7;
         rightTransitions[0][1] = 7;
         rightTransitions[1][5] = 7;
         rightTransitions[2][6] = 7;
         rightTransitions[3][1] = 7;
         }

      // The state is recorded before the first showScreen, so the first network response is
      // compared against the state this screen was built for.
      lastState = feed.gameState;

      showScreen(screenForState());
      }

   /**
    * Returns screen that should be visible for the current GameState
    */
   private int screenForState()
      {
      // State 1 opens on pitch-by-pitch (4) and state 2 on postgame (6). Any other state, such as
      // 0 or 3, opens on the home lineup (0).
      switch (feed.gameState)
         {
         case 1 :
            return 4;
         case 2 :
            return 6;
         }
      return 0;
      }

   /**
    * Swaps the body panel. The outgoing screen is cleaned up and hidden, the new panel is
    * installed, sized and resumed, and the header title is set to match.
    */
   public void showScreen(int index)
      {
      // Validity is checked only against leftTransitions. A -1 entry falls back to the state's
      // default screen. feed.gameState must be 0-3 to index the table.
      if (leftTransitions[feed.gameState][index] == -1)
         {
         Logger.logDefault("Invalid screen " + index + " for state " + feed.gameState);
         index = screenForState();
         }

      //already looking at the audio page
      if (currentScreen == 7 && index == 7)
         return;

      // Clears what the outgoing screen set up: the OK footers added for screens 2 and 4, or the
      // playback and hidden status bar of screen 7. This runs before currentScreen changes.
      switch (currentScreen)
         {
         case 2 : //play by play
            softKeyBar.setFooter("");
            break;
         case 4 : //cards
            softKeyBar.setFooter("");
            break;
         case 7 : //audio
            leaveAudioScreen();
            break;
         }

      // On the first call from the constructor, the body slot is still null.
      if (children[0] != null)
         children[0].onHide();

      currentScreen = index;

      // Screens 0 and 1 share lineupScreen, which is told which team to show. Screens 2 and 3
      // share playByPlayScreen, which differ only by its enabled flag.
      switch (index)
         {
         case 0: //home lineup
            children[0] = lineupScreen;
            lineupScreen.setAwayTeam(false);
            break;
         case 1: //visitor lineup
            children[0] = lineupScreen;
            lineupScreen.setAwayTeam(true);
            break;
         case 2: //play by play
            children[0] = playByPlayScreen;
            playByPlayScreen.setEnabled(true);
            softKeyBar.setFooter("OK:INNINGS");
            break;
         case 3: //scoring plays
            children[0] = playByPlayScreen;
            playByPlayScreen.setEnabled(false);
            break;
         case 4: //pitch by pitch
            {
            children[0] = cardsScreen;
            softKeyBar.setFooter("OK:CARDS");
            break;
            }
         case 5: //on base
            children[0] = onBaseScreen;
            break;
         case 6: //post-game
            children[0] = postGameSummary;
            break;
         case 7: //audio
            children[0] = audioScreen;
            statusBar.visible = false;
            break;
         }

      // The body gets the canvas height left after the header, soft-key bar and status bar. The
      // audio screen hides the status bar and takes its height back. For example, a 320 canvas
      // with bars of 60, 20 and 20 gives a body of 220, or 240 for audio.
      int bodyHeight =
         WidgetCanvas.instance.height -
         header.height -
         softKeyBar.height -
         statusBar.height;

      if (index == 7)
         bodyHeight += statusBar.height;

      children[0].setBounds(
         0,
         header.height,
         WidgetCanvas.instance.width,
         bodyHeight);
      children[0].onResume();

      header.setTitle(index);

      WidgetCanvas.instance.repaint();
      }

   /**
    * Looks up table[gameState][currentScreen]. A -1 entry is logged and the screen stays as it is.
    * Any exception, such as a game state outside 0 to 3, is logged and swallowed, so a key press
    * does not throw out of handlePress.
    */
   private void transition(int[][] table)
      {
      int index = -1;
      try
         {
         index = table[feed.gameState][currentScreen];
         if (index == -1)
            Logger.logDefault(
               "Broken transition table state=" +
               feed.gameState +
               " curScn=" +
               currentScreen);
         else
            showScreen(index);
         }
      catch (Exception ex)
         {
         Logger.logDefault("Ex while moving from " + currentScreen + " to " + index);
         }
      }

   private void transitionLeft()
      {
      transition(leftTransitions);
      }

   private void transitionRight()
      {
      transition(rightTransitions);
      }

   /**
    * Undoes what entering screen 7 did: it stops playback, clears the active stream index and
    * shows the status bar again.
    */
   private void leaveAudioScreen()
      {
      AudioSelector.stopPlayback();
      audioScreen.activeStream = -1;
      statusBar.visible = true;
      }

   /**
    * Returns the ticker entry at playIndex, or "" when there is no data or no entries. An index
    * past the end restarts at 0; for example, with 3 entries, playIndex 3 reads entry 0.
    */
   private String currentPlayText()
      {
      if (gameData == null || gameData.ticker == null)
         return "";
      if (gameData.ticker.games.size() == 0)
         return "";
      if (playIndex >= gameData.ticker.games.size())
         playIndex = 0;
      return (String)gameData.ticker.games.elementAt(playIndex);
      }

   public void onResult(boolean success, String message, Object callbackData)
      {
      // Removes the loading screen that onEnter pushed before this request.
      WidgetCanvas.instance.popWidget();

      boolean valid = false;

      GameData d = null;
      d = (GameData)callbackData;
      if (d != null)
         {
         if (d.statusSet)
            {
            // If the state changed since the last response, this result is dropped and the screen
            // is rebuilt for the new state, which loads again.
            if (feed.gameState != lastState)
               {
               lastState = feed.gameState;
               open(feed, true);
               return;
               }
            }

         // Each state needs its own part of the response. States 0 and 3 need the status, state 2
         // needs the postgame box score and state 1 needs the live game details.
         switch (feed.gameState)
            {
            case 0:
            case 3:
               valid = d.statusSet;
               break;
            case 2:
               valid = d.postSet;
               break;
            case 1:
               valid = d.gameSet;
               break;
            }
         }

      if ((!success) || (!valid))
         {
         if (!success)
            {
            Logger.logDefault("Network error");
            Logger.logDefault(message);
            }
         else
            {
            Logger.logDefault("Server error");
            Logger.logDefault(d.ok ? "status=ok" : "status=error");
            Logger.logDefault(d.message);
            }

         WidgetCanvas.instance.popWidget();

         //display error screen
         if (!loadingScreen.cancelled)
            {
            WidgetCanvas.instance.popToWidget(GDApp.mainMenu);
            NetworkErrorScreen netscn = new NetworkErrorScreen();
            WidgetCanvas.instance.pushWidget(netscn);
            }
         WidgetCanvas.instance.repaint();
         return;
         }

      // Removing listeners before adding them keeps a repeated result from registering this screen
      // twice, and it detaches the screen from any earlier GameData.
      unregisterListeners();
      gameData = d;
      gameData.game.addListener(this);
      gameData.post.addListener(this);
      gameData.ticker.addListener(this);
      gameData.home.addListener(this);
      feed.addListener(this);
      lastState = feed.gameState;

      // The screen sets update mode 2 while it is active. onHide and onDestroy set it back to 0.
      GDApp.netManager.setUpdateMode(2);
      // The state's main object is handled first, then the home roster and the ticker, so every
      // panel is filled in one pass.
      switch (feed.gameState)
         {
         case 0:
         case 3:
            handle(feed);
            break;
         case 2:
            handle(gameData.post);
            break;
         case 1:
            handle(gameData.game);
            break;
         }
      handle(gameData.home);
      handle(gameData.ticker);
      WidgetCanvas.instance.repaint();
      }

   private void unregisterListeners()
      {
      if (gameData != null)
         {
         gameData.game.removeListener(this);
         gameData.post.removeListener(this);
         gameData.ticker.removeListener(this);
         gameData.home.removeListener(this);
         }
      if (feed != null)
         {
         feed.removeListener(this);
         }
      }

   /**
    * Called for each listener update and directly by onResult. The object's type decides which
    * panels refresh. After the refresh, the debug timestamp is rebuilt without zero padding, so
    * 9:05:03.040 shows as "@ 9:5:3.40".
    */
   public void handle(ListenableNetObject obj)
      {
      if (obj instanceof TickerList)
         {
         // Each ticker update moves the status line on to the next ticker entry.
         playIndex++;
         if (statusBar != null)
            statusBar.setStatus(currentPlayText());
         }
      else if (obj instanceof GameInfo)
         {
         // A new game state replaces this screen with a fresh one whose constructor picks the
         // default screen. The return skips the repaint and timestamp, since this instance is
         // being replaced.
         if (feed.gameState != lastState)
            {
            open(feed, true);
            return;
            }
         else
            {
            if (audioScreen != null)
               audioScreen.refresh();
            }
         }
      else if (obj instanceof GameDetails)
         {
         playList.refresh();
         playByPlayScreen.refresh();
         if (audioScreen != null)
            audioScreen.refresh();
         }
      else if (obj instanceof BoxScore)
         {
         postGameSummary.refresh();
         if (audioScreen != null)
            audioScreen.refresh();
         }
      else if (obj instanceof Roster)
         {
         lineupScreen.refresh();
         }
      WidgetCanvas.instance.repaint();
      Calendar now = Calendar.getInstance();
      StringBuffer buf = new StringBuffer();
      buf.append("@ ");
      buf.append(now.get(Calendar.HOUR_OF_DAY));
      buf.append(":");
      buf.append(now.get(Calendar.MINUTE));
      buf.append(":");
      buf.append(now.get(Calendar.SECOND));
      buf.append(".");
      buf.append(now.get(Calendar.MILLISECOND));
      timestampLabel.tag = buf.toString();
      }

   public void onEnter()
      {
      // The loading screen must exist before the request, because onResult reads its cancelled
      // flag.
      loadingScreen = new NetProgressScreen();
      loadingScreen.setStatus("Loading Data");
      WidgetCanvas.instance.pushWidget(loadingScreen);
      WidgetCanvas.instance.repaint();
      GDApp.netManager.setGame(feed);
      GDApp.netManager.requestInfo(GDApp.netManager.buildGameQuery(), this);
      }

   /**
    * Resumes updates and the body panel. If a child set needsRefresh, openFeed replaces this
    * screen with a new instance opened on currentScreen.
    */
   public void onResume()
      {
      GDApp.netManager.setUpdateMode(2);
      if (children[0] != null)
         children[0].onResume();
      if (needsRefresh)
         {
         openFeed(feed, true, currentScreen);
         }
      }

   public void onHide()
      {
      if (children[0] != null)
         children[0].onHide();
      GDApp.netManager.setUpdateMode(0);
      }

   public void onDestroy()
      {
      // audioScreen exists only when sound is supported, so the release call is guarded by the
      // same check.
      if (GDApp.soundSupported)
         audioScreen.release();
      GDApp.netManager.setUpdateMode(0);
      unregisterListeners();
      }

   /**
    * Children get the key first. Then left and right step through the transition tables. Then key
    * codes -11, -8 and -6 close the screen, -7 opens the options screen, and star toggles the
    * timestamp, but only while logging is enabled.
    */
   public boolean handlePress(int keycode, int action, boolean longPress)
      {
      boolean handled = false;

      if ( !(handled = super.handlePress(keycode, action, longPress)) )
         {
         switch (action)
            {
            case Canvas.LEFT:
               {
               transitionLeft();
               handled = true;
               break;
               }
            case Canvas.RIGHT:
               {
               transitionRight();
               handled = true;
               break;
               }
            }

         if (!handled)
            {
            switch (keycode)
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
                  {
                  GamedayOptionsScreen options = new GamedayOptionsScreen(this);
                  WidgetCanvas.instance.pushWidget(options);
                  WidgetCanvas.instance.repaint();
                  handled = true;
                  break;
                  }
               case (Canvas.KEY_STAR) :
                  if (GDApp.logEnabled)
                     {
                     timestampLabel.visible = !timestampLabel.visible;
                     WidgetCanvas.instance.repaint();
                     handled = true;
                     }
                  break;
               }
            }
         }
      return handled;
      }

   /**
    * Passing true returns the fielding team's logo and false the batting team's. In the top of an
    * inning the home team fields, and in the bottom the flag is flipped, so true returns the
    * visitor's logo.
    */
   public Image getTeamLogo(boolean home)
      {
      if (gameData == null)
         return null;

      if (gameData.game.inningBottom)
         home = !home;

      return GDApp.getSmallLogo(home ? homeCode : visitorCode, true);
      }

   public Image getTeamIcon(boolean home)
      {
      if (gameData == null)
         return null;

      return GDApp.getLargeLogo(home ? homeCode : visitorCode);
      }

   public static void open(GameInfo feed, boolean replace)
      {
      openFeed(feed, replace, -1);
      }

   /**
    * State 3 gets a fixed error-image screen instead of a game screen. A screen other than -1 is
    * shown right after construction. With replace set, widgets are popped until a GameInfoScreen
    * is on top, and that screen is replaced.
    */
   private static void openFeed(GameInfo feed, boolean replace, int screen)
      {
      if (feed == null)
         return;
      Widget openMe = null;
      if ( feed.gameState == 3 )
         {
         openMe = new NetworkErrorScreen(
            "net/no-feeds-not-happening.png",
            "BACK");
         }
      else
         {
         GameInfoScreen gameScreen = new GameInfoScreen(feed);
         if (screen != -1)
            gameScreen.showScreen(screen);
         openMe = gameScreen;
         }
      if (replace)
         {
         WidgetCanvas.instance.dumpWidgetStack();
         while (!(WidgetCanvas.instance.getTopWidget() instanceof GameInfoScreen))
            WidgetCanvas.instance.popWidget();
         WidgetCanvas.instance.replaceWidget(openMe);
         }
      else
         WidgetCanvas.instance.pushWidget(openMe);
      WidgetCanvas.instance.repaint();
      }

   }
