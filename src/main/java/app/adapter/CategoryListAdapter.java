/*
 * Backs an ExpandableListView from a list and a map owned by the caller, which it reads on every
 * call without copying them. Group positions index subIndustries, and each group's children come
 * from the map entry for that same bean. Rows use the platform's one-line text layouts.
 */
package app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.elbelia.bean.ProductBean;
import com.elbelia.bean.SubIndustryBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Sub-industries as groups, each with its products as children. The map's keys are the beans of
 * subIndustries themselves; a group's products are read at each bind, so products put into the
 * map show after notifyDataSetChanged.
 */
public class CategoryListAdapter extends BaseExpandableListAdapter {

    private Activity activity;
    private HashMap<SubIndustryBean, List<ProductBean>> products;
    private ArrayList<SubIndustryBean> subIndustries;

    public CategoryListAdapter(Activity activity, HashMap<SubIndustryBean, List<ProductBean>> products, ArrayList<SubIndustryBean> subIndustries) {
        this.activity = activity;
        this.products = products;
        this.subIndustries = subIndustries;
    }

    @Override
    public int getGroupCount() {
        return subIndustries.size();
    }

    @Override
    public int getChildrenCount(int group) {
        // Each bean in subIndustries needs a list in the map, empty if it has no products; a
        // missing key gives null here, and size() then throws.
        return products.get(subIndustries.get(group)).size();
    }

    @Override
    public Object getGroup(int group) {
        return subIndustries.get(group);
    }

    @Override
    public Object getChild(int group, int child) {
        return products.get(subIndustries.get(group)).get(child);
    }

    /**
     * Ids are plain positions that shift when the lists are reordered, which is why hasStableIds
     * reports false.
     */
    @Override
    public long getGroupId(int group) {
        return group;
    }

    @Override
    public long getChildId(int group, int child) {
        return child;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int group, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled convertView is reused as it is, and only its text is set again.
        View view = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(subIndustries.get(group).getSubIndustryName());
        return view;
    }

    @Override
    public View getChildView(int group, int child, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_1, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(((ProductBean) getChild(group, child)).getProductName());
        return view;
    }

    /**
     * Because products can't be selected, the list's child click listeners aren't called for them.
     */
    @Override
    public boolean isChildSelectable(int group, int child) {
        return false;
    }
}
