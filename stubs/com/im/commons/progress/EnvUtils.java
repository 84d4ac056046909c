// Stand-in for com.im.commons.progress.EnvUtils of the IJC desktop host's library (absent): its default environment
// sends the messages (status-bar messages in the host) to java.util.logging.
package com.im.commons.progress;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class EnvUtils {

    private EnvUtils() {
    }

    public static DFEnvironmentRO createDefaultEnvironmentRO(final String name, boolean cancellable) {
        final Logger log = Logger.getLogger(EnvUtils.class.getName());
        final DFFeedback feedback = new DFFeedback() {

            @Override
            public void addMessage(Type type, String message, Throwable cause) {
                log.log(Level.INFO, type + " " + name + ": " + message, cause);
            }

            @Override
            public void finish() {
                log.log(Level.FINE, "{0} finished", name);
            }
        };
        return () -> feedback;
    }
}
