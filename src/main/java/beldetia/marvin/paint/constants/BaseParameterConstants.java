/*
 * Names the painter parameters for chirality support and color scheme.
 */
package beldetia.marvin.paint.constants;

public interface BaseParameterConstants {

    public static final String CHIRALITY_SUPPORT = "chiralitySupport";
    public static final String COLOR_SCHEME = "colorScheme";

}
