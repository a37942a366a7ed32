/*
 * Logged-out home screen with a horizontal banner carousel of promotion texts, a four-entry
 * navigation drawer, and links to registration, login, subscription, contact, search, advanced
 * search and tender notices. onCreate must call loadBannerTexts before initViews, because the
 * banner adapter is built from bannerTexts. onResume posts autoScrollRunnable after five seconds,
 * each run reposts itself, and onPause removes it, so the carousel turns only while the screen is
 * in the foreground. The home button toggles the drawer, and Back closes an open drawer before
 * leaving.
 */
package com.elbelia.mobileapp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.NavDrawerLoginAdapter;
import app.adapter.PromotionAdapter;
import app.tender247.util.AppConstants;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;

import java.util.ArrayList;

public class HomeScreenWithoutLoginNew extends AppCompatActivity {

    private RecyclerView bannerRecycler;
    private LinearLayoutManager bannerLayoutManager;
    private ListView navigationDrawer;
    private ArrayList<String> bannerTexts;
    private ArrayList<String> menuItems;
    private TextView contactText;
    private TextView subscribeText;
    private TextView advanceSearchText;
    private NavDrawerLoginAdapter menuAdapter;
    private ActionBar actionBar;
    private DrawerLayout drawerLayout;
    private ImageView searchIcon;
    private Button registerButton;
    private Button loginButton;
    /**
     * Milliseconds between banner advances, also used as the first delay after each onResume.
     */
    private final int autoScrollDelay = 5_000;
    /**
     * Created during activity construction on the main thread, so the runnables it posts run on
     * the UI thread.
     */
    private Handler handler = new Handler();

    // Advances the banner list by one item and wraps around at the end
    Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            // With PagerSnapHelper attached, the first visible item is the snapped banner. For
            // example, with 3 banners index 2 wraps to 0 and index 0 goes to 1. With one banner,
            // index 0 equals size - 1, so it "wraps" to itself. If nothing is visible,
            // RecyclerView gives -1, which the increment turns into 0.
            int firstVisibleIndex = bannerLayoutManager.findFirstVisibleItemPosition();
            int nextVisibleIndex;
            if (firstVisibleIndex == bannerTexts.size() - 1) {
                nextVisibleIndex = 0;
            } else {
                nextVisibleIndex = ++firstVisibleIndex;
            }
            final int nextItemVisibleIndex = nextVisibleIndex;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bannerRecycler.smoothScrollToPosition(nextItemVisibleIndex);
                }
            });

            // Reposting keeps the loop going until onPause removes it.
            handler.postDelayed(this, autoScrollDelay);
        }
    };

    /**
     * Falls back to one default text when the extra is missing, null or empty, so bannerTexts is
     * never null or empty once this returns.
     */
    private void loadBannerTexts() {
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(AppConstants.promotionsKey)) {
            bannerTexts = intent.getStringArrayListExtra(AppConstants.promotionsKey);
        }

        if (bannerTexts == null || bannerTexts.size() == 0) {
            bannerTexts = new ArrayList<>();
            bannerTexts.add("Search Any Tender On World's\\n #1 Tender Portal");
        }
    }

    /**
     * The order is significant, because onItemClick maps drawer positions 0 to 3 to these entries
     * by index.
     */
    private ArrayList<String> createMenuItems() {
        ArrayList<String> items = new ArrayList<>();
        items.add("Register Now");
        items.add("Subscribe");
        items.add("Login");
        items.add("Contact Us");
        return items;
    }

    private void initViews() {
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // drawable resource shown on the home button
            actionBar.setHomeAsUpIndicator(R.drawable.home_drawer_icon);
        }
        searchIcon = (ImageView) findViewById(R.id.searchView);
        registerButton = (Button) findViewById(R.id.register_button);
        loginButton = (Button) findViewById(R.id.btnLogin);
        bannerRecycler = (RecyclerView) findViewById(R.id.recycler_view);
        navigationDrawer = (ListView) findViewById(R.id.navigationDrawer);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        advanceSearchText = (TextView) findViewById(R.id.txtAdvanceSearch);
        subscribeText = (TextView) findViewById(R.id.txtSubscribeNow);
        contactText = (TextView) findViewById(R.id.txtContactUs);

        menuItems = createMenuItems();
        menuAdapter = new NavDrawerLoginAdapter(this, menuItems);
        navigationDrawer.setAdapter(menuAdapter);

        bannerLayoutManager = new LinearLayoutManager(getApplicationContext(),
                LinearLayoutManager.HORIZONTAL, false);
        bannerRecycler.setLayoutManager(bannerLayoutManager);
        // The adapter is given the list filled by loadBannerTexts, which the auto-scroll runnable
        // also uses for its wrap check.
        bannerRecycler.setAdapter(new PromotionAdapter(getApplicationContext(), bannerTexts));

        // Makes flings and smooth scrolls settle on whole items, so the carousel moves one banner
        // per page.
        PagerSnapHelper helper = new PagerSnapHelper();
        helper.attachToRecyclerView(bannerRecycler);

        navigationDrawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = null;
                // Positions follow createMenuItems: 0 Register Now, 1 Subscribe, 2 Login, 3
                // Contact Us.
                if (position == 0) {
                    intent = new Intent(HomeScreenWithoutLoginNew.this, RegistrationActivity.class);
                } else if (position == 1) {
                    intent = new Intent(HomeScreenWithoutLoginNew.this,
                            SubscriptionActivationStep2.class);
                } else if (position == 2) {
                    intent = new Intent(HomeScreenWithoutLoginNew.this, LoginActivity.class);
                } else if (position == 3) {
                    intent = new Intent(HomeScreenWithoutLoginNew.this, ContactUsActivity.class);
                }
                startActivity(intent);
                // The drawer is closed after the target screen starts, so it is shut when the user
                // comes back.
                if (drawerLayout != null) {
                    drawerLayout.closeDrawer(navigationDrawer);
                }
            }
        });

        subscribeText.setOnClickListener(view -> openSubscription(view));
        contactText.setOnClickListener(view -> openContactUs(view));
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeScreenWithoutLoginNew.this,
                        AutoSuggestActivity.class);
                intent.putExtra("isHome",true);
                startActivity(intent);
            }
        });
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeScreenWithoutLoginNew.this,
                        RegistrationActivity.class);
                startActivity(intent);
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeScreenWithoutLoginNew.this, LoginActivity.class);
                startActivity(intent);
            }
        });
        advanceSearchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeScreenWithoutLoginNew.this,
                        AdvanceSearchActivity.class);
                startActivity(intent);
            }
        });


        TextView btnTenderNoticeFree = (TextView) findViewById(R.id.tv_tender_notice_free);
        btnTenderNoticeFree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HomeScreenWithoutLoginNew.this, TenderNoticeWebView.class);
                startActivity(intent);
            }
        });
    }

    private void openSubscription(View view) {
        Intent intent = new Intent(this, SubscriptionActivationStep2.class);
        startActivity(intent);
    }

    private void openContactUs(View view) {
        Intent intent = new Intent(this, ContactUsActivity.class);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, and only leaves the screen when the drawer is already
        // closed.
        if (drawerLayout.isDrawerOpen(navigationDrawer)) {
            drawerLayout.closeDrawer(navigationDrawer);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_without_login_new);
        loadBannerTexts();
        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button opens or closes the drawer instead of navigating up, matching
                // the drawer icon set in initViews.
                if (drawerLayout.isDrawerOpen(navigationDrawer)) {
                    drawerLayout.closeDrawer(navigationDrawer);
                } else {
                    drawerLayout.openDrawer(navigationDrawer);
                }
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dropping the pending post stops the carousel while the screen is hidden. Without it, the
        // runnable would keep reposting itself in the background.
        if (handler != null && autoScrollRunnable != null) {
            handler.removeCallbacks(autoScrollRunnable);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because this pairs with the removal in onPause, one auto-scroll loop is pending at a
        // time.
        handler.postDelayed(autoScrollRunnable, autoScrollDelay);
    }
}
