/*
 * Carries an id and a shown value between activities. writeToParcel writes both strings, and
 * CREATOR rebuilds the item through the protected constructor, which reads them back in the same
 * order.
 */
package com.raltalix.digivents.domain.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An item of a choice list (id and shown value), passed between activities.
 */
public class ListItem implements Parcelable {

    private String id;
    private String value;

    public ListItem() {
    }

    protected ListItem(Parcel in) {
        // This order must match writeToParcel; swapping the two reads would swap id and value.
        id = in.readString();
        value = in.readString();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public int describeContents() {
        // 0 because the item holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(value);
    }

    public static final Creator<ListItem> CREATOR = new Creator<ListItem>() {
        @Override
        public ListItem createFromParcel(Parcel in) {
            return new ListItem(in);
        }

        @Override
        public ListItem[] newArray(int size) {
            return new ListItem[size];
        }
    };
}
