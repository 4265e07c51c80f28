/*
 * Lists the game's audio streams in a pop-up over the two team logos and drives the shared audio
 * manager from it. refresh fills the list from owner.feed, and choosing a row hands that stream's
 * URL to the manager. The manager reports back through onStateChange, which shows a progress
 * screen while connecting, shows a speaker icon beside the playing row, and reports an error when
 * a connection ends without being cancelled. The constructor registers this object with the
 * manager, so release must be called to stop playback and unregister it.
 */
package com.brilavex.gd2k7.gameinfo;

import com.brilavex.gameday2007.GDApp;
import com.brilavex.gameday2007.GameInfoDialog;
import com.brilavex.gameday2007.NetProgressScreen;
import com.brilavex.net.IntCallback;
import com.brilavex.ui.ImageView;
import com.brilavex.ui.LabelView;
import com.brilavex.ui.ListView;
import com.brilavex.ui.SelectionListener;
import com.brilavex.ui.VectorListModel;
import com.brilavex.ui.Widget;
import com.brilavex.ui.WidgetCanvas;
import com.brilavex.utils.Logger;

public final class AudioSelector extends Widget implements SelectionListener, IntCallback {
    // Properties
    GameInfoScreen owner;
    
    ImageView selectorBox;
    LabelView selectorTitle;
    VectorListModel selectorItems;
    ListView selector;
    ImageView speakerIcon;
    
    /** Index of the selected stream, -1 if none. */
    int activeStream = -1;
    
    /**
     * Non-null only while the progress screen pushed on a connecting report is on the canvas
     * stack; onStateChange pops it and clears this field.
     */
    NetProgressScreen streamScreen;
    
    /**
     * Constructor.
     */
    public AudioSelector(GameInfoScreen owner) {
        this.owner = owner;
        
        // background
        this.children = new Widget[4];
        
        // selector box
        ImageView selectorBox;
        (selectorBox = new ImageView("gameinfo/PopUpSelector_20x109y.png")).setPosition(0, 0);
        // The local selectorBox shadows the field, so this line sets the field and fills slot 2.
        // Slots 0 and 1 stay null until refresh puts the team logos there, and slot 3 takes the
        // speaker icon.
        this.children[2] = this.selectorBox = selectorBox;
        selectorBox.children = new Widget[2];
        
        // selector title
        this.selectorTitle = new LabelView(2, 4);
        this.selectorTitle.setBoundsWithFontHeight(0, 7, selectorBox.width);
        this.selectorTitle.alignment = 17;
        selectorBox.children[0] = this.selectorTitle;
        
        // selection list
        this.selectorItems = new VectorListModel();
        this.selector = new ListView(0, this.selectorItems);
        LabelView itemRenderer;
        (itemRenderer = new LabelView(3, 3)).offsetX = 10;
        itemRenderer.alignment = 6;
        this.selector.itemRenderer = itemRenderer;
        ImageView selectedBar;
        (selectedBar = new ImageView("gameinfo/PopUpSelectorBar_21xy_03.png")).offsetX = 1;
        selectedBar.offsetY = 1;
        LabelView selectedBarView;
        (selectedBarView = new LabelView(3, 4)).offsetX = 10;
        selectedBarView.alignment = 6;
        selectedBar.innerView = selectedBarView;
        // The focus bar is one pixel taller than its image, and plain rows are then given the same
        // size, so every row has one height; onStateChange uses that height to place the speaker
        // icon.
        selectedBar.setBounds(0, 0, selectedBar.image.getWidth(), selectedBar.image.getHeight() + 1 + 0);
        itemRenderer.setBounds(0, 0, selectedBar.width, selectedBar.height);

        this.selector.focusedRenderer = selectedBar;
        this.selector.arrowKeysEnabled = false;
        this.selector.selectionListener = this;
        selectorBox.children[1] = this.selector;
        
        // speaker icon
        this.speakerIcon = new ImageView("gameinfo/speaker.png");
        this.speakerIcon.visible = false;
        this.speakerIcon.alignment = 10;
        this.children[3] = this.speakerIcon;
        
        // attach this listener to the audio manager
        GDApp.audioManager.addListener(this);
    }
    
    /**
     * Centres the box horizontally and keeps it 10 px above the bottom edge; for example, a 200 px
     * box in a 240 px wide view sits at x 20. The list starts 25 px below the box top, under the
     * title, and keeps a 1 px bottom margin.
     */
    public void layout() {
        super.layout();
        
        // selector box
        this.selectorBox.setPosition((this.width - this.selectorBox.width) / 2, this.height - this.selectorBox.height - 10);
        
        this.selector.setBounds(0, 25, this.selectorBox.width, this.selectorBox.height - 25 - 1);
        
        // speaker icon
        this.speakerIcon.setBounds(this.selectorBox.x + this.selector.x + this.selector.width - 2 - this.speakerIcon.image.getWidth(), 0, this.speakerIcon.image.getWidth(), this.selector.itemRenderer.height);
    }
    
    /**
     * Rebuilds the team logos and the list of audio streams.
     */
    public void refresh() {
        // Each call replaces both logo views and rebuilds the list. Each logo takes half the
        // canvas width and 138 px of height, so on a 240 px canvas the home logo starts at x 120.
        // The Mute row is added only when the feed has at least one stream, so an empty feed
        // leaves the list empty.
        if (this.owner != null && this.owner.gameData != null) {
            // away and home team team icons
            ImageView awayLogo;
            (awayLogo = new ImageView(this.owner.getTeamIcon(false))).setBounds(0, 0, WidgetCanvas.instance.width / 2, 138);
            awayLogo.alignment = 3;
            this.children[0] = awayLogo;
            
            ImageView homeLogo;
            (homeLogo = new ImageView(this.owner.getTeamIcon(true))).setBounds(WidgetCanvas.instance.width / 2, 0, WidgetCanvas.instance.width / 2, 138);
            homeLogo.alignment = 3;
            this.children[1] = homeLogo;
            
            // query for the list of streams
            this.selectorItems.removeAllElements();
            for (int streamIndex = 0; streamIndex < this.owner.feed.count(); streamIndex++) {
                this.selectorItems.addElement(this.owner.feed.getItem(streamIndex));
            }
            if (GDApp.muteAllowed && this.owner.feed.count() > 0) {
                this.selectorItems.addElement("Mute");
            }
            
            this.selector.refresh();
            
            // set the selector header
            this.selectorTitle.tag = this.owner.feed.awayTeamName + " at " + this.owner.feed.homeTeamName;
        }
    }
    
    /**
     * Stops playback
     */
    public static void stopPlayback() {
        GDApp.audioManager.stop();
    }
    
    /**
     * Release all resources when the UI is no longer needed
     */
    public void release() {
        // Stops the stream and then removes the listener added in the constructor; without this
        // call the object stays registered with the manager.
        stopPlayback();
        GDApp.audioManager.removeListener(this);
    }
    
    public void onItemSelected(Object item, int selectedIndex) {
        Logger.logDefault("select " + selectedIndex);
        // do nothing if it is already active
        if (selectedIndex == this.activeStream) {
            Logger.logDefault("Ignoring selection because it is already active");
            return;
        }
        
        // check if user has selected the last item (mute toggle)
        if (GDApp.muteAllowed && this.selectorItems.count() > 1 && selectedIndex == this.selectorItems.count() - 1) {
            // toggle mute
            GDApp.audioManager.toggleMute();
            
            // update the audio menu item
            this.selectorItems.removeElementAt(this.selectorItems.size() - 1);
            // The label names the action the next press will take: Unmute while muted, Mute
            // otherwise.
            this.selectorItems.addElement(GDApp.audioManager.isMuted() ? "Unmute" : "Mute");
            
            // refresh the screen
            WidgetCanvas.instance.repaint();
            
            // no need to play audio
            return;
        }
        
        // get the stream URL for the selection
        String audioURL = null;
        // The row index is stored before playback starts so that a later connecting report can
        // place the speaker icon on this row.
        this.activeStream = selectedIndex;
        if (selectedIndex < this.owner.feed.count()) {
            audioURL = this.owner.feed.getUrl(selectedIndex);
        }
        
        // initiate play by the audio manager
        if (audioURL != null) {
            // The outcome of playback is not returned here; it arrives through onStateChange.
            GDApp.audioManager.setNextUrl(audioURL);
        }
    }
    
    /**
     * State has changed for the audio manager.
     * 
     * @param state 0 when stopped or failed, 1 while connecting, 2 while playing.
     */
    public void onStateChange(int state) {
        Logger.logDefault("--activeStream=" + this.activeStream + " state=" + state);
        switch (state) {
            case 0: {
                this.speakerIcon.visible = false;
                
                // dismiss the progress dialog
                if (this.streamScreen != null) {
                    // popWidget removes the top widget, taken here to be the progress screen.
                    // cancelled is read before the field is cleared.
                    WidgetCanvas.instance.popWidget();
                    boolean cancelled = this.streamScreen.cancelled;
                    this.streamScreen = null;
                    this.activeStream = -1;
                    
                    // show error if not cancelled
                    if (!cancelled) {
                        // A stop that the user did not cancel is reported as a failed connection.
                        GameInfoDialog errDialog = new GameInfoDialog("Unable to connect");
                        errDialog.opaque = false;
                        WidgetCanvas.instance.pushWidget(errDialog);
                    }
                }
                break;
            }
                
            case 1: {
                // move the speaker icon to the location of the active radio item
                this.speakerIcon.y = this.selectorBox.y + this.selector.y + this.activeStream * this.selector.itemRenderer.height;
                // For example, with the box at y 150, the list at 25 and rows 20 px high, stream 2
                // puts the icon at y 215. The null check keeps repeated connecting reports from
                // stacking progress screens.
                if (this.streamScreen == null) {
                    // show progress dialog
                    this.streamScreen = new NetProgressScreen();
                    this.streamScreen.initialized = false;
                    this.streamScreen.opaque = false;
                    this.streamScreen.cancellable = false;
                    WidgetCanvas.instance.pushWidget(this.streamScreen);
                }
                break;
            }
                
            case 2: {
                // start displaying the speaker icon
                this.speakerIcon.visible = true;
                
                // dismiss progress screen
                if (this.streamScreen != null) {
                    // Playing ends the wait, so the progress screen comes off the stack and the
                    // field is cleared for the next connection.
                    WidgetCanvas.instance.popWidget();
                    this.streamScreen = null;
                }
                break;
            }
        }
        
        // update the audio menu item
        if (GDApp.muteAllowed && this.selectorItems.size() > 0) {
            // Relabels the last row after every state report, so the mute label follows the
            // manager even when mute was changed elsewhere. With mute allowed and a non-empty
            // list, that last row is the mute row added by refresh.
            this.selectorItems.removeElementAt(this.selectorItems.size() - 1);
            this.selectorItems.addElement(GDApp.audioManager.isMuted() ? "Unmute" : "Mute");
        }
        
        WidgetCanvas.instance.repaint();
    }
}
