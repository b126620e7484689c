// Stand-in for cachapa ExpandableLayout: a FrameLayout shown when expanded and gone when collapsed,
// without animation; it starts as the app attribute el_expanded says (collapsed by default).
package net.cachapa.expandablelayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ExpandableLayout extends FrameLayout {

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        int expanded = context.getResources().getIdentifier("el_expanded", "attr", context.getPackageName());
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{expanded});
        setVisibility(a.getBoolean(0, false) ? VISIBLE : GONE);
        a.recycle();
    }

    public boolean isExpanded() {
        return getVisibility() == VISIBLE;
    }

    public void expand() {
        setVisibility(VISIBLE);
    }

    public void collapse() {
        setVisibility(GONE);
    }

    public void toggle() {
        setVisibility(isExpanded() ? GONE : VISIBLE);
    }
}
