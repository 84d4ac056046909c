// Stand-in for com.im.df.api.capabilities.XAttributeCapability of the IJC desktop host (absent): the extra attributes
// (key/value strings) of a field.
package com.im.df.api.capabilities;

public interface XAttributeCapability {

    /** Returns the value of the attribute, null when it is not set. */
    String getXAttribute(String key);
}
