/*
 * Lists saved queries inside a dialog. Each row shows the query text rendered from HTML and a
 * "view more" button. Tapping the text hands the chosen query to the host activity and closes the
 * dialog. Tapping the button opens a screen with the full query. Both listeners read the row's
 * position from a view tag set in getView, so they stay correct when rows are reused.
 */
package app.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.elbelia.bean.UserQueryDetail.QueryCountDetailMap;
import com.elbelia.mobileapp.CategoryEditDialog.CategorySelectListener;
import com.elbelia.mobileapp.FullCategoryDisplay;
import com.elbelia.mobileapp.R;

import app.tender247.util.AppConstants;
import app.tender247.util.PrefsHelper;

import java.util.ArrayList;

public class QueryCategoryAdapter extends BaseAdapter 
{
	private LayoutInflater inflater;
	private Activity activity;
	private ArrayList<QueryCountDetailMap> queries;
	private String userStatus;
	private Dialog dialog;

	/**
	 * The activity must implement CategorySelectListener, because the text click casts it to that
	 * type. The dialog passed here is the one dismissed after a pick.
	 */
	public QueryCategoryAdapter(Activity activity, ArrayList<QueryCountDetailMap> queries, Dialog dialog)
	{
		this.queries = queries;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		userStatus = PrefsHelper.getPref(activity, "userStatus");
		this.activity = activity;
		this.dialog = dialog; 
	}

	@Override
	public int getCount() 
	{
		return queries.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return queries.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final View view;
		if (convertView == null)
		{
			view = inflater.inflate(R.layout.item_category, null);
		}
		else
		{
			view = convertView;
		}
		
		final TextView text = (TextView) view.findViewById(R.id.expandedListItem);
		// Html.fromHtml turns the stored markup into styled text. Adding " " turns it into a plain
		// string, so only the text with a trailing space is shown and the styling is lost.
		text.setText(Html.fromHtml(queries.get(position).getDisplayQuery()) + " ");
		
		Button viewMore = (Button) view.findViewById(R.id.btn_view_more);
		// The tag is overwritten on each bind, so the button's click always reads the position of
		// the query the row currently shows.
		viewMore.setTag(position);
		
		// Line count is only known after layout, so check it once the text is drawn
		text.post(new Runnable() 
		{		    
			@Override
			public void run() 
			{
				// Seven or more drawn lines count as a long query, and the button then lets the
				// user open the full text. A shorter one hides it, also in a reused row.
				if(text.getLineCount() >= 7)
				{
					if(viewMore !=null)
					{
						viewMore.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					viewMore.setVisibility(View.GONE);
				}
			}
		});
		
		text.setTag(position);
		text.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// The position comes from the tag, not from the getView argument, so a reused row
				// reports the query it currently shows.
				int position = (Integer) text.getTag();
				((CategorySelectListener)activity).onCategorySelected(queries.get(position));
				
				// The pick is delivered before the dialog is dismissed, so the listener runs while
				// the dialog is still showing.
				dialog.dismiss();
			}
		});
		
		viewMore.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{ 
				int position = (Integer)v.getTag();
				Intent intent = new Intent(activity, FullCategoryDisplay.class);
				// The raw display query, markup included, is passed under the category key for the
				// full view to render.
				String displayQuery = new String(queries.get(position).getDisplayQuery());
				intent.putExtra(AppConstants.categoryKey, displayQuery);
				activity.startActivity(intent);  
			}
		});
		
		return view;
	}
			

}
