/*
 * Shows a tender's details as a ListView of label and value lines, one per bean. Each row is
 * inflated afresh, and the label is greyed by an HTML font tag placed ahead of the value. Rows
 * whose label is exactly "Website" have their web URLs turned into tappable links.
 */
package app.adapter;

import android.app.Activity;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elbelia.bean.TenderDetailBean;
import com.elbelia.mobileapp.R;

import java.util.ArrayList;

public class TenderDetailAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<TenderDetailBean> details;
    private LayoutInflater inflater;

    public TenderDetailAdapter(Activity activity, ArrayList<TenderDetailBean> details) {
        this.activity = activity;
        this.details = details;
        inflater = (LayoutInflater) activity
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        return details.size();
    }

    @Override
    public Object getItem(int pos) {
        return details.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        // convertView is not used, so every call inflates a new row.
        View row = inflater.inflate(R.layout.tenderdetail_row, null);

        TextView detail =  row.findViewById(R.id.tender_detail);
        // Label and value are joined into HTML before parsing, so markup in either is interpreted;
        // for example, label "City" and value "X" renders a grey "City : " followed by "X".
        detail.setText(Html.fromHtml("<font color='#898989'>"+details.get(pos).getTenderDetLabel() +" : </font>"+details.get(pos).getTenderDetRec()));
		if (details.get(pos).getTenderDetLabel().equals("Website")) {
			Linkify.addLinks(detail, Linkify.WEB_URLS);
		}
        return row;

    }

}
