/*
 * Static helpers for the exporters: turning a structure value into a MarvinStructure, and telling
 * whether a field's mime-type extra attribute marks it as a structure.
 */
package beldetia.ijc.export.exporters;

import com.im.df.api.capabilities.XAttributeCapability;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFField;
import com.im.df.api.friend.extraproperties.FieldMimeType;
import com.im.df.api.util.DIFUtilities;

final class ExportUtils {

    private ExportUtils() {
    }

    static MarvinStructure convertToMarvinStructure(Object object) {
        // A string is parsed by the MarvinStructure constructor. Any other object is cast, so null
        // returns null and any other type throws ClassCastException.
        if (object instanceof String) {
            return new MarvinStructure((String) object);
        }
        return (MarvinStructure) object;
    }

    public static boolean isStructureMimeType(DFField field) {
        XAttributeCapability capability = DIFUtilities.findCapability(field, XAttributeCapability.class);
        String propVal = capability.getXAttribute("FieldMimeTypeProperty");
        // Comparing from the constant side makes a missing property give false.
        return FieldMimeType.STRUCTURE.getValue().equals(propVal);
    }
}
