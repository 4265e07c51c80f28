/*
 * Header panel drawn on a blank header image at the top of the screen, set up in one of three
 * modes that each replace the children array: buildHeader for a scoreboard title and the current
 * date, setGame for a game header with previous and next buttons, or setCardTitle for a player
 * card title. In game mode, setTitle fills the fourth child slot with a section title and decides
 * whether the inning marker is shown. paint then rebuilds the team and score text from the
 * attached screen's feed on every frame, before drawing the inning number and a half-inning arrow
 * at the right.
 */
package com.brilavex.gameday2007;

import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.brilavex.font.BitmapFont;
import com.brilavex.gd2k7.gameinfo.GameInfoScreen;
import com.brilavex.ui.ImageCache;
import com.brilavex.ui.ImageView;
import com.brilavex.ui.LabelView;
import com.brilavex.ui.Widget;
import com.brilavex.ui.WidgetCanvas;

public final class GameInfoPanel extends ImageView
{

    private LabelView headerLabel;
    private Image arrowUpImage, arrowDownImage;
    private GameInfoScreen game;
    private boolean showInning;

    /**
     * Reused on every paint; setLength(0) clears it before the header text is rebuilt.
     */
    private StringBuffer headerText = new StringBuffer();

    public GameInfoPanel()
    {
        super( "gameinfo/HeaderBlank.png" );
        setPosition( 0, 0 );
    }

    public void buildHeader()
    {
        children = new Widget[2];
        LabelView label;

        label = new LabelView();
        label.alignment = Graphics.TOP | Graphics.HCENTER;
        label.font = WidgetCanvas.instance.fonts[3];
        label.fontStyle = 3;
        label.setBounds( 0, 2, WidgetCanvas.instance.width, label.font.getHeight() );
        label.tag = "MLB Scoreboard";
        children[0] = label;

        // The date line starts 4 pixels below the title label's bottom edge.
        int nextY = label.y + label.height;

        Calendar calendar = Calendar.getInstance();

        StringBuffer buffer = new StringBuffer();
        // Calendar.MONTH is zero-based, hence the +1. No field is zero-padded, so a month value of
        // 2 and a day of 5 print as "3/5".
        buffer.append( calendar.get( Calendar.MONTH ) + 1 );
        buffer.append( "/" );
        buffer.append( calendar.get( Calendar.DAY_OF_MONTH ) );
        buffer.append( "/" );
        buffer.append( calendar.get( Calendar.YEAR ) );
        buffer.append( " - ALL TIMES ET" );
        label = new LabelView();
        label.alignment = Graphics.TOP | Graphics.HCENTER;
        label.font = WidgetCanvas.instance.fonts[2];
        label.fontStyle = 4;
        label.setBounds( 0, nextY + 4, WidgetCanvas.instance.width, label.font.getHeight() );
        label.tag = buffer.toString();
        children[1] = label;
    }

    public void setGame( GameInfoScreen screen )
    {
        game = screen;

        // Four slots: header text, previous button, next button, and slot 3 for the section title
        // that setTitle fills. setTitle relies on this array, so it must run after this call.
        children = new Widget[4];
        headerLabel = new LabelView();
        headerLabel.alignment = Graphics.TOP | Graphics.HCENTER;
        headerLabel.font = WidgetCanvas.instance.fonts[3];
        headerLabel.fontStyle = 3;
        // The header label is 41 pixels narrower than the canvas, which leaves the right side free
        // for the inning number and arrow drawn in paint.
        headerLabel.setBounds( 0, 2, WidgetCanvas.instance.width - 41, headerLabel.font.getHeight() );
        children[0] = headerLabel;

        ImageView widget = new ImageView( "gameinfo/PreviousBut.png" );
        // Both buttons sit 4 pixels above the panel's bottom edge, one flush left and one flush
        // right.
        widget.setPosition( 0, this.height- widget.image.getHeight() -4);
        children[1] = widget;

        widget = new ImageView( "gameinfo/NextBut.png" );
        widget.setPosition( this.width - widget.image.getWidth(), this.height- widget.image.getHeight() -4);
        children[2] = widget;

        arrowUpImage = ImageCache.instance.loadImage( "gameinfo/ArrowUp.png" );
        arrowDownImage = ImageCache.instance.loadImage( "gameinfo/ArrowDown.png" );

    }

    /**
     * Indexes 0 to 5 and 7 pick a title image; 6 and any other value leave slot 3 empty. Every
     * index except 7 turns the inning marker on, though paint can switch it off again.
     */
    public void setTitle( int index )
    {
        ImageView imageView = null;
        switch ( index )
        {
            case 0:
                imageView = new ImageView( "gameinfo/HLineupTitle.png" );
                break;
            case 1:
                imageView = new ImageView( "gameinfo/VLineupTitle.png" );
                break;
            case 2:
                imageView = new ImageView( "gameinfo/PlayByPlayTitle.png" );
                break;
            case 3:
                imageView = new ImageView( "gameinfo/ScoringPlaysTitle.png" );
                break;
            case 4:
                imageView = new ImageView( "gameinfo/PitchByPitch.png" );
                break;
            case 5:
                imageView = new ImageView( "gameinfo/FieldView.png" );
                break;
            case 6:
                imageView = null;
                break;
            case 7:
                imageView = new ImageView( "gameinfo/GamedayAudioTitle.png" );
				break;
        }
        if ( imageView != null )
        {
            imageView.alignment = Graphics.BOTTOM | Graphics.HCENTER;
            // Bottom-centred in a box 6 pixels shorter than the panel, so the title's lower edge
            // ends 6 pixels above the panel bottom.
            imageView.setBounds( 0, 0, width, height - 6 );
        }
        children[3] = imageView;

        showInning = index != 7;
    }

    public void setCardTitle( boolean pitcher )
    {
        // Card mode keeps a single child, the pitcher or batter title.
        children = new Widget[1];
        ImageView imageView = null;
        if ( pitcher )
        {
            imageView = new ImageView( "playercard/PitcherCardTitle.png" );
        }
        else
        {
            imageView = new ImageView( "playercard/BatterCardTitle.png" );
        }
        imageView.alignment = Graphics.BOTTOM | Graphics.HCENTER;
        imageView.setBounds( 0, 0, width, height - 6 );
        children[0] = imageView;
    }

    public void paint( WidgetCanvas canvas )
    {
        // Without an attached game that has both a feed and gameData, only the image and its
        // children are painted.
        if ( game != null && game.feed != null && game.gameData != null )
        {
            headerText.setLength( 0 );

            String awayScore = "";
            String homeScore = "";
            // States 0 and 3 clear showInning, and it stays cleared until setTitle sets it again.
            // State 1 reads live integer runs, and state 2 reads the post-game run strings.
            switch ( game.feed.gameState )
            {
                case 0:
                case 3:
                    showInning = false;
                    break;
                case 1:
                    awayScore = Integer.toString( game.gameData.game.awayRuns );
                    homeScore = Integer.toString( game.gameData.game.homeRuns );
                    break;
                case 2:
                    awayScore = game.gameData.post.awayRuns;
                    homeScore = game.gameData.post.homeRuns;
                    break;
            }
            if ( showInning )
            {
                headerText.append( game.feed.awayTeamName );
                headerText.append( " " );
                headerText.append( awayScore );
                headerText.append( ", " );
                headerText.append( game.feed.homeTeamName );
                headerText.append( " " );
                headerText.append( homeScore );
            }
            else
            {
                headerText.append( game.feed.awayTeamName );
                headerText.append( ", " );
                headerText.append( game.feed.homeTeamName );
            }
            // The label's tag is set before super.paint, so the children draw the text just built.
            headerLabel.tag = headerText.toString();

            super.paint( canvas );

            if(showInning)
            {
                BitmapFont font = canvas.fonts[3];
                font.setColor( 0x000004 );

                String inning = null;
                if ( game.feed.gameState == 1 )
                {
                    inning = Integer.toString( game.gameData.game.inning );

                    // This local width shadows the field and gives the arrow's right edge. The
                    // inning text is right-aligned at the panel width minus 18, so the arrow ends
                    // 2 pixels left of the text: with a 240-pixel panel and text 8 pixels wide,
                    // 240 - 18 - 8 - 2 = 212.
                    int width = this.width - 18 - font.stringWidth( inning ) - 2;
                    // Down arrow for the bottom half of the inning, up arrow otherwise.
                    Image image = game.gameData.game.inningBottom ? arrowDownImage : arrowUpImage;
                    canvas.graphics.drawImage( image, width, 0, Graphics.TOP | Graphics.RIGHT );
                }
                else
                {
                    // Reached by state 2 and by any state outside 0 to 3, because states 0 and 3
                    // cleared showInning above.
                    inning = "F";
                }

                // The local width from the branch above is out of scope here, so width is the
                // panel width and the text's right edge sits 18 pixels from the panel's right
                // edge.
                font.drawString( canvas.graphics, inning, width - 18, 2, Graphics.TOP | Graphics.RIGHT );
            }
        }
        else
        {
            super.paint( canvas );
        }
    }
}
