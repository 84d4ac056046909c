/*
 * Pairs one field reference with a free-form option string for the format of its values; JAXB
 * fills both fields directly after the no-argument constructor, and there are no setters, so the
 * pair stays as constructed.
 */
package com.beldetia.ijc.export.api.config;

import com.beldetia.ijc.commons.datarequest.api.FieldReference;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * A field and the format options of its values (appended to the format name after ':').
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class FieldFormat {

    private FieldReference field;

    private String options;

    public FieldFormat() {
    }

    public FieldFormat(FieldReference field, String options) {
        this.field = field;
        this.options = options;
    }

    public FieldReference getField() {
        return field;
    }

    public String getOptions() {
        return options;
    }
}
