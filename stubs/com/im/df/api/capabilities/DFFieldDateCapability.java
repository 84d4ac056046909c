// Stand-in for com.im.df.api.capabilities.DFFieldDateCapability of the IJC desktop host (absent): a date field.
package com.im.df.api.capabilities;

public interface DFFieldDateCapability extends DFFieldDataTypeCapability {

    /** Returns true when the values hold a time of day too. */
    boolean isDateTime();
}
