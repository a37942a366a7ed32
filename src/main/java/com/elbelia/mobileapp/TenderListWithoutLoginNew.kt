/*
 * Hosts four list screens, two built with FreshTenderListFragment and two with
 * ResultTenderFragmentWithoutLogin, and switches between them with a bottom navigation bar.
 * onCreate reads the launching intent to choose a keyword search, or an advanced search whose JSON
 * picks the starting tab and becomes the fragments' arguments. Tab taps, search results and calls
 * from outside all look up fragments by their fixed position in fragmentList.
 * setupBottomNavigation must run before setTabBadge, because it adds the badge views that
 * setTabBadge updates.
 */
package com.elbelia.mobileapp

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.elbelia.fragment.ResultTenderFragmentWithoutLogin
import app.tender247.util.AnalyticsUtils
import app.tenderlist.FreshTenderListFragment
import app.tender247.util.PrefsHelper
import analytics.AnalyticsManager
import dialog.SortDialog
import org.json.JSONException
import org.json.JSONObject

class TenderListWithoutLoginNew : AppCompatActivity() {

    private lateinit var bottomNavigation: BottomNavigationView
    /**
     * Positions are fixed: 0 is india_tender, 1 global_tender, 2 india_result, 3 global_result.
     * The casts in onSearchResult and refreshSelectedTab depend on this order.
     */
    private val fragmentList = ArrayList<Fragment>()

    /**
     * Decides whether the search menu item is shown and whether selectKeywordTab acts.
     */
    private var isKeywordSearch = false
    private var keywordText: String? = null
    private var searchInTenderResult = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tender_list_without_login_new)
        bottomNavigation = findViewById(R.id.bottom_navigation)

        isKeywordSearch = intent.getBooleanExtra("isKeyword", false)

        // Added in the same order as the tab ids, so fragmentList[i] matches the i-th tab.
        fragmentList.add(FreshTenderListFragment.newInstance(false))
        fragmentList.add(FreshTenderListFragment.newInstance(true))
        fragmentList.add(ResultTenderFragmentWithoutLogin.newInstance(false))
        fragmentList.add(ResultTenderFragmentWithoutLogin.newInstance(true))

        if (isKeywordSearch) {

            keywordText = intent.getStringExtra("keywordText")

            // A keyword search always opens on the first tab, and its fragments get no arguments
            // bundle.
            showFragment(fragmentList[0])

        } else if (intent.hasExtra("isAdvanceSearch")) {

            searchInTenderResult = intent.getBooleanExtra("isSearchInTenderResult", false)

            try {
                // If the extra is absent, toString() gives the text "null", which is not a JSON
                // object. The constructor then throws, and the catch leaves keywordText unchanged.
                val jsonObject = JSONObject(intent.getStringExtra("jsonObject").toString())
                if (jsonObject.has("SEARCHTEXT")) {
                    keywordText = jsonObject.getString("SEARCHTEXT")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            if (intent.hasExtra("jsonObject")) {

                val jsonObject = JSONObject(intent.getStringExtra("jsonObject")!!)
                val searchInType = jsonObject.optString("Searchin")

                var fragmentIndex = 0
                var tabId = R.id.india_tender

                // optString returns an empty string for a missing key, so anything other than "1",
                // "2" or "3" falls to the global_result tab. For example, "2" gives tabId
                // global_tender and index 1.
                when (searchInType) {
                    "1" -> {
                        tabId = R.id.india_tender
                        fragmentIndex = 0
                    }
                    "2" -> {
                        tabId = R.id.global_tender
                        fragmentIndex = 1
                    }
                    "3" -> {
                        tabId = R.id.india_result
                        fragmentIndex = 2
                    }
                    else -> {
                        tabId = R.id.global_result
                        fragmentIndex = 3
                    }
                }


                val bundle = Bundle()

                // Strips the routing keys so the fragments get only the search criteria. JSON keys
                // are case-sensitive, so "searchIn" and "Searchin" are removed separately.
                jsonObject.remove("searchIn")
                jsonObject.remove("SEARCHBY")
                jsonObject.remove("Searchin")

                bundle.putString("jsonObject", jsonObject.toString())

                fragmentList[fragmentIndex].arguments = bundle
                showFragment(fragmentList[fragmentIndex])
                // The selection listener is not registered until setupBottomNavigation runs below,
                // so this only highlights the tab and does not show the fragment a second time.
                bottomNavigation.selectedItemId = tabId

                // All four fragments share this one Bundle, so switching tabs keeps the same
                // search criteria.
                for (fragment in fragmentList) {
                    fragment.arguments = bundle
                }

            }

        }

        // Called after the initial tab is chosen, so the setup above triggers no listener.
        setupBottomNavigation()

        AnalyticsUtils.trackEvent(
            this,
            PrefsHelper.getPref(this, "emailIdBeforeLogin"),
            "Tender Listing"
        )
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_tender_listing_without_login, menu)

        // Visibility is decided only when the menu is created, from the flag as it was at that
        // point.
        if (!isKeywordSearch) {
            menu.findItem(R.id.menu_search).isVisible = false
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }

            R.id.menu_filter -> {

                val dialogBuilder = AlertDialog.Builder(this)
                // No filter is applied here. OK closes the dialog and opens RegistrationActivity,
                // and Cancel, having a null listener, only closes it.
                dialogBuilder.setMessage("Only Registered User is allowed to set Filter. Register Now. It takes less than 2 Minutes!")
                    .setCancelable(false)
                    .setPositiveButton("OK") { dialog, which ->
                        dialog.dismiss()
                        startActivity(Intent(this, RegistrationActivity::class.java))
                    }

                dialogBuilder.setNegativeButton("Cancel", null)

                val alert = dialogBuilder.create()
                alert.show()

                return true
            }

            R.id.menu_search -> {

                val intent = Intent(this, AutoSuggestActivity::class.java)
                searchLauncher.launch(intent)

                return true
            }

            R.id.menu_sort -> {

                val sortDialog: Dialog = SortDialog(this, 2)
                sortDialog.show()
                sortDialog.setCancelable(true)

                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }


    /**
     * Registered as a property initializer, so registration happens before the activity is
     * started, as the Activity Result API requires.
     */
    private val searchLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        onSearchResult(result)
    }

    /**
     * A cancelled result leaves every field untouched. An OK result without the isKeyword extra
     * sets isKeywordSearch to false and reloads nothing.
     */
    private fun onSearchResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            val intent = result.data
            isKeywordSearch = intent?.getBooleanExtra("isKeyword", false) ?: false

            if (isKeywordSearch) {
                keywordText = intent?.getStringExtra("keywordText")

                // Reloads only the fragment behind the selected tab, which can then read the new
                // text through getKeywordText.
                when (bottomNavigation.getSelectedItemId()) {
                    R.id.india_tender -> {
                        (fragmentList[0] as FreshTenderListFragment).reloadList()
                    }

                    R.id.global_tender -> {
                        (fragmentList[1] as FreshTenderListFragment).reloadList()
                    }

                    R.id.india_result -> {
                        (fragmentList[2] as ResultTenderFragmentWithoutLogin).reload()
                    }

                    R.id.global_result -> {
                        (fragmentList[3] as ResultTenderFragmentWithoutLogin).reload()
                    }
                }
            }
        }
    }

    private fun setupBottomNavigation() {
        // Adds a badge view to each bottom navigation item
        val menuView = bottomNavigation.getChildAt(0) as BottomNavigationMenuView
        // Each item gets its own copy of bottom_nav_view. It is inflated without attaching and
        // then added, so every tab has the cart_badge view that setTabBadge looks up.
        for (i in 0 until menuView.childCount) {
            val iconView = menuView.getChildAt(i) as BottomNavigationItemView
            val badge = LayoutInflater.from(this).inflate(
                R.layout.bottom_nav_view,
                menuView,
                false
            )
            iconView.addView(badge)
        }

        bottomNavigation.setOnItemSelectedListener {
            onNavItemSelected(it)
        }
    }

    private fun onNavItemSelected(item: MenuItem): Boolean {

        val fragment = when (item.itemId) {
            R.id.india_tender -> fragmentList[0]
            R.id.global_tender -> fragmentList[1]
            R.id.india_result -> fragmentList[2]
            R.id.global_result -> fragmentList[3]
            else -> return true
        }

        showFragment(fragment)
        return true
    }


    /**
     * replace removes whatever is in the placeholder, and commit runs asynchronously. The same
     * fragment instances are reused each time a tab is chosen.
     */
    private fun showFragment(fragment: Fragment) {
        val tx = supportFragmentManager.beginTransaction()
        tx.replace(R.id.fragment_place_holder, fragment)
        tx.commit()
    }


    fun getKeywordText(): String? {
        return keywordText
    }

    /**
     * Always null.
     */
    val productName: String?
        get() = null


    /**
     * If the selected id matches none of the four tabs, nothing is reloaded.
     */
    fun refreshSelectedTab() {
        when (bottomNavigation.getSelectedItemId()) {
            R.id.india_tender -> {
                (fragmentList[0] as FreshTenderListFragment).reloadList()
            }

            R.id.global_tender -> {
                (fragmentList[1] as FreshTenderListFragment).reloadList()
            }

            R.id.india_result -> {
                (fragmentList[2] as ResultTenderFragmentWithoutLogin).reload()
            }

            R.id.global_result -> {
                (fragmentList[3] as ResultTenderFragmentWithoutLogin).reload()
            }
        }
    }

    /**
     * Setting the selected id fires the listener set in setupBottomNavigation, which shows
     * fragmentList[0].
     */
    fun selectKeywordTab() {
        if (isKeywordSearch) {
            bottomNavigation.setSelectedItemId(R.id.india_tender)
        }
    }


    /**
     * tabNo is a child index of the menu view, counted in fragmentList order. A count of 0 hides
     * the badge, while 5 shows the text "5". setupBottomNavigation must have run first, or
     * cart_badge is not found.
     */
    fun setTabBadge(tabNo: Int, cartCount: Int) {
        var cartBadgeCount = "" + cartCount
        if (cartCount == 0) {
            cartBadgeCount = ""
        }

        val menuView = bottomNavigation.getChildAt(0) as BottomNavigationMenuView
        val item = menuView.getChildAt(tabNo) as BottomNavigationItemView
        val badgeView = item.findViewById<TextView>(R.id.cart_badge)

        if (cartBadgeCount.length > 0) {
            badgeView.visibility = View.VISIBLE
            badgeView.setText(cartBadgeCount)
        } else {
            badgeView.visibility = View.GONE
        }
    }


    /**
     * Reported in onStart and onStop, so the activity is tracked only while it is visible.
     */
    override fun onStart() {
        super.onStart()
        AnalyticsManager.getInstance(this).reportActivityStart(this)
    }

    override fun onStop() {
        super.onStop()
        AnalyticsManager.getInstance(this).reportActivityStop(this)
    }
}
