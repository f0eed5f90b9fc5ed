/*
 * Holds the display data for one app card: icons, accent colour, texts, package name, install
 * state and an optional list of installed apps. Instances are built with one of the two public
 * constructors, optionally given a progress figure through the chained setter, and sorted by where
 * their package sits in a fixed list. Equality and hashing depend only on the package name. The
 * object can be sent through an Android Parcel, where the app list is reduced to package names and
 * restored only as those names.
 */
package com.syvano.hypervpn.mobile.fragments.connectedview;

import android.content.pm.ApplicationInfo;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.TextUtils;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Data implements Parcelable, Comparable<Data> {
    /**
     * Fixed ordering source: each instance's sortOrder is this list's index of its package, from 0
     * to 4, or -1 when the package is absent.
     */
    private static final List<String> knownPackageNames = Arrays.asList(
            "mobi.bgn.launcher",
            "com.examplestudio.netoptimizer",
            "com.syvano.hypervpn",
            "com.martianmode.applock",
            "com.examplestudio.gamebooster3"
    );

    /**
     * Required by Parcelable to rebuild instances; it delegates to the protected Parcel
     * constructor.
     */
    public static final Creator<Data> CREATOR = new Creator<Data>() {
        @Override
        public Data createFromParcel(Parcel in) {
            return new Data(in);
        }

        @Override
        public Data[] newArray(int size) {
            return new Data[size];
        }
    };

    /**
     * initialized is set true by the full constructor and otherwise only round-trips through the
     * parcel and appears in toString.
     */
    private boolean initialized, installed, shouldUseNoApps;
    private String headlineText, buttonText, descriptionTextNoApps, subtitleText, packageName;
    private @DrawableRes int activeIconId, passiveIconId;
    private @ColorInt int accentColor;
    private SpannableString descriptionText;
    /**
     * Only the 15-argument constructor sets apps; packageNames is rebuilt from it at parcel-write
     * time and is not kept in step with it otherwise.
     */
    private List<ApplicationInfo> apps = null;
    private List<String> packageNames = null;
    private int sortOrder, appNameResId;
    private int[] imageIds;
    /**
     * Progress in whole percentage points; stays 0 unless setProgressUpside is called.
     */
    private int progressUpside = 0;
    private @ColorRes int accentColorResId;

    public Data(@DrawableRes int activeIconId,
                @DrawableRes int passiveIconId,
                @ColorInt int accentColor,
                @ColorRes int accentColorResId,
                @DrawableRes int[] imageIds,
                @StringRes int appNameResId,
                String headlineText,
                SpannableString descriptionText,
                String descriptionTextNoApps,
                String buttonText,
                String subtitleText,
                String packageName,
                boolean installed,
                boolean shouldUseNoApps) {
        // Delegates with apps set to null, so hasApps() is false for these instances.
        this(activeIconId, passiveIconId, accentColor, accentColorResId, imageIds,
                appNameResId, headlineText, descriptionText, descriptionTextNoApps,
                buttonText, subtitleText, packageName, installed, shouldUseNoApps,
                null);
    }

    /**
     * Builds a fresh list on each call, so a null apps list yields an empty list rather than null
     * for writeStringList.
     */
    private void populatePackageNames() {
        packageNames = new ArrayList<>();

        if (apps != null) {
            for (ApplicationInfo app : apps) {
                packageNames.add(app.packageName);
            }
        }
    }

    @Override
    public int compareTo(Data another) {
        // Both values lie between -1 and 4, so the subtraction cannot overflow; for example, the
        // launcher package (0) against the hypervpn package (2) gives -2, so the launcher comes
        // first, and unknown packages (-1) come before every known one.
        return sortOrder - another.sortOrder;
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
        if (this == obj)
            return true;

        if (!(obj instanceof Data))
            return false;

        Data other = (Data) obj;

        // Only packageName decides equality, so two cards with the same package are equal whatever
        // their texts or icons; two null package names also count as equal.
        return packageName != null ? packageName.equals(other.packageName) : other.packageName == null;
    }

    public List<ApplicationInfo> getApps() {
        return apps;
    }

    @Override
    public int hashCode() {
        // Matches equals: the same package gives the same hash, and a null package gives 0.
        return packageName != null ? packageName.hashCode() : 0;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getSubtitleText() {
        return subtitleText;
    }

    public SpannableString getDescriptionText() {
        // With shouldUseNoApps set, each call wraps the plain no-apps string in a new span-free
        // SpannableString; otherwise the stored styled text is returned as is.
        return shouldUseNoApps ? new SpannableString(descriptionTextNoApps) : descriptionText;
    }

    public String getHeadlineText() {
        return headlineText;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getProgressUpside() {
        return progressUpside;
    }

    public String getFormattedProgress() {
        // The points become a fraction before formatting, for example 25 becomes 0.25, which is
        // then passed to the shared format from PercentFormats with a "+ " prefix.
        return "+ " + PercentFormats.getPercentFormat().format(progressUpside / 100f);
    }

    public boolean hasApps() {
        // False both when no list was given and when the list is empty.
        return apps != null && apps.size() > 0;
    }

    public boolean isInstalled() {
        return installed;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public Data(@DrawableRes int activeIconId,
                @DrawableRes int passiveIconId,
                @ColorInt int accentColor,
                @ColorRes int accentColorResId,
                @DrawableRes int[] imageIds,
                @StringRes int appNameResId,
                String headlineText,
                SpannableString descriptionText,
                String descriptionTextNoApps,
                String buttonText,
                String subtitleText,
                String packageName,
                boolean installed,
                boolean shouldUseNoApps,
                List<ApplicationInfo> apps) {
        this.appNameResId = appNameResId;
        this.apps = apps;
        this.accentColor = accentColor;
        this.accentColorResId = accentColorResId;
        this.descriptionText = descriptionText;
        this.descriptionTextNoApps = descriptionTextNoApps;
        this.headlineText = headlineText;
        this.buttonText = buttonText;
        this.subtitleText = subtitleText;
        this.packageName = packageName;
        this.activeIconId = activeIconId;
        this.passiveIconId = passiveIconId;
        this.installed = installed;
        this.shouldUseNoApps = shouldUseNoApps;
        this.imageIds = imageIds;
        // Sorted by position in the known package list; unknown packages get -1
        this.sortOrder = knownPackageNames.indexOf(packageName);
        // Set only after every field is assigned, so a constructed instance always reports true.
        this.initialized = true;
    }

    /**
     * Returns this so the call can chain onto construction, as in new
     * Data(...).setProgressUpside(30).
     */
    public Data setProgressUpside(int progressUpside) {
        this.progressUpside = progressUpside;
        return this;
    }

    @Override
    public String toString() {
        return "Data{" +
                "packageName='" + packageName + '\'' +
                ", initialized=" + initialized +
                ", installed=" + installed +
                ", shouldUseNoApps=" + shouldUseNoApps +
                ", activeIconId=" + activeIconId +
                ", passiveIconId=" + passiveIconId +
                ", accentColor=" + accentColor +
                ", headlineText='" + headlineText + '\'' +
                ", buttonText='" + buttonText + '\'' +
                ", descriptionTextNoApps='" + descriptionTextNoApps + '\'' +
                ", descriptionText=" + descriptionText +
                ", apps=" + apps +
                ", appNameResId=" + appNameResId +
                ", imageIds=" + Arrays.toString(imageIds) +
                ", progressUpside=" + progressUpside +
                '}';
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans go out as one byte each; this write order must match the read order in the
        // Parcel constructor exactly.
        dest.writeByte((byte) (initialized ? 1 : 0));
        dest.writeByte((byte) (installed ? 1 : 0));
        dest.writeByte((byte) (shouldUseNoApps ? 1 : 0));
        dest.writeInt(activeIconId);
        dest.writeInt(passiveIconId);
        dest.writeInt(accentColor);
        dest.writeString(headlineText);
        dest.writeString(buttonText);
        dest.writeString(subtitleText);
        dest.writeString(packageName);
        dest.writeString(descriptionTextNoApps);
        // Refreshes packageNames from the current apps just before writing, because
        // ApplicationInfo objects themselves are not written, only their package names.
        populatePackageNames();
        dest.writeStringList(packageNames);
        dest.writeInt(appNameResId);
        dest.writeIntArray(imageIds);
        // Written through TextUtils so the spans of the styled text survive, paired with
        // CHAR_SEQUENCE_CREATOR on the read side.
        TextUtils.writeToParcel(descriptionText, dest, flags);
        dest.writeInt(progressUpside);
        // accentColorResId is written last, after progressUpside, and must be read in that
        // position.
        dest.writeInt(accentColorResId);
    }

    /**
     * Reads in the same order writeToParcel writes. apps stays null, so hasApps() is false and
     * getApps() returns null on the copy; sortOrder is recomputed from the package's index in
     * knownPackageNames.
     */
    protected Data(Parcel in) {
        initialized = in.readByte() != 0;
        installed = in.readByte() != 0;
        shouldUseNoApps = in.readByte() != 0;
        activeIconId = in.readInt();
        passiveIconId = in.readInt();
        accentColor = in.readInt();
        headlineText = in.readString();
        buttonText = in.readString();
        subtitleText = in.readString();
        packageName = in.readString();
        sortOrder = knownPackageNames.indexOf(packageName);
        descriptionTextNoApps = in.readString();
        // readStringList fills an existing list, so a list has to be created before the call.
        packageNames = new ArrayList<>();
        in.readStringList(packageNames);
        appNameResId = in.readInt();
        imageIds = in.createIntArray();
        // The char sequence read here is cast to SpannableString to restore the styled
        // description.
        descriptionText = (SpannableString) TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        progressUpside = in.readInt();
        accentColorResId = in.readInt();
    }
}
