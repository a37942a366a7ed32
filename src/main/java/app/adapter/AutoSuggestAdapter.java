/*
 * Feeds keyword suggestions to a list, one text row per keyword name. Each new row keeps a holder
 * with its text view in the view's tag. A reused row then skips the lookup and only its text is
 * replaced.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elbelia.bean.AutoSuggestKeywordBean;
import com.elbelia.mobileapp.R;

import java.util.ArrayList;

public class AutoSuggestAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	private Activity activity;
	private ArrayList<AutoSuggestKeywordBean> keywords;

	public AutoSuggestAdapter(Activity activity, ArrayList<AutoSuggestKeywordBean> keywords)
	{
		this.activity = activity;
		this.keywords = keywords;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() 
	{
		return keywords.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return keywords.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		AutoSuggestViewHolder autoSuggestHolder;
		// There is no row to reuse, so one is inflated, its text view is found once, and the
		// holder is kept in the tag for later calls.
		if (convertView == null)
		{
			autoSuggestHolder = new AutoSuggestViewHolder();
			convertView = inflater.inflate(R.layout.row_auto_suggest, null);

			autoSuggestHolder.keywordView = (TextView) convertView.findViewById(R.id.search_text);
			convertView.setTag(autoSuggestHolder);

		} 
		else
		{
			// A reused row was made by this adapter, so its tag is the holder stored when it was
			// inflated.
			autoSuggestHolder = (AutoSuggestViewHolder) convertView.getTag();
		}

		autoSuggestHolder.keywordView.setText(keywords.get(position).getKeywordName());
		
		return convertView;
	}

	/**
	 * Caches the keyword text view of one row so it is looked up only once per row.
	 */
	protected class AutoSuggestViewHolder
	{
		TextView keywordView;
	}

}
