/*
 * Builds a pop-up box centred on the canvas from a top image, a list of image buttons and a bottom
 * image, with a header label drawn over the top image. The list reports each selection back to
 * this box. The box then pops the top widget of the canvas stack and passes its own reference and
 * the chosen index on to choiceListener. Key presses go to the base class first, and the right
 * soft key can be consumed when swallowRightSoftKey is set.
 */
package com.brilavex.gameday2007;

import com.brilavex.ui.AlternateImageView;
import com.brilavex.ui.ImageView;
import com.brilavex.ui.LabelView;
import com.brilavex.ui.ListModel;
import com.brilavex.ui.ListView;
import com.brilavex.ui.SelectionListener;
import com.brilavex.ui.Widget;
import com.brilavex.ui.WidgetCanvas;

public final class GameInfoBox extends ImageView implements SelectionListener {
    /**
     * The ListView built in the constructor, with this box as its selection listener, so choices
     * arrive in onItemSelected.
     */
    ListView               menu;
    public boolean         swallowRightSoftKey;

    public GameInfoBox(String header, ListModel model) {
        super("gameinfo/GameBoxTop.png");

        LabelView label;
        AlternateImageView buttonTemplate;
        ImageView bottom;

        // One AlternateImageView is the item renderer for every list row; it holds both the middle
        // and the select image and carries a label for the row text.
        buttonTemplate = new AlternateImageView("gameinfo/GameBoxMiddle.png", "gameinfo/GameBoxSelect.png");
        label = new LabelView(3, 3);
        label.offsetX = 6;
        label.textWidth = 1;
        label.offsetY = 2;
        label.textHeight = 1;

        buttonTemplate.innerView = label;

        buttonTemplate.setPosition(0,
                0);
        buttonTemplate.highlightOffsetX = 1;
        buttonTemplate.highlightOffsetY = 1;
        buttonTemplate.drawBaseFirst = true;

        bottom = new ImageView("gameinfo/GameBoxBottom.png");
        // The bottom image starts below the top image plus two button heights, e.g. a 20 px top
        // and 18 px buttons put it at y = 56.
        bottom.setPosition(0,
                image.getHeight() + 2 * buttonTemplate.height);

        // Centred horizontally at a fixed y of 82; the height reaches the bottom edge of the
        // bottom image, e.g. 56 + 12 = 68 for a 12 px bottom image.
        setBounds((WidgetCanvas.instance.width - image.getWidth()) / 2,
                82,
                image.getWidth(),
                bottom.y + bottom.height);

        children = new Widget[3];
        children[0] = bottom;

        menu = new ListView(0, model);
        menu.itemRenderer = buttonTemplate;
        // The menu starts directly under the top image and is three button heights tall.
        menu.setBounds(0, image.getHeight(), image.getWidth(), buttonTemplate.height * 3);
        menu.selectionListener = this;
        children[1] = menu;

        label = new LabelView(3, 3);
        label.offsetX = 8;
        label.textWidth = 1;
        label.offsetY = 6;
        label.textHeight = 1;
        // The header label covers the whole top image, and its text comes from tag.
        label.setBounds(0, 0, width, image.getHeight());
        label.tag = header;
        children[2] = label;
    }

    public SelectionListener choiceListener;
    /**
     * The top widget is popped before forwarding, so choiceListener runs with the screen below on
     * top and can push its own screen. choiceListener receives this box, not itemChosen. With no
     * listener set, the box just closes.
     */
    public final void onItemSelected(Object itemChosen, int index) {
        WidgetCanvas.instance.popWidget();

        if (choiceListener != null) {
            choiceListener.onItemSelected(this, index);
        }
        WidgetCanvas.instance.repaint();
    }

    /**
     * Key -7 is swallowed only when swallowRightSoftKey is set and the base class did not already
     * handle it.
     */
    public final boolean handlePress(int keyCode, int gameAction, boolean repeated) {
        boolean ret;

        ret = super.handlePress(keyCode, gameAction, repeated);

        if (!ret) {
            // Reached only when the base class left the key unhandled; any other key keeps the
            // base result.
            if (keyCode == -7) {
                if (swallowRightSoftKey == true) {
                    ret = true;
                }
            }
        }

        return ret;
    }
}
