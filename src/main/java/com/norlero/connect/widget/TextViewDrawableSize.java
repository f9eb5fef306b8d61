package com.norlero.connect.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.norlero.connect.R;

public class TextViewDrawableSize extends AppCompatTextView {

    /**
     * Init the compound drawable from attr value with specify size or keep drawable size.
     *
     * @param context The View's current context.
     */
    public TextViewDrawableSize(Context context) {
        super(context);
        // init runs after super so compound drawables from the layout are already set.
        init(context, null, 0);
    }

    /**
     * Init the compound drawable from attr value with specify size or keep drawable size.
     *
     * @param context The View's current context.
     * @param attrs The View's layout attributes.
     */
    public TextViewDrawableSize(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    /**
     * Init the compound drawable from attr value with specify size or keep drawable size.
     *
     * @param context The View's current context.
     * @param attrs The View's layout attributes.
     */
    public TextViewDrawableSize(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Loading Attrs and customize the Compound Drawable size.
     *
     * @param context The View's current context.
     * @param attrs The View's layout attributes.
     * @param defStyleAttr the default style attr if exist
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // Index 1 is read as width and 0 as height. A value of -1 means not set.
        TypedArray typed = context.obtainStyledAttributes(attrs, R.styleable.TextViewDrawableSize, defStyleAttr, 0);
        try {
            mDrawableWidth = typed.getDimensionPixelSize(1, -1);
            mDrawableHeight = typed.getDimensionPixelSize(0, -1);
        } finally {
            typed.recycle();
        }
        // Without a positive limit, drawables keep their own bounds untouched.
        if (mDrawableWidth > 0 || mDrawableHeight > 0) {
            initCompoundDrawableSize();
        }
    }

    /**
     * Get all compound drawable, calculate the custom drawable size and reset it.
     */
    private void initCompoundDrawableSize() {
        Drawable[] drawables = getCompoundDrawables();
        for (Drawable dr : drawables) {
            if (dr == null) {
                continue;
            }
            // A copy, so setBounds sees the change and resizes what a wrapper drawable holds.
            final Rect compoundRect = dr.copyBounds();
            final float actualWidth = compoundRect.width();
            final float actualHeight = compoundRect.height();
            // For example, 100x50 bounds give a ratio of 0.5. A width limit of 40 yields 40x20,
            // and a later height limit of 10 yields 20x10.
            final float ratioSide = actualHeight / actualWidth;
            float scaledWidth = actualWidth;
            float scaledHeight = actualHeight;
            // Sizes only shrink and are never enlarged to the limit.
            if (mDrawableWidth > 0 && actualWidth > mDrawableWidth) { // scale down this side
                scaledWidth = mDrawableWidth;
                scaledHeight = ratioSide * scaledWidth;
            }

            // This compares the already width-scaled height, so both limits hold with the aspect
            // ratio kept.
            if (mDrawableHeight > 0 && scaledHeight > mDrawableHeight) {
                scaledHeight = mDrawableHeight;
                scaledWidth = scaledHeight / ratioSide;
            }

            // Left and top stay fixed, and sizes are rounded to whole pixels.
            compoundRect.right = compoundRect.left + Math.round(scaledWidth);
            compoundRect.bottom = compoundRect.top + Math.round(scaledHeight);
            dr.setBounds(compoundRect);
        }
        // The array order is left, top, right, bottom.
        setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    // Drawable width
    private int mDrawableWidth;
    // Drawable height
    private int mDrawableHeight;

}
