// Stand-in for com.im.df.api.friend.extraproperties.FieldMimeType of the IJC desktop host (absent): mime types set in a
// field's extra attribute "FieldMimeTypeProperty"; STRUCTURE marks a text field that holds structures.
package com.im.df.api.friend.extraproperties;

public enum FieldMimeType {

    STRUCTURE("chemical/x-structure");

    private final String value;

    FieldMimeType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
