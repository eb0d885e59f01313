/*
 * Holds one catalog entry in final fields set at construction, returns them through the
 * CatalogEntry getters, and can be passed between Android components as a Parcelable. The publish
 * date is kept both as the raw string and as a Date parsed from it, and that parse runs in both
 * constructors rather than being parcelled. Several getters return fixed values (no download date,
 * not on disk, no organization tag, not ready for presentation) instead of stored state.
 * writeToParcel and the Parcel constructor must handle the fields in exactly the same order.
 */
package fi.selbenix.maggio.library.ui;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import fi.selbenix.common.DateFormatProvider;
import fi.selbenix.common.IntSize;
import fi.selbenix.editions.internal.catalog.CatalogEntry;

import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

public class CatalogEntryTestImpl implements Parcelable, CatalogEntry {

    /**
     * Not passed in; derived from mPublishDateString by DateFormatProvider once all other fields
     * are set.
     */
    public final Date mPublishDate;
    public final String mPublishDateString;
    public final String mGuid;
    public final Uri uri;
    /**
     * encryptionIv and processState are stored, parcelled and printed by toString, but no getter
     * here returns them.
     */
    public final String encryptionIv;
    public final String processState;

    public final String mProductTag;
    public final String singleProductIdentifier;
    public final String bundleProductIdentifier;
    /**
     * Null and an empty array differ here: getContainsIapProducts treats any non-null array, even
     * an empty one, as present.
     */
    public final String[] subscriptionProductIdentifiers;
    public final String purchasesDescription;

    public final String mProductName;
    public final String mName;
    public final String mDescription;
    public final String mCoverImageUrl;
    public final IntSize mCoverImageSize;
    public final boolean isAvailableFree;

    public CatalogEntryTestImpl(Uri uri,
                                String guid,
                                String encryptionIv,
                                String processState,
                                String publishDate,
                                String productTag,
                                String singleProductIdentifier,
                                String bundleProductIdentifier,
                                String[] subscriptionProductIdentifiers,
                                String purchasesDescription,
                                String productName,
                                String name,
                                String description,
                                String coverImageUrl,
                                IntSize coverImageSize,
                                boolean isAvailableFree
    ) {
        this.uri = uri;
        mGuid = guid;
        this.encryptionIv = encryptionIv;
        this.processState = processState;
        mPublishDateString = publishDate;
        mProductTag = productTag;
        this.singleProductIdentifier = singleProductIdentifier;
        this.bundleProductIdentifier = bundleProductIdentifier;
        this.subscriptionProductIdentifiers = subscriptionProductIdentifiers;
        this.purchasesDescription = purchasesDescription;
        mProductName = productName;
        mName = name;
        mDescription = description;
        mCoverImageUrl = coverImageUrl;
        mCoverImageSize = coverImageSize;
        this.isAvailableFree = isAvailableFree;
        // Parsed once here, so getPublishDate returns the same Date object on every call without
        // parsing again.
        mPublishDate = DateFormatProvider.INSTANCE.parseWithTimeZone(mPublishDateString);
    }

    @Override
    public String getBundleProductIdentifier() {
        return bundleProductIdentifier;
    }

    @Override
    public boolean getContainsIapProducts() {
        // True as soon as any one of the three identifiers is non-null; empty values count.
        // Example: single null, bundle null, subscriptions new String[0] gives true.
        return singleProductIdentifier != null
                || bundleProductIdentifier != null
                || subscriptionProductIdentifiers != null;
    }

    @Override
    public IntSize getCoverImageSize() {
        return mCoverImageSize;
    }

    @Override
    public String getCoverImageUrl() {
        return mCoverImageUrl;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public Date getDownloadDate() {
        // Fixed value: this class keeps no download date.
        return null;
    }

    @Override
    public String getGuid() {
        return mGuid;
    }

    @Override
    public boolean isOnDisk() {
        // Fixed value, not tied to any file check.
        return false;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getOrganizationTag() {
        // Fixed value: no organization tag is stored.
        return null;
    }

    @Override
    public String getProductName() {
        return mProductName;
    }

    @Override
    public String getProductTag() {
        return mProductTag;
    }

    @Override
    public Date getPublishDate() {
        return mPublishDate;
    }

    @Override
    public String getPublishDateString() {
        return mPublishDateString;
    }

    @Override
    public String getPurchasesDescription() {
        return purchasesDescription;
    }

    @Override
    public String getSingleProductIdentifier() {
        return singleProductIdentifier;
    }

    @Override
    public String[] getSubscriptionProductIdentifiers() {
        return subscriptionProductIdentifiers;
    }

    @Override
    public UUID getUuid() {
        // A new UUID is parsed on every call; UUID.fromString throws IllegalArgumentException when
        // mGuid is not in UUID form and NullPointerException when it is null.
        return UUID.fromString(mGuid);
    }

    @Override
    public boolean isAvailableFree() {
        return isAvailableFree;
    }

    @Override
    public boolean isReadyToBePreparedForPresentation() {
        // Fixed value, independent of processState.
        return false;
    }

    /**
     * The static CREATOR the Parcelable contract requires; it rebuilds instances through the
     * Parcel constructor below.
     */
    public static final Parcelable.Creator<CatalogEntryTestImpl> CREATOR = new Parcelable.Creator<CatalogEntryTestImpl>() {
        @Override
        public CatalogEntryTestImpl createFromParcel(Parcel source) {
            return new CatalogEntryTestImpl(source);
        }

        @Override
        public CatalogEntryTestImpl[] newArray(int size) {
            return new CatalogEntryTestImpl[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags each value with its type, so the object-typed uri and cover size can be
        // read back with readValue, null included. Every write here must match the read order in
        // the Parcel constructor.
        dest.writeValue(this.uri);
        dest.writeString(this.mGuid);
        dest.writeString(this.encryptionIv);
        dest.writeString(this.processState);
        dest.writeString(this.mPublishDateString);
        dest.writeString(this.mProductTag);
        dest.writeString(this.singleProductIdentifier);
        dest.writeString(this.bundleProductIdentifier);
        // writeStringArray accepts null and createStringArray then reads it back as null, so a
        // missing subscription list survives the round trip.
        dest.writeStringArray(this.subscriptionProductIdentifiers);
        dest.writeString(this.purchasesDescription);
        dest.writeString(this.mProductName);
        dest.writeString(this.mName);
        dest.writeString(this.mDescription);
        dest.writeString(this.mCoverImageUrl);
        dest.writeValue(this.mCoverImageSize);
        // The boolean is sent as one byte, 1 or 0, and read back as "not zero".
        dest.writeByte((byte) (isAvailableFree ? 1 : 0));
    }

    public CatalogEntryTestImpl(Parcel in) {
        // Reads mirror writeToParcel one to one; adding, removing or reordering a field on only
        // one side shifts every later read onto the wrong value.
        this.uri = (Uri) in.readValue(Uri.class.getClassLoader());
        this.mGuid = in.readString();
        this.encryptionIv = in.readString();
        this.processState = in.readString();
        this.mPublishDateString = in.readString();
        this.mProductTag = in.readString();
        this.singleProductIdentifier = in.readString();
        this.bundleProductIdentifier = in.readString();
        this.subscriptionProductIdentifiers = in.createStringArray();
        this.purchasesDescription = in.readString();
        this.mProductName = in.readString();
        this.mName = in.readString();
        this.mDescription = in.readString();
        this.mCoverImageUrl = in.readString();
        this.mCoverImageSize = (IntSize) in.readValue(IntSize.class.getClassLoader());
        this.isAvailableFree = in.readByte() != 0;
        // The Date is not parcelled; it is derived again from the string read above, as in the
        // other constructor.
        mPublishDate = DateFormatProvider.INSTANCE.parseWithTimeZone(mPublishDateString);

    }

    @Override
    public String toString() {
        // Lists every stored string field; isAvailableFree and the parsed Date are not included.
        return "CatalogEntryTestImpl{" +
                "uri=" + uri +
                ", guid='" + mGuid + '\'' +
                ", encryptionIv='" + encryptionIv + '\'' +
                ", processState='" + processState + '\'' +
                ", publishDate='" + mPublishDateString + '\'' +
                ", productTag='" + mProductTag + '\'' +
                ", singleProductIdentifier='" + singleProductIdentifier + '\'' +
                ", bundleProductIdentifier='" + bundleProductIdentifier + '\'' +
                ", subscriptionProductIdentifiers=" + Arrays.toString(subscriptionProductIdentifiers) +
                ", purchasesDescription='" + purchasesDescription + '\'' +
                ", productName='" + mProductName + '\'' +
                ", name='" + mName + '\'' +
                ", description='" + mDescription + '\'' +
                ", coverImageUrl='" + mCoverImageUrl + '\'' +
                ", coverImageSize=" + mCoverImageSize +
                '}';
    }

}
