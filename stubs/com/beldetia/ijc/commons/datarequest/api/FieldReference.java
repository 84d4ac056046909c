// Stand-in for com.beldetia.ijc.commons.datarequest.api.FieldReference of the IJC desktop host (absent): names a field
// by its id; saved with the export settings (JAXB).
package com.beldetia.ijc.commons.datarequest.api;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class FieldReference {

    private String fieldId;

    public FieldReference() {
    }

    public FieldReference(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getFieldId() {
        return fieldId;
    }
}
