/*
 * Builds the drawer menu rows for a user who is not signed in. Each row has a title and an icon
 * chosen by position: register, subscribe, login and contact in rows 0 to 3. It uses the same row
 * layout as the signed-in drawer adapter.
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

import com.elbelia.mobileapp.R;

import java.util.ArrayList;

public class NavDrawerLoginAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	
	private ArrayList<String> items;
		
	public NavDrawerLoginAdapter(Activity context, ArrayList<String> items)
	{
		this.items = items;
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		// Every title gets a trailing space, so the second setText for row 0 below writes the same
		// text again.
		title.setText(items.get(position)+" ");
				
		ImageView image = (ImageView)view.findViewById(R.id.row_image);
		
		// Icons depend on position alone, so the items list must follow this order. Rows beyond
		// position 3 get no icon from this method.
		if(position==0)
			image.setBackgroundResource(R.drawable.drawer_register);
		
		else if(position==1)
			image.setBackgroundResource(R.drawable.drawer_subscribe);
		
		else if(position==2)
			image.setBackgroundResource(R.drawable.drawer_login);
		
		else if(position==3)
			image.setBackgroundResource(R.drawable.drawer_contact_us);
		
		if(position==0)
			title.setText(items.get(position)+" ");
		
		return view;
	}
}
