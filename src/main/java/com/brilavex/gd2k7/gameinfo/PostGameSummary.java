package com.brilavex.gd2k7.gameinfo;

import com.brilavex.font.BitmapFont;
import com.brilavex.net.MatchupTeams;
import com.brilavex.ui.ImageView;
import com.brilavex.ui.TextView;
import com.brilavex.ui.Widget;
import com.brilavex.ui.WidgetCanvas;
import com.brilavex.utils.Logger;
import com.brilavex.utils.StringUtil;

/**
 * Full-screen post-game card with team names, an inning linescore, R/H/E totals and the recap with
 * home runs. The run loop repaints it so linescore pages advance.
 */
public final class PostGameSummary extends ImageView implements Runnable {
    // Properties
    GameInfoScreen owner;
    ImageView cardImage;
    TextView summaryBox;
    BitmapFont headerFont;
    int headerColor;
    BitmapFont rowFont;
    int rowColor;
    BitmapFont totalFont;
    int totalColor;
    
    /** whether the image is animating */
    volatile boolean animating;

    /** The repaint thread started by the last onResume; an older one stops. */
    volatile Thread animThread;
    
    long animStart;
    
    /**
     * Constructor.
     */
    public PostGameSummary(GameInfoScreen owner) {
        super("gameinfo/LargeGreyBox.png");
        this.owner = owner;
        this.alignment = 17;
        this.setFullScreen();
        this.backgroundColor = 0x151515;
        this.initialized = true;
        
        this.cardImage = new ImageView("gameinfo/PostGameScoreCard.png");
        // Centers the score card horizontally, 10 px from the top.
        this.cardImage.setPosition((WidgetCanvas.instance.width - this.cardImage.image.getWidth()) / 2, 10);
        
        this.summaryBox = new TextView(3);
        this.summaryBox.fontStyle = 3;
        this.summaryBox.applyFont(WidgetCanvas.instance.fonts[this.summaryBox.fontStyle]);
        this.summaryBox.secondaryKeysEnabled = false;
        
        this.children = new Widget[2];
        this.children[0] = this.cardImage;
        this.children[1] = this.summaryBox;
        
        this.headerFont = WidgetCanvas.instance.fonts[2];
        this.headerColor = 16777218;
        this.rowFont = WidgetCanvas.instance.fonts[2];
        this.rowColor = 0;
        this.totalFont = WidgetCanvas.instance.fonts[2];
        this.totalColor = 3;
    }
    
    public void layout() {
        super.layout();
        
        if (this.cardImage != null && this.summaryBox != null) {
        // summary text fills the space below the score card
        int top = this.cardImage.y + this.cardImage.height + 4;
        this.summaryBox.setBounds(8, top, this.width - 8 - 1, this.height - top - 3);
    }
    }
    
    public void refresh() {
        if (this.owner != null && this.owner.gameData != null) {
            StringBuffer buf = new StringBuffer();
            buf.append("Summary:\n");
            buf.append(this.owner.gameData.post.summary);
            
            // append home runs
            buf.append("\n\nHome Runs:\n");
            buf.append(this.owner.gameData.post.homeRunText);
            
            this.summaryBox.setText(buf.toString());
        }
    }
    
    public void paint(WidgetCanvas canvas) {
        super.paint(canvas);
        if (this.owner != null && this.owner.gameData != null) {
            int x = this.cardImage.x + 7;
            
            // draw away and home teams
            this.headerFont.setColor(this.headerColor);
            this.headerFont.drawString(canvas.graphics, this.owner.gameData.post.awayCode, x, 28, 20);
            this.headerFont.drawString(canvas.graphics, this.owner.gameData.post.homeCode, x, 46, 20);
            
            // scoreboard of summary pages through the innings when there are more than 9
            int linescoreX = this.cardImage.x + 59;
            int actualInnings = this.owner.gameData.post.getInningCount();
            int inningOffset = 0;
            // Games of 9 innings or fewer always show the first page.
            if (this.owner.gameData.post.getInningCount() > 9) {
                // how many sets of "pages" to show the linescore, 9 innings max per page
                int pageCount = actualInnings / 9;
                if (pageCount * 9 < actualInnings) {
                    pageCount++;
                }
                
                // compute the current page based on elapsed time
                // change every 3 secs
                int page = (int) ((System.currentTimeMillis() - this.animStart) / 3000 % pageCount);
                
                // offset the inning number based on the page
                inningOffset = page * 9;
            }
            
            String awayValue;
            String homeValue;
            MatchupTeams row;
            
            // up to 9 innings per page, padded with zeros for the first 9 innings
            for (int i = 0; i < 9 && (inningOffset < actualInnings || inningOffset < 9); i++, inningOffset++) {
                // default the value to 0 if we don't have any values
                awayValue = "0";
                homeValue = "0";
                
                // make sure there are enough elements to handle the requested inning
                if (inningOffset < actualInnings) {
                    // get the inning-by-inning stats for both teams
                    row = this.owner.gameData.post.getInning(inningOffset);
                    awayValue = row.awayRuns;
                    homeValue = row.homeRuns;
                    
                    // make sure there are values to display
                    if (StringUtil.isEmpty(awayValue)) {
                        awayValue = "0";
                    }
                    if (StringUtil.isEmpty(homeValue)) {
                        homeValue = "0";
                    }
                }
                
                // draw the inning number
                this.totalFont.setColor(this.totalColor);
                this.totalFont.drawString(canvas.graphics, Integer.toString(inningOffset + 1), linescoreX, 13, 17);
                
                // display inning scoring for away team
                this.rowFont.setColor(this.rowColor);
                this.rowFont.drawString(canvas.graphics, awayValue, linescoreX, 28, 17);
                
                // display inning scoring for home team
                this.rowFont.drawString(canvas.graphics, homeValue, linescoreX, 46, 17);
                // Columns are 14 px apart from card x + 59, so the ninth column lands at + 171.
                linescoreX += 14;
            }
            
            // display runs
            this.totalFont.setColor(this.totalColor);
            // The R, H and E columns sit at fixed screen x 200, 214 and 229, not relative to the
            // card.
            this.totalFont.drawString(canvas.graphics, "R", 200, 13, 17);
            this.rowFont.setColor(this.rowColor);
            this.rowFont.drawString(canvas.graphics, this.owner.gameData.post.awayRuns, 200, 28, 17);
            this.rowFont.drawString(canvas.graphics, this.owner.gameData.post.homeRuns, 200, 46, 17);
            
            // display hits
            this.totalFont.setColor(this.totalColor);
            this.totalFont.drawString(canvas.graphics, "H", 214, 13, 17);
            this.rowFont.setColor(this.rowColor);
            this.rowFont.drawString(canvas.graphics, this.owner.gameData.post.awayHits, 214, 28, 17);
            this.rowFont.drawString(canvas.graphics, this.owner.gameData.post.homeHits, 214, 46, 17);
            
            // display errors
            this.totalFont.setColor(this.totalColor);
            this.totalFont.drawString(canvas.graphics, "E", 229, 13, 17);
            this.rowFont.setColor(this.rowColor);
            this.rowFont.drawString(canvas.graphics, this.owner.gameData.post.awayErrors, 229, 28, 17);
            this.rowFont.drawString(canvas.graphics, this.owner.gameData.post.homeErrors, 229, 46, 17);
        }
    }
    
    /**
     * Repaints every 300 ms until onHide clears animating or a later onResume starts another
     * thread. Any throwable, including an interrupt, is logged and ends the thread.
     */
    public void run() {
        // updates the screen every 300ms
        try {
            while (this.animating && this.animThread == Thread.currentThread()) {
                Thread.sleep(300);
                WidgetCanvas.instance.repaint();
            }
        } catch (Throwable th) {
            th.printStackTrace();
            Logger.logDefault("During animation");
            Logger.logDefault(th.toString());
        }
        Logger.logDefault("Summary Animation stopped");
    }
    
    public void onResume() {
        // Each resume restarts paging at the first page and starts a new repaint thread.
        this.animStart = System.currentTimeMillis();
        Thread animationThread = new Thread(this, "GD:GISummary animation");
        animThread = animationThread;
        animating = true;
        animationThread.start();
        Logger.logDefault("Summary Animation started");
    }
    
    public void onHide() {
        // The thread sees this after at most one more 300 ms sleep.
        animating = false;
    }
}
