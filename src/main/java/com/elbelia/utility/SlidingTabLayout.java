/*
 * Draws a horizontally scrolling row of tab labels tied to a ViewPager. setViewPager builds one
 * clickable TextView per adapter page inside an inner LinearLayout and registers a listener on the
 * pager. That listener records the page position and scroll fraction, which dispatchDraw reads to
 * paint the dividers and the sliding bar. No dividers or bar are drawn until a TabColorizer is
 * set. Pager events are forwarded to the listener given through setOnPageChangeListener here,
 * since setViewPager replaces any listener set earlier on the pager itself.
 */
package com.elbelia.utility;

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

/**
 * A scrolling strip of tabs over a ViewPager, one TextView per page title. Tapping a tab selects
 * its page; a bar in the colorizer's indicator colour follows the selected page, and lines in its
 * divider colour separate the tabs. The page listener set here hears the pager's events.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Colours are picked per tab position; getDividerColor(i) colours the line at the right edge
     * of tab i.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    /**
     * The index of each child view in the strip equals its page index in the adapter.
     */
    private final LinearLayout strip;
    private final Paint paint = new Paint();
    /**
     * Screen density turns dp into pixels: 12 dp padding, a 1 dp divider and a 3 dp bar.
     */
    private final float density;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private TabColorizer tabColorizer;
    /**
     * selectedPosition is the page at the left of the current scroll, and selectionOffset, from 0
     * to 1, is how far the pager has moved towards the next page.
     */
    private int selectedPosition;
    private float selectionOffset;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        setHorizontalScrollBarEnabled(false);
        // Fill-viewport stretches the strip to the full width when the tabs are narrower than the
        // view.
        setFillViewport(true);
        // The indicator is drawn light, so the strip needs a dark ground unless the layout gives one.
        if (getBackground() == null)
            setBackgroundColor(Color.parseColor("#1f3f6b"));
        strip = new LinearLayout(context);
        addView(strip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        this.tabColorizer = tabColorizer;
        // invalidate redraws the strip so the new colours show at once.
        invalidate();
    }

    /**
     * After setViewPager, only the listener stored here hears the pager's events.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    /**
     * The tab must already exist from setViewPager; a missing position gives null and the cast
     * call throws.
     */
    public void setTabTitle(int position, String title) {
        ((TextView) strip.getChildAt(position)).setText(title);
    }

    /**
     * Shares the screen width among the tabs, so that a few tabs fill the strip; called again when
     * the screen turns.
     */
    public void setTextViewSize(Context context) {
        // For example, 1080 px shared by 3 tabs gives each a minimum of 360 px. With 7 tabs,
        // integer division gives 154 each and 2 px are lost. With many tabs the minimum is small
        // and the strip scrolls.
        int width = context.getResources().getDisplayMetrics().widthPixels;
        for (int i = 0; i < strip.getChildCount(); i++)
            ((TextView) strip.getChildAt(i)).setMinWidth(width / strip.getChildCount());
    }

    /**
     * The pager must have its adapter set before this call, or getCount throws. Calling again
     * rebuilds all tabs from scratch.
     */
    public void setViewPager(ViewPager pager, Context context) {
        viewPager = pager;
        strip.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        int padding = (int) (12 * density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(context);
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(Color.WHITE);
            tab.setPadding(padding, padding, padding, padding);
            // A final copy of i lets the click listener capture this tab's page.
            final int page = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(page);
                }
            });
            strip.addView(tab);
        }
        // Sizing runs after every tab is added, because the tab count divides the width.
        setTextViewSize(context);
        // Starts the bar at the pager's current page before any scroll event arrives.
        selectedPosition = pager.getCurrentItem();
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                selectedPosition = position;
                selectionOffset = positionOffset;
                invalidate();
                if (pageChangeListener != null)
                    pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                // Scrolls the strip so the newly selected tab's left edge sits at the view's left
                // edge, as far as the scroll range allows.
                smoothScrollTo(strip.getChildAt(position).getLeft(), 0);
                if (pageChangeListener != null)
                    pageChangeListener.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (pageChangeListener != null)
                    pageChangeListener.onPageScrollStateChanged(state);
            }
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The tab is null before any tabs exist, and then nothing extra is drawn.
        View tab = strip.getChildAt(selectedPosition);
        if (tab == null || tabColorizer == null)
            return;
        int height = getHeight();
        // The loop starts at 1, so n tabs get n-1 dividers, one at the left edge of each tab but
        // the first. Each is 1 dp wide, centred on that edge, and spans the middle half of the
        // height.
        for (int i = 1; i < strip.getChildCount(); i++) {
            paint.setColor(tabColorizer.getDividerColor(i - 1));
            float x = strip.getChildAt(i).getLeft();
            canvas.drawRect(x - density / 2, height / 4f, x + density / 2, height * 3 / 4f, paint);
        }
        // While the pager moves, the bar slides towards the next tab.
        float left = tab.getLeft(), right = tab.getRight();
        // On the last tab there is no next view, so the bar stays where it is.
        View next = strip.getChildAt(selectedPosition + 1);
        if (next != null) {
            // For example, a tab spanning 0–200 with a next tab spanning 200–450 at offset 0.5
            // gives a bar from 100 to 325.
            left += selectionOffset * (next.getLeft() - left);
            right += selectionOffset * (next.getRight() - right);
        }
        paint.setColor(tabColorizer.getIndicatorColor(selectedPosition));
        // The bar is 3 dp tall and sits on the bottom edge.
        canvas.drawRect(left, height - 3 * density, right, height, paint);
    }
}
