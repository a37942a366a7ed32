/*
 * Drives an expandable list of subscription plans, where each plan is a group with exactly one
 * child that shows its HTML brief. Group rows colour the heading and pick an expand indicator from
 * the expanded state and the plan's selected flag. Child rows show the brief in a WebView next to
 * an add button. Tapping that button clears the selected flag on every plan, sets it on the tapped
 * plan and calls notifyDataSetChanged, so after a tap exactly one plan is selected and all rows
 * redraw to match.
 */
package app.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbelia.bean.SubscriptionBean;
import com.elbelia.mobileapp.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SubscriptionPlanAdapter extends BaseExpandableListAdapter {

	private Activity activity;
	private ArrayList<SubscriptionBean> plans;
	/**
	 * Maps each plan to the bean whose brief is shown as its child; a plan with no entry makes the
	 * child lookups return null.
	 */
	HashMap<SubscriptionBean, SubscriptionBean> childBriefs;
	private LayoutInflater inflater;

	public SubscriptionPlanAdapter(Activity activity,
			ArrayList<SubscriptionBean> plans,
			HashMap<SubscriptionBean, SubscriptionBean> childBriefs) {
		this.activity = activity;
		this.plans = plans;
		this.childBriefs = childBriefs;

		inflater = (LayoutInflater) activity
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}

	public Object getChild(int groupPosition, int childPosition) {
		// The child position is ignored because each group has one child. That child is found by
		// using the plan object as the key, so plan beans must keep the same equals and hashCode
		// results they had when the map was filled.
		return this.childBriefs.get(this.plans.get(groupPosition));
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		View row = convertView;
		if (convertView == null) {

			row = inflater.inflate(R.layout.row_subscriobe_child, null);
		}

		WebView brief = (WebView) row.findViewById(R.id.web_view);
		ImageView addPlan = (ImageView) row.findViewById(R.id.addPlan);

		// The brief is loaded as HTML text with an empty base URL and an empty history URL.
		brief.loadDataWithBaseURL("",
				this.childBriefs.get(this.plans.get(groupPosition)).getBrief(),
				"text/html", "UTF-8", "");

		if (this.plans.get(groupPosition).isSelected()) {
			addPlan.setBackgroundResource(R.drawable.plan_added);
			row.setBackgroundResource(R.drawable.plan_selector);

		} else {
			row.setBackgroundColor(Color.parseColor("#FFFFFF"));

			addPlan.setBackgroundResource(R.drawable.plan_add);
		}
		addPlan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int i = 0;
				for (i = 0; i < plans.size(); i++)
					plans.get(i).setIsSelected(false);

				SubscriptionBean b = plans.get(groupPosition);
				b.setIsSelected(true);
				// b is already the element at groupPosition, so this stores the same object back
				// in the list.
				plans.set(groupPosition, b);
				// Redraws every group and child, so getGroupView and getChildView repaint the
				// selection colours and icons for the new selection.
				notifyDataSetChanged();
			}
		});

		return row;
	}

	public int getChildrenCount(int groupPosition) {
		// Every group has exactly one child, which getChild and getChildView rely on when they
		// ignore childPosition.
		return 1;
	}

	public Object getGroup(int groupPosition) {
		return this.plans.get(groupPosition);
	}

	public int getGroupCount() {
		return this.plans.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View row = convertView;
		if (convertView == null) {
			row = inflater.inflate(R.layout.row_subscribe_plan_parent, null);

		}

		// The group background is #fbb81d for a selected plan and #f6f6f6 otherwise; the same
		// variable is reused below for the title colour.
		String color = "#f6f6f6";
		if (plans.get(groupPosition).isSelected()) {
			color = "#fbb81d";

		}
		row.setBackgroundColor(Color.parseColor(color));

		/**** Row heading of the list ******/
		TextView planName = row.findViewById(R.id.title_01);
		planName.setText(plans.get(groupPosition).getPlanName());

		ImageView indicator = row.findViewById(R.id.indicator);
		// The branches cover each combination of expanded and selected; for example, expanded and
		// unselected gives plan_group_expanded, and collapsed and selected gives
		// plan_group_collapsed_selected.
		if ((isExpanded) && !(plans.get(groupPosition).isSelected())
				|| (isExpanded && !plans.get(groupPosition).isSelected())) {
			indicator.setBackground(activity.getResources().getDrawable(
					R.drawable.plan_group_expanded));
		} else if ((isExpanded) && plans.get(groupPosition).isSelected()) {
			indicator.setBackground(activity.getResources().getDrawable(
					R.drawable.plan_group_expanded_selected));
		} else if (!(isExpanded) && plans.get(groupPosition).isSelected()) {
			indicator.setBackground(activity.getResources().getDrawable(
					R.drawable.plan_group_collapsed_selected));
		} else if (!(isExpanded) && !plans.get(groupPosition).isSelected()) {
			indicator.setBackground(activity.getResources().getDrawable(
					R.drawable.plan_group_collapsed));
		}

		// The title is white on a selected plan's coloured background and grey #919191 on an
		// unselected one.
		if (plans.get(groupPosition).isSelected()) {
			color = "#ffffff";
		} else {
			color = "#919191";
		}
		planName.setTextColor(Color.parseColor(color));

		return row;

	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
