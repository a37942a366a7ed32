/*
 * Binds tender beans to list rows showing a shortened brief, the cost, the deadline, the location,
 * the id and the tendering authority, with search words highlighted. The highlight terms are
 * rebuilt on each bind from the searched words, plus the stored highlight words when the user's
 * stored status is "1". highlightMatches then colours every case-insensitive match. When mode is
 * 1, a tap on a row or its view button opens registration and carries the highlight terms.
 * Otherwise a tap marks the tender viewed and opens its detail screen, and a row tap also queues a
 * background worker with the tender id.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.tender247.util.AppConstants;
import app.tender247.util.CurrencyFormatter;
import app.tender247.util.PrefsHelper;
import app.tender247.util.ShareHelper;

import com.elbelia.bean.TenderBean;
import com.elbelia.jobs.TenderActivityWorker;
import com.elbelia.mobileapp.R;
import com.elbelia.mobileapp.RegistrationActivity;
import com.elbelia.mobileapp.TenderDetailActivity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;

public class TenderListAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<TenderBean> tenders;
    private LayoutInflater inflater;
    /**
     * mode selects the tap behaviour: 1 opens registration, while any other value opens the detail
     * from the button but only mode 2 does so from a row. A listType of 2 hides the view button,
     * and a listType of 5 shows the cost unformatted with its currency.
     */
    private int mode = 1,listType;
    /**
     * Costs at or below this zero are shown as "Refer Document" instead of a formatted amount.
     */
    private BigDecimal minCost = new BigDecimal("0");
    private ShareHelper helper;

    /**
     * Replaces only the list reference; the caller must call notifyDataSetChanged for the rows to
     * redraw.
     */
    public void setTenders(ArrayList<TenderBean> tenderBeans) {
        this.tenders = tenderBeans;
    }

    /**
     * searchWords keeps the words given at construction, and highlightWords holds the per-bind
     * combination. The click listeners read highlightWords at tap time, so they get the value left
     * by the most recently bound row.
     */
    private String highlightWords, searchWords;

    public TenderListAdapter(Activity activity, int mode, ArrayList<TenderBean> tenders, int listType, String highlitedWord) {

        this.activity = activity;
        inflater = (LayoutInflater) activity
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        this.mode = mode;
        this.tenders = tenders;
        this.listType = listType;
        helper = new ShareHelper();
        highlightWords = highlitedWord;
        searchWords = highlitedWord;


    }

    /**
     * Passes the tender id as input data to a one-time TenderActivityWorker request; WorkManager
     * runs it in the background, so the tap does not wait for it.
     */
    private void enqueueWork(Context context, String tenderId) {


        Data data = new Data.Builder().putString(AppConstants.tenderIdKey, tenderId).build();


        OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(TenderActivityWorker.class).setInputData(data).build();
        WorkManager.getInstance(context).enqueue(myWorkRequest);
    }

    public CharSequence highlightMatches(String highlightedWord, String textToHighlight) {
        // Positions are found in a lowercased copy but spans are set on the original text, which
        // relies on both strings having the same length.
        String text = textToHighlight.toLowerCase(Locale.ENGLISH);
        // Splitting on single spaces yields empty keywords for repeated spaces, and the check
        // below skips them.
        String keywords[] = highlightedWord.split(" ");
        Spannable spannable = new SpannableString(textToHighlight);
        for (String keyword : keywords) {
            // an empty keyword would match at every position forever
            if (keyword.isEmpty())
                continue;
            int ofe = text.indexOf(keyword.toLowerCase(Locale.ENGLISH), 0);
            // ofe is Index Of Element
            while (ofe >= 0) {
                int ofs = ofe; // ofs is Index Of Start
                int ofn = ofs + keyword.length(); //ofn is Index Of Next
                // Clamping keeps the span inside the text; for example, keyword "work" in "Road
                // work" matches at 5 and gives span 5..9, within the length of 9.
                int rangeStart = Math.min(ofs, textToHighlight.length());
                int rangeEnd = Math.min(ofn, textToHighlight.length());


                spannable.setSpan(new BackgroundColorSpan(Color.parseColor("#f6f6f6")), rangeStart, rangeEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#fbb81d")), rangeStart, rangeEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The next search starts at the end of the previous match, so overlapping matches
                // are skipped; for example, "aa" in "aaa" highlights only 0..2.
                ofe = text.indexOf(keyword.toLowerCase(Locale.ENGLISH), ofn);
            }
        }
        return spannable;
    }

    @Override
    public int getCount() {
        return tenders.size();
    }

    @Override
    public Object getItem(int pos) {
        return tenders.get(pos);

    }

    @Override
    public long getItemId(int pos) {
        return pos;

    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        final View row;
        if (convertView == null) {

            row = inflater.inflate(R.layout.row_tender_list, null);
        } else {
            row = convertView;

        }

        final TextView briefList = (TextView) row.findViewById(R.id.tender_brief);
        TextView valueList = (TextView) row.findViewById(R.id.tender_value);
        TextView dateList = (TextView) row.findViewById(R.id.tender_date);
        TextView locationList = (TextView) row.findViewById(R.id.tender_location);
        TextView tenderIdList = (TextView) row.findViewById(R.id.tender_id);
        final ImageButton viewTenderList = (ImageButton) row.findViewById(R.id.tender_view);
        RelativeLayout rel = (RelativeLayout) row.findViewById(R.id.tender_list_layout);
        TextView tendering = (TextView) row.findViewById(R.id.tender_organization);

        if(listType == 2)
            viewTenderList.setVisibility(View.GONE);
        else
            viewTenderList.setVisibility(View.VISIBLE);

        // The viewed icon appears only when the flag equals "1", ignoring case; null, empty or any
        // other value shows the not-viewed icon.
        viewTenderList.setBackgroundResource(TextUtils.isEmpty(tenders.get(pos).getViewedTenderFlag()) || !tenders.get(pos).getViewedTenderFlag().equalsIgnoreCase("1") ? R.drawable.tender_not_viewed : R.drawable.tender_viewed);
        CharSequence highlightedText = null;

        String userStatus = PrefsHelper.getPref(row.getContext(),"userStatus");

        // highlightWords is built afresh from the searched words on each bind, so the stored terms
        // are added once, for this row and for the searchCategory extra sent on tap.
        highlightWords = searchWords;
        // For example, a search of "road" with a stored "bridge" gives "road bridge", and with no
        // search words the result is just "bridge".
        if(!TextUtils.isEmpty(userStatus) && userStatus.equalsIgnoreCase("1")){
            String wordHighlight = PrefsHelper.getPref(row.getContext(),"WordHighlight");
            if(!TextUtils.isEmpty(highlightWords) && !TextUtils.isEmpty(wordHighlight))
                highlightWords = highlightWords + " "+wordHighlight;
            else if (!TextUtils.isEmpty(wordHighlight))
                highlightWords = wordHighlight;
        }

        if(!TextUtils.isEmpty(highlightWords)){
            String search = highlightWords;
            // Briefs longer than 250 characters are cut to the first 250 plus "...", and the cut
            // is made on the raw string before HTML parsing. The brief must not be null.
            String text = tenders.get(pos).getRequirementWorkBrief().length() > 250 ?
                    tenders.get(pos).getRequirementWorkBrief().substring(0, 250) + "..." : tenders.get(pos).getRequirementWorkBrief();
            highlightedText = highlightMatches(search, Html.fromHtml(text).toString());

        }else
            highlightedText = tenders.get(pos).getRequirementWorkBrief().length() > 250 ?
                    tenders.get(pos).getRequirementWorkBrief().substring(0, 250) + "..." : tenders.get(pos).getRequirementWorkBrief();

        // When there are no highlight words, the brief is set as unparsed text without
        // Html.fromHtml.
        briefList.setText(highlightedText);

        if (!TextUtils.isEmpty(tenders.get(pos).getTenderEstimatedCost())) {

            valueList.setVisibility(View.VISIBLE);
            CharSequence value="";
            // listType 5 shows the currency name and the raw cost, with no formatting, zero check
            // or highlighting.
            if(listType == 5)
                value = tenders.get(pos).getCurrencyName() + " " + tenders.get(pos).getTenderEstimatedCost();
            else {
                String val = tenders.get(pos).getTenderEstimatedCost();

                // new BigDecimal throws NumberFormatException for a non-numeric cost, which is not
                // caught here; for example, "0" or "-5" both read "Refer Document".
                if (new BigDecimal(val).compareTo(minCost) <= 0)
                    value = ("Refer Document");
                else {
                    val = CurrencyFormatter.getInstance().formatCurrency(
                            tenders.get(pos).getTenderEstimatedCost(),
                            tenders.get(pos).getCurrencyName());
                    String highlightedValue=val;



                    if(!TextUtils.isEmpty(highlightWords)){
                        // Currency name and formatted amount are joined and parsed as HTML, so
                        // highlighting works on the text actually displayed.
                        highlightedValue = Html.fromHtml(tenders.get(pos).getCurrencyName() + " " + val).toString();
                        value=highlightMatches(highlightWords,highlightedValue);
                    }else
                        value = tenders.get(pos).getCurrencyName() + " " + val;
                }
            }
            valueList.setText(value);

        } else {
            valueList.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(tenders.get(pos).getSubmissionEndDate())) {

            dateList.setVisibility(View.VISIBLE);
            // The deadline value sits inside a font tag, so only the date is coloured #fbb81d.
            dateList.setText(Html.fromHtml("Deadline : <font color=\'#fbb81d\'>" + tenders.get(pos).getSubmissionEndDate() + "</font>"));
        } else {
            dateList.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(tenders.get(pos).getSiteLocation())) {
            locationList.setVisibility(View.VISIBLE);
            CharSequence value="";
            if(!TextUtils.isEmpty(highlightWords)){
                String highlightedValue = Html.fromHtml(tenders.get(pos).getSiteLocation()).toString();
                value=highlightMatches(highlightWords,highlightedValue);
            }
            else
                value = tenders.get(pos).getSiteLocation();

            locationList.setText(value);
        } else {
            locationList.setVisibility(View.GONE);
        }

        tenderIdList.setText("T247 ID " + tenders.get(pos).getTenderId());

        if (!TextUtils.isEmpty(tenders.get(pos).getOrganizationName())) {
            tendering.setVisibility(View.VISIBLE);
            tendering.setText("Tendering authority : " + tenders.get(pos).getOrganizationName());
        } else {
            tendering.setVisibility(View.GONE);
        }
        viewTenderList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In any mode other than 1, the tender is marked viewed on both the button and the
                // bean, then the bean is passed as a Serializable extra, so TenderBean must
                // implement Serializable or the cast throws.
                if (mode == 1) {
                    Intent intent = new Intent(activity, RegistrationActivity.class);
                    intent.putExtra("searchCategory", highlightWords);
                    intent.putExtra("isBeforeLogin",true);
                    activity.startActivity(intent);
                } else {

                    viewTenderList.setBackgroundResource(R.drawable.tender_viewed);
                    tenders.get(pos).setViewedTenderFlag("1");

                    activity.startActivity(new Intent(activity,
                            TenderDetailActivity.class).putExtra("tenderBean",
                            (Serializable) tenders.get(pos)));
                }

            }
        });
        rel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the button, a row tap opens the detail only in mode 2; in other modes it
                // only queues the worker.
                if (mode == 1) {
                    Intent intent = new Intent(activity, RegistrationActivity.class);
                    intent.putExtra("searchCategory", highlightWords);
                    intent.putExtra("isBeforeLogin",true);
                    activity.startActivity(intent);
                } else if (mode == 2) {

                    viewTenderList.setBackgroundResource(R.drawable.tender_viewed);
                    // Setting the flag on the bean keeps the viewed icon when this row is rebound
                    // after scrolling.
                    tenders.get(pos).setViewedTenderFlag("1");

                    activity.startActivity(new Intent(activity,
                            TenderDetailActivity.class).putExtra("tenderBean",
                            (Serializable) tenders.get(pos)));
                }
                // The worker is queued on every row tap in every mode, after the screen change has
                // been started. Any exception from enqueueing is printed and goes no further.
                try {
                    enqueueWork(v.getContext(), tenders.get(pos).getTenderId());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        return row;
    }

}
