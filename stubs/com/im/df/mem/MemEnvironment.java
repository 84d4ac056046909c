// In-memory stand-in of the IJC desktop host (absent): a job environment whose feedback records the messages, and
// whose cancel flag can be set.
package com.im.df.mem;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFFeedback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MemEnvironment implements DFEnvironmentRO, DFFeedback {

    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean cancelled;
    private volatile boolean finished;

    @Override
    public DFFeedback getFeedback() {
        return this;
    }

    /** Records "TYPE text". */
    @Override
    public void addMessage(Type type, String message, Throwable cause) {
        messages.add(type + " " + message);
    }

    public List<String> getMessages() {
        return new ArrayList<>(messages);
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void finish() {
        finished = true;
    }

    public boolean isFinished() {
        return finished;
    }
}
