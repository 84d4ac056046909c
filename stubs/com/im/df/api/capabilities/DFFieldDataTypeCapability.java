// Stand-in for com.im.df.api.capabilities.DFFieldDataTypeCapability of the IJC desktop host (absent): the data type
// of a field.
package com.im.df.api.capabilities;

public interface DFFieldDataTypeCapability {

    String getDataTypeName();
}
