// Stand-in for beldetia.marvin.modules.win.registry.RegistryUtil, a reader of the Windows registry through COM
// (absent): no key holds a value.
package beldetia.marvin.modules.win.registry;

public class RegistryUtil {

    /**
     * Opens a key; the stand-in does nothing.
     *
     * @param hkey the root key (Integer.MIN_VALUE: HKEY_CLASSES_ROOT)
     */
    public void open(int hkey, String key, boolean write) {
    }

    /** Returns null: the stand-in finds no value in the open key. */
    public String getStringValue(String name) {
        return null;
    }

    public void close() {
    }
}
