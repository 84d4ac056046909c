// Stand-in for com.im.df.api.capabilities.DFFieldStructureCapability of the IJC desktop host (absent): marks a structure field.
package com.im.df.api.capabilities;

public interface DFFieldStructureCapability extends DFFieldDataTypeCapability {
}
