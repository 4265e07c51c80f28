/*
 * Draws one game tile in the game list from the GameInfo held in tag. The game state picks a blue,
 * yellow or red box image and three text lines. A tile built as selected adds a border whose
 * colour depends on the feed's lineCount. A single label is moved and retitled three times on each
 * paint instead of keeping one label per line.
 */
package com.brilavex.gameday2007;

import com.brilavex.net.GameInfo;
import com.brilavex.ui.BorderedWidget;
import com.brilavex.ui.ImageView;
import com.brilavex.ui.LabelView;
import com.brilavex.ui.Widget;
import com.brilavex.ui.WidgetCanvas;

public final class GameListItem extends Widget
{
    private ImageView redBox, blueBox, yellowBox;
    private BorderedWidget highlight;
    private LabelView textPanel;
    private int lineHeight;
    public boolean selected;
    private int textWidth;

    public GameListItem( boolean selection )
    {
        selected = selection;

        redBox = new ImageView( "gamelist/gamebox-red-large.png" );
        redBox.setPosition( 0, 0 );

        blueBox = new ImageView( "gamelist/gamebox-blue-large.png" );
        blueBox.setPosition( 0, 0 );

        yellowBox = new ImageView( "gamelist/gamebox-yellow-large.png" );
        yellowBox.setPosition( 0, 0 );

        if ( selected )
        {
            highlight = new BorderedWidget();
            highlight.bordered = true;
            highlight.color = 0xffffff;
            // One pixel outside the red box on the top and left, one pixel wider and taller than
            // it, and drawn with a 2-pixel border.
            highlight.setBounds( redBox.x - 1, redBox.y - 1, redBox.width + 1, redBox.height + 1 );
            highlight.borderWidth = 2;
        }

        textPanel = new LabelView();
        textPanel.font = WidgetCanvas.instance.fonts[3];
        textPanel.fontStyle = 3;

        lineHeight = textPanel.font.getHeight();

        // Leaves a 4-pixel margin on each side of the box for the text.
        textWidth = redBox.width - 4 - 4;
    }

    public void paint( WidgetCanvas canvas )
    {
        // Nothing is drawn until tag holds a GameInfo.
        if ( tag == null )
        {
            return;
        }
        if ( !(tag instanceof GameInfo) )
        {
            return;
        }

        GameInfo feed = (GameInfo)tag;

        Widget ib = null;
        String[] lines = new String[3];

        // State 0 shows an upcoming game with its display time, 1 a live game with scores and
        // inning, 2 a final score, and 3 scores with the inning text on the red box.
        switch ( feed.gameState )
        {
            case 0:
                ib = blueBox;
                lines[0] = feed.awayTeamId + " @";
                lines[1] = feed.homeTeamId;
                lines[2] = feed.displayTime;
                break;

            case 1:
                ib = yellowBox;
                lines[0] = feed.awayTeamId + " " + feed.awayScore;
                lines[1] = feed.homeTeamId + " " + feed.homeScore;
                lines[2] = feed.inning;
                break;

            case 2:
                ib = redBox;
                lines[0] = feed.awayTeamId + " " + feed.awayScore;
                lines[1] = feed.homeTeamId + " " + feed.homeScore;
                lines[2] = "FINAL";
                break;

            case 3:
                ib = redBox;
                lines[0] = feed.awayTeamId + " " + feed.awayScore;
                lines[1] = feed.homeTeamId + " " + feed.homeScore;
                lines[2] = feed.inning;
                break;
        }

        ib.render( canvas );

        // Lines start 3 pixels down and step by the font height, so with a 12-pixel font they sit
        // at y 3, 15 and 27.
        int y = 3;
        for ( int i = 0; i < 3; i++ )
        {
            textPanel.setBounds( 4, y, textWidth, lineHeight );
            textPanel.tag = lines[i];
            textPanel.render( canvas );
            y += lineHeight;
        }

        if ( selected )
        {
            // A feed with lineCount 0 gets a red border, and any other count a white one.
            if ( feed.lineCount == 0 )
            {
                highlight.color = 0xff0000;
            }
            else
            {
                highlight.color = 0xffffff;
            }
            highlight.render( canvas );
        }

    }
}
