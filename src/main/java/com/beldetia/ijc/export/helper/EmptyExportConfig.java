/*
 * Declares the shared exportConfig root element and adds no fields of its own, so any saved config
 * can be read into it to reach the shared settings; JAXB skips the elements that belong to the
 * specific formats.
 */
package com.beldetia.ijc.export.helper;

import com.beldetia.ijc.export.api.config.ExportConfig;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A config of no particular format: reads the shared settings of any saved config.
 */
@XmlRootElement(name = "exportConfig")
@XmlAccessorType(XmlAccessType.FIELD)
public class EmptyExportConfig extends ExportConfig {

    public EmptyExportConfig() {
    }
}
