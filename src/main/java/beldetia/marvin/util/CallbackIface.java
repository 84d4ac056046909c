/*
 * Interface marked for removal whose one method is a default callback that ignores its method name
 * and argument and returns null.
 */
package beldetia.marvin.util;

import com.beldetia.common.annotations.RemovalDate;
import com.beldetia.common.annotations.SubjectToRemoval;

@SubjectToRemoval(date = RemovalDate.JUL_01_2025)
public interface CallbackIface {

    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    default Object callback(String method, Object arg) {
        return null;
    }

}
