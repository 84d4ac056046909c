// Stand-in for beldetia.marvin.modules.win.registry.RegistryUtil, a reader of the Windows registry through COM
// (absent): no key holds a value.
package beldetia.marvin.modules.win.registry;

public class RegistryUtil {

    /**
     * @param hkey the root key (Integer.MIN_VALUE: HKEY_CLASSES_ROOT)
     */
    public void open(int hkey, String key, boolean write) {
    }

    /** @return the value of the open key, null: the stand-in finds none */
    public String getStringValue(String name) {
        return null;
    }

    public void close() {
    }
}
