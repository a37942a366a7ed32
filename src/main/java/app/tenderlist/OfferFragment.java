/*
 * Shows a promotional offer as a dialog: a full-width image with a close button. Callers build it
 * through Companion.newInstance, which puts the offer into the arguments. onCreate takes the offer
 * from saved state when there is one and from the arguments otherwise. onViewCreated then loads
 * the offer's image URL with Glide. onStart sizes the dialog window and clears its background.
 */
package app.tenderlist;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import com.elbelia.bean.OfferModel;

import java.util.LinkedHashMap;
import java.util.Map;

import app.tender247.util.AppConstants;

public final class OfferFragment extends DialogFragment {

    /**
     * Holds the factory, so callers write OfferFragment.Companion.newInstance(offer) instead of
     * setting arguments themselves.
     */
    public static final Companion Companion = new Companion();

    /**
     * Set only in onCreate and read by onViewCreated and onSaveInstanceState. It stays null when
     * the arguments lack the offer key.
     */
    private OfferModel offer;
    /**
     * Emptied by clearCachedViews each time the view is destroyed.
     */
    public Map<Integer, View> cachedViews = new LinkedHashMap();

    public OfferFragment() {
    }

    /**
     * Target of the close button's click listener set in onViewCreated.
     */
    private static final void onCloseClicked(OfferFragment fragment, View view) {
        fragment.dismiss();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearCachedViews();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Saves the offer under the same key that onCreate reads back when its bundle is non-null, so
        // the offer is restored from saved state instead of from the arguments.
        bundle.putParcelable(AppConstants.promotionsOfferKey, offer);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // The window is full width and only as tall as its content.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
        Dialog dialog2 = getDialog();
        if (dialog2 != null) {
            Window window2 = dialog2.getWindow();
            if (window2 != null) {
                // A transparent window lets only the layout's own background show.
                window2.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        ImageView imgClose = (ImageView) view.findViewById(com.elbelia.mobileapp.R.id.imgClose);
        ImageView imgPromotion = (ImageView) view.findViewById(com.elbelia.mobileapp.R.id.imgPromotion);
        OfferModel offerModel = this.offer;
        // If there is no offer or no image URL, no load starts and imgPromotion keeps whatever the
        // layout gives it.
        if (offerModel != null) {
            String imageUrl = offerModel.getImageUrl();
            if (imageUrl != null) {
                // Glide.with(this) ties the request to this fragment's lifecycle. The image is
                // center-cropped and fades in.
                Glide.with(this).load(imageUrl).centerCrop().transition(DrawableTransitionOptions.withCrossFade()).into(imgPromotion);
            }
        }
        imgClose.setOnClickListener(clicked -> onCloseClicked(this, clicked));
    }

    public void clearCachedViews() {
        this.cachedViews.clear();
    }

    @Override
    public void onCreate(Bundle bundle) {
        OfferModel offerModel;
        super.onCreate(bundle);
        // A null bundle means a fresh creation, so the offer must come from the arguments.
        if (bundle == null) {
            Bundle args = getArguments();
            boolean hasOffer = false;
            if (args != null && args.containsKey(AppConstants.promotionsOfferKey)) {
                hasOffer = true;
            }
            // Without the key, onCreate returns early and offer stays null.
            if (!hasOffer) {
                return;
            }
            Bundle arguments = getArguments();
            if (arguments == null) {
                offerModel = null;
            } else {
                offerModel = (OfferModel) arguments.getParcelable(AppConstants.promotionsOfferKey);
            }
        } else {
            // A recreated fragment reads the offer that onSaveInstanceState stored under the same
            // key.
            offerModel = (OfferModel) bundle.getParcelable(AppConstants.promotionsOfferKey);
        }
        this.offer = offerModel;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(com.elbelia.mobileapp.R.layout.fragment_promotional_dialog, viewGroup, false);
    }

    public static final class Companion {
        private Companion() {
        }

        public final OfferFragment newInstance(OfferModel offerModel) {
            Bundle bundle = new Bundle();
            // A null offerModel still stores the key, so onCreate finds it and reads null.
            bundle.putParcelable(AppConstants.promotionsOfferKey, offerModel);
            OfferFragment offerFragment = new OfferFragment();
            offerFragment.setArguments(bundle);
            return offerFragment;
        }
    }
}
