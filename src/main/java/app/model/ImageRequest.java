package app.model;

import at.meldalin.quatscha.common.MultimediaContentType;

/**
 * One image to load from the server or the image cache: which content of which server, the size
 * and fit it is wanted in, and its rotation and blur. getCacheKey names the loaded image in the
 * cache; the owner's user id is not part of it, so every view of one picture shares the entry.
 */
public class ImageRequest {

    public int serverKind;
    public int contentId;
    public MultimediaContentType media;
    public int width;
    public int height;
    public int fitType;
    public int userId;
    /** A URL or key that names the content instead of contentId (picture messages); may be null. */
    public String key;
    public int rotation;
    public int blurFlags;

    public ImageRequest(int serverKind, int contentId, MultimediaContentType media, int width, int height, int fitType, int userId, String key, int rotation, int blurFlags) {
        this.serverKind = serverKind;
        this.contentId = contentId;
        this.media = media;
        this.width = width;
        this.height = height;
        this.fitType = fitType;
        this.userId = userId;
        this.key = key;
        this.rotation = rotation;
        this.blurFlags = blurFlags;
    }

    /**
     * The longer edge the image is wanted in.
     */
    public int getSize() {
        return Math.max(width, height);
    }

    public int getQuality() {
        return fitType;
    }

    public String getCacheKey() {
        return serverKind + "_" + media.getIntegralType() + "_" + (key != null ? Integer.toHexString(key.hashCode()) : String.valueOf(contentId))
                + "_" + getSize() + "_" + fitType + "_" + rotation + "_" + blurFlags;
    }
}
