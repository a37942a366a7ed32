/*
 * Binds a list of subscription detail beans to ListView rows, one row per bean. getCount, getItem
 * and getItemId map positions straight onto the list. getView fills a reused or newly inflated row
 * and shows each of five text sections only when its value is non-empty. The display query is
 * rendered as HTML, and the currency wording of the amount title is chosen from a stored search
 * setting read through AnalyticsUtils.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.tender247.util.AnalyticsUtils;

import com.elbelia.bean.SubscriptionDetailBean;
import com.elbelia.mobileapp.R;

import java.util.ArrayList;

public class SubscriptionDetailAdapter2 extends BaseAdapter{
	
	private Activity activity;
	/**
	 * Held as the caller's list, assigned without copying, so rows reflect its current contents
	 * whenever they are rebound.
	 */
	private ArrayList<SubscriptionDetailBean> subscriptions;
	private LayoutInflater inflater;

	public SubscriptionDetailAdapter2(Activity activity, ArrayList<SubscriptionDetailBean> subscriptions) {
		this.activity = activity;
		inflater = (LayoutInflater) activity
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		this.subscriptions = subscriptions;
	}

	@Override
	public int getCount() {
		return subscriptions.size();
	}

	@Override
	public Object getItem(int position) {
		return subscriptions.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an item's id changes when items before it are added
		// or removed.
		return position;
	}

	@SuppressLint("SetTextI18n")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row=convertView;
        if (convertView == null) {
            
            // Only a missing convertView is inflated; a recycled row skips this step and is fully
            // rebound below, which is why every section sets its visibility in both branches.
            row = inflater.inflate(R.layout.row_subscription_detail_list, null);
        }
        // Views are looked up again on every bind rather than cached, and each lookup assumes the
        // row layout contains all of these ids.
        LinearLayout linServiceName =  row.findViewById(R.id.linServiceName);
        LinearLayout linServiceStartDate =  row.findViewById(R.id.linServiceStartDate);
        LinearLayout linServiceExpiryDate =  row.findViewById(R.id.linServiceExpiryDate);
        LinearLayout linFinalAmount =  row.findViewById(R.id.linFinalAmount);
        LinearLayout linDisplayQuery =  row.findViewById(R.id.linDisplayQuery);

        TextView txvServiceName =  row.findViewById(R.id.txvServiceName);
        TextView txvServiceStartDate =  row.findViewById(R.id.txvServiceStartDate);
        TextView txvServiceExpiryDate =  row.findViewById(R.id.txvServiceExpiryDate);
        TextView txvFinalAmount =  row.findViewById(R.id.txvFinalAmount);
        TextView txvFinalAmountTitle =  row.findViewById(R.id.txvFinalAmountTitle);
        TextView txvDisplayQuery =  row.findViewById(R.id.txvDisplayQuery);

        // Each section is made visible only when TextUtils.isEmpty is false. A null or "" value
        // hides it, so a reused row shows nothing of the subscription it showed before.
        if(!TextUtils.isEmpty(subscriptions.get(position).getServiceName())) {
            linServiceName.setVisibility(View.VISIBLE);
            txvServiceName.setText(subscriptions.get(position).getServiceName());
        }
        else
            linServiceName.setVisibility(View.GONE);
        if(!TextUtils.isEmpty(subscriptions.get(position).getServiceStartDate())) {
            linServiceStartDate.setVisibility(View.VISIBLE);
            txvServiceStartDate.setText(subscriptions.get(position).getServiceStartDate());
        }
        else
            linServiceStartDate.setVisibility(View.GONE);
        if(!TextUtils.isEmpty(subscriptions.get(position).getServiceExpiryDate())) {
            linServiceExpiryDate.setVisibility(View.VISIBLE);
            txvServiceExpiryDate.setText(subscriptions.get(position).getServiceExpiryDate());
        }
        else
            linServiceExpiryDate.setVisibility(View.GONE);
        if(!TextUtils.isEmpty(subscriptions.get(position).getFinalAmount())) {
            linFinalAmount.setVisibility(View.VISIBLE);
            txvFinalAmount.setText(subscriptions.get(position).getFinalAmount());
        }
        else
            linFinalAmount.setVisibility(View.GONE);
        if(!TextUtils.isEmpty(subscriptions.get(position).getDisplayQuery())) {
            linDisplayQuery.setVisibility(View.VISIBLE);
            // Html.fromHtml parses the query as markup, so tags in it are styled rather than shown
            // as text.
            txvDisplayQuery.setText(Html.fromHtml(subscriptions.get(position).getDisplayQuery()));
            // The amount title is set only in this branch: a stored search type of exactly "2"
            // gives the USD wording and any other value gives INR. When the query is empty, the
            // title keeps the text it last had. getSearchInType must not return null here, or
            // equals throws.
            if(AnalyticsUtils.getSearchInType(row.getContext()).equals("2"))
                txvFinalAmountTitle.setText("Amount(in USD)");
            else
                txvFinalAmountTitle.setText("Amount(in INR)");
        }
        else
            linDisplayQuery.setVisibility(View.GONE);


        return row;
	}

	
}
