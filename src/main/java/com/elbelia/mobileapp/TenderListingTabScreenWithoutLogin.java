/*
 * Shows a guest tender listing whose pages come from a fragments list addressed by position, with
 * a parallel tabs list of TabInfo entries that map each page to its fragment, title and colours.
 * onCreate picks the layout from the launching intent. An advanced search builds one page (fresh
 * list or result list, given the search JSON as an argument) behind SingleTabPagerAdapter and
 * hides the tab strip. A keyword search builds the fresh and result pages side by side behind
 * TabPagerAdapter. The search menu item starts AutoSuggestActivity with request code 1, and
 * onActivityResult reloads the visible page when that returns a keyword.
 */
package com.elbelia.mobileapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.tender247.util.AnalyticsUtils;
import app.tender247.util.AppConstants;
import app.tender247.util.PrefsHelper;
import app.tenderlist.FreshTenderListFragment;

import com.elbelia.fragment.ResultTenderFragmentWithoutLogin;
import com.elbelia.utility.SlidingTabLayout;

import analytics.AnalyticsManager;

import java.util.ArrayList;

import dialog.SortDialog;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class TenderListingTabScreenWithoutLogin extends AppCompatActivity {
    private SlidingTabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Set only on the advanced-search path from the "isSearchInTenderResult" extra; it chooses
     * which of the two fragment types becomes the lone page.
     */
    boolean isSearchInResult = false;

    /**
     * Page fragments in page order; TabInfo.getFragment and both page-switch handlers read them by
     * index, so entries must stay at the positions onCreate adds them.
     */
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    /**
     * One TabInfo per page, parallel to fragments; TabPagerAdapter takes its page count from this
     * list's size.
     */
    private ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
    /**
     * Read from the "isKeyword" extra in onCreate and overwritten by each search result; it gates
     * tab colouring, the page listener, the text resize on configuration change and the search
     * menu item.
     */
    private boolean isKeywordSearch = false;
    private String keywordText = null;

    /**
     * Static accessor through which TabInfo reaches the activity's fragment list.
     */
    static ArrayList<Fragment> getFragments(TenderListingTabScreenWithoutLogin tenderActivity) {
        return tenderActivity.fragments;
    }

    /**
     * Returns the tab list as a raw ArrayList, so callers get its elements typed as Object.
     */
    static ArrayList getTabs(TenderListingTabScreenWithoutLogin tenderActivity) {
        return tenderActivity.tabs;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the one onOptionsItemSelected uses to start AutoSuggestActivity; the
        // result code is not checked, so any returned intent is acted on and a null one is
        // ignored.
        if (requestCode == 1 && data != null) {

            // The keyword flag is replaced from the result, so a result without "isKeyword" clears
            // it and skips the reload.
            isKeywordSearch = data.getBooleanExtra("isKeyword", false);

            if (isKeywordSearch) {
                keywordText = data.getStringExtra("keywordText");
                // Page position is used directly as an index into fragments. The casts hold only
                // for the two-tab keyword layout from onCreate: index 0 is
                // FreshTenderListFragment, index 1 is ResultTenderFragmentWithoutLogin.
                int currentPage = viewPager.getCurrentItem();
                // Only the visible page is reloaded here; the other page is reset by the page
                // listener when the user switches to it.
                switch (currentPage) {
                    case 0:
                        FreshTenderListFragment freshfragment = (FreshTenderListFragment) fragments
                                .get(currentPage);

                        if (freshfragment != null)
                            freshfragment.reloadList();

                        break;
                    case 1:
                        ResultTenderFragmentWithoutLogin resultFragment = (ResultTenderFragmentWithoutLogin) fragments
                                .get(currentPage);
                        if (resultFragment != null) {
                            resultFragment.reload();
                        }
                        break;
                    default:
                        break;
                }

            }
        }

    }

    /**
     * Resizes tab text only in keyword mode, the mode whose tab strip stays visible.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (isKeywordSearch) {
            tabLayout.setTextViewSize(getApplicationContext());
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tender_listing_tab_without_login);
        tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        // Replaces the list from the field initializer so each onCreate starts from an empty
        // fragment list.
        fragments = new ArrayList<Fragment>();

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        Intent intent = getIntent();
        isKeywordSearch = intent.getBooleanExtra("isKeyword", false);
        // Presence decides, not value: an intent carrying "isAdvanceSearch" set to false still
        // takes this path.
        Boolean isAdvanceSearch = intent.hasExtra("isAdvanceSearch");
        if (isAdvanceSearch) {
            isSearchInResult = intent.getBooleanExtra("isSearchInTenderResult", false);
            try {
                // If the JSON fails to parse, the exception is printed and keywordText stays null;
                // the page is still built below.
                JSONObject jsonObject = new JSONObject(intent.getStringExtra("jsonObject"));
                if (jsonObject.has("SEARCHTEXT"))
                    keywordText = jsonObject.getString("SEARCHTEXT");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Both branches add a single fragment at index 0 with tab type 1, so
            // TabInfo.getFragment resolves to it; only the fragment class and the
            // AppConstants.tabNamesResult title differ.
            if (isSearchInResult) {
                Fragment fragment = new ResultTenderFragmentWithoutLogin();
                // The raw JSON string is passed on unparsed as the "jsonObject" argument; without
                // that extra the fragment gets no arguments.
                if (intent.hasExtra("jsonObject")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("jsonObject", intent.getStringExtra("jsonObject"));
                    fragment.setArguments(bundle);
                }
                fragments.add(fragment);
                tabs.add(new TabInfo(AppConstants.tabNamesResult[1], 1));
            } else {
                Fragment fragment = new FreshTenderListFragment();
                if (intent.hasExtra("jsonObject")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("jsonObject", intent.getStringExtra("jsonObject"));
                    fragment.setArguments(bundle);
                }
                fragments.add(fragment);
                tabs.add(new TabInfo(AppConstants.tabNamesResult[0], 1));
            }
            viewPager.setAdapter(new SingleTabPagerAdapter(getSupportFragmentManager()));
            tabLayout.setViewPager(viewPager, this);
            // With only one page there is nothing to switch to, so the tab strip is hidden.
            tabLayout.setVisibility(View.GONE);
            // The adapter reports one page, and ViewPager clamps an index past the end to the last
            // page, so a requested 1 still lands on page 0.
            viewPager.setCurrentItem(isSearchInResult ? 1 : 0);
        } else if (isKeywordSearch) {
            fragments.add(new FreshTenderListFragment());
            tabs.add(new TabInfo(AppConstants.tabNamesResult[0], 1));
            fragments.add(new ResultTenderFragmentWithoutLogin());
            tabs.add(new TabInfo(AppConstants.tabNamesResult[1], 2));

            keywordText = intent.getStringExtra("keywordText");

            viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
            tabLayout.setViewPager(viewPager, this);
        }

        // The colorizer and page listener are installed only when the "isKeyword" extra was true.
        if (isKeywordSearch) {

            // Each position's colours come from its TabInfo: the indicator is always white and the
            // divider uses the highlight colour.
            tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

                @Override
                public int getIndicatorColor(int position) {
                    return TenderListingTabScreenWithoutLogin.this.tabs.get(position).getIndicatorColor();
                }

                @Override
                public int getDividerColor(int position) {
                    return TenderListingTabScreenWithoutLogin.this.tabs.get(position).getHighlightColor();
                }
            });

            tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {

                    // Switching tabs resets the newly selected page: the fresh list is reset and
                    // the result list has its paging reset.
                    switch (position) {
                        case 0:
                            FreshTenderListFragment freshfragment = (FreshTenderListFragment) fragments
                                    .get(position);
                            if (freshfragment != null)
                                freshfragment.resetList();

                            break;
                        case 1:

                            ResultTenderFragmentWithoutLogin resultFragment = (ResultTenderFragmentWithoutLogin) fragments
                                    .get(position);
                            if (resultFragment != null) {
                                resultFragment.resetPaging();
                            }
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset,
                                           int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }

            });

        }
        // Logs a screen event tagged with the value stored in preferences under
        // "emailIdBeforeLogin".
        AnalyticsUtils.trackEvent(this, PrefsHelper.getPref(this, "emailIdBeforeLogin"),
                "Tender Listing");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_tender_listing_without_login, menu);
        // The search item is shown only in keyword mode; the check runs when the menu is built.
        if (!isKeywordSearch) {
            menu.findItem(R.id.menu_search).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_search:
                Intent ide = new Intent(this, AutoSuggestActivity.class);
                // Request code 1 routes the chosen keyword back through onActivityResult.
                startActivityForResult(ide, 1);
                return true;
            case R.id.menu_filter:

                // Filtering is refused for guests; the dialog is not cancelable, so it closes only
                // by a button: OK opens RegistrationActivity, Cancel just dismisses.
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setMessage("Only Registered User is allowed to set Filter. Register Now. It takes less than 2 Minutes!").setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent(TenderListingTabScreenWithoutLogin.this, RegistrationActivity.class);
                                startActivity(intent);
                            }
                        });
                alert.setNegativeButton("Cancel", null);
                alert.create().show();
                return true;
            case R.id.menu_sort:
                // The dialog is made cancelable after show, so a back press can dismiss it.
                Dialog d = new SortDialog(TenderListingTabScreenWithoutLogin.this, 2);
                d.show();
                d.setCancelable(true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the stop report in onStop.
        AnalyticsManager.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsManager.getInstance(this).reportActivityStop(this);
    }

    /**
     * One page per TabInfo. getCount returns the tab count, and pages resolve through
     * TabInfo.getFragment.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(position).getTitle();
        }

        @Override
        public Fragment getItem(int position) {
            return tabs.get(position).getFragment();
        }
    }

    /**
     * getCount always returns 1, and every position is served from tabs.get(0).
     */
    private class SingleTabPagerAdapter extends FragmentPagerAdapter {
        public SingleTabPagerAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(0).getTitle();
        }

        @Override
        public Fragment getItem(int position) {
            return tabs.get(0).getFragment();
        }
    }

    /**
     * Per-page metadata; the type picks the fragment index and the title is fixed at construction.
     */
    class TabInfo {
        private final CharSequence titleText;
        /**
         * Parsed once per TabInfo into a colour int, returned by getHighlightColor and used for
         * the divider.
         */
        private final int highlightColor = Color.parseColor("#fbb81d");
        private final int dividerColor = Color.WHITE;

        private int tabType = 0;

        TabInfo(CharSequence titleText, int type) {
            this.titleText = titleText;
            this.tabType = type;
        }

        /**
         * Maps type 1 to index 0 and type 2 to index 1, reading the list at call time, so
         * fragments must be filled before the adapter asks for an item.
         */
        Fragment getFragment() {
            if (tabType == 1) {
                return TenderListingTabScreenWithoutLogin.getFragments(TenderListingTabScreenWithoutLogin.this)
                        .get(0);
            } else if (tabType == 2) {
                return TenderListingTabScreenWithoutLogin.getFragments(TenderListingTabScreenWithoutLogin.this).get(1);
            }
            // Any other type, including the default 0, falls back to the first fragment.
            return TenderListingTabScreenWithoutLogin.getFragments(TenderListingTabScreenWithoutLogin.this).get(0);
        }

        int getIndicatorColor() {
            return Color.WHITE;
        }

        int getHighlightColor() {
            return highlightColor;
        }

        CharSequence getTitle() {
            return titleText;
        }
    }

}
