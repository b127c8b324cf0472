/*
 * Builds one tab per adapter page when setViewPager is called, then keeps the tabs in step with
 * the pager as its page listener. The pager must already have its adapter, or the build throws.
 * onPageSelected records the page in mSelected, dims the other tabs, scrolls the strip to the
 * chosen tab and asks for a redraw. dispatchDraw reads mSelected to place the underline, so the
 * two share that field. setViewPager ends by calling onPageSelected, so the current page is marked
 * before any swipe.
 */
package com.elrelix.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elrelix.utils.UI;

/**
 * Row of tabs for a ViewPager, one per page, titled with the adapter's page titles. A tap on a tab
 * shows its page, and the current page's tab is underlined.
 */
public class SlidingTabLayout extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

    /**
     * Holds the tabs in page order, so a child's index is its page position; both dispatchDraw and
     * onPageSelected rely on this.
     */
    private final LinearLayout mTabStrip;
    private final Paint mIndicatorPaint = new Paint();
    private ViewPager mViewPager;
    /**
     * Index of the underlined tab; it stays 0 until onPageSelected first runs.
     */
    private int mSelected;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stretches the strip to the view's width, so the weighted tabs share it when they fit.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        mIndicatorPaint.setColor(Color.WHITE);
        mTabStrip = new LinearLayout(context);
        addView(mTabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The children are drawn first, so the bar lies over the tabs; the tab is null while the
        // strip is empty, and then no bar is drawn.
        super.dispatchDraw(canvas);
        View tab = mTabStrip.getChildAt(mSelected);
        if (tab != null) {
            canvas.drawRect(tab.getLeft(), getHeight() - UI.px(getContext(), 3), tab.getRight(), getHeight(), mIndicatorPaint);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mSelected = position;
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            // Only the chosen tab is fully opaque; every other tab is drawn at 70 percent.
            mTabStrip.getChildAt(i).setAlpha(i == position ? 1f : 0.7f);
        }
        View tab = mTabStrip.getChildAt(position);
        if (tab != null) {
            // Brings the chosen tab's left edge to the left of the view, as far as the strip can
            // scroll.
            smoothScrollTo(tab.getLeft(), 0);
        }
        // Without this, dispatchDraw would not run again and the bar would stay under the old tab.
        invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        // A second call rebuilds the tabs rather than adding to the old ones.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(this);

        PagerAdapter adapter = viewPager.getAdapter();
        int padding = UI.px(getContext(), 12);
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(Color.WHITE);
            tab.setPadding(padding, padding, padding, padding);
            tab.setOnClickListener(view -> mViewPager.setCurrentItem(position));
            // A width of 0 with weight 1 gives every tab an equal share of the strip.
            mTabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        // Marks the pager's current page, which may not be the first.
        onPageSelected(viewPager.getCurrentItem());
    }
}
