/*
 * A Thread that, when it is constructed, snapshots the license handler's current call stack list.
 * If the creating thread is itself a LicenseThread, that thread's stack is appended after it. The
 * result is kept both as an ordered immutable list and as an immutable set for membership checks.
 * Every constructor chains to the four-argument one, and those without a name get "cxn-lt-" plus a
 * counter.
 */
package beldetia.license;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This class contains the current callStack of the {@link LicenseHandler}
 * <br>
 * When the creating thread is another LicenseThread, its call stack is appended to this call stack
 */

public class LicenseThread extends Thread {

    /**
     * Counter shared by all instances; incrementAndGet makes the first generated name "cxn-lt-1"
     * and keeps names unique across threads.
     */
    private static final AtomicLong ALONG = new AtomicLong(0);
    private final List<String> callStack;
    private final Set<String> callStackSet;

    public LicenseThread() {
        this(null);
    }

    public LicenseThread(final Runnable target) {
        this(target, getLicenseThreadName());
    }

    public LicenseThread(final Runnable target, final String name) {
        this(null, target, name);
    }

    public LicenseThread(final ThreadGroup threadGroup, final Runnable runnable) {
        this(threadGroup, runnable, getLicenseThreadName());
    }

    public LicenseThread(final ThreadGroup threadGroup, final Runnable runnable, final String name) {
        this(threadGroup, runnable, name, 0);
    }

    public LicenseThread(final ThreadGroup threadGroup, final String name) {
        this(threadGroup, null, name, 0);
    }

    public LicenseThread(final ThreadGroup threadGroup, final Runnable runnable, final String name, final long stacksize) {
        super(threadGroup, runnable, name, stacksize);
        // The constructor runs on the creating thread, so both the handler's list and
        // currentThread describe the parent, not the new thread; the handler's entries come first,
        // then the parent's.
        final List<String> collector = new ArrayList<>(LicenseHandler.getInstance().getCallStackList());
        if (Thread.currentThread() instanceof LicenseThread licThread) {
            collector.addAll(licThread.getCallStackList());
        }
        callStack = Collections.unmodifiableList(collector);
        // The set removes duplicates, while the list keeps order and duplicates.
        callStackSet = Collections.unmodifiableSet(new HashSet<>(callStack));

    }

    List<String> getCallStackList() {
        return callStack;
    }

    Set<String> getCallStackSet() {
        return callStackSet;
    }

    private static String getLicenseThreadName() {
        return "cxn-lt-" + ALONG.incrementAndGet();
    }
}
