// Stand-in for com.im.commons.progress.DFEnvironmentRO of the IJC desktop host's library (absent): a read-only job environment.
package com.im.commons.progress;

public interface DFEnvironmentRO {

    /** An environment whose feedback ignores everything and is never cancelled. */
    @Deprecated
    DFEnvironmentRO DEV_NULL = () -> (type, message, cause) -> {
    };

    DFFeedback getFeedback();
}
