/*
 * Shows the field image with the play list beneath it, a red box on each occupied base, a name
 * bubble beside each runner, and the owner's menu button. The owner's playList and menuButton are
 * placed into children here, so they must exist before this panel is built. paint reads the
 * runners from the game data each time.
 */
package com.brilavex.gd2k7.gameinfo;

import com.brilavex.ui.ImageView;
import com.brilavex.ui.LabelView;
import com.brilavex.ui.Widget;
import com.brilavex.ui.WidgetCanvas;
import com.brilavex.utils.StringUtil;

public final class FieldPanel extends ImageView {
    // Properties
    GameInfoScreen owner;
    ImageView playerBubble;
    
    public FieldPanel(GameInfoScreen owner) {
        super("gameinfo/Field.png");
        this.owner = owner;
        
        this.children = new Widget[5];
        this.children[0] = owner.playList;
        // Slots 1 to 3 hold the first, second and third base boxes in that order; paint toggles
        // them by index.
        ImageView redBox1, redBox2, redBox3;
        (redBox1 = new ImageView("gameinfo/RedBox1.png")).setPosition(149, 68);
        redBox1.visible = false;
        this.children[1] = redBox1;
        (redBox2 = new ImageView("gameinfo/RedBox2.png")).setPosition(110, 47);
        redBox2.visible = false;
        this.children[2] = redBox2;
        (redBox3 = new ImageView("gameinfo/RedBox3.png")).setPosition(71, 68);
        redBox3.visible = false;
        this.children[3] = redBox3;
        this.children[4] = owner.menuButton;
        
        // player bubble
        this.playerBubble = new ImageView("gameinfo/PlayerBubble.png");
        this.playerBubble.setPosition(0, 0);
        LabelView bubbleLabel = new LabelView(3, 3);
        bubbleLabel.setBounds(2, 1, this.playerBubble.width - 2 - 2, this.playerBubble.height - 1 - 5);
        bubbleLabel.alignment = 6;
        // The bubble is not a child, so the base paint never draws it. paint moves and renders
        // this single view once for each occupied base.
        this.playerBubble.children = new Widget[1];
        this.playerBubble.children[0] = bubbleLabel;
    }
    
    public void paint(WidgetCanvas canvas) {
        // Stretches the play list over the area below the field image; a 300 px tall panel with a
        // 150 px image gives the list y 150 and height 150.
        this.children[0].setBounds(0, this.image.getHeight(), this.width, this.height - this.image.getHeight());
        
        // a base box shows only when that base has a runner
        this.children[1].visible = StringUtil.hasText(this.owner.gameData.game.runnerOnFirst);
        this.children[2].visible = StringUtil.hasText(this.owner.gameData.game.runnerOnSecond);
        this.children[3].visible = StringUtil.hasText(this.owner.gameData.game.runnerOnThird);
        // Visibility is set before the base paint so the boxes match the current runners, and the
        // bubbles are drawn afterwards so they sit on top.
        super.paint(canvas);
        
        if (this.children[1].visible) {
            this.playerBubble.setPosition(126, 53);
            this.playerBubble.children[0].tag = this.owner.gameData.game.runnerOnFirst;
            this.playerBubble.render(canvas);
        }
        if (this.children[2].visible) {
            this.playerBubble.setPosition(78, 26);
            this.playerBubble.children[0].tag = this.owner.gameData.game.runnerOnSecond;
            this.playerBubble.render(canvas);
        }
        if (this.children[3].visible) {
            this.playerBubble.setPosition(30, 53);
            this.playerBubble.children[0].tag = this.owner.gameData.game.runnerOnThird;
            this.playerBubble.render(canvas);
        }
    }
}
