// Stand-in for com.im.commons.progress.DFFeedback of the IJC desktop host's library (absent): the message sink of a job.
package com.im.commons.progress;

public interface DFFeedback {

    enum Type {
        STATUS_BAR_MESSAGE
    }

    void addMessage(Type type, String message, Throwable cause);

    void finish();
}
