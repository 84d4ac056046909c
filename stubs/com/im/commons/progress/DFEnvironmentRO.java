// Stand-in for com.im.commons.progress.DFEnvironmentRO of the IJC desktop host's library (absent): a read-only job environment.
package com.im.commons.progress;

public interface DFEnvironmentRO {

    DFFeedback getFeedback();
}
