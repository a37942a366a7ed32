/*
 * Runs the signed-in home screen: a bottom bar of up to four sections (domestic and global tenders
 * and results), three swipeable tabs, a toolbar with search, sort and filter, and a side drawer of
 * account actions. onCreate calls initViews, which ends in updateMenuVisibility; that reads a
 * cached profile response from preferences to choose which sections to show and to build the tabs
 * and pager, and it fetches the response through FetchQueryDetailTask when none is cached.
 * currentQueryType is the shared state that decides whether TabInfo, the page listener,
 * refreshCurrentFragment and the search callbacks use the tender or the result fragment list.
 * Choosing a section copies that section's saved query into the user_query_id and user_query
 * preferences, then rebuilds the pager adapter so the tabs show that section's fragments.
 */
package com.elbelia.mobileapp

import android.Manifest
import android.app.Dialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.fasterxml.jackson.databind.ObjectMapper
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import com.elbelia.bean.UserQueryDetail.FetchUserQueryDetailModel
import com.elbelia.bean.UserQueryDetail.QueryCountDetailMap
import com.elbelia.utility.SlidingTabLayout

import app.adapter.NavDrawerAdapter

import app.tenderlist.LikedTenderListFragment
import app.tenderlist.LiveTenderListFragment
import app.tenderlist.LoginTenderListFragment
import app.tenderlist.SearchResultFragment
import app.tenderlist.TenderListFragment
import app.tenderlist.TenderResultFragment

import dialog.SortDialog

import app.tender247.util.AppConstants
import app.tender247.util.NetworkUtils
import app.tender247.util.PrefsCleaner
import app.tender247.util.PrefsHelper
import app.tender247.util.UserQueryRestorer

import api.ApiClient

import analytics.AnalyticsManager

import org.json.JSONException
import org.json.JSONObject

/**
 * Implements CategorySelectListener so that CategoryEditDialog, shown by showCategoryDialog, hands
 * the picked query back through onCategorySelected.
 */
class HomeScreenWithLoginNew : AppCompatActivity(), CategoryEditDialog.CategorySelectListener {
    private var slidingTabLayout: SlidingTabLayout? = null
    private var viewPager: ViewPager? = null
    private var selectedCategoryView: TextView? = null
    private var selectedCategoryLayout: LinearLayout? = null
    private var navigationDrawerList: ListView? = null
    private var drawerContent: LinearLayout? = null
    private var drawerLayout: DrawerLayout? = null
    private var bottomNavigationView: BottomNavigationView? = null
    private var navigationAdapter: NavDrawerAdapter? = null
    private var filterItem: MenuItem? = null
    private var searchItem: MenuItem? = null
    private var sortItem: MenuItem? = null
    /**
     * Drawer labels. handleNavigationItemClick reads this list by the clicked position, so it must
     * be the same list the adapter was given.
     */
    private var navigationList = ArrayList<String?>()
    /**
     * Three fragments in a fixed order: LoginTenderListFragment, TenderListFragment,
     * LiveTenderListFragment. Code elsewhere casts by index, so reordering this list makes those
     * casts throw.
     */
    private val tenderFragments: ArrayList<Fragment> = ArrayList()
    /**
     * Three fragments in a fixed order: TenderResultFragment, SearchResultFragment,
     * LikedTenderListFragment. Code elsewhere casts by index in the same way as the tender list.
     */
    private val resultFragments: ArrayList<Fragment> = ArrayList()
    /**
     * One entry per tab. Its size is the pager's page count, and its entries supply the tab
     * titles, colours and fragments.
     */
    private val tabInfos: ArrayList<TabInfo> = ArrayList()

    /**
     * Holds the latest non-empty text typed into the toolbar search. It is null when the box is
     * empty, when the search is collapsed, or when the third tab is selected.
     */
    var searchQuery: String? = null
        private set
    /**
     * Set when a search is submitted and cleared when the search view collapses. The tab is
     * reloaded on collapse only if a search was actually submitted.
     */
    private var searchActive = false
    /**
     * Matched in onRequestPermissionsResult to recognise the notification permission request made
     * in onCreate.
     */
    private val permissionRequestCode = 109
    /**
     * Starts as None. updateMenuVisibility replaces None with the first section it finds, and
     * onBottomNavItemSelected sets it on every section tap.
     */
    private var currentQueryType = QueryType.None

    /**
     * Filled by loadQueryCounts from queryCountDetailMap, grouped by section. Read by
     * showCategoryDialog to list the queries available for the current section.
     */
    private val queryCountsByType: MutableMap<QueryType, ArrayList<QueryCountDetailMap?>?> = HashMap()

    /**
     * Each section matches a companyServiceID ("1", "2", "3", "17") and a preference prefix (dl,
     * gt, dr, gr). None means no section has been chosen yet.
     */
    private enum class QueryType {
        Domestic_Tender,
        Global_Tender,
        Domestic_Result,
        Global_Result,
        None
    }

    /**
     * Order matters here. The drawer list is built from the userStatus preference before the
     * adapter is created. The sliding tabs and pager must be found before setupBottomNavigation,
     * because that call ends in updateMenuVisibility, which builds the pager.
     */
    private fun initViews() {
        slidingTabLayout = findViewById<SlidingTabLayout?>(R.id.sliding_tabs)
        viewPager = findViewById<ViewPager?>(R.id.viewpager)
        selectedCategoryLayout = findViewById<LinearLayout?>(R.id.selected_category_layout)
        selectedCategoryView = findViewById<TextView?>(R.id.selected_category)

        navigationDrawerList = findViewById<ListView?>(R.id.navigationDrawer)
        drawerContent = findViewById<LinearLayout?>(R.id.linearDrawer)
        drawerLayout = findViewById<DrawerLayout?>(R.id.drawer_layout)
        navigationList = buildNavigationList()
        navigationAdapter = NavDrawerAdapter(this, navigationList).also { navigationDrawerList?.adapter = it }

        bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottom_navigation)
        setupBottomNavigation()

        navigationDrawerList?.onItemClickListener = AdapterView.OnItemClickListener { parent: AdapterView<*>?, view: View, position: Int, id: Long ->
            handleNavigationItemClick(parent, view, position, id)
        }
    }

    /**
     * Dispatches on the label text, so each case string must match a label from
     * buildNavigationList exactly. Empty labels and unmatched labels do nothing except close the
     * drawer.
     */
    private fun handleNavigationItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val selectedItem = navigationList.get(position)

        if (!TextUtils.isEmpty(selectedItem)) {
            when (selectedItem) {
                "Subscribe" -> {
                    var in1 = Intent(this, SubscriptionActivationStep2::class.java)
                    // setIntent replaces this activity's own intent. The getIntent call on the
                    // next line therefore returns the new intent, which is what gets started. From
                    // then on, this activity's getIntent also returns that intent.
                    setIntent(in1)
                    in1 = getIntent()
                    startActivity(in1)
                }

                "Subscription Details" -> {
                    val `in` = Intent(this, SubscriptionDetActivity::class.java)
                    startActivity(`in`)
                }

                "Subscription Detail" -> {
                    var `in` = Intent(this, SubscriptionDetailActivity::class.java)
                    setIntent(`in`)
                    `in` = getIntent()
                    startActivity(`in`)
                }

                "Create Complaint" -> {
                    val `in`: Intent
                    `in` = Intent(this, CreateComplaintActivity::class.java)
                    setIntent(`in`)
                    val `in1`: Intent = getIntent()
                    startActivity(`in1`)
                }

                "Complaint / Change Requests" -> {
                    val `in3` = Intent(this, ComplaintChangeRequestsActivity::class.java)
                    setIntent(`in3`)
                    val `in4`: Intent = getIntent()
                    startActivity(`in4`)
                }

                "Change Password" -> {
                    val `in6` = Intent(this, ChangePasswordActivity::class.java)
                    setIntent(`in6`)
                    val `in7`: Intent = getIntent()
                    startActivity(`in7`)
                }

                "Contact Us" -> {
                    val `in8` = Intent(this, ContactUsActivity::class.java)
                    setIntent(`in8`)
                    val `in9`: Intent = getIntent()
                    startActivity(`in9`)
                }

                "Change Category" -> run { showCategoryDialog() }

                "Logout" -> {
                    // Logout requires a connection. Offline, only a toast is shown. Online, the
                    // device type, user id, token and login id are read from preferences and
                    // posted by LogoutTask.
                    if (NetworkUtils.isNetworkConnected(applicationContext)) {
                        val input = JSONObject()
                        try {
                            input.put("DeviceType", getString(R.string.DeviceType))
                            input.put("UserID", PrefsHelper.getPref(applicationContext, "userID"))
                            input.put("ACCESSTOKEN", PrefsHelper.getPref(applicationContext, "token"))
                            input.put("LoginId", PrefsHelper.getPref(applicationContext, "loginid"))
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                        LogoutTask().execute(input.toString())
                    } else Toast.makeText(applicationContext, getString(R.string.NO_INTERNET), Toast.LENGTH_LONG).show()
                }

                else -> {}
            }
        }
        // Uses the non-null assertion, so drawerContent must have been found in initViews. The
        // drawer closes after every click, including empty or unmatched labels.
        drawerLayout?.closeDrawer(drawerContent!!)
    }

    /**
     * Only the two tender sections count as tender mode. None and both result sections use the
     * result fragment list.
     */
    private fun isTenderMode(): Boolean {
        return currentQueryType == QueryType.Domestic_Tender || currentQueryType == QueryType.Global_Tender
    }

    private fun setupBottomNavigation() {
        // Assumes the first child of the BottomNavigationView is its menu view; the cast throws if
        // the layout differs.
        val bottomNavigationMenuView = bottomNavigationView?.getChildAt(0) as BottomNavigationMenuView

        for (i in 0..<bottomNavigationMenuView.childCount) {
            val item = bottomNavigationMenuView.getChildAt(i) as BottomNavigationItemView
            // Inflates bottom_nav_view into each item view, one per menu item. It is inflated
            // without attaching, then added to that item view on the next line.
            val customView = LayoutInflater.from(this).inflate(R.layout.bottom_nav_view, bottomNavigationMenuView, false)

            item.addView(customView)
        }

        bottomNavigationView?.setOnItemSelectedListener(NavigationBarView.OnItemSelectedListener { item: MenuItem ->
            onBottomNavItemSelected(item)
        })

        // Runs the full visibility and tab build from here, so bottom-bar setup must stay the last
        // step of initViews.
        updateMenuVisibility()
    }

    /**
     * Each branch follows the same steps. It records the section, writes searchInType ("1" for
     * domestic, "2" for global) and copies the section's saved query id and text into the shared
     * keys. It then rebuilds the adapter so TabInfo picks that section's list, and resets the
     * tabs. For example, tapping global_result gives Global_Result and searchInType "2", and
     * gr_user_query_id is copied into user_query_id. Returning true keeps the tapped item shown as
     * selected.
     */
    private fun onBottomNavItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.india_tender) {
            currentQueryType = QueryType.Domestic_Tender
            PrefsHelper.savePref(applicationContext, "searchInType", "1")
            val userQueryId = PrefsHelper.getPref(this, "dl_user_query_id")
            val userQuery = PrefsHelper.getPref(this, "dl_user_query")
            PrefsHelper.savePref(this, "user_query_id", userQueryId)
            PrefsHelper.savePref(this, "user_query", userQuery)

            // The adapter must be replaced before the tabs are refreshed. Otherwise the pager
            // would keep the fragments of the previous section.
            resetPagerAdapter()
            refreshTenderTabs()
            setMenuItemVisible(filterItem, true)
            setMenuItemVisible(sortItem, true)
            setMenuItemVisible(searchItem, true)
        } else if (item.itemId == R.id.global_tender) {
            currentQueryType = QueryType.Global_Tender
            PrefsHelper.savePref(applicationContext, "searchInType", "2")
            val userQueryId = PrefsHelper.getPref(this, "gt_user_query_id")
            val userQuery = PrefsHelper.getPref(this, "gt_user_query")
            PrefsHelper.savePref(this, "user_query_id", userQueryId)
            PrefsHelper.savePref(this, "user_query", userQuery)

            resetPagerAdapter()
            refreshTenderTabs()
            setMenuItemVisible(filterItem, true)
            setMenuItemVisible(sortItem, true)
            setMenuItemVisible(searchItem, true)
        } else if (item.itemId == R.id.india_result) {
            currentQueryType = QueryType.Domestic_Result
            PrefsHelper.savePref(applicationContext, "searchInType", "1")
            val userQueryId = PrefsHelper.getPref(this, "dr_user_query_id")
            val userQuery = PrefsHelper.getPref(this, "dr_user_query")
            PrefsHelper.savePref(this, "user_query_id", userQueryId)
            PrefsHelper.savePref(this, "user_query", userQuery)

            resetPagerAdapter()
            refreshResultTabs()
            // Result sections hide the filter button but keep sort and search.
            setMenuItemVisible(filterItem, false)
            setMenuItemVisible(sortItem, true)
            setMenuItemVisible(searchItem, true)
        } else if (item.itemId == R.id.global_result) {
            currentQueryType = QueryType.Global_Result
            PrefsHelper.savePref(applicationContext, "searchInType", "2")
            val userQueryId = PrefsHelper.getPref(this, "gr_user_query_id")
            val userQuery = PrefsHelper.getPref(this, "gr_user_query")
            PrefsHelper.savePref(this, "user_query_id", userQueryId)
            PrefsHelper.savePref(this, "user_query", userQuery)

            resetPagerAdapter()
            refreshResultTabs()
            setMenuItemVisible(filterItem, false)
            setMenuItemVisible(sortItem, true)
            setMenuItemVisible(searchItem, true)
        }
        return true
    }

    /**
     * Rebuilds the map from scratch on every call. An empty cached response leaves the map empty.
     * Entries whose companyServiceID is not "1", "2", "3" or "17" are dropped. For example, IDs
     * "1", "1", "17" give a Domestic_Tender list of two and a Global_Result list of one. readValue
     * throws to the caller on malformed JSON.
     */
    private fun loadQueryCounts() {
        queryCountsByType.clear()

        val responseJson = PrefsHelper.getPref(this, AppConstants.fetchProfileResponseKey)

        if (TextUtils.isEmpty(responseJson)) return

        val objectMapper = ObjectMapper()
        val userQueryDetailModel = objectMapper.readValue<FetchUserQueryDetailModel>(responseJson, FetchUserQueryDetailModel::class.java)

        if (userQueryDetailModel.queryCountDetailMap != null && userQueryDetailModel.queryCountDetailMap.size > 0) {
            for (model in userQueryDetailModel.queryCountDetailMap!!) {
                when (model.companyServiceID) {
                    "1" -> {
                        var list = queryCountsByType.get(QueryType.Domestic_Tender)
                        if (list == null) list = ArrayList<QueryCountDetailMap?>()
                        list.add(model)
                        queryCountsByType.put(QueryType.Domestic_Tender, list)
                    }

                    "2" -> {
                        var list = queryCountsByType.get(QueryType.Global_Tender)
                        if (list == null) list = ArrayList<QueryCountDetailMap?>()
                        list.add(model)
                        queryCountsByType.put(QueryType.Global_Tender, list)
                    }

                    "3" -> {
                        var list = queryCountsByType.get(QueryType.Domestic_Result)
                        if (list == null) list = ArrayList<QueryCountDetailMap?>()
                        list.add(model)
                        queryCountsByType.put(QueryType.Domestic_Result, list)
                    }

                    "17" -> {
                        var list = queryCountsByType.get(QueryType.Global_Result)
                        if (list == null) list = ArrayList<QueryCountDetailMap?>()
                        list.add(model)
                        queryCountsByType.put(QueryType.Global_Result, list)
                    }
                }
            }
        }
    }

    /**
     * Uses userStatus. With "1", every bottom item is hidden first, then each section listed in
     * the cached response is shown. If there is no cached response, it is fetched and this method
     * runs again from the fetch callback. With "2", the screen opens on domestic tenders and
     * builds both fragment lists. The bottom items are left as inflated. Any other status builds
     * no tabs at all.
     */
    private fun updateMenuVisibility() {
        val loginStatus = PrefsHelper.getPref(applicationContext, "userStatus")

        if (!TextUtils.isEmpty(loginStatus) && loginStatus == "1") {
            var showIndiaTender = false
            var showGlobalTender = false
            var showIndiaResult = false
            var showGlobalResult = false

            // hide all items
            for (i in 0..<(bottomNavigationView?.menu?.size() ?: 0)) {
                val menuItem = bottomNavigationView?.menu?.getItem(i)
                menuItem?.setVisible(false)
            }

            val responseJson = PrefsHelper.getPref(this, AppConstants.fetchProfileResponseKey)

            if (!TextUtils.isEmpty(responseJson)) {
                loadQueryCounts()

                try {
                    val objectMapper = ObjectMapper()
                    val userQueryDetailModel = objectMapper.readValue<FetchUserQueryDetailModel>(responseJson, FetchUserQueryDetailModel::class.java)

                    // This reads queryCountMap, which decides which sections are visible.
                    // loadQueryCounts reads queryCountDetailMap instead, which supplies the
                    // category choices.
                    if (userQueryDetailModel.queryCountMap != null && userQueryDetailModel.queryCountMap.size > 0) {
                        for (model in userQueryDetailModel.queryCountMap!!) {
                            when (model.companyServiceID) {
                                "1" -> {
                                    showIndiaTender = true
                                    val menuItem = bottomNavigationView?.menu?.findItem(R.id.india_tender)
                                    menuItem?.setVisible(true)
                                    // Only while the section is still None. So the first matching
                                    // entry in queryCountMap becomes the starting section, and
                                    // later entries only make their items visible.
                                    if (currentQueryType == QueryType.None) {
                                        currentQueryType = QueryType.Domestic_Tender
                                        PrefsHelper.savePref(applicationContext, "searchInType", "1")
                                        val userQueryId = PrefsHelper.getPref(this, "dl_user_query_id")
                                        val userQuery = PrefsHelper.getPref(this, "dl_user_query")
                                        PrefsHelper.savePref(this, "user_query_id", userQueryId)
                                        PrefsHelper.savePref(this, "user_query", userQuery)
                                    }
                                }

                                "2" -> {
                                    showGlobalTender = true
                                    val menuItem = bottomNavigationView?.menu?.findItem(R.id.global_tender)
                                    menuItem?.setVisible(true)
                                    if (currentQueryType == QueryType.None) {
                                        currentQueryType = QueryType.Global_Tender
                                        PrefsHelper.savePref(applicationContext, "searchInType", "2")
                                        val userQueryId = PrefsHelper.getPref(this, "gt_user_query_id")
                                        val userQuery = PrefsHelper.getPref(this, "gt_user_query")
                                        PrefsHelper.savePref(this, "user_query_id", userQueryId)
                                        PrefsHelper.savePref(this, "user_query", userQuery)
                                    }
                                }

                                "3" -> {
                                    showIndiaResult = true
                                    val menuItem = bottomNavigationView?.menu?.findItem(R.id.india_result)
                                    menuItem?.setVisible(true)
                                    if (currentQueryType == QueryType.None) {
                                        currentQueryType = QueryType.Domestic_Result
                                        PrefsHelper.savePref(applicationContext, "searchInType", "1")
                                        val userQueryId = PrefsHelper.getPref(this, "dr_user_query_id")
                                        val userQuery = PrefsHelper.getPref(this, "dr_user_query")
                                        PrefsHelper.savePref(this, "user_query_id", userQueryId)
                                        PrefsHelper.savePref(this, "user_query", userQuery)
                                    }
                                }

                                "17" -> {
                                    showGlobalResult = true
                                    val menuItem = bottomNavigationView?.menu?.findItem(R.id.global_result)
                                    menuItem?.setVisible(true)
                                    if (currentQueryType == QueryType.None) {
                                        currentQueryType = QueryType.Global_Result
                                        PrefsHelper.savePref(applicationContext, "searchInType", "2")
                                        val userQueryId = PrefsHelper.getPref(this, "gr_user_query_id")
                                        val userQuery = PrefsHelper.getPref(this, "gr_user_query")
                                        PrefsHelper.savePref(this, "user_query_id", userQueryId)
                                        PrefsHelper.savePref(this, "user_query", userQuery)
                                    }
                                }
                            }
                        }
                    }

                    // Tab infos are rebuilt every time, but each fragment list is recreated only
                    // when one of its sections is visible. When only result sections are shown,
                    // the tender list keeps whatever it held before.
                    initTabInfos()
                    if (showIndiaTender || showGlobalTender) initTenderFragments()
                    if (showIndiaResult || showGlobalResult) initResultFragments()
                    setupViewPager()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else fetchUserServiceQueryDetail()
        } else if (!TextUtils.isEmpty(loginStatus) && loginStatus == "2") {
            // Fixed to domestic tenders, with both lists filled, so either kind of page can be
            // served.
            currentQueryType = QueryType.Domestic_Tender

            initTabInfos()
            initTenderFragments()
            initResultFragments()
            setupViewPager()
        }
    }

    /**
     * Looks up the pager again and replaces its adapter. It then binds the sliding tabs to the
     * pager and sets the colourizer and page listener. The colourizer and the listener read
     * tabInfos and the fragment lists, so both must already be built.
     */
    private fun setupViewPager() {
        viewPager = findViewById<ViewPager?>(R.id.viewpager)

        resetPagerAdapter()

        slidingTabLayout?.setViewPager(viewPager, this)

        slidingTabLayout?.setCustomTabColorizer(object : SlidingTabLayout.TabColorizer {
            override fun getIndicatorColor(position: Int): Int {
                return tabInfos.get(position).indicatorColor
            }

            override fun getDividerColor(position: Int): Int {
                return tabInfos.get(position).dividerColor
            }
        })

        slidingTabLayout?.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // The third tab clears searchQuery, hides search and collapses it. The other tabs
            // bring back sort and search, plus filter in tender mode only. The newly selected page
            // is then refreshed with the call that matches its fragment type.
            override fun onPageSelected(position: Int) {
                val isTenders = isTenderMode()

                // Leaving the third tab does not undo this itself. The else branch below restores
                // the buttons when tab 0 or 1 is selected.
                if (position == 2) {
                    searchQuery = null
                    setMenuItemVisible(searchItem, false)
                    if (searchItem != null) searchItem!!.collapseActionView()
                } else {
                    if (isTenderMode()) setMenuItemVisible(filterItem, true)
                    setMenuItemVisible(sortItem, true)
                    setMenuItemVisible(searchItem, true)
                }

                // The page refresh calls here (refresh, refreshList, loadResults, loadTenders)
                // differ from those in refreshCurrentFragment, which a search submit uses.
                if (isTenders) {
                    if (position == 0) (tenderFragments.get(position) as LoginTenderListFragment).refresh()
                    else if (position == 1) (tenderFragments.get(position) as TenderListFragment).refreshList()
                    else if (position == 2) (tenderFragments.get(position) as LiveTenderListFragment).refresh()
                } else {
                    if (position == 0) (resultFragments.get(position) as TenderResultFragment).refreshList()
                    else if (position == 1) (resultFragments.get(position) as SearchResultFragment).loadResults()
                    else if (position == 2) (resultFragments.get(position) as LikedTenderListFragment).loadTenders()
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
    }

    /**
     * Only acts in tender mode. It loops over the pager's child views, which can be fewer than
     * three, so pages without a view are skipped. The current page is reloaded; the others are
     * cleared and their titles drop the count. For example, with current item 1 and three
     * children, tab 0 is cleared and shows its bare title, tab 1 reloads, and tab 2 is reset.
     */
    private fun refreshTenderTabs() {
        if (currentQueryType == QueryType.Domestic_Tender || currentQueryType == QueryType.Global_Tender) {
            val childCount = viewPager?.childCount ?: 0

            for (i in 0..<childCount) {
                // The current page check comes first, so the selected tab is reloaded rather than
                // cleared.
                if (viewPager != null && viewPager!!.currentItem == i) refreshCurrentFragment()
                else if (i == 0) {
                    (tenderFragments.get(i) as LoginTenderListFragment).clearList()
                    updateTabTitle(0, 0)
                } else if (i == 1) {
                    (tenderFragments.get(i) as TenderListFragment).resetList()
                    updateTabTitle(1, 0)
                } else if (i == 2) {
                    (tenderFragments.get(i) as LiveTenderListFragment).resetList()
                    updateTabTitle(2, 0)
                }
            }
        }
    }

    /**
     * Same loop as refreshTenderTabs but for result sections. Each non-current tab is reset only
     * when its fragment is added.
     */
    private fun refreshResultTabs() {
        if (currentQueryType == QueryType.Global_Result || currentQueryType == QueryType.Domestic_Result) {
            val childCount = viewPager?.childCount ?: 0

            for (i in 0..<childCount) {
                if (viewPager != null && viewPager!!.currentItem == i) refreshCurrentFragment()
                else if (i == 0) {
                    val home = resultFragments.get(i) as TenderResultFragment
                    // A result tab is reset only when isAdded is true; otherwise its list and
                    // title stay as they are.
                    if (home.isAdded) {
                        home.resetState()
                        updateTabTitle(0, 0)
                    }
                } else if (i == 1) {
                    val search = resultFragments.get(i) as SearchResultFragment
                    if (search.isAdded) {
                        search.resetSearch()
                        updateTabTitle(1, 0)
                    }
                } else if (i == 2) {
                    val like = resultFragments.get(i) as LikedTenderListFragment
                    if (like.isAdded) {
                        like.resetList()
                        updateTabTitle(2, 0)
                    }
                }
            }
        }
    }

    /**
     * A new FragmentStatePagerAdapter makes the pager ask getItem again. getItem reads
     * TabInfo.fragment, so pages follow the current value of currentQueryType. This must run after
     * currentQueryType changes.
     */
    private fun resetPagerAdapter() {
        if (viewPager?.adapter != null) viewPager?.adapter = null

        viewPager?.adapter = TabPagerAdapter(supportFragmentManager)
        viewPager?.adapter?.notifyDataSetChanged()
    }

    /**
     * Lists the current section's queries, or an empty list if the section has none, including
     * None. Any dialog already showing under the same tag is removed first, so only one stays
     * open. The chosen entry comes back through onCategorySelected.
     */
    private fun showCategoryDialog() {
        var queryCountList = queryCountsByType.get(currentQueryType)

        if (queryCountList == null) queryCountList = ArrayList<QueryCountDetailMap?>()

        val fragmentManager = supportFragmentManager
        val prev = fragmentManager.findFragmentByTag("fragment_edit_name")

        if (prev != null) {
            val ft = fragmentManager.beginTransaction()
            ft.remove(prev)
            ft.commit()
        }

        val args = Bundle()
        // The list is passed as a Serializable argument under "valuesArray". The dialog has to
        // read it from its arguments under that key.
        args.putSerializable("valuesArray", queryCountList)
        val dialog = CategoryEditDialog()
        dialog.setArguments(args)
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)
        dialog.show(fragmentManager, "fragment_edit_name")
    }

    override fun onCategorySelected(item: QueryCountDetailMap) {
        showApplyCategoryDialog(item)
    }

    private fun showApplyCategoryDialog(queryCountDetailMap: QueryCountDetailMap) {
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setTitle("Apply Category?")
        // displayQuery is shown as HTML text in the confirmation. Cancel closes the dialog without
        // changing anything.
        alertDialogBuilder.setMessage(Html.fromHtml(queryCountDetailMap.displayQuery.toString()))
        alertDialogBuilder.setPositiveButton("OK") { dialog, which ->
            applyQueryCategory(queryCountDetailMap, dialog, which)
        }
        alertDialogBuilder.setNegativeButton("Cancel", null)
        alertDialogBuilder.show()
    }

    /**
     * Picks the preference key pair for the current section; None keeps the dl defaults. It stores
     * the chosen query id and display text there. For example, in Global_Result it writes
     * gr_user_query_id and gr_user_query. These are the keys that onBottomNavItemSelected and
     * updateMenuVisibility copy into user_query_id and user_query.
     */
    private fun applyQueryCategory(queryCountDetailMap: QueryCountDetailMap, dialog: DialogInterface?, which: Int) {
        var queryIdPrefKey = "dl_user_query_id"

        var queryPrefKey = "dl_user_query"

        when (currentQueryType) {
            QueryType.Domestic_Tender -> {
                queryIdPrefKey = "dl_user_query_id"
                queryPrefKey = "dl_user_query"
            }

            QueryType.Global_Tender -> {
                queryIdPrefKey = "gt_user_query_id"
                queryPrefKey = "gt_user_query"
            }

            QueryType.Domestic_Result -> {
                queryIdPrefKey = "dr_user_query_id"
                queryPrefKey = "dr_user_query"
            }

            QueryType.Global_Result -> {
                queryIdPrefKey = "gr_user_query_id"
                queryPrefKey = "gr_user_query"
            }

            else -> {}
        }

        PrefsHelper.savePref(applicationContext, queryIdPrefKey, queryCountDetailMap.userEmailServiceQueryId)
        PrefsHelper.savePref(applicationContext, queryPrefKey, queryCountDetailMap.displayQuery)

        // Starts this same activity with CLEAR_TOP, so any activities above it in the task are
        // cleared. The new query then takes effect through the preferences.
        val `in` = Intent(this, HomeScreenWithLoginNew::class.java)
        `in`.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(`in`)
    }

    /**
     * Results of startActivityForResult from the filter menu get no handling here. The filter icon
     * is refreshed in onResume instead.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Menu items are null until onCreateOptionsMenu runs. updateMenuVisibility and the bottom-bar
     * and page callbacks can run before that, so every visibility change goes through this null
     * check.
     */
    private fun setMenuItemVisible(item: MenuItem?, visible: Boolean) {
        if (item != null) item.setVisible(visible)
    }

    /**
     * Updates toolbar filter icon to indicate whether custom filters are applied.
     * Uses a straight-filter icon for normal state and a highlighted icon when filters are active.
     */
    private fun updateFilterIcon() {
        if (filterItem == null) return

        // A non-empty filter_query preference selects the highlighted icon. An empty or missing
        // one selects the plain icon.
        val isFiltered = !TextUtils.isEmpty(PrefsHelper.getPref(applicationContext, "filter_query"))
        val iconRes: Int = if (isFiltered) R.drawable.ic_image_filter_colored else R.drawable.straight_filter_1

        filterItem!!.setIcon(iconRes)
    }

    /**
     * Posts the user id and device type in the background. FetchQueryDetailTask handles the reply
     * and, on success, caches it and rebuilds the screen.
     */
    private fun fetchUserServiceQueryDetail() {
        val input = JSONObject()
        try {
            input.put("UserID", PrefsHelper.getPref(applicationContext, "userID"))
            input.put("DeviceType", getString(R.string.DeviceType))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        FetchQueryDetailTask().execute(input.toString())
    }

    /**
     * Keeps the three menu items for later visibility changes. The search item is always shown and
     * collapsible, and the search plate is restyled. Listeners tie searching to the tabs:
     * expanding hides sort and filter, typing only records searchQuery, and submitting reloads the
     * current tab.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        this.menuInflater.inflate(R.menu.menu_home_screen_with_login, menu)

        searchItem = menu!!.findItem(R.id.menu_search)
        sortItem = menu.findItem(R.id.menu_sort)
        filterItem = menu.findItem(R.id.menu_filter)
        updateFilterIcon()

        MenuItemCompat.setShowAsAction(searchItem, MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
        // Assumes the search item's action view is the AndroidX SearchView; the cast throws
        // otherwise.
        val searchView = MenuItemCompat.getActionView(searchItem) as SearchView
        val plate = searchView.findViewById<View>(R.id.search_plate)
        plate.setBackgroundResource(R.drawable.textfield_searchview_holo_light)

        MenuItemCompat.setOnActionExpandListener(searchItem, object : MenuItemCompat.OnActionExpandListener {
            // Restores sort, plus filter in tender mode, unless the third tab is showing. It then
            // clears the query. If a search was submitted on tab 0 or 1, that tab reloads without
            // the query; the third tab is never reloaded from here.
            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                if (!(viewPager != null && viewPager!!.currentItem == 2)) {
                    setMenuItemVisible(sortItem, true)
                    if (isTenderMode()) setMenuItemVisible(filterItem, true)
                }

                searchQuery = null

                val currentTab = if (viewPager != null) viewPager!!.currentItem else null

                if (currentTab == null || currentTab != 2) {
                    if (searchActive) {
                        searchActive = false
                        if (isTenderMode()) {
                            if (currentTab != null && currentTab == 0) (tenderFragments.get(0) as LoginTenderListFragment).reloadFromStart()
                            else if (currentTab != null && currentTab == 1) (tenderFragments.get(1) as TenderListFragment).reloadList()
                        } else {
                            if (currentTab != null && currentTab == 0) (resultFragments.get(0) as TenderResultFragment).startNewSearch()
                            else if (currentTab != null && currentTab == 1) (resultFragments.get(1) as SearchResultFragment).startNewSearch()
                        }
                    }
                }

                return true
            }

            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                // Sort and filter stay hidden while the search box is open.
                setMenuItemVisible(sortItem, false)
                setMenuItemVisible(filterItem, false)
                return true
            }
        })

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(query: String?): Boolean {
                // Typing never reloads a list. The text is only kept until submit, and an emptied
                // box resets it to null.
                if (!TextUtils.isEmpty(query)) searchQuery = query
                else searchQuery = null
                return true
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                // Close the keyboard
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(searchView.windowToken, 0)

                // Set before the refresh so that a later collapse knows a search ran and reloads
                // the tab.
                searchActive = true
                refreshCurrentFragment()

                return true
            }
        })

        return true
    }

    /**
     * The home button is shown with a hamburger icon and toggles the drawer in
     * onOptionsItemSelected. initViews builds the whole screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_screen_with_login_new)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        // Set and enable Toggle indicator on ActionBar icon
        supportActionBar?.setHomeAsUpIndicator(R.drawable.hamburger)

        initViews()

        // Open the filter screen directly when the launching intent asks for it
        val isFilter = getIntent().getBooleanExtra("isFilter", false)
        // When the launching intent carries isFilter, FilterActivity opens straight away with
        // isForwardFilter. In that case the notification permission is not requested on this
        // launch.
        if (isFilter) {
            val `in` = Intent(this, FilterActivity::class.java)
            `in`.putExtra("isForwardFilter", true)
            startActivity(`in`)
        } else {
            // Asks for notification permission only on Android 13 (TIRAMISU) and above, and only
            // when it is not yet granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), permissionRequestCode)
            }
        }
    }

    /**
     * Sort opens SortDialog with 1 as its second argument. Filter opens FilterActivity with
     * request code 1. Home toggles the drawer. Every item then also goes to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_sort -> {
                val dialog: Dialog = SortDialog(this, 1)
                dialog.show()
                dialog.setCancelable(true)
            }

            R.id.menu_filter -> {
                val `in` = Intent(this, FilterActivity::class.java)
                startActivityForResult(`in`, 1)
            }

            android.R.id.home -> {
                // Toggle the navigation drawer from the home icon
                val drawerOpen = drawerContent != null && drawerLayout?.isDrawerOpen(drawerContent!!) == true
                if (drawerOpen) drawerLayout?.closeDrawer(drawerContent!!)
                else drawerContent?.let { drawerLayout?.openDrawer(it) }
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Tab positions are 1-based. Positions 1, 2 and 3 map to indexes 0, 1 and 2 of whichever
     * fragment list matches the current mode. For example, position 2 in a result section gives
     * SearchResultFragment. The getter runs on every read, so the fragment depends on
     * currentQueryType at the moment the adapter asks. Any other position falls back to the first
     * tender fragment.
     */
    private inner class TabInfo(val title: CharSequence?, val position: Int) {
        /**
         * Every tab uses the same colours, so the colourizer returns identical values for each
         * position.
         */
        val dividerColor: Int = Color.parseColor("#fbb81d")
        val indicatorColor: Int = Color.WHITE

        val fragment: Fragment?
            get() {
                val isTenders = isTenderMode()

                when (position) {
                    1 -> return if (isTenders) tenderFragments.get(0) else resultFragments.get(0)

                    2 -> return if (isTenders) tenderFragments.get(1) else resultFragments.get(1)

                    3 -> return if (isTenders) tenderFragments.get(2) else resultFragments.get(2)

                    else -> return tenderFragments.get(0)
                }
            }
    }

    /**
     * The page count is the size of tabInfos. getItem asserts a non-null fragment, and list
     * lookups throw on an empty list. So the fragment list for the current mode must be filled
     * before the pager asks for a page.
     */
    private inner class TabPagerAdapter(fm: FragmentManager?) : FragmentStatePagerAdapter(fm!!) {
        override fun getCount(): Int {
            return tabInfos.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return tabInfos.get(position).title
        }

        override fun getItem(position: Int): Fragment {
            return tabInfos.get(position).fragment!!
        }
    }

    /**
     * Status "1" gives five account items and status "2" gives Subscribe and Change Password. Both
     * then end with Contact Us and Logout, and the status match ignores case. Any other status,
     * including none, gives an empty drawer. For example, "2" yields Subscribe, Change Password,
     * Contact Us, Logout.
     */
    private fun buildNavigationList(): ArrayList<String?> {
        val items = ArrayList<String?>()
        val loginStatus = PrefsHelper.getPref(applicationContext, "userStatus") ?: ""
        PrefsHelper.getPref(applicationContext, "user_query")

        if (!TextUtils.isEmpty(loginStatus) && loginStatus.equals("1", true)) {
            items.add("Change Category")
            items.add("Change Password")
            items.add("Subscription Detail")
            items.add("Complaint / Change Requests")
            items.add("Create Complaint")
        } else if (!TextUtils.isEmpty(loginStatus) && loginStatus.equals("2", true)) {
            items.add("Subscribe")
            items.add("Change Password")
        } else {
            return items
        }

        items.add("Contact Us")
        items.add("Logout")

        return items
    }

    /**
     * Shows a non-cancelable progress dialog, posts the logout request off the main thread, then
     * closes the dialog and acts on status_code.
     */
    private inner class LogoutTask : AsyncTask<String?, Void?, String?>() {
        private var progressDialog: ProgressDialog? = null

        override fun doInBackground(vararg params: String?): String? {
            return ApiClient().post("UserLogout", params[0])
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            if (progressDialog != null && progressDialog!!.isShowing) progressDialog!!.dismiss()

            // An empty reply only closes the progress dialog; no message is shown.
            if (!TextUtils.isEmpty(result)) {
                try {
                    val rootObject = JSONObject(result)
                    val statusCode = rootObject.optString("status_code")
                    // Codes "200" and "112" are handled the same way. Both clear the saved
                    // preferences, open SplashScreen and finish this screen. Any other code, or a
                    // missing one, shows a network error toast and keeps the user here.
                    if (TextUtils.isEmpty(statusCode) || !statusCode.equals("200", true)) {
                        if (!TextUtils.isEmpty(statusCode) && statusCode == "112") {
                            PrefsCleaner().clearSavedPrefs(this@HomeScreenWithLoginNew)
                            startActivity(Intent(this@HomeScreenWithLoginNew, SplashScreen::class.java))
                            finish()
                        } else Toast.makeText(applicationContext, getString(R.string.NETWORK_ERROR), Toast.LENGTH_LONG).show()
                    } else {
                        PrefsCleaner().clearSavedPrefs(this@HomeScreenWithLoginNew)
                        startActivity(Intent(this@HomeScreenWithLoginNew, SplashScreen::class.java))
                        finish()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }

        override fun onPreExecute() {
            super.onPreExecute()
            progressDialog = ProgressDialog(this@HomeScreenWithLoginNew)
            progressDialog!!.setMessage("Loading...")
            progressDialog!!.setCancelable(false)
            progressDialog!!.show()
        }
    }

    /**
     * Recreates all three result fragments as new instances. The order must match the index casts
     * used elsewhere.
     */
    private fun initResultFragments() {
        resultFragments.clear()
        resultFragments.add(TenderResultFragment())
        resultFragments.add(SearchResultFragment())
        resultFragments.add(LikedTenderListFragment())
    }

    /**
     * Tab titles come from tabNamesFav indexes 0 to 2, while TabInfo positions are 1 to 3.
     * updateTabTitle indexes the same titles from 0.
     */
    private fun initTabInfos() {
        tabInfos.clear()
        tabInfos.add(TabInfo(AppConstants.tabNamesFav[0], 1))
        tabInfos.add(TabInfo(AppConstants.tabNamesFav[1], 2))
        tabInfos.add(TabInfo(AppConstants.tabNamesFav[2], 3))
    }

    /**
     * Recreates all three tender fragments as new instances. The order must match the index casts
     * used elsewhere.
     */
    private fun initTenderFragments() {
        tenderFragments.clear()
        tenderFragments.add(LoginTenderListFragment())
        tenderFragments.add(TenderListFragment())
        tenderFragments.add(LiveTenderListFragment())
    }

    /**
     * Fetches the profile response, which carries the section and query data, when none is cached.
     */
    private inner class FetchQueryDetailTask : AsyncTask<String?, Void?, String?>() {
        override fun doInBackground(vararg params: String?): String? {
            return ApiClient().post("FetchUserServiceQueryDetail", params[0])
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            if (!TextUtils.isEmpty(result)) {
                try {
                    val objectMapper = ObjectMapper()
                    val userQueryDetailModel = objectMapper.readValue<FetchUserQueryDetailModel>(result, FetchUserQueryDetailModel::class.java)

                    val statusCode = userQueryDetailModel.statusCode

                    // On "200", the raw reply is cached under fetchProfileResponseKey before
                    // updateMenuVisibility runs. updateMenuVisibility therefore finds a non-empty
                    // response this time and does not fetch again.
                    if (!TextUtils.isEmpty(userQueryDetailModel.statusCode) && statusCode.equals("200", true)) {
                        try {
                            PrefsHelper.savePref(this@HomeScreenWithLoginNew, AppConstants.fetchProfileResponseKey, result)
                            UserQueryRestorer().restoreUserQueries(this@HomeScreenWithLoginNew)
                            loadQueryCounts()
                            updateMenuVisibility()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else if (!TextUtils.isEmpty(statusCode) && statusCode == "112") {
                        PrefsCleaner().clearSavedPrefs(this@HomeScreenWithLoginNew)
                        finish()
                        val homescr = Intent(this@HomeScreenWithLoginNew, SplashScreen::class.java)
                        startActivity(homescr)
                        finish()
                    } else {
                        Toast.makeText(applicationContext, getString(R.string.NETWORK_ERROR), Toast.LENGTH_LONG).show()
                        finish()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                Toast.makeText(applicationContext, getString(R.string.NETWORK_ERROR), Toast.LENGTH_LONG).show()
                finish()
            }
        }
    }

    /**
     * Re-applies the tab text size after a configuration change.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        slidingTabLayout?.setTextViewSize(applicationContext)
    }

    /**
     * Back first closes an open drawer. Only when the drawer is closed does it leave the screen
     * through the default handling.
     */
    override fun onBackPressed() {
        val dialogDrawerOpen = drawerContent != null && drawerLayout?.isDrawerOpen(drawerContent!!) == true

        if (dialogDrawerOpen) {
            drawerLayout?.closeDrawer(drawerContent!!)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Reloads the page being shown with the calls a search submit needs. In tender mode these are
     * reloadFromStart, reloadList and reload; in result mode, startNewSearch twice and refresh. If
     * there is no pager there is no current item, so nothing happens.
     */
    fun refreshCurrentFragment() {
        val isTenders = isTenderMode()

        if (isTenders) {
            when (viewPager?.currentItem) {
                0 -> (tenderFragments.get(0) as LoginTenderListFragment).reloadFromStart()
                1 -> (tenderFragments.get(1) as TenderListFragment).reloadList()
                2 -> (tenderFragments.get(2) as LiveTenderListFragment).reload()
            }
        } else {
            when (viewPager?.currentItem) {
                0 -> (resultFragments.get(0) as TenderResultFragment).startNewSearch()
                1 -> (resultFragments.get(1) as SearchResultFragment).startNewSearch()
                2 -> (resultFragments.get(2) as LikedTenderListFragment).refresh()
            }
        }
    }

    /**
     * Position indexes tabNamesFav from 0. A count of 0 shows the bare title. For
     * example, position 1 with count 12 shows that title followed by " (12)".
     */
    fun updateTabTitle(position: Int, tendersCount: Int) {
        if (tendersCount != 0) slidingTabLayout?.setTabTitle(position, AppConstants.tabNamesFav[position] + " (" + tendersCount + ")")
        else slidingTabLayout?.setTabTitle(position, AppConstants.tabNamesFav[position])
    }

    /**
     * Public entry point that runs refreshCurrentFragment.
     */
    fun refreshCurrentTab() {
        refreshCurrentFragment()
    }

    override fun onStart() {
        super.onStart()
        // Paired with reportActivityStop in onStop so that every start has a matching stop.
        AnalyticsManager.getInstance(this).reportActivityStart(this)
    }

    override fun onStop() {
        super.onStop()
        AnalyticsManager.getInstance(this).reportActivityStop(this)
    }

    override fun onResume() {
        super.onResume()
        // Ensure toolbar filter icon reflects latest filter-applied state
        updateFilterIcon()
    }

    /**
     * Only one permission is requested with this code, so only the first result is checked. When
     * that permission is denied, a toast explains it; when it is granted, nothing else is done.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Check if the permission request has been denied
        if (requestCode == permissionRequestCode && grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED)
            Toast.makeText(this, R.string.msg_notificaiton_permissiong_not_grant, Toast.LENGTH_LONG).show()
    }
}
