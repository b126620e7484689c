/*
 * Base RecyclerView holder for these rows, carrying an int type that starts at 0.
 */
package io.cynodex.app.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class VHBase extends RecyclerView.ViewHolder{
    protected int type = 0;

    public VHBase(View itemView) {
        super(itemView);
    }

}
