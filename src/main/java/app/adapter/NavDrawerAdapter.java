/*
 * Builds the drawer menu rows for a signed-in user, pairing each title with an icon chosen by row
 * position. The user status is read once from preferences in the constructor. A value of "1"
 * selects an icon layout for seven positions. Any other value, or no value, selects a layout for
 * four positions, where the first row's icon depends on its title.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbelia.mobileapp.R;

import java.util.ArrayList;

import app.tender247.util.PrefsHelper;

public class NavDrawerAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	
	private ArrayList<String> items;
	
	/**
	 * Read only at construction, so a status change needs a new adapter to take effect.
	 */
	String userStatus;
		
	public NavDrawerAdapter(Activity context, ArrayList<String> items)
	{
		this.items = items;
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		userStatus = PrefsHelper.getPref(context, "userStatus");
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
			view = inflater.inflate(R.layout.row_nav_drawer_login, null);
		}
		else
		{
			view = convertView;
		}
		
		TextView title = (TextView)view.findViewById(R.id.row_title);
		// A trailing space is added to every title.
		title.setText(items.get(position)+" ");
		
		View image = (ImageView)view.findViewById(R.id.row_image);
		
		// TextUtils.isEmpty guards against null before equals is called. With status "1",
		// positions 0 and 1 share the change-password icon, 2 to 4 get the subscription icon, 5
		// the contact icon and 6 the logout icon.
		if(!TextUtils.isEmpty(userStatus) && (userStatus.equals("1")))
		{
			if(position==0)
				image.setBackgroundResource(R.drawable.drawer_change_password);

			if(position==1)
			{
				image.setBackgroundResource(R.drawable.drawer_change_password);
			}

			else if(position==2 || position==3 || position==4)
				image.setBackgroundResource(R.drawable.subscription_details);

			else if(position==5)
				image.setBackgroundResource(R.drawable.drawer_contact_us);

			else if(position==6)
				image.setBackgroundResource(R.drawable.drawer_logout);

		}
		else 
		{


			// For other users, row 0 shows the subscription-details icon when its title is
			// "Subscription Details" in any letter case, and otherwise the subscribe icon. For
			// example, the title "subscription details" still picks the details icon.
			if(position==0)
			{
				if(items.get(position).equalsIgnoreCase("Subscription Details"))
				{
					image.setBackgroundResource(R.drawable.subscription_details);
				}
				else
				{
					image.setBackgroundResource(R.drawable.drawer_subscribe);
				}
			}


			// In this branch, rows past position 3 get no icon from this method.
			if(position==1)
				image.setBackgroundResource(R.drawable.drawer_change_password);

			else if(position==2)
				image.setBackgroundResource(R.drawable.drawer_contact_us);

			else if (position==3)
				image.setBackgroundResource(R.drawable.drawer_logout);
		}
		return view;
	}
}
