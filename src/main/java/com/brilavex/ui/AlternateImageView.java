/*
 * Image widget that, when drawn as selected, renders a second cached image at offsets shifted by
 * highlightOffsetX and highlightOffsetY, optionally over the base image.
 */
package com.brilavex.ui;

import javax.microedition.lcdui.Image;

public class AlternateImageView extends ImageView implements Highlightable
{
    Image alternateImage;

    public boolean drawBaseFirst = false;

    public int highlightOffsetX;
    public int highlightOffsetY;

    public AlternateImageView(String baseUrl, String highlightUrl)
    {
        super(baseUrl);

        alternateImage = ImageCache.instance.loadImage(highlightUrl);
    }

    public void paint(WidgetCanvas c)
    {
        super.paint(c);
    }

    public final void drawSelected(WidgetCanvas c)
    {
        if (drawBaseFirst)
        {
            render(c);
        }

        // The image and offsets are swapped only around this render call and restored afterwards,
        // so later ordinary paints still use the base image.
        Image originalImage = image;
        image = alternateImage;
        this.offsetX += this.highlightOffsetX;
        this.offsetY += this.highlightOffsetY;

        render(c);

        image = originalImage;
        this.offsetX -= this.highlightOffsetX;
        this.offsetY -= this.highlightOffsetY;
    }
}
