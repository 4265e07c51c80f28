/*
 * Adapts java.util.Vector to ListModel, so items are added through Vector's own methods.
 */
package com.brilavex.ui;

import java.util.Vector;

public final class VectorListModel extends Vector implements ListModel
{
    public final int count()
    {
        return size();
    }

    public final Object getItem(int pos)
    {
        return elementAt(pos);
    }
}
