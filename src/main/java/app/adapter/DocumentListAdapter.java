package app.adapter;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.elbelia.bean.TenderDocumentBean;
import com.elbelia.mobileapp.TenderDocumentList;
import com.elbelia.mobileapp.TenderResultDocumentList;

import java.util.ArrayList;

/**
 * Rows of a tender's documents, each showing its type and running number. A tap downloads the
 * document with DownloadManager into Downloads as "<tenderId>_<file name>"; the host screen
 * (TenderDocumentList or TenderResultDocumentList) asks for the storage permission first where
 * it is needed, and tells when a download is complete.
 */
public class DocumentListAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<TenderDocumentBean> documents;
    private String tenderId;

    public DocumentListAdapter(Activity activity, ArrayList<TenderDocumentBean> documents, String tenderId) {
        this.activity = activity;
        this.documents = documents;
        this.tenderId = tenderId;
    }

    @Override
    public int getCount() {
        return documents.size();
    }

    @Override
    public Object getItem(int pos) {
        return documents.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_1, parent, false);
        final TenderDocumentBean document = documents.get(pos);
        // The NIT keeps counter 0 and shows its type alone.
        final String title = document.getCounter() > 0 ? document.getTenderDocumentType() + " " + document.getCounter()
                : document.getTenderDocumentType();
        ((TextView) row.findViewById(android.R.id.text1)).setText(title);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasStoragePermission())
                    return;
                Uri uri = Uri.parse(document.getDocumentPath());
                DownloadManager.Request request = new DownloadManager.Request(uri)
                        .setTitle(title)
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, tenderId + "_" + uri.getLastPathSegment());
                ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
                Toast.makeText(activity, "Downloading " + title, Toast.LENGTH_SHORT).show();
            }
        });
        return row;
    }

    /**
     * Asks the host for the permission when it is missing, and then reports false.
     */
    private boolean hasStoragePermission() {
        if (activity instanceof TenderDocumentList) {
            TenderDocumentList host = (TenderDocumentList) activity;
            if (!host.hasStoragePermission())
                host.requestStoragePermission();
            return host.hasStoragePermission();
        }
        TenderResultDocumentList host = (TenderResultDocumentList) activity;
        if (!host.hasStoragePermission())
            host.requestStoragePermission();
        return host.hasStoragePermission();
    }
}
