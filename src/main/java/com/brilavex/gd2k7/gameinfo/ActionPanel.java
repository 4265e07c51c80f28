/*
 * Shows one block of game text in a grey box and, while enabled, lets FIRE open the inning picker.
 * setEnabled stores the flag and calls refresh. refresh shows game.play from the owner's game data
 * when enabled and game.scoring otherwise. handlePress reads the same flag, so the text shown and
 * the key behaviour change together.
 */
package com.brilavex.gd2k7.gameinfo;

import com.brilavex.ui.ImageView;
import com.brilavex.ui.TextView;
import com.brilavex.ui.Widget;
import com.brilavex.ui.WidgetCanvas;

import javax.microedition.lcdui.Canvas;

/**
 * Text panel that shows the at-bat's enabled or disabled text. Only while enabled, FIRE opens the
 * inning picker.
 */
public final class ActionPanel extends ImageView {
    // Properties
    private boolean enabled;
    
    GameInfoScreen owner;
    TextView actionButton;
    
    public ActionPanel(GameInfoScreen owner) {
        super("gameinfo/LargeGreyBox.png");
        this.owner = owner;
        this.setPosition(0, 0);
        this.backgroundColor = 0x141414;
        this.initialized = true;
        this.alignment = 33;
        
        // info bar
        this.children = new Widget[1];
        this.actionButton = new TextView(0);
        this.actionButton.fontStyle = 3;
        this.actionButton.applyFont(WidgetCanvas.instance.fonts[this.actionButton.fontStyle]);
        this.actionButton.secondaryKeysEnabled = false;
        this.actionButton.primaryKeysEnabled = true;
        this.actionButton.pageMode = true;
        this.children[0] = this.actionButton;
    }
    
    /**
     * Insets the text 4 px left and right and 5 px from the top, with no bottom margin; a 240 px
     * wide panel gives the text 232 px. The null check makes any layout pass that runs before the
     * constructor assigns actionButton do nothing.
     */
    public void layout() {
        if (this.actionButton != null) {
        this.actionButton.setBounds(4, 5, width - 4 - 4, height - 5 - 0);
    }
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        this.refresh();
    }
    
    public void refresh() {
        if (this.owner != null && this.owner.gameData != null) {
            if (this.enabled) {
            this.actionButton.setText(this.owner.gameData.game.play);
        } else {
            this.actionButton.setText(this.owner.gameData.game.scoring);
        }
        }
    }
    
    public boolean handlePress(int keyCode, int gameAction, boolean isRepeat) {
        // The base view gets the key first. Only a FIRE press it leaves unhandled, while enabled,
        // opens the picker; every other key returns the base result.
        boolean handled = super.handlePress(keyCode, gameAction, isRepeat);
        if (!handled && this.enabled) {
            switch (gameAction) {
                case Canvas.FIRE:
                    InningPickerBox dialog = new InningPickerBox(this.owner);
                    WidgetCanvas.instance.pushWidget(dialog);
                    WidgetCanvas.instance.repaint();
                    handled = true;
                    break;
            }
        }
        return handled;
    }
}
