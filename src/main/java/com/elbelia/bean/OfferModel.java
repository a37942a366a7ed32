/*
 * Carries one offer's image URL and can cross a Bundle as a Parcelable; the Parcel constructor and
 * writeToParcel move the same single string.
 */
package com.elbelia.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One promotional offer; Parcelable so the offer dialog can keep it in its arguments.
 */
public class OfferModel implements Parcelable {
    private String imageUrl;

    /**
     * Reads must follow writeToParcel's order, so any field added later must be written and read
     * at the same position.
     */
    protected OfferModel(Parcel in) {
        imageUrl = in.readString();
    }

    public static final Creator<OfferModel> CREATOR = new Creator<OfferModel>() {
        @Override
        public OfferModel createFromParcel(Parcel in) {
            return new OfferModel(in);
        }

        @Override
        public OfferModel[] newArray(int size) {
            return new OfferModel[size];
        }
    };

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imageUrl);
    }
}
