/*
 * Describes one cross-promoted app card: icons, accent color, texts, package name, base URL, image
 * ids, installed apps, and install and no-apps flags. Instances come either from the public
 * constructor or from a Parcel, and the two parcel methods must keep the same field order.
 * Equality and hashing use only the package name, while sorting uses orderInList.
 */
package com.syvano.hypervpn.mobile.crosspromotion;

import android.content.pm.ApplicationInfo;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.TextUtils;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Data implements Parcelable, Comparable<Data> {
    /**
     * Set to true by the public constructor; the parcel constructor restores whatever value was
     * written.
     */
    private boolean initialized;
    private boolean installed;
    private boolean shouldUseNoApps;

    private int activeIconId;
    private int passiveIconId;

    @ColorInt
    private int accentColor;
    @ColorRes
    private int accentColorId;

    private String headlineText;
    private String buttonText;
    private String packageName;
    private String descriptionTextNoApps;
    private String crossPromotionBaseUrl;

    private SpannableString descriptionText;

    /**
     * Full app info is kept only in memory; when parcelled, it is reduced to package names in
     * temporaryPackageNames.
     */
    private List<ApplicationInfo> apps = null;
    private List<String> temporaryPackageNames = null;

    @StringRes
    private int appNameResId;

    private int[] imageIds;

    private int progressUpside = 0;

    /**
     * Sort key for compareTo. Neither constructor sets it and it is not parcelled, so an
     * unparcelled instance holds 0.
     */
    private int orderInList;

    public Data(@DrawableRes int activeIconId, @DrawableRes int passiveIconId,
                @ColorInt int accentColor, @ColorRes int accentColorRes, @DrawableRes int[] imageIds,
                @StringRes int appName, String headlineText, SpannableString descriptionText, String descriptionTextNoApps,
                String buttonText, String packageName, String crossPromotionBaseUrl,
                boolean installed, boolean shouldUseNoApps, List<ApplicationInfo> installedApps) {
        appNameResId = appName;
        apps = installedApps;

        this.accentColor = accentColor;
        accentColorId = accentColorRes;
        this.descriptionText = descriptionText;
        this.descriptionTextNoApps = descriptionTextNoApps;
        this.headlineText = headlineText;
        this.buttonText = buttonText;
        this.packageName = packageName;
        this.crossPromotionBaseUrl = crossPromotionBaseUrl;

        this.activeIconId = activeIconId;
        this.passiveIconId = passiveIconId;

        this.installed = installed;
        this.shouldUseNoApps = shouldUseNoApps;

        this.imageIds = imageIds;

        initialized = true;
    }

    /**
     * Rebuilds the name list from apps on every call, so it reflects the current list; null apps
     * gives an empty list, which is written as empty rather than null.
     */
    private void collectPackageNames() {
        temporaryPackageNames = new ArrayList<>();
        if (apps != null)
            for (ApplicationInfo appInfo : apps)
                temporaryPackageNames.add(appInfo.packageName);
    }

    @Override
    public int compareTo(@NonNull Data data) {
        // Sorts ascending by orderInList: 2 against 5 returns -3, so the first sorts earlier.
        return orderInList - data.orderInList;
    }

    public int getAccentColor() {
        return accentColor;
    }

    public int getActiveIconId() {
        return activeIconId;
    }

    public int getAppNameResId() {
        return appNameResId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof Data)) {
            return false;
        }

        Data data = (Data) obj;
        // Two instances with null package names are equal, which matches hashCode's 0 for null;
        // all other fields are ignored.
        return data.packageName != null ?
                data.packageName.equals(packageName) : packageName == null;
    }

    public String getCrossPromotionBaseUrl() {
        return crossPromotionBaseUrl;
    }

    @Override
    public int hashCode() {
        return packageName != null ? packageName.hashCode() : 0;
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public String toString() {
        return "Data{" +
                "initialized=" + initialized +
                ", installed=" + installed +
                ", shouldUseNoApps=" + shouldUseNoApps +
                ", activeIconId=" + activeIconId +
                ", passiveIconId=" + passiveIconId +
                ", accentColor=" + accentColor +
                ", accentColorId=" + accentColorId +
                ", headlineText='" + headlineText + '\'' +
                ", buttonText='" + buttonText + '\'' +
                ", packageName='" + packageName + '\'' +
                ", descriptionTextNoApps='" + descriptionTextNoApps + '\'' +
                ", crossPromotionBaseUrl='" + crossPromotionBaseUrl + '\'' +
                ", descriptionText=" + descriptionText +
                ", apps=" + apps +
                ", temporaryPackageNames=" + temporaryPackageNames +
                ", appNameResId=" + appNameResId +
                ", imageIds=" + Arrays.toString(imageIds) +
                ", progressUpside=" + progressUpside +
                ", orderInList=" + orderInList +
                '}';
    }

    public static final Parcelable.Creator<Data> CREATOR = new Parcelable.Creator<Data>() {
        @NonNull
        public Data createFromParcel(@NonNull Parcel parcel) {
            return new Data(parcel);
        }

        @NonNull
        public Data[] newArray(int size) {
            return new Data[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so this returns 0.
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Booleans are written as bytes, 1 for true; the parcel constructor reads any non-zero
        // byte as true.
        dest.writeByte(initialized ? (byte) 1 : (byte) 0);
        dest.writeByte(installed ? (byte) 1 : (byte) 0);
        dest.writeByte(shouldUseNoApps ? (byte) 1 : (byte) 0);

        dest.writeInt(activeIconId);
        dest.writeInt(passiveIconId);
        dest.writeInt(accentColor);

        dest.writeString(headlineText);
        dest.writeString(buttonText);
        dest.writeString(packageName);
        dest.writeString(crossPromotionBaseUrl);
        dest.writeString(descriptionTextNoApps);

        //Only the package names of the apps are written
        collectPackageNames();
        // The list was just rebuilt, so it is never null here; the reading side gets the package
        // names back, but apps stays null after unparcelling.
        dest.writeStringList(temporaryPackageNames);

        dest.writeInt(appNameResId);

        dest.writeIntArray(imageIds);

        // TextUtils writes the text together with its parcelable spans.
        TextUtils.writeToParcel(descriptionText, dest, flags);

        dest.writeInt(progressUpside);

        // accentColorId is written last, after progressUpside, even though accentColor is written
        // near the top; the reader must follow this exact order.
        dest.writeInt(accentColorId);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; any change on one side must
     * be mirrored on the other.
     */
    protected Data(@NonNull Parcel in) {
        initialized = in.readByte() != 0;
        installed = in.readByte() != 0;
        shouldUseNoApps = in.readByte() != 0;

        activeIconId = in.readInt();
        passiveIconId = in.readInt();
        accentColor = in.readInt();

        headlineText = in.readString();
        buttonText = in.readString();
        packageName = in.readString();
        crossPromotionBaseUrl = in.readString();
        descriptionTextNoApps = in.readString();

        // The list must exist before readStringList fills it in place.
        temporaryPackageNames = new ArrayList<>();
        in.readStringList(temporaryPackageNames);

        appNameResId = in.readInt();

        imageIds = in.createIntArray();

        // The creator returns a CharSequence, which is cast back to SpannableString to fit the
        // field.
        descriptionText = (SpannableString) TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);

        progressUpside = in.readInt();

        accentColorId = in.readInt();
    }
}
