/*
 * Shows every sub-industry as a group of an expandable list and loads each one's products only
 * when its group is first opened. SubIndustryLoader fetches the groups and builds two shared
 * structures, the ordered subIndustries list and productsBySubIndustry, which maps each group bean
 * to a list that starts empty. CategoryListAdapter reads both. SubCategoryProductsLoader later
 * replaces one group's entry and refreshes the adapter. The expand listener keeps at most one
 * group open and starts a product load whenever the opened group's list is still empty.
 */
package com.elbelia.mobileapp;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.adapter.CategoryListAdapter;

import analytics.AnalyticsManager;
import analytics.Tracker;
import analytics.HitBuilder;

import api.ApiClient;

import com.elbelia.bean.ProductBean;
import com.elbelia.bean.SubIndustryBean;

import alert.AlertUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.tender247.util.NetworkUtils;

public class ViewAllCategory extends AppCompatActivity {

    private ExpandableListView categoryList;
    private TextView emptyView;
    /**
     * Group order for the adapter and for the index passed to onGroupExpand; set only after a
     * successful "200" response.
     */
    private ArrayList<SubIndustryBean> subIndustries;
    /**
     * Keyed by the same bean instances held in subIndustries, so lookups by a list element find
     * their entry; an empty list means products are not loaded yet.
     */
    private HashMap<SubIndustryBean, List<ProductBean>> productsBySubIndustry;
    private CategoryListAdapter adapter;
    private ApiClient apiClient;

    /**
     * Adding 0.5 before truncation rounds to the nearest pixel: at density 2.0, 50 dp gives 100.5
     * and becomes 100; at density 1.5, 10 dp gives 15.5 and becomes 15.
     */
    public int dpToPx(float dp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return (int) (dp * metrics.density + 0.5f);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_all_category);
        Tracker tracker = ((T247Appliction) getApplication()).getTracker(T247Appliction.TrackerType.APP_TRACKER);
        tracker.setScreenName(getString(R.string.title_activity_view_all_category));
        tracker.send(new HitBuilder().build());

        apiClient = new ApiClient();
        categoryList = (ExpandableListView) findViewById(R.id.expandable_listview);
        emptyView = (TextView) findViewById(R.id.empty_view);
        categoryList.setEmptyView(emptyView);

        // Screen width in pixels places the group indicator near the trailing edge.
        DisplayMetrics metrics = new DisplayMetrics();
        ViewAllCategory.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int r50, r10;
        r50 = dpToPx(50);
        r10 = dpToPx(10);
        // At 1080 px wide and density 3.0, the bounds run from 930 to 1050, a 120 px strip 30 px
        // in from the edge; being relative bounds, they mirror in right-to-left layouts.
        categoryList.setIndicatorBoundsRelative(width - r50,
                width - r10);
        categoryList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            // Starts at -1 so that no real group is counted as open before the first expand.
            int lastExpandedGroup = -1;

            @Override
            public void onGroupExpand(int i) {
                // Collapsing the last open group keeps at most one group expanded; reopening the
                // same group skips the collapse.
                if (i != lastExpandedGroup) {
                    categoryList.collapseGroup(lastExpandedGroup);
                }
                lastExpandedGroup = i;

                // Products of a sub-industry are loaded the first time its group opens
                SubIndustryBean group = subIndustries.get(i);
                if (group != null && productsBySubIndustry.get(group) != null) {
                    // A group whose products are already loaded is not fetched again; one that
                    // returned no products keeps an empty list and is fetched, with its alert, on
                    // every expand.
                    if (productsBySubIndustry.get(group).size() == 0) {
                        new SubCategoryProductsLoader(group).execute(group);
                    }
                }
            }
        });

        // Without a network no request is made and the empty view shows the no-internet text.
        if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
            new SubIndustryLoader().execute();
        } else {
            emptyView.setText(getString(R.string.NO_INTERNET));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsManager.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsManager.getInstance(this).reportActivityStop(this);
    }

    /**
     * Fetches all sub-industries; the request body holds only the device type.
     */
    private class SubIndustryLoader extends AsyncTask<String, Void, String> {

        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... params) {
            JSONObject input = new JSONObject();
            try {
                input.put("DeviceType", getString(R.string.DeviceType));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return apiClient.post("FetchAllSubIndustry", input.toString());
        }

        @Override
        protected void onPostExecute(String output) {
            super.onPostExecute(output);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (!TextUtils.isEmpty(output)) {
                try {
                    JSONObject result = new JSONObject(output);
                    String statusCode = result.optString("status_code");
                    JSONArray response = result.optJSONArray("response");
                    // status_code is compared as a string; anything but "200", an empty array or
                    // unparsable JSON all end in the network-error text.
                    if (!TextUtils.isEmpty(statusCode) && statusCode.equalsIgnoreCase("200")) {
                        if (response != null && response.length() > 0) {
                            // Both structures are rebuilt from scratch, so each group starts with
                            // an empty product list that marks it as not yet loaded.
                            subIndustries = new ArrayList<>();
                            productsBySubIndustry = new HashMap<>();
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject category = response.optJSONObject(i);
                                SubIndustryBean bean = new SubIndustryBean();
                                bean.setDisplayTopSubIndustryID(category.optString("DisplayTopSubIndustryID"));
                                bean.setSubIndustryId(category.optString("SubIndustryId"));
                                bean.setSubIndustryName(category.optString("SubIndustryName"));
                                subIndustries.add(bean);
                                productsBySubIndustry.put(bean, new ArrayList<ProductBean>());
                            }
                            if (productsBySubIndustry != null && productsBySubIndustry.size() > 0) {
                                // The adapter shares these two structures, which is why the
                                // product loader can update the map and just notify.
                                adapter = new CategoryListAdapter(ViewAllCategory.this, productsBySubIndustry, subIndustries);
                                categoryList.setAdapter(adapter);
                            }
                        } else {
                            emptyView.setText(getString(R.string.NETWORK_ERROR));
                        }
                    } else {
                        emptyView.setText(getString(R.string.NETWORK_ERROR));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    emptyView.setText(getString(R.string.NETWORK_ERROR));
                }
            } else {
                emptyView.setText(getString(R.string.NETWORK_ERROR));
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ViewAllCategory.this);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Fetches the products of one sub-industry and stores them in productsBySubIndustry under that
     * bean.
     */
    private class SubCategoryProductsLoader extends AsyncTask<SubIndustryBean, Void, String> {

        ProgressDialog progressDialog;
        private SubIndustryBean subIndustry;

        /**
         * The bean given here is the one used; the argument passed to execute is not read.
         */
        SubCategoryProductsLoader(SubIndustryBean subCategory) {
            this.subIndustry = subCategory;
        }

        @Override
        protected String doInBackground(SubIndustryBean... params) {
            JSONObject input = new JSONObject();
            try {
                input.put("DeviceType", getString(R.string.DeviceType));
                // The sub-industry id is sent under the key SUBINDUSTRYID.
                input.put("SUBINDUSTRYID", subIndustry.getSubIndustryId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return apiClient.post("FetchProductFromSubIndustry", input.toString());
        }

        @Override
        protected void onPostExecute(String output) {
            super.onPostExecute(output);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (!TextUtils.isEmpty(output)) {
                try {
                    JSONObject result = new JSONObject(output);
                    String statusCode = result.optString("status_code");
                    // A non-"200" status ends without any message.
                    if (!TextUtils.isEmpty(statusCode) && statusCode.equalsIgnoreCase("200")) {
                        JSONArray response = result.optJSONArray("response");
                        if (response != null && response.length() > 0) {
                            List<ProductBean> products = new ArrayList<>();
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject category = response.optJSONObject(i);
                                ProductBean bean = new ProductBean();
                                bean.setProductName(category.optString("ProductName"));
                                bean.setProductId(category.optString("ProductId"));
                                products.add(bean);
                            }
                            if (products.size() > 0) {
                                // The empty placeholder is replaced only when products arrived, so
                                // the entry stays empty on every other outcome.
                                productsBySubIndustry.put(subIndustry, products);
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            // A "200" response with no products shows the no-record alert instead
                            // of filling the group.
                            AlertUtil.showAlert(getString(R.string.NO_RECORD), ViewAllCategory.this);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // An empty response body shows a network-error alert; the group stays open with no
                // children.
                AlertUtil.showAlert(getString(R.string.NETWORK_ERROR), ViewAllCategory.this);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // setCancelable(false) is applied just after show, so the dialog still cannot be
            // dismissed by the user.
            progressDialog = new ProgressDialog(ViewAllCategory.this);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
            progressDialog.setCancelable(false);
        }
    }
}
