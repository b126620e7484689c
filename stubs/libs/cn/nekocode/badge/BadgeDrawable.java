// Stand-in for nekocode Badge: draws a badge, a rounded box in the badge colour with its text in
// white; the two-text type draws the second text in the badge colour on a white box inside.
package cn.nekocode.badge;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.TypedValue;

public class BadgeDrawable extends Drawable {
    public static final int TYPE_ONLY_ONE_TEXT = 1 << 1;
    public static final int TYPE_WITH_TWO_TEXT_COMPLEMENTARY = 1 << 3;

    private static final float DP = Resources.getSystem().getDisplayMetrics().density;
    private static final float PADDING = 4 * DP, PADDING_V = 2 * DP, RADIUS = 2 * DP, STROKE = DP;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int type;
    private final String text1, text2;
    private final int badgeColor;

    private BadgeDrawable(Builder builder) {
        type = builder.type;
        text1 = builder.text1;
        text2 = builder.text2;
        badgeColor = builder.badgeColor;
        // The text size is fixed at 12sp in this stub, while the library's Builder lets the caller
        // set it.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, Resources.getSystem().getDisplayMetrics()));
    }

    public String getText1() {
        return text1;
    }

    public String getText2() {
        return text2;
    }

    private boolean twoTexts() {
        return type == TYPE_WITH_TWO_TEXT_COMPLEMENTARY;
    }

    @Override
    public int getIntrinsicWidth() {
        float width = paint.measureText(text1) + 2 * PADDING;
        if (twoTexts()) width += paint.measureText(text2) + 2 * PADDING;
        return (int) Math.ceil(width);
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) Math.ceil(paint.descent() - paint.ascent() + 2 * PADDING_V);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float baseline = bounds.exactCenterY() - (paint.descent() + paint.ascent()) / 2;
        paint.setColor(badgeColor);
        canvas.drawRoundRect(new RectF(bounds), RADIUS, RADIUS, paint);
        paint.setColor(Color.WHITE);
        canvas.drawText(text1, bounds.left + PADDING, baseline, paint);
        if (twoTexts()) {
            float left = bounds.left + paint.measureText(text1) + 2 * PADDING;
            canvas.drawRoundRect(new RectF(left, bounds.top + STROKE, bounds.right - STROKE, bounds.bottom - STROKE),
                    RADIUS, RADIUS, paint);
            paint.setColor(badgeColor);
            canvas.drawText(text2, left + PADDING, baseline, paint);
        }
    }

    /** The badge texts, drawn as this badge. */
    public SpannableString toSpannable() {
        SpannableString spannable = new SpannableString(twoTexts() ? text1 + " " + text2 : text1);
        setBounds(0, 0, getIntrinsicWidth(), getIntrinsicHeight());
        spannable.setSpan(new ImageSpan(this, ImageSpan.ALIGN_BOTTOM), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public static class Builder {
        private int type = TYPE_ONLY_ONE_TEXT;
        private String text1 = "", text2 = "";
        private int badgeColor = 0xffcc3333;

        public Builder type(int type) {
            this.type = type;
            return this;
        }

        public Builder text1(String text1) {
            this.text1 = text1;
            return this;
        }

        public Builder text2(String text2) {
            this.text2 = text2;
            return this;
        }

        public Builder badgeColor(int badgeColor) {
            this.badgeColor = badgeColor;
            return this;
        }

        public BadgeDrawable build() {
            return new BadgeDrawable(this);
        }
    }
}
