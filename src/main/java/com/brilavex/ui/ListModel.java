/*
 * Read-only indexed item access used by ListView and GridView.
 */
package com.brilavex.ui;

public interface ListModel
{
    public int count();
    public Object getItem(int pos);
}
