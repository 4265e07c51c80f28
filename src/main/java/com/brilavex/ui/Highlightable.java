/*
 * Renderers implementing this draw a selected list or grid cell themselves.
 */
package com.brilavex.ui;

public interface Highlightable
{
    public void drawSelected(WidgetCanvas canvas);
}
