/*
 * Formats a tender or a tender result as plain text and opens the system share chooser with it.
 * Both methods compose a notice with the id, the description, an optional deadline and value, and
 * a download line taken from string resources. The result version also turns placeholder dates and
 * costs into readable text, formats numbers through CurrencyFormatter and appends a details URL.
 */
package app.tender247.util;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.elbelia.bean.TenderBean;
import com.elbelia.bean.TenderResultBean;
import com.elbelia.mobileapp.R;

import java.math.BigDecimal;

public class ShareHelper {

    public void shareTender(Activity mContext, TenderBean tenderBean) {

        String sharetext = null;
        String subject = mContext.getString(R.string.app_name);

        sharetext = "Important Tender Notice:\n\nTender Id: " + tenderBean.getTenderId() + "\n\n";

        sharetext = sharetext + tenderBean.getRequirementWorkBrief();

        // The deadline, value and location lines each appear only when that field is non-empty.
        // The tender value is shared as stored, with no currency formatting.
        if (!TextUtils.isEmpty(tenderBean.getSubmissionEndDate()))
            sharetext = sharetext + "\n" + "Deadline: "
                    + tenderBean.getSubmissionEndDate();

        if (!TextUtils.isEmpty(tenderBean.getTenderEstimatedCost()))
            sharetext = sharetext + "\n" + "Value: "
                    + tenderBean.getTenderEstimatedCost();

        if (!TextUtils.isEmpty(tenderBean.getSiteLocation()))
            sharetext = sharetext + "\n" + "Location: "
                    + tenderBean.getSiteLocation();

        String appURL = mContext.getString(R.string.app_url);
        sharetext = sharetext + "\n\n" + "Download BidPortal Mobile App " + appURL
                + "\n to view Tender Notice for FREE or Visit www.BidPortal.example";

        final Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, sharetext);
        // createChooser shows the picker each time rather than letting a default app handle
        // ACTION_SEND.
        mContext.startActivity(Intent.createChooser(shareIntent, "Share In"));
    }

    public void shareTenderResult(Activity mContext, TenderResultBean tenderResultBean) {

        String sharetext = null;
        String subject = mContext.getString(R.string.app_name);

        sharetext = "Important Tender Result Notice:\n\nResult Id: "
                + tenderResultBean.getTenderId() + "\n\n";

        sharetext = sharetext + tenderResultBean.getBrifDescription();

        // An empty date and the value "01-01-1753" are both treated as no date and print "Not
        // Available".
        if (!TextUtils.isEmpty(tenderResultBean.getEndSubmissionDate()) &&
                !tenderResultBean.getEndSubmissionDate().equalsIgnoreCase("01-01-1753"))
            sharetext = sharetext + "\n" + "Deadline: "
                    + tenderResultBean.getEndSubmissionDate();
        else
            sharetext = sharetext + "\n" + "Deadline: "
                    + "Not Available";

        // Stays "Refer Document" when the cost parses to zero, for example "0.00", or when it is
        // null or empty.
        String cost = "Refer Document";
        String tenderEstimatedCost = tenderResultBean.getTenderEstimatedCost();
        try {
            // A null or non-numeric cost makes the constructor throw, and the catch below handles
            // it.
            BigDecimal tenderCost = new BigDecimal(tenderEstimatedCost);
            BigDecimal zero = new BigDecimal("0");

            // Amounts below the smallest threshold come back from formatCurrency unchanged, for
            // example "850" in INR.
            if (tenderCost.compareTo(zero) != 0)
                cost = CurrencyFormatter.getInstance().formatCurrency(tenderEstimatedCost, tenderResultBean.getCurrencyName());
        } catch (Exception e) {
            // not a number: share the raw value when there is one
            if (!TextUtils.isEmpty(tenderEstimatedCost)) {
                cost = tenderEstimatedCost;
            }
        }

        if (!TextUtils.isEmpty(cost))
            sharetext = sharetext + "\n" + "Value: " + cost;

        String appURL = mContext.getString(R.string.app_url);
        sharetext = sharetext + "\n\n" + "Download BidPortal Mobile App " + appURL
                + "\n to view Tender Notice for FREE or Visit www.BidPortal.example";

        // The security code is filled by TenderResultParser.parseTenderResultsWithSecurity;
        // parseTenderResults does not set it.
        sharetext += "\n\nURL: https://www.bidportal.example/GlobalTenderResultDetails/"
                + tenderResultBean.getTenderId() + "/" + tenderResultBean.getSecurityCode();

        final Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, sharetext);
        mContext.startActivity(Intent.createChooser(shareIntent, "Share In"));
    }
}
