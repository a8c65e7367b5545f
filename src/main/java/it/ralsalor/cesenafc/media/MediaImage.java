/*
 * Holds one media image as an identifier, a full-size URL and a thumbnail URL, set once by the
 * constructor and read back through getters; the imageID JSON key maps to imageId.
 */
package it.ralsalor.cesenafc.media;

import com.google.gson.annotations.SerializedName;

public class MediaImage {

    @SerializedName("imageID")
    private String imageId;
    private String imageUrl;
    private String imageThumbnail;

    public MediaImage(String imageId, String imageUrl, String imageThumbnail) {
        this.imageId = imageId;
        this.imageUrl = imageUrl;
        this.imageThumbnail = imageThumbnail;
    }

    public String getImageId() {
        return imageId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getImageThumbnail() {
        return imageThumbnail;
    }
}
