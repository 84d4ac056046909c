// Stand-in for com.im.commons.base.ThreadContext of the IJC desktop host's library (absent): the host passes its thread
// context (user, session) on to worker threads; the stand-in has no such context and returns the executor as it is.
package com.im.commons.base;

import java.util.concurrent.ExecutorService;

public final class ThreadContext {

    private ThreadContext() {
    }

    public static ExecutorService contextAware(ExecutorService executor) {
        return executor;
    }
}
