package app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.tender247.util.CurrencyFormatter;

import com.elbelia.bean.TenderResultBean;
import com.elbelia.mobileapp.R;
import com.elbelia.mobileapp.RegistrationActivity;
import com.elbelia.mobileapp.TenderResultDetailActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Rows of tender results, laid out as the tender rows. The words of highlight are marked in the
 * brief and the location. In mode 1 (guest lists, and the empty list that clears a list) a tap
 * leads to registration, in mode 2 it opens the result's detail.
 */
public class TenderResultAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<TenderResultBean> results;
    private String highlight;
    private int mode;

    public TenderResultAdapter(Activity activity, ArrayList<TenderResultBean> results, String highlight, int mode) {
        this.activity = activity;
        this.results = results;
        this.highlight = highlight;
        this.mode = mode;
    }

    /**
     * Doesn't notify the list, so call notifyDataSetChanged after replacing the rows.
     */
    public void setItems(ArrayList<TenderResultBean> results) {
        this.results = results;
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public Object getItem(int pos) {
        return results.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(R.layout.row_tender_list, parent, false);
        final TenderResultBean result = results.get(pos);
        String brief = Html.fromHtml(result.getBrifDescription()).toString();
        ((TextView) row.findViewById(R.id.tender_brief)).setText(highlight(brief.length() > 250 ? brief.substring(0, 250) + "..." : brief));

        // As on the tender rows: no cost hides the value, a cost of zero or less reads "Refer Document".
        String cost = result.getTenderEstimatedCost();
        TextView value = (TextView) row.findViewById(R.id.tender_value);
        value.setVisibility(TextUtils.isEmpty(cost) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(cost))
            value.setText(new BigDecimal(cost).signum() <= 0 ? "Refer Document" : result.getCurrencyName() + " "
                    + CurrencyFormatter.getInstance().formatCurrency(cost, result.getCurrencyName()));

        ((TextView) row.findViewById(R.id.tender_date)).setText(Html.fromHtml("Deadline : <font color='#fbb81d'>" + result.getEndSubmissionDate() + "</font>"));
        TextView location = (TextView) row.findViewById(R.id.tender_location);
        location.setVisibility(TextUtils.isEmpty(result.getSiteLocation()) ? View.GONE : View.VISIBLE);
        location.setText(highlight(Html.fromHtml(result.getSiteLocation()).toString()));
        ((TextView) row.findViewById(R.id.tender_id)).setText("Result ID " + result.getTenderId());
        // Results have no tendering authority and no viewed mark.
        row.findViewById(R.id.tender_organization).setVisibility(View.GONE);
        row.findViewById(R.id.tender_view).setVisibility(View.GONE);

        row.findViewById(R.id.tender_list_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode == 2)
                    activity.startActivity(new Intent(activity, TenderResultDetailActivity.class).putExtra("tenderResultBean", result));
                else
                    activity.startActivity(new Intent(activity, RegistrationActivity.class)
                            .putExtra("searchCategory", highlight).putExtra("isBeforeLogin", true));
            }
        });
        return row;
    }

    /**
     * Colours every case-insensitive match of each space-separated word of highlight.
     */
    private CharSequence highlight(String text) {
        Spannable spannable = new SpannableString(text);
        if (TextUtils.isEmpty(highlight))
            return spannable;
        String lower = text.toLowerCase(Locale.ENGLISH);
        for (String word : highlight.toLowerCase(Locale.ENGLISH).split(" ")) {
            for (int at = word.isEmpty() ? -1 : lower.indexOf(word); at >= 0; at = lower.indexOf(word, at + word.length()))
                spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#fbb81d")), Math.min(at, text.length()),
                        Math.min(at + word.length(), text.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }
}
