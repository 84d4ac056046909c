// Stand-in for com.im.commons.progress.DFEnvironmentRO of the IJC desktop host's library (absent): a read-only job environment.
package com.im.commons.progress;

public interface DFEnvironmentRO {

    /** An environment whose feedback ignores everything and is never cancelled. */
    @Deprecated
    DFEnvironmentRO DEV_NULL = new DFEnvironmentRO() {

        private final DFFeedback feedback = new DFFeedback() {

            @Override
            public void addMessage(Type type, String message, Throwable cause) {
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public void switchToDeterminate(int total) {
            }

            @Override
            public void progress(int done) {
            }

            @Override
            public void finish() {
            }
        };

        @Override
        public DFFeedback getFeedback() {
            return feedback;
        }
    };

    DFFeedback getFeedback();
}
