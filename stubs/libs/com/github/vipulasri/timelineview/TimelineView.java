// Stand-in for vipulasri TimelineView: a View drawing its marker drawable with a vertical line
// above it unless it is the first item and below it unless it is the last.
package com.github.vipulasri.timelineview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class TimelineView extends View {
    private static final int NORMAL = 0, START = 1, END = 2, ONLY_ONE = 3;

    private final Paint line = new Paint();
    private final int markerSize;
    private Drawable marker;
    private int lineType = NORMAL;

    public TimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float dp = getResources().getDisplayMetrics().density;
        // Marker size, line colour and line width are fixed here, while the library reads them
        // from XML attributes such as markerSize.
        markerSize = (int) (24 * dp);
        line.setColor(0xff9e9e9e);
        line.setStrokeWidth(2 * dp);
    }

    public static int getTimeLineViewType(int position, int total) {
        if (total == 1) return ONLY_ONE;
        if (position == 0) return START;
        return position == total - 1 ? END : NORMAL;
    }

    public void initLine(int viewType) {
        lineType = viewType;
        invalidate();
    }

    public void setMarker(Drawable marker) {
        this.marker = marker;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(markerSize, widthMeasureSpec), resolveSize(markerSize, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int x = getWidth() / 2, top = (getHeight() - markerSize) / 2;
        if (lineType == NORMAL || lineType == END) canvas.drawLine(x, 0, x, top, line);
        if (lineType == NORMAL || lineType == START) canvas.drawLine(x, top + markerSize, x, getHeight(), line);
        if (marker != null) {
            marker.setBounds(x - markerSize / 2, top, x + markerSize / 2, top + markerSize);
            marker.draw(canvas);
        }
    }
}
