/*
 * Draws one dot per adapter page of the attached ViewPager and fills the selected one.
 * setViewPager registers this view as the pager's page listener and, if an adapter is already set,
 * as an observer of its data, so both page changes and count changes trigger a redraw. onDraw
 * reads the page count from the adapter afresh on every draw. The colour setters only change a
 * paint's colour and redraw.
 */
package com.quamedor.onedollar.views.viewpagerindicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page of the ViewPager given to setViewPager; the current page's dot is
 * filled with the fill colour, the others with the page colour, each outlined with the stroke
 * colour.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint mPaintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dot radius in pixels, 4 dp: for example 8 px at density 2.
     */
    private final float mRadius;
    private ViewPager mViewPager;
    /**
     * Index of the filled dot, read from the pager on attach and updated by onPageSelected.
     */
    private int mCurrentPage;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = 4 * getResources().getDisplayMetrics().density;
        mPaintPage.setColor(Color.LTGRAY);
        mPaintFill.setColor(Color.WHITE);
        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setColor(Color.GRAY);
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(this);
        // Only an adapter already set at this call is observed; count changes in an adapter set
        // later show only at the next redraw.
        if (viewPager.getAdapter() != null) {
            // Photos loaded later change the number of dots.
            viewPager.getAdapter().registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    invalidate();
                }
            });
        }
        mCurrentPage = viewPager.getCurrentItem();
        invalidate();
    }

    public void setStrokeColor(int color) {
        mPaintStroke.setColor(color);
        invalidate();
    }

    public void setFillColor(int color) {
        mPaintFill.setColor(color);
        invalidate();
    }

    public void setPageColor(int color) {
        mPaintPage.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width takes what the parent offers. Height asks for one dot's diameter plus the vertical
        // padding plus 2 px, within the parent's limit: at density 2 with no padding that is 8 + 0
        // + 2 = 10 px.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (mRadius * 2 + getPaddingTop() + getPaddingBottom() + 2), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // No pager, no adapter or an empty adapter draws nothing.
        int count = mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
        if (count == 0) {
            return;
        }
        // Dots are 3 radii apart and centred horizontally.
        float gap = mRadius * 3;
        // The start x puts the row's centre at the view's centre. With width 100, radius 8 (gap
        // 24) and 3 dots, x starts at (100 - 48) / 2 = 26, then moves to 50 and 74.
        float x = (getWidth() - gap * (count - 1)) / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++, x += gap) {
            canvas.drawCircle(x, y, mRadius, i == mCurrentPage ? mPaintFill : mPaintPage);
            // The outline is drawn over every dot after its fill, whatever the fill colour.
            canvas.drawCircle(x, y, mRadius, mPaintStroke);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
