/*
 * Gson model of one issue as sent by the server, with its product and publication data, purchase
 * products, cover image and a Variant holding archive and metadata details. Fields without
 * SerializedName take their JSON key from the field name, so renaming such a field changes what
 * Gson reads. Variant can be copied field by field, and both classes build toString text listing
 * their fields.
 */
package fi.selbenix.editions.internal.model;

import com.google.gson.annotations.SerializedName;

import fi.selbenix.common.IntSize;

import java.util.UUID;

public class RemoteIssue {

    public int id;
    public String guid;
    public String name;
    @SerializedName("created_at")
    public String createdAt;
    @SerializedName("updated_at")
    public String updatedAt;
    @SerializedName("product_name")
    public String productName;
    @SerializedName("product_tag")
    public String productTag;
    @SerializedName("published")
    public boolean isPublished;
    @SerializedName("published_at")
    public String publishedAt;
    @SerializedName("iap_products")
    public IapProducts iapProducts;
    @SerializedName("description")
    public String description;
    public String coverImageUrl;
    public IntSize coverImageSize;
    public Variant variant;
    @SerializedName("organization_tag")
    public String organizationTag;
    @SerializedName("is_available_free")
    public boolean isAvailableFree;
    public int metadataVersion;
    public int packageVersion;

    /**
     * Parses guid on each call; a null guid throws NullPointerException and a malformed one throws
     * IllegalArgumentException.
     */
    public UUID getUuid() {
        return UUID.fromString(guid);
    }

    @Override
    public String toString() {
        // organizationTag and isAvailableFree are not included in this text.
        return "RemoteIssue{" +
                "id=" + id +
                ", guid='" + guid + '\'' +
                ", name='" + name + '\'' +
                ", createdAt='" + createdAt + '\'' +
                ", updatedAt='" + updatedAt + '\'' +
                ", productName='" + productName + '\'' +
                ", productTag='" + productTag + '\'' +
                ", isPublished=" + isPublished +
                ", publishedAt='" + publishedAt + '\'' +
                ", iapProducts=" + iapProducts +
                ", description='" + description + '\'' +
                ", coverImageUrl='" + coverImageUrl + '\'' +
                ", coverImageSize='" + coverImageSize + '\'' +
                ", variant=" + variant +
                ", metadataVersion=" + metadataVersion +
                ", packageVersion=" + packageVersion +
                '}';
    }

    /**
     * Holds an archive and a metadata file, each with a URL and size, plus the name, hash and
     * other strings stored with them.
     */
    public static class Variant {
        public String name;
        public long archiveSize;
        public String archiveUrl;
        public String iv;
        public String key;
        public String sourceIv;
        public long metadataSize;
        public String metadataUrl;
        public String sourceHash;
        public long sourceSize;

        /**
         * Declaring the copy constructor removes the implicit no-argument one, so this restores it
         * for plain construction and for Gson.
         */
        public Variant() {

        }

        /**
         * Copies all ten fields one by one; a field added to Variant must be added here too, or
         * copies leave it at its default. The source must not be null.
         */
        public Variant(Variant variant) {
            this.name = variant.name;
            this.archiveSize = variant.archiveSize;
            this.archiveUrl = variant.archiveUrl;
            this.iv = variant.iv;
            this.key = variant.key;
            this.sourceIv = variant.sourceIv;
            this.metadataSize = variant.metadataSize;
            this.metadataUrl = variant.metadataUrl;
            this.sourceHash = variant.sourceHash;
            this.sourceSize = variant.sourceSize;
        }

        @Override
        public String toString() {
            return "Variant{" +
                    "name='" + name + '\'' +
                    ", archiveSize=" + archiveSize +
                    ", archiveUrl='" + archiveUrl + '\'' +
                    ", iv='" + iv + '\'' +
                    ", key='" + key + '\'' +
                    ", sourceIv='" + sourceIv + '\'' +
                    ", metadataSize=" + metadataSize +
                    ", metadataUrl='" + metadataUrl + '\'' +
                    ", sourceHash='" + sourceHash + '\'' +
                    ", sourceSize=" + sourceSize +
                    '}';
        }
    }
}
