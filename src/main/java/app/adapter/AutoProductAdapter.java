/*
 * Shows a list of product entries, one row each with the entry's name and a close icon. Tapping
 * the icon removes that entry from the backing list and redraws. The adapter keeps the caller's
 * list by reference, so removals also show in the list the caller holds. setItems swaps in another
 * list without redrawing.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbelia.bean.AutoProductSubBean;
import com.elbelia.mobileapp.R;

import java.util.ArrayList;

public class AutoProductAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	
	private Activity activity;
	private ArrayList<AutoProductSubBean> items;
		
	public AutoProductAdapter(Activity context, ArrayList<AutoProductSubBean> items)
	{
		this.activity = context;
		this.items = items;
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Only replaces the reference. The caller must call notifyDataSetChanged for the rows to show
	 * the new entries.
	 */
	public void setItems(ArrayList<AutoProductSubBean> mItems) 
	{
		this.items = mItems;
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
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view;
		
		if(convertView==null)
		{
			// A row is inflated once and then reused. The title and the click listener are set
			// again on every call, so a recycled row never keeps the old entry.
			view = inflater.inflate(R.layout.row_filter_auto_category, null);
		}
		else
		{
			view = convertView;
		}
		
		TextView title = (TextView)view.findViewById(R.id.title);
		title.setText(items.get(position).getName());
				
		ImageView image = (ImageView)view.findViewById(R.id.close);
		image.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) 
			{
				
				// The listener captures the row's position when the row is bound. The refresh that
				// follows rebinds every visible row, so each listener gets its current position
				// again.
				items.remove(position);
				notifyDataSetChanged();
				
			}
		});
		
		return view;
	}
}
