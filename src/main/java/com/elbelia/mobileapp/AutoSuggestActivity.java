/*
 * Lets the user search tender keywords, with suggestions fetched while typing. The search view
 * opens expanded in the action bar, and each query change goes to searchKeywords. Once three or
 * more characters are typed, searchKeywords starts a KeywordSearchTask, whose result fills the
 * list through updateAdapter. Picking a suggestion or submitting text either opens
 * TenderListWithoutLoginNew, when the activity was started with "isHome" true, or returns the
 * keyword to the caller with RESULT_OK. Back, up and collapsing the search all return
 * RESULT_CANCELED.
 */
package com.elbelia.mobileapp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.elbelia.bean.AutoSuggestKeywordBean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.AutoSuggestAdapter;
import app.tender247.util.NetworkUtils;
import api.ApiClient;

public class AutoSuggestActivity extends AppCompatActivity {

    /**
     * Holds the latest parsed suggestions. The click handler indexes this list by row position, so
     * it must be the list the current adapter shows.
     */
    private ArrayList<AutoSuggestKeywordBean> keywords;
    private ActionBar actionBar;
    /**
     * Keeps the most recent search so that an unfinished one can be cancelled when the text
     * changes again.
     */
    private KeywordSearchTask searchTask;
    private ApiClient searchService;
    private TextView emptyView;
    private ListView listView;
    /**
     * Set from the "isHome" extra, it chooses between opening the tender list and returning a
     * result.
     */
    private boolean fromHome = false;
    private AutoSuggestAdapter adapter;

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_auto_suggest, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_item_auto_suggest);

        MenuItemCompat.setShowAsAction(searchItem, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // Expands the search at once so the user can type without tapping the icon. Collapsing it
        // later ends the activity.
        searchItem.expandActionView();
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        if (searchView != null) {
            // The input container is looked up by id and restyled only when it is found.
            View searchPlate = searchView.findViewById(R.id.search_plate);
            if (searchPlate != null) {
                searchPlate.setBackgroundResource(R.drawable.search_plate_auto_suggest);
            }
            // Collapsing the search view is handled like back: the activity finishes with
            // RESULT_CANCELED.
            MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    Intent intent = new Intent();
                    setResult(RESULT_CANCELED, intent);
                    finish();
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }
            });
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String text) {
                    // Every keystroke is passed on, and searchKeywords itself decides whether the
                    // text is long enough to search.
                    searchKeywords(text);
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String text) {
                    try {
                        // An empty submit is ignored and the activity stays open.
                        if (!TextUtils.isEmpty(text)) {
                            if (fromHome) {
                                Intent intent = new Intent(AutoSuggestActivity.this, TenderListWithoutLoginNew.class);
                                intent.putExtra("isKeyword", true);
                                intent.putExtra("keywordText", text);
                                startActivity(intent);
                                finish();
                            } else {
                                Intent intent = new Intent();
                                intent.putExtra("isKeyword", true);
                                intent.putExtra("keywordText", text);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_suggest);
        // Defaults to false, so a caller that omits the extra gets the keyword back as a result.
        fromHome = getIntent().getBooleanExtra("isHome", false);
        searchService = new ApiClient();
        emptyView = findViewById(R.id.list_empty_view);
        listView = findViewById(R.id.search_listview);
        listView.setEmptyView(emptyView);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Both branches pass the same "isKeyword" and "keywordText" extras, so the tender
                // list and the caller read the keyword the same way.
                if (fromHome) {
                    Intent intent = new Intent(AutoSuggestActivity.this, TenderListWithoutLoginNew.class);
                    intent.putExtra("isKeyword", true);
                    intent.putExtra("keywordText", keywords.get(position).getKeywordName());
                    startActivity(intent);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("isKeyword", true);
                    intent.putExtra("keywordText", keywords.get(position).getKeywordName());
                    setResult(RESULT_OK, intent);
                }
                finish();
            }
        });
    }

    /**
     * Acts on the text length. Empty text clears the list and shows the hint. One or two
     * characters change nothing, so the last results stay. Three or more start a search when
     * online; otherwise a toast is shown. For example, typing "r", "ro", "roa" sends only "roa".
     */
    private void searchKeywords(String searchTxt) {
        if (TextUtils.isEmpty(searchTxt) || searchTxt.length() == 0) {
            listView.setAdapter(null);
            emptyView.setText("Search Tender by Keyword i.e. Road Construction");
            return;
        }

        if (!TextUtils.isEmpty(searchTxt) && searchTxt.length() >= 3) {
            if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
                if (searchTask == null) {
                    searchTask = new KeywordSearchTask();
                    searchTask.execute(new String[]{searchTxt});
                } else {
                    // Cancelling an unfinished task stops its older answer from landing after a
                    // newer one, because a cancelled AsyncTask runs onCancelled instead of
                    // onPostExecute. For example, typing "roa" then quickly "road" shows only the
                    // results for "road".
                    if (searchTask.getStatus() != AsyncTask.Status.FINISHED) {
                        searchTask.cancel(true);
                    }
                    searchTask = new KeywordSearchTask();
                    searchTask.execute(new String[]{searchTxt});
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.NO_INTERNET), Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    /**
     * Runs the request on a background thread and applies the result on the UI thread. It reads
     * and writes this activity's fields directly.
     */
    private class KeywordSearchTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("DeviceType", getString(R.string.DeviceType));
                obj.put("SearchKeyword", params[0]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // This call blocks, so it runs off the UI thread. An empty result is reported as a
            // network error in onPostExecute.
            return searchService.post("AutoSuggestKeyword", obj.toString());
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (!TextUtils.isEmpty(s)) {
                try {
                    JSONObject jsonObj = new JSONObject(s);
                    String status_Code = jsonObj.optString("status_code");
                    // Only status_code "200", in any letter case, is handled. Any other status
                    // leaves the list and message unchanged.
                    if (!TextUtils.isEmpty(status_Code) && status_Code.equalsIgnoreCase("200")) {
                        JSONArray jsonArr = jsonObj.optJSONArray("response");
                        // For example,
                        // {"status_code":"200","response":[{"KeywordId":"5","KeywordName":"Road
                        // Construction"}]} gives one bean and one row. A missing field becomes "".
                        if (jsonArr != null && jsonArr.length() > 0) {
                            AutoSuggestKeywordBean keyword;
                            keywords = new ArrayList<>();
                            for (int i = 0; i < jsonArr.length(); i++) {
                                JSONObject tmpObj = jsonArr.optJSONObject(i);
                                if (tmpObj != null) {
                                    keyword = new AutoSuggestKeywordBean();
                                    keyword.setKeywordId(tmpObj.optString("KeywordId"));
                                    keyword.setKeywordName(tmpObj.optString("KeywordName"));
                                    keywords.add(keyword);
                                }
                            }

                            // If no array entry was an object, the new list is empty and the view
                            // is left untouched.
                            if (keywords != null && keywords.size() > 0) {
                                updateAdapter();
                            }
                        } else {
                            // An empty or missing "response" array clears the list and shows the
                            // no-match text.
                            listView.setAdapter(null);
                            emptyView.setText("Search text not match");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.NETWORK_ERROR), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds a fresh adapter from the current keywords each time instead of updating the old one
     * in place.
     */
    private void updateAdapter() {
        adapter = new AutoSuggestAdapter(AutoSuggestActivity.this, keywords);
        listView.setAdapter(adapter);
    }
}
