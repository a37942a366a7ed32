/*
 * Supplies a RecyclerView with three fixed drawable images, in the order the constructor adds
 * them. onCreateViewHolder inflates a row and wraps it in a holder. onBindViewHolder passes the
 * drawable id for the position to the holder, and the holder has Glide load it into the row's
 * image view.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.elbelia.mobileapp.R;

import java.util.ArrayList;

public final class OtpImageAdapter extends RecyclerView.Adapter<OtpImageAdapter.OtpImageViewHolder> {
    private final Context context;
    private final ArrayList<Integer> imageIds;
    private final LayoutInflater inflater;

    public OtpImageAdapter(Context context) {
        this.context = context;
        // The list is built here and never changed afterwards, so getItemCount always returns
        // three.
        this.imageIds = new ArrayList<>();
        this.inflater = LayoutInflater.from(context);
        this.imageIds.add(Integer.valueOf(R.drawable.mobile_otp_img1));
        this.imageIds.add(Integer.valueOf(R.drawable.mobile_otp_img2));
        this.imageIds.add(Integer.valueOf(R.drawable.mobile_otp_img3));
    }

    @Override
    public int getItemCount() {
        return this.imageIds.size();
    }

    @Override
    public void onBindViewHolder(OtpImageViewHolder otpImageViewHolder, int i) {
        otpImageViewHolder.bindImage(this.imageIds.get(i).intValue());
    }

    @Override
    public OtpImageViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Passing the parent with attachToRoot set to false gives the row its layout parameters
        // and leaves attaching it to the RecyclerView.
        View inflate = this.inflater.inflate(R.layout.row_mobile_otp_img, viewGroup, false);
        return new OtpImageViewHolder(inflate);
    }

    public final class OtpImageViewHolder extends RecyclerView.ViewHolder {
        private final View rootView;

        public OtpImageViewHolder(View view) {
            super(view);
            this.rootView = view;
        }

        public final void bindImage(int i) {
            // The image view is looked up on each bind rather than cached in the holder.
            ImageView imageView = (ImageView) this.rootView.findViewById(R.id.imageview);
            // Glide.with(imageView) ties the load to the view. A later load into the same view
            // replaces the earlier request.
            Glide.with(imageView).load(Integer.valueOf(i)).into(imageView);
        }
    }
}
