package dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.RadioGroup;

import app.tender247.util.PrefsHelper;

import com.elbelia.mobileapp.HomeScreenWithLoginNew;
import com.elbelia.mobileapp.R;
import com.elbelia.mobileapp.TenderListWithoutLoginNew;

/**
 * Lets the user pick the order of the lists. The choice is saved as "sort_order" (sent as
 * SortBy/SORTBY: 1 publish date, 2 deadline, 3 value) and "sort_type" (sent as SortType/SORTTYPE:
 * 1 ascending, 2 descending), the values each button of the layout holds as its tag. Then the
 * host's visible list is reloaded. mode is 1 on the logged-in home and 2 on the guest lists; only
 * the two current hosts reload, the older ones read the order on their next load.
 */
public class SortDialog extends Dialog {

    public SortDialog(final Context host, int mode) {
        super(host);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_sort);
        final RadioGroup sortBy = (RadioGroup) findViewById(R.id.sort_by_group);
        final RadioGroup sortType = (RadioGroup) findViewById(R.id.sort_type_group);
        // Without saved values the defaults that login saves are shown.
        check(sortBy, PrefsHelper.getPref(host, "sort_order"), "1");
        check(sortType, PrefsHelper.getPref(host, "sort_type"), "2");
        findViewById(R.id.sort_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefsHelper.savePref(host, "sort_order", (String) findViewById(sortBy.getCheckedRadioButtonId()).getTag());
                PrefsHelper.savePref(host, "sort_type", (String) findViewById(sortType.getCheckedRadioButtonId()).getTag());
                dismiss();
                if (host instanceof HomeScreenWithLoginNew)
                    ((HomeScreenWithLoginNew) host).refreshCurrentTab();
                else if (host instanceof TenderListWithoutLoginNew)
                    ((TenderListWithoutLoginNew) host).refreshSelectedTab();
            }
        });
    }

    private static void check(RadioGroup group, String value, String defaultValue) {
        group.check(group.findViewWithTag(TextUtils.isEmpty(value) ? defaultValue : value).getId());
    }
}
