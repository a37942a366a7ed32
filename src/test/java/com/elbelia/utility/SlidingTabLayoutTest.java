package com.elbelia.utility;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SlidingTabLayoutTest {

    @Test
    public void tappingATabSelectsItsPageAndTitlesCanChange() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        pager.setAdapter(new PagerAdapter() {
            public int getCount() { return 3; }
            public CharSequence getPageTitle(int position) { return "Tab" + position; }
            public boolean isViewFromObject(View view, Object object) { return view == object; }
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }
        });
        SlidingTabLayout tabs = new SlidingTabLayout(activity, null);
        tabs.setViewPager(pager, activity);
        final List<Integer> selected = new ArrayList<>();
        tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            public void onPageSelected(int position) { selected.add(position); }
        });

        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
        assertEquals("Tab1", ((TextView) strip.getChildAt(1)).getText().toString());
        strip.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(List.of(2), selected);

        tabs.setTabTitle(1, "Tab1 (12)");
        assertEquals("Tab1 (12)", ((TextView) strip.getChildAt(1)).getText().toString());
    }
}
