/*
 * Lists complaint or change requests, one row per entry. Each row has up to eight labelled fields:
 * ticket id, status, complaint type, date and time, description, employee name, contact number and
 * company service. Each field pairs a container with its text view, and both are looked up on
 * every getView call. A row shows only the fields its entry carries. The list is kept by
 * reference, and positions map straight to list indexes.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbelia.bean.ComplaintChangeBean;
import com.elbelia.mobileapp.R;

import java.util.ArrayList;

public class ComplaintChangeAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	private Activity activity;
	/**
	 * Entries to show, indexed by list position. getItemId returns that same index.
	 */
	private ArrayList<ComplaintChangeBean> changes;

	public ComplaintChangeAdapter(Activity activity, ArrayList<ComplaintChangeBean> changes)
	{
		this.activity = activity;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.changes = changes;
	}

	@Override
	public int getCount() 
	{
		return changes.size();
	}

	@Override
	public Object getItem(int position)
	{
		return changes.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@SuppressLint("SetTextI18n")
    @Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A reused row is filled in place. Only a null convertView leads to a new inflation.
		View row=convertView;
		if(convertView==null)
		{
			row = inflater.inflate(R.layout.row_complaint_change_request_list, null);
		}
		
		// The containers are shown or hidden, and the matching text views below receive the
		// values. Both sets are looked up again on each call because the row keeps no holder.
		LinearLayout lin_ticket_id=(LinearLayout)row.findViewById(R.id.linTicketId);
		LinearLayout lin_ticket_status=(LinearLayout)row.findViewById(R.id.linTicketStatus);
		LinearLayout lin_complaint_type=(LinearLayout)row.findViewById(R.id.linComplaintType);
		LinearLayout lin_ticket_date_time=(LinearLayout)row.findViewById(R.id.linTicketDateTime);
		LinearLayout lin_description=(LinearLayout)row.findViewById(R.id.linDescription);
		LinearLayout lin_employee_name=(LinearLayout)row.findViewById(R.id.linEmployeeName);
		LinearLayout lin_employee_contact_no=(LinearLayout)row.findViewById(R.id.linEmployeeContactNo);
		LinearLayout lin_company_service=(LinearLayout)row.findViewById(R.id.linCompanyService);
		
		// Each text view sits inside the container of the same name, so hiding the container hides
		// the label and the value together.
		TextView txv_ticket_id=(TextView)row.findViewById(R.id.txvTicketId);
		TextView txv_ticket_status=(TextView)row.findViewById(R.id.txvTicketStatus);
		TextView txv_complaint_type=(TextView)row.findViewById(R.id.txvComplaintType);
		TextView txv_ticket_date_time=(TextView)row.findViewById(R.id.txvTicketDateTime);
		TextView txv_description=(TextView)row.findViewById(R.id.txvDescription);
		TextView txv_employee_name=(TextView)row.findViewById(R.id.txvEmployeeName);
		TextView txv_employee_contact_no=(TextView)row.findViewById(R.id.txvEmployeeContactNo);
		TextView txv_company_service=(TextView)row.findViewById(R.id.txvCompanyService);
		
		
		// TextUtils.isEmpty treats null and "" alike. The container is made visible and its text
		// set only when the value has content. Otherwise it is hidden, so a reused row shows
		// nothing of the ticket it showed before.
		if(!TextUtils.isEmpty(changes.get(position).getTicketId()))
		{
			lin_ticket_id.setVisibility(View.VISIBLE);
			txv_ticket_id.setText(changes.get(position).getTicketId());
		}
		else
			lin_ticket_id.setVisibility(View.GONE);
		
		if(!TextUtils.isEmpty(changes.get(position).getTicketStatus()))
		{
			lin_ticket_status.setVisibility(View.VISIBLE);
			txv_ticket_status.setText(changes.get(position).getTicketStatus());
		}
		else
			lin_ticket_status.setVisibility(View.GONE);
		
		if(!TextUtils.isEmpty(changes.get(position).getComplaintType()))
		{
			lin_complaint_type.setVisibility(View.VISIBLE);
			txv_complaint_type.setText(changes.get(position).getComplaintType());
		}
		else
			lin_complaint_type.setVisibility(View.GONE);
		
		if(!TextUtils.isEmpty(changes.get(position).getTicketDateTime()))
		{
			lin_ticket_date_time.setVisibility(View.VISIBLE);
			txv_ticket_date_time.setText(changes.get(position).getTicketDateTime());
		}
		else
			lin_ticket_date_time.setVisibility(View.GONE);
		
		// Take an entry with a ticket id but an empty description: the id block shows its value
		// and the description block is gone.
		if(!TextUtils.isEmpty(changes.get(position).getDescription()))
		{
			lin_description.setVisibility(View.VISIBLE);
			txv_description.setText(changes.get(position).getDescription());
		}
		else
			lin_description.setVisibility(View.GONE);
		
		if(!TextUtils.isEmpty(changes.get(position).getEmployeeName()))
		{
			lin_employee_name.setVisibility(View.VISIBLE);
			txv_employee_name.setText(changes.get(position).getEmployeeName());
		}
		else
			lin_employee_name.setVisibility(View.GONE);
		
		if(!TextUtils.isEmpty(changes.get(position).getEmployeeContactNo()))
		{
			lin_employee_contact_no.setVisibility(View.VISIBLE);
			txv_employee_contact_no.setText(changes.get(position).getEmployeeContactNo());
		}
		else
			lin_employee_contact_no.setVisibility(View.GONE);
		
		// This is the last field. After it, every container in the row has been set to visible or
		// gone for this entry.
		if(!TextUtils.isEmpty(changes.get(position).getCompanyService()))
		{
			lin_company_service.setVisibility(View.VISIBLE);
			txv_company_service.setText(changes.get(position).getCompanyService());
		}
		else
			lin_company_service.setVisibility(View.GONE);
		
		// The returned row may be the same object that the list passed in as convertView.
		return row;
	}

}
