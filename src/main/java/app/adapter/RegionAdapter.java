/*
 * Shows region codes as readable names: code "1" shows India and code "2" shows Global. A row is
 * inflated once and then reused, and the code string at each position is compared on every bind.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elbelia.mobileapp.R;

import java.util.ArrayList;

import app.tender247.util.PrefsHelper;

public class RegionAdapter extends BaseAdapter
{

	private LayoutInflater inflater;
	private ArrayList<String> regionCodes;
	
	String userStatus;

	public RegionAdapter(Activity activity, ArrayList<String> regionCodes) 
    {
		this.regionCodes = regionCodes;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        userStatus = PrefsHelper.getPref(activity, "userStatus");
    }
	
    
    @Override
    public int getCount()
    {
        return regionCodes.size();
    }
 
    @Override
    public Object getItem(int position)
    {
        // Returns the raw code, not the displayed name, so click handlers receive "1" or "2".
        return regionCodes.get(position);
    }
 
    @Override
    public long getItemId(int position)
    {
        return position;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            // Passing null as the parent inflates the row without layout parameters from the list.
            convertView = inflater.inflate(R.layout.list_item, null);
        }

        TextView region = (TextView) convertView.findViewById(R.id.expandedListItem);
       
        
        // equals is called on the list element, so the list must hold no null codes. Codes other
        // than "1" and "2" get no text from this call.
        if(regionCodes.get(position).equals("1"))
        {
        	region.setText("India");
        }
        else if(regionCodes.get(position).equals("2"))
        {
        	region.setText("Global");
        }

        return convertView;
    }
}
