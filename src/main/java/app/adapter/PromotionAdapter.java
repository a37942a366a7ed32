package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elbelia.mobileapp.R;

import java.util.ArrayList;

/*
 * PromotionAdapter class is used for setting banner text
 * 
 * */

public class PromotionAdapter extends RecyclerView.Adapter<PromotionAdapter.PromotionViewHolder>
{
	private LayoutInflater inflater;

	private ArrayList<String> captions;

	/**
	 * The captions list is held as passed. Changes to it show only after a notify call.
	 */
	public PromotionAdapter(Context context, ArrayList<String> captions)
	{
		this.captions=captions;

		inflater=LayoutInflater.from(context);
	}


	/*
	 * This function return number of items in the banner
	 * 
	 * @param None
	 * */
	@Override
	public int getItemCount()
	{
		return captions.size();
	}
	/*
	 * This function is bind view with view holder
	 * 
	 * @param None
	 * */
	@Override
	public void onBindViewHolder(PromotionViewHolder holder, int position)
	{
		holder.setCaption(captions.get(position));
	}
	/*
	 * This function is initialise view holder
	 * 
	 * @param None
	 * */
	@Override
	public PromotionViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{	
		// attachToRoot is false because RecyclerView attaches the row itself, while the parent
		// still supplies layout params.
		View itemView = inflater.inflate(R.layout.row_promotion, parent, false);
		
		PromotionViewHolder viewHolder = new PromotionViewHolder(itemView);
		return viewHolder;
	}
	
	/*
	 * Holds the caption view of a banner row
	 * 
	 * */
	protected class PromotionViewHolder extends RecyclerView.ViewHolder 
	{
		private TextView captionView;

		public PromotionViewHolder(View itemView) 
		{
			super(itemView);
			
			// This is null if row_promotion has no tv_caption, and setCaption checks for that.
			captionView=(TextView)itemView.findViewById(R.id.tv_caption);

		}
		
		/*
		 * 
		 * This function initialise banner text to view
		 * 
		 * @param caption
		 * */

		protected void setCaption(String caption) 
		{
			// Skipping a null view means a layout without tv_caption shows nothing instead of
			// throwing.
			if(captionView!=null)
				captionView.setText(caption);
		}

	}
}
