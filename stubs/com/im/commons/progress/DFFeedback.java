// Stand-in for com.im.commons.progress.DFFeedback of the IJC desktop host's library (absent): the progress, cancel flag
// and message sink of a job.
package com.im.commons.progress;

public interface DFFeedback {

    enum Type {
        INFO, WARNING, ERROR, PROGRESS_MESSAGE, STATUS_BAR_MESSAGE
    }

    void addMessage(Type type, String message, Throwable cause);

    default boolean isCancelled() {
        return false;
    }

    /** The job will report {@code total} units of work through {@link #progress(int)}. */
    default void switchToDeterminate(int total) {
    }

    /** {@code done} units of the total are done. */
    default void progress(int done) {
    }

    default void finish() {
    }
}
