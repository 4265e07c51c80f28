package com.brilavex.ui;

/**
 * ListView reports FIRE through this and passes itself as selectedItem, not the model item.
 */
public interface SelectionListener
{
    public void onItemSelected(Object selectedItem, int index);
}
