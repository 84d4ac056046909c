// Stand-in for com.im.df.api.capabilities.DFFieldTextArrayCapability of the IJC desktop host (absent): marks a multi-line text field (values are String arrays).
package com.im.df.api.capabilities;

public interface DFFieldTextArrayCapability extends DFFieldDataTypeCapability {
}
