/*
 * Shows the guest tender listing as two fixed pages, a guest list at index 0 and a logged-out
 * tender list at index 1, each paired with a TabInfo giving its title and colours. onCreate builds
 * both pages and the adapter before reading the intent. It then stores either a keyword (for
 * keyword searches) or a product name, which getKeywordText and getProductName expose. Selecting a
 * page refreshes it, and a keyword returned from AutoSuggestActivity under request code 1 restarts
 * or reloads the page in view. setTabTitle and selectSecondTab let callers relabel tabs with
 * counts and jump to the second page.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.tender247.util.AppConstants;
import app.tenderlist.GuestTenderListFragment;
import app.tenderlist.TenderListWithoutLoginFragment;

import com.elbelia.utility.SlidingTabLayout;

import analytics.AnalyticsManager;
import analytics.HitBuilder;
import analytics.Tracker;

import java.util.ArrayList;

import dialog.SortDialog;

@Deprecated
public class TenderListingWithoutLogin extends AppCompatActivity {

    private SlidingTabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Page fragments in page order; TabInfo.getFragment and the page handlers index into it, so
     * index 0 must stay the guest list and index 1 the logged-out list.
     */
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    private ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();

    /**
     * Each place in this class that sets keywordText or productName clears the other to null, so
     * at most one is non-null after onCreate or a search result.
     */
    private boolean isKeywordSearch = false;
    private String keywordText = null;
    private Menu optionsMenu;
    private String productName = null;

    static ArrayList<Fragment> getFragments(TenderListingWithoutLogin tenderActivity) {
        return tenderActivity.fragments;
    }

    static ArrayList getTabs(TenderListingWithoutLogin tenderActivity) {
        return tenderActivity.tabs;
    }

    public String getKeywordText() {
        return this.keywordText;
    }

    public String getProductName() {
        return this.productName;
    }

    /**
     * Index 1 is the TenderListWithoutLoginFragment page added second in onCreate.
     */
    public void selectSecondTab() {
        viewPager.setCurrentItem(1);
    }

    /**
     * pos indexes both the tab strip and AppConstants.tabNamesAll; for example pos 1 with count 25
     * shows tabNamesAll[1] + " (25)", while count 0 shows the bare name.
     */
    public void setTabTitle(int pos, int count) {
        if (count != 0)
            tabLayout.setTabTitle(
                    pos,
                    AppConstants.tabNamesAll[pos] + " (" + count
                            + ")");
        else {
            tabLayout
                    .setTabTitle(pos, AppConstants.tabNamesAll[pos]);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Matches the request code used by the search menu item; the result code is not checked,
        // and a null intent leaves the current search untouched.
        if (requestCode == 1 && data != null) {

            isKeywordSearch = data.getBooleanExtra("isKeyword", false);

            if (isKeywordSearch) {
                keywordText = data.getStringExtra("keywordText");
                // The product name is cleared so the new keyword is the only search term held.
                productName = null;
                int currentPage = viewPager.getCurrentItem();
                // Casts follow the onCreate order: index 0 is GuestTenderListFragment, index 1 is
                // TenderListWithoutLoginFragment.
                switch (currentPage) {
                    case 0:
                        GuestTenderListFragment freshfragment = (GuestTenderListFragment) fragments
                                .get(currentPage);

                        if (freshfragment != null)
                            freshfragment.restartListing();

                        break;
                    case 1:
                        TenderListWithoutLoginFragment resultFragment = (TenderListWithoutLoginFragment) fragments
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
     * Runs in every mode, since this screen always shows both tabs.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        tabLayout.setTextViewSize(getApplicationContext());
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tender_listing_without_login);

        // The cast requires the application object to be T247Appliction; one screen hit is sent
        // per onCreate.
        Tracker mTracker = ((T247Appliction) getApplication()).getTracker(T247Appliction.TrackerType.APP_TRACKER);

        mTracker.setScreenName("TenderListingBeforeLogin");
        mTracker.send(new HitBuilder().build());

        tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        // A fresh list each onCreate, so the two adds below always land at indexes 0 and 1.
        fragments = new ArrayList<Fragment>();
        fragments.add(new GuestTenderListFragment());
        tabs.add(new TabInfo(AppConstants.tabNamesAll[0], 1));
        fragments.add(new TenderListWithoutLoginFragment());
        tabs.add(new TabInfo(AppConstants.tabNamesAll[1], 2));
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The adapter is attached before the intent is read, so the pages exist before keywordText
        // or productName is set.
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
        tabLayout.setViewPager(viewPager, this);

        Intent intent = getIntent();
        isKeywordSearch = intent.getBooleanExtra("isKeyword", false);
        // Keyword mode takes the keyword and clears the product name; otherwise the product name
        // comes from the "productName" extra and the keyword is cleared.
        if (isKeywordSearch) {
            keywordText = intent.getStringExtra("keywordText");
            productName = null;
        } else {
            keywordText = null;
            productName = intent.getStringExtra("productName");
        }

        // Colours per position come from TabInfo: a white indicator and the highlight colour as
        // divider.
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                return TenderListingWithoutLogin.this.tabs.get(position)
                        .getIndicatorColor();
            }

            @Override
            public int getDividerColor(int position) {
                return TenderListingWithoutLogin.this.tabs.get(position)
                        .getHighlightColor();
            }
        });

        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

                // Selecting a page refreshes it: reloadResults on the guest list and refresh on
                // the logged-out list.
                switch (position) {
                    case 0:
                        GuestTenderListFragment freshFragment = (GuestTenderListFragment) fragments
                                .get(position);
                        if (freshFragment != null)
                            freshFragment.reloadResults();
                        break;
                    case 1:
                        TenderListWithoutLoginFragment resultFragment = (TenderListWithoutLoginFragment) fragments
                                .get(position);
                        if (resultFragment != null) {
                            resultFragment.refresh();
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept in a field when the menu is created.
        optionsMenu = menu;
        // The search item stays visible in every mode here.
        getMenuInflater().inflate(R.menu.menu_tender_listing_without_login, menu);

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
                startActivityForResult(ide, 1);
                return true;
            case R.id.menu_filter:

                // Filtering is refused for guests; the dialog must be closed with a button: OK
                // opens RegistrationActivity, Cancel just dismisses.
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setMessage("Only Registered User is allowed to set Filter. Register Now. It takes less than 2 Minutes!")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                Intent intent = new Intent(
                                        TenderListingWithoutLogin.this,
                                        RegistrationActivity.class);
                                startActivity(intent);
                            }
                        });
                alert.setNegativeButton("Cancel", null);
                AlertDialog alertDialog = alert.create();
                alertDialog.show();

                return true;
            case R.id.menu_sort:
                // The dialog is made cancelable after show, so a back press can dismiss it.
                Dialog d = new SortDialog(TenderListingWithoutLogin.this, 2);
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
     * Per-page metadata holding the title and a type that selects the fragment index.
     */
    class TabInfo {
        private final CharSequence titleText;
        /**
         * Parsed once per TabInfo into a colour int, returned by getHighlightColor for the
         * divider.
         */
        private final int highlightColor = Color.parseColor("#fbb81d");
        private final int dividerColor = Color.WHITE;

        private int tabType = 0;

        TabInfo(CharSequence titleText, int type) {
            this.titleText = titleText;

            this.tabType = type;
        }

        /**
         * Type 1 maps to index 0, type 2 to index 1, and any other type falls back to index 0; the
         * list is read at call time.
         */
        Fragment getFragment() {
            if (tabType == 1) {
                return TenderListingWithoutLogin.getFragments(TenderListingWithoutLogin.this).get(0);
            } else if (tabType == 2) {
                return TenderListingWithoutLogin.getFragments(TenderListingWithoutLogin.this).get(1);
            }
            return TenderListingWithoutLogin.getFragments(TenderListingWithoutLogin.this).get(0);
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
