/*
 * Accepts the name and description of a format option and keeps neither.
 */
package beldetia.marvin.util;

/**
 * Name and description of a format option; nothing reads them, so none are kept.
 */
public class OptionDescriptor {

    public OptionDescriptor(String name, String description) {
    }
}
