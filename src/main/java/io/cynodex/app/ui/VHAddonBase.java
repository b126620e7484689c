/*
 * Abstract holder for addon rows; each subclass binds an Addon through setData.
 */
package io.cynodex.app.ui;

import android.view.View;

import io.cynodex.app.models.Addon;

public abstract class VHAddonBase extends VHBase{
    public VHAddonBase(View itemView) {
        super(itemView);
    }

    public abstract void setData(Addon a);

}
