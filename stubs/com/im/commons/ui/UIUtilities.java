// Stand-in for com.im.commons.ui.UIUtilities of the IJC desktop host's library (absent): event dispatch thread helpers.
package com.im.commons.ui;

import java.awt.EventQueue;

public final class UIUtilities {

    private UIUtilities() {
    }

    /** Throws IllegalStateException when not called on the event dispatch thread. */
    public static void checkEDT() {
        if (!EventQueue.isDispatchThread()) {
            throw new IllegalStateException("Not on the event dispatch thread: " + Thread.currentThread().getName());
        }
    }

    /** Runs the task now when on the event dispatch thread, else posts it there. */
    public static void invokeInAwtOrLater(Runnable task) {
        if (EventQueue.isDispatchThread()) {
            task.run();
        } else {
            EventQueue.invokeLater(task);
        }
    }
}
