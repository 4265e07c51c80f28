/*
 * Full-screen player card that requests one player's info when entered and fills its labels from
 * the reply. onEnter pushes a progress screen and sends the query. onResult pops that screen, then
 * either fills the name, bio and four stat lines for the requested role and reads the tracked
 * flag, or logs the failure and unwinds the screens. Pressing fire opens a Yes/No/Close popup
 * whose choice comes back through onItemSelected, which adds the player to the app's tracker or
 * removes them and refreshes the footer prompt. Soft and clear keys leave the card.
 */
package com.brilavex.gameday2007;

import com.brilavex.net.BattingStats;
import com.brilavex.net.Callback;
import com.brilavex.net.GameData;
import com.brilavex.net.NetManager;
import com.brilavex.net.PitcherStats;
import com.brilavex.net.PlayerInfo;
import com.brilavex.ui.BorderedWidget;
import com.brilavex.ui.ImageView;
import com.brilavex.ui.LabelView;
import com.brilavex.ui.SelectionListener;
import com.brilavex.ui.VectorListModel;
import com.brilavex.ui.Widget;
import com.brilavex.ui.WidgetCanvas;
import com.brilavex.utils.Logger;
import com.brilavex.utils.StringUtil;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class PlayerCardScreen extends BorderedWidget implements Callback, SelectionListener
{
    String playerId;
    /**
     * Role requested from the server. It chooses which stats set must be present in the reply and
     * which layout the stat lines use.
     */
    boolean pitcher;
    String playerName;

    GameInfoPanel gameInfo;

    ImageView photo;

    LabelView nameLabel;
    LabelView detailLabel;
    LabelView throwsBatsLabel;
    LabelView birthLabel;
    LabelView statsLine1;
    LabelView statsLine2;
    LabelView statsLine3;
    LabelView statsLine4;

    HeaderBar backButton;

    /**
     * Mirrors the tracker's answer for this player; it picks the popup question and the footer
     * prompt.
     */
    boolean tracked;
    /**
     * True when the returned position is "P", which can differ from the requested role. It is
     * passed negated to the tracker when the player is added.
     */
    boolean isPitcherRole;

    /**
     * Progress screen pushed in onEnter; onResult reads its cancelled flag.
     */
    private NetProgressScreen loader;

    public PlayerCardScreen( String playerId, boolean pitcher )
    {
        setFullScreen();
        backgroundColor = 0x000000;
        filled = true;

        this.playerId = playerId;
        this.pitcher = pitcher;

        // Fifteen slots filled in order below: photo, four bio labels, grey stats background, two
        // green section bars, four stat lines, header bar, bottom bar and title panel.
        children = new Widget[15];

        photo = new ImageView();
        photo.setBounds( 10, 40, 50, 50 );
        children[0] = photo;

        // Bio labels start at x 42 and run to the right edge of the canvas.
        int restWidth = WidgetCanvas.instance.width - 42;

        nameLabel = new LabelView( 3, 0x1000003 );
        nameLabel.setBoundsWithFontHeight( 42, 37, restWidth );
        children[1] = nameLabel;

        detailLabel = new LabelView( 3, 0x000004 );
        detailLabel.setBoundsWithFontHeight( 42, 50, restWidth );
        children[2] = detailLabel;

        throwsBatsLabel = new LabelView( 3, 0x000003 );
        throwsBatsLabel.setBoundsWithFontHeight( 42, 64, restWidth );
        children[3] = throwsBatsLabel;

        birthLabel = new LabelView( 3, 0x000003 );
        birthLabel.setBoundsWithFontHeight( 42, 79, restWidth );
        children[4] = birthLabel;

        BorderedWidget widget = new BorderedWidget();
        // Grey fill from y 101 to the bottom of the canvas, behind both stats sections.
        widget.setBounds( 0, 101, WidgetCanvas.instance.width, WidgetCanvas.instance.height - 101 );
        widget.backgroundColor = 0xcdcdcd;
        widget.filled = true;
        children[5] = widget;

        ImageView boxImage = new ImageView( "playercard/GreenBar_PlayerCard.png" );
        // The "Latest Game:" bar at y 101 heads statsLine1 and statsLine2 at y 128 and 147. The
        // "Season Stats:" bar at y 175 heads statsLine3 and statsLine4 at y 202 and 221.
        boxImage.setPosition( 0, 101 );

        boxImage.children = new Widget[1];
        LabelView value = new LabelView( 2, 0x1000003 );
        value.setBounds( 8, 0, boxImage.width - 8, boxImage.height );
        value.alignment = Graphics.VCENTER | Graphics.LEFT;
        value.tag = "Latest Game:";
        boxImage.children[0] = value;
        children[6] = boxImage;

        boxImage = new ImageView( "playercard/GreenBar_PlayerCard.png" );
        boxImage.setPosition( 0, 175 );

        boxImage.children = new Widget[1];
        value = new LabelView( 2, 0x1000003 );
        value.setBounds( 8, 0, boxImage.width - 8, boxImage.height );
        value.alignment = Graphics.VCENTER | Graphics.LEFT;
        value.tag = "Season Stats:";
        boxImage.children[0] = value;
        children[7] = boxImage;

        restWidth = WidgetCanvas.instance.width - 30;

        statsLine1 = new LabelView( 3, 0 );
        statsLine1.setBoundsWithFontHeight( 30, 128, restWidth );
        children[8] = statsLine1;

        statsLine2 = new LabelView( 3, 0 );
        statsLine2.setBoundsWithFontHeight( 30, 147, restWidth );
        children[9] = statsLine2;

        statsLine3 = new LabelView( 3, 0 );
        statsLine3.setBoundsWithFontHeight( 30, 202, restWidth );
        children[10] = statsLine3;

        statsLine4 = new LabelView( 3, 0 );
        statsLine4.setBoundsWithFontHeight( 30, 221, restWidth );
        children[11] = statsLine4;

        backButton = new HeaderBar();
        backButton.titleLabel.tag = "BACK";
        backButton.valueLabel.tag = "MAIN MENU";
        children[12] = backButton;

        // Passing the header bar's height stacks the bottom bar directly above a strip of that
        // height at the canvas bottom.
        BottomBar bottomBar = new BottomBar( backButton.height );
        children[13] = bottomBar;

        gameInfo = new GameInfoPanel();
        // The title image follows the requested role, not the position returned later.
        gameInfo.setCardTitle( pitcher );
        children[14] = gameInfo;
    }

    public void onEnter()
    {
        // The loader goes on top before the request is sent, so the first popWidget in onResult
        // removes it.
        loader = new NetProgressScreen();
        loader.setStatus( "Loading Player" );
        WidgetCanvas.instance.pushWidget( loader );
        WidgetCanvas.instance.repaint();
 
        // The query is built from the id and the requested role; the reply arrives in onResult
        // with this card as the callback.
        GDApp.netManager.requestInfo( NetManager.buildIdQuery( playerId, pitcher ), this );
    }

    public boolean handlePress( int keyCode, int gameAction, boolean isRepeat )
    {
        // Inherited handling gets the first chance; the keys below act only if it declined the
        // press.
        boolean handled = super.handlePress( keyCode, gameAction, isRepeat );
        if ( !handled )
        {
            // negative codes are device-specific soft and clear keys
            switch ( keyCode )
            {
                case -11:
                case -8:
                // -6 goes back one screen like -11 and -8. -7 unwinds to the main menu.
                case -6:
                    WidgetCanvas.instance.popWidget();
                    WidgetCanvas.instance.repaint();
                    handled = true;
                    break;
                case -7:
                    WidgetCanvas.instance.popToWidget( GDApp.mainMenu );
                    WidgetCanvas.instance.repaint();
                    handled = true;
                    break;
            }
            if ( !handled )
            {
                switch ( gameAction )
                {
                    case Canvas.FIRE:

                        // Index 0 of this model is "Yes", the only choice onItemSelected acts on.
                        VectorListModel model = new VectorListModel();
                        model.addElement( "Yes" );
                        model.addElement( "No" );
                        model.addElement( "Close" );

                        GameInfoBox popup = null;
                        if ( tracked )
                        {
                            popup = new GameInfoBox( "Remove Player?", model );
                        }
                        else
                        {
                            popup = new GameInfoBox( "Track Player?", model );
                        }
                        popup.choiceListener = this;
                        WidgetCanvas.instance.pushWidget( popup );
                        WidgetCanvas.instance.repaint();

                        handled = true;
                        break;
                }
            }
        }
        return handled;
    }

    private void updateTrackButton()
    {
        if ( tracked )
        {
            backButton.setFooter( "PRESS OK: REMOVE" );
        }
        else
        {
            backButton.setFooter( "PRESS OK: TRACK" );
        }
    }

    /**
     * success false is treated as a network failure. The card fills in only when success comes with
     * the stats set that matches the requested role.
     */
    public void onResult( boolean success, String error, Object object )
    {
        // Removes the loader pushed in onEnter, which leaves this card on top for both branches
        // below.
        WidgetCanvas.instance.popWidget();

        GameData data = (GameData)object;
        boolean ok = false;

        // ok needs the reply's set flag for the requested role: pitchingSet for a pitcher card,
        // battingSet otherwise. A null reply leaves it false.
        if ( data != null )
        {
            if ( pitcher )
            {
                ok = data.pitchingSet;
            }
            else
            {
                ok = data.battingSet;
            }
        }

        if ( success && ok )
        {
            PlayerInfo info;
            if ( pitcher )
            {
                info = data.pitching;
            }
            else
            {
                info = data.batting;
            }

            StringBuffer buffer = new StringBuffer();

            isPitcherRole = info.position != null && info.position.equals( "P" );

            photo.image = GDApp.getSmallLogo( info.team, false );

            // The top label shows the team name; the player's full name goes to detailLabel below
            // it.
            nameLabel.tag = info.teamName;

            buffer.setLength( 0 );
            // Short name kept for the tracker: last name, then ", ", the first initial and a
            // period only when a first name exists, then a space and the position. For example,
            // last name X, first name Y and position SS give "X, Y. SS".
            buffer.append( info.lastName );
            if ( !StringUtil.isEmpty( info.firstName ) )
            {
                buffer.append( ", " );
                buffer.append( info.firstName.charAt( 0 ) );
                buffer.append( "." );
            }
            buffer.append( " " );
            buffer.append( info.position );
            playerName = buffer.toString();

            buffer.setLength( 0 );
            buffer.append( info.firstName );
            buffer.append( " " );
            buffer.append( info.lastName );
            buffer.append( ", " );
            buffer.append( info.position );
            buffer.append( ", #" );
            buffer.append( info.jerseyNumber );
            detailLabel.tag = buffer.toString();

            buffer.setLength( 0 );
            buffer.append( "Throws: " );
            buffer.append( info.throwsLeft ? "Left" : "Right" );
            buffer.append( " | " );
            buffer.append( "Bats: " );
            // Any bats value other than "L" or "R", null included, prints as "Switch".
            if ( "L".equals( info.bats ) )
            {
                buffer.append( "Left" );
            }
            else if ( "R".equals( info.bats ) )
            {
                buffer.append( "Right" );
            }
            else
            {
                buffer.append( "Switch" );
            }
            throwsBatsLabel.tag = buffer.toString();

            buffer.setLength( 0 );
            buffer.append( info.height );
            buffer.append( " " );
            buffer.append( info.weight );
            buffer.append( " lbs | DOB: " );
            buffer.append( info.birthDate );
            birthLabel.tag = buffer.toString();

            // Stat lines follow the requested role. A pitcher card shows the latest game's
            // pitching line, then the season record with ERA and WHIP. A batter card shows the
            // game line, then season totals.
            if ( pitcher )
            {
                PitcherStats pitching = data.pitching;

                buffer.setLength( 0 );
                buffer.append( "IP: " );
                buffer.append( pitching.inningsPitched );
                buffer.append( " H: " );
                buffer.append( pitching.hitsAllowed );
                buffer.append( " R: " );
                buffer.append( pitching.runsAllowed );
                buffer.append( " ER: " );
                buffer.append( pitching.earnedRuns );
                statsLine1.tag = buffer.toString();

                buffer.setLength( 0 );
                buffer.append( "BB: " );
                buffer.append( pitching.walksAllowed );
                buffer.append( " SO: " );
                buffer.append( pitching.dailyStrikeouts );
                statsLine2.tag = buffer.toString();

                buffer.setLength( 0 );
                // Record printed as wins-losses-saves, so 10, 4 and 0 give "10-4-0".
                buffer.append( pitching.seasonWins );
                buffer.append( "-" );
                buffer.append( pitching.seasonLosses );
                buffer.append( "-" );
                buffer.append( pitching.seasonSaves );
                buffer.append( " IP: " );
                buffer.append( pitching.seasonInnings );
                buffer.append( " SO: " );
                buffer.append( pitching.seasonStrikeouts );
                statsLine3.tag = buffer.toString();

                buffer.setLength( 0 );
                buffer.append( "ERA: " );
                buffer.append( pitching.seasonEra );
                buffer.append( " WHIP: " );
                buffer.append( pitching.seasonWhip );
                statsLine4.tag = buffer.toString();
            }
            else
            {
                BattingStats batting = data.batting;

                buffer.setLength( 0 );
                buffer.append( "AB: " );
                buffer.append( batting.atBats );
                buffer.append( " R: " );
                buffer.append( batting.runs );
                buffer.append( " H: " );
                buffer.append( batting.hits );
                buffer.append( " BB: " );
                buffer.append( batting.walks );
                buffer.append( " HR: " );
                buffer.append( batting.homeRuns );
                statsLine1.tag = buffer.toString();

                buffer.setLength( 0 );
                buffer.append( "RBI: " );
                buffer.append( batting.rbi );
                buffer.append( " SB: " );
                buffer.append( batting.stolenBases );
                buffer.append( " SO: " );
                buffer.append( batting.strikeouts );
                buffer.append( " LOB: " );
                buffer.append( batting.leftOnBase );
                statsLine2.tag = buffer.toString();

                buffer.setLength( 0 );
                buffer.append( "AVG: " );
                buffer.append( batting.average );
                buffer.append( " AB: " );
                buffer.append( batting.seasonAtBats );
                buffer.append( " H: " );
                buffer.append( batting.seasonHits );
                statsLine3.tag = buffer.toString();

                buffer.setLength( 0 );
                buffer.append( "HR: " );
                buffer.append( batting.seasonHomeRuns );
                buffer.append( " RBI: " );
                buffer.append( batting.seasonRbi );
                buffer.append( " SB: " );
                buffer.append( batting.seasonStolenBases );
                statsLine4.tag = buffer.toString();
            }

            // The tracked state is read from the tracker using the id in the reply.
            tracked = GDApp.playerTracker.isTracked( info.playerId );
            updateTrackButton();
        }
        else
        {
            // success false is logged as a network error; success without the matching stats set
            // is logged as a server error, with the reply's status and message.
            if ( !success )
            {
                Logger.logDefault( "Network error" );
                Logger.logDefault( error );
            }
            else
            {
                Logger.logDefault( "Server error" );
                Logger.logDefault( data.ok ? "status=ok" : "status=error" );
                Logger.logDefault( data.message );
            }

            // cancelled comes from the loader pushed in onEnter.
            if ( !loader.cancelled )
            {
                if ( !success )
                {
                    // Network failure: unwind to the main menu, then show the network error on
                    // top of it.
                    WidgetCanvas.instance.popToWidget( GDApp.mainMenu );

                    NetworkErrorScreen errorScreen = new NetworkErrorScreen();
                    WidgetCanvas.instance.pushWidget( errorScreen );
                }
                else
                {
                    GameInfoDialog dialog = new GameInfoDialog( "Data Unavailable" );
                    // This card is on top after the loader pop, so the dialog takes its place.
                    WidgetCanvas.instance.replaceWidget( dialog );
                }
            }
            else
            {
                // After a cancel the card itself is popped, so the screen beneath it shows.
                WidgetCanvas.instance.popWidget();
            }
        }
        // Every path ends with this single repaint.
        WidgetCanvas.instance.repaint();
    }

    /**
     * value 0 is the popup's "Yes". "No", "Close" and any other value change nothing.
     */
    public void onItemSelected( Object object, int value )
    {
        if ( value == 0 )
        {
            if ( tracked )
            {
                GDApp.playerTracker.removePlayer( playerId );
            }
            else
            {
                // When addPlayer returns false, a non-opaque "Player Tracker Full" dialog is
                // pushed over the card.
                if ( !GDApp.playerTracker.addPlayer( playerId, playerName, !isPitcherRole ) )
                {
                    GameInfoDialog dialog = new GameInfoDialog( "Player Tracker Full" );
                    dialog.opaque = false;
                    WidgetCanvas.instance.pushWidget( dialog );
                }
            }
            // tracked is read back from the tracker rather than flipped, so a failed add leaves it
            // false and the footer still offers TRACK.
            tracked = GDApp.playerTracker.isTracked( playerId );
            updateTrackButton();
            WidgetCanvas.instance.repaint();
        }
    }
}
