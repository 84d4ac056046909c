// Stand-in for com.im.df.api.capabilities.DFFieldTextCapability of the IJC desktop host (absent): marks a text field.
package com.im.df.api.capabilities;

public interface DFFieldTextCapability extends DFFieldDataTypeCapability {
}
