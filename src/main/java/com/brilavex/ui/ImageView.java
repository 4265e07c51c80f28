package com.brilavex.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws an image inside its bounds by alignment and offsets, with an optional innerView drawn over
 * it.
 */
public class ImageView extends BorderedWidget
{
    /** reference to image to draw */
    public Image image;

    /** alignment in parent... defaults to top-left */
    public int alignment;

    /** x offset */
    public int offsetX;

    /** y offset */
    public int offsetY;

    /** Widget that contents should overlay parent image */
    public Widget innerView;


    /** constructor setting Image reference */
    public ImageView(Image image)
    {
        this.image = image;
        this.alignment = Graphics.TOP | Graphics.LEFT;
    }

    /** constructor specifying URL */
    public ImageView(String url)
    {
        this(ImageCache.instance.loadImage(url));
    }

    /**
     * Leaves image null and alignment 0, so nothing is drawn until an image is set.
     */
    public ImageView()
    {
    }

    public final void setPosition(int x, int y)
    {
        if (image == null)
        {
            // Without an image the widget still gets 1x1 bounds.
            setBounds(x, y, 1, 1);
            return;
        }
        setBounds(x, y, image.getWidth(), image.getHeight());
    }

    public void paintContent(WidgetCanvas c)
    {
        if (image == null)
        {
            return;
        }

        int ox = offsetX;
        int oy = offsetY;

        // Right and bottom alignment ignore the offsets; centring is within the area past the
        // offset, (width - offsetX - imageWidth) / 2 + offsetX, so width 100, offset 10, image 40
        // gives 35.
        if ((alignment & Graphics.RIGHT) > 0)
        {
            ox = width - image.getWidth();
        }
        else if ((alignment & Graphics.HCENTER) > 0)
        {
            ox = (width - offsetX - image.getWidth()) / 2 + offsetX;
        }

        if ((alignment & Graphics.BOTTOM) > 0)
        {
            oy = height - image.getHeight();
        }
        else if ((alignment & Graphics.VCENTER) > 0)
        {
            oy = (height - offsetY - image.getHeight()) / 2 + offsetY;
        }

        c.graphics.drawImage(image, ox, oy, Graphics.TOP | Graphics.LEFT);
    }


    /**
     * draw inner widget on top of the image drawn
     */
    public final void paintChildren(WidgetCanvas c)
    {
        super.paintChildren(c);

        if (innerView != null)
        {
            // The overlay gets this view's tag before drawing, so data passed by tag reaches it.
            innerView.tag = tag;
            innerView.render(c);
        }
    }


    public void layout()
    {
        super.layout();
        if (innerView != null)
        {
            // The overlay covers the full bounds in this view's coordinates.
            innerView.setBounds(0, 0, width, height);
        }
    }
}
