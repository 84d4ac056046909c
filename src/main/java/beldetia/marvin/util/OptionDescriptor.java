package beldetia.marvin.util;

/**
 * Name and description of a format option.
 */
public class OptionDescriptor {

    private final String name;
    private final String description;

    public OptionDescriptor(String name, String description) {
        this.name = name;
        this.description = description;
    }
}
