// Stand-in for beldetia.marvin.modules.win.Jacob, the COM bridge to Windows (absent: a native library): its registry
// reader finds nothing.
package beldetia.marvin.modules.win;

import beldetia.marvin.modules.win.registry.RegistryUtil;

public final class Jacob {

    private static final Jacob INSTANCE = new Jacob();

    private Jacob() {
    }

    public static Jacob getInstance() {
        return INSTANCE;
    }

    public RegistryUtil getRegistryUtil() {
        return new RegistryUtil();
    }
}
