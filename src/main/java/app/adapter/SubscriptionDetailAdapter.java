/*
 * Lists a user's subscription orders, one row per entry. Each row has up to seven labelled lines:
 * order number, plan, amount, service, query, activation date and expiry date. Each line is built
 * as HTML, with a plain label and the value wrapped in a font tag, and rendered with
 * Html.fromHtml. A line whose value is null or empty is hidden.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elbelia.bean.SubscriptionDetBean;
import com.elbelia.mobileapp.R;

import java.util.ArrayList;

public class SubscriptionDetailAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	private Activity activity;
	private ArrayList<SubscriptionDetBean> items;

	public SubscriptionDetailAdapter(Activity activity, ArrayList<SubscriptionDetBean> items)
	{
		this.activity = activity;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
	}

	@Override
	public int getCount() 
	{
		return items.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		// A new row is inflated on every call and convertView is ignored. So a line hidden for one
		// entry never has to be made visible again for the next.
		View view=inflater.inflate(R.layout.row_subscription_detail, null);

		TextView txvorderNo = (TextView) view.findViewById(R.id.orderNo);
		TextView txvPlanName = (TextView) view.findViewById(R.id.planName);
		TextView txvAmount = (TextView) view.findViewById(R.id.amount);
		TextView txvService = (TextView) view.findViewById(R.id.service);
		TextView txvQuery = (TextView) view.findViewById(R.id.query);
		TextView txvActDate = (TextView) view.findViewById(R.id.activationDate);
		TextView txvExpDate = (TextView) view.findViewById(R.id.expiryDate);

		// Each local keeps a value once it is read and is used only to build the matching line.
		String orderNo,planName,amount,service,query,actDate,expDate;

		// For order number "A12" the markup is the label "Order No. : " followed by a font tag
		// holding " A12". The row shows the label, a space, and the value in the tag's colour.
		if(!TextUtils.isEmpty(items.get(position).getOrderNo()))
		{
			orderNo = items.get(position).getOrderNo();
			txvorderNo.setText(Html.fromHtml("Order No. : <font color='#292929'> "+orderNo+"</font>"));
		}
		else
			txvorderNo.setVisibility(View.GONE);

		if(!TextUtils.isEmpty(items.get(position).getPlanName()))
		{
			planName = items.get(position).getPlanName();
			txvPlanName.setText(Html.fromHtml("Plan Name : <font color='#292929'> "+planName+"</font>"));
		}
		else
			txvPlanName.setVisibility(View.GONE);

		if(!TextUtils.isEmpty(items.get(position).getAmount()))
		{
			amount = items.get(position).getAmount();
			txvAmount.setText(Html.fromHtml("Amount : <font color='#292929'> "+amount+"</font>"));
		}
		else
			txvAmount.setVisibility(View.GONE);

		if(!TextUtils.isEmpty(items.get(position).getServiceName()))
		{
			service = items.get(position).getServiceName();
			txvService.setText(Html.fromHtml("Service : <font color='#292929'> "+service+"</font>"));
		}
		else
			txvService.setVisibility(View.GONE);

		// The query line uses the display query. Any markup inside the query is rendered by
		// Html.fromHtml along with the label.
		if(!TextUtils.isEmpty(items.get(position).getDisplayQuery()))
		{
			query = items.get(position).getDisplayQuery();
			txvQuery.setText(Html.fromHtml("Your Query/Requirement : <font color='#292929'> "+query+"</font>"));
		}
		else
			txvQuery.setVisibility(View.GONE);

		if(!TextUtils.isEmpty(items.get(position).getActivationDate()))
		{
			actDate = items.get(position).getActivationDate();
			txvActDate.setText(Html.fromHtml("Activation Date : <font color='#292929'> "+actDate+"</font>"));
		}
		else
			txvActDate.setVisibility(View.GONE);

		// The expiry line comes from getExpiresOn and, like the other lines, is hidden when the
		// value is empty.
		if(!TextUtils.isEmpty(items.get(position).getExpiresOn()))
		{
			expDate = items.get(position).getExpiresOn();
			txvExpDate.setText(Html.fromHtml("Expiry Date : <font color='#292929'> "+expDate+"</font>"));
		}
		else
			txvExpDate.setVisibility(View.GONE);

		return view;
	}

}
