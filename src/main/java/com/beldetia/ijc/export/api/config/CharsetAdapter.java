/*
 * Converts between a Charset and its name for JAXB, passing null through both ways;
 * Charset.forName throws for an unknown or malformed name.
 */
package com.beldetia.ijc.export.api.config;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.nio.charset.Charset;

/**
 * Saves a charset by its name.
 */
final class CharsetAdapter extends XmlAdapter<String, Charset> {

    @Override
    public Charset unmarshal(String name) {
        return name == null ? null : Charset.forName(name);
    }

    @Override
    public String marshal(Charset charset) {
        return charset == null ? null : charset.name();
    }
}
