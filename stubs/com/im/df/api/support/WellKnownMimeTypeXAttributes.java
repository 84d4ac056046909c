// Stand-in for com.im.df.api.support.WellKnownMimeTypeXAttributes of the IJC desktop host (absent): the mime types a
// field's extra attributes may name.
package com.im.df.api.support;

public enum WellKnownMimeTypeXAttributes {

    IMAGE_JPEG("image/jpeg", true),
    IMAGE_PNG("image/png", true),
    UNKNOWN(null, false);

    private final String key;
    private final boolean image;

    WellKnownMimeTypeXAttributes(String key, boolean image) {
        this.key = key;
        this.image = image;
    }

    /** Returns the constant of the mime type, UNKNOWN for null or an unknown type. */
    public static WellKnownMimeTypeXAttributes of(String mime) {
        for (WellKnownMimeTypeXAttributes m : values()) {
            if (m.key != null && m.key.equalsIgnoreCase(mime)) {
                return m;
            }
        }
        return UNKNOWN;
    }

    public String getKey() {
        return key;
    }

    public boolean isImage() {
        return image;
    }
}
