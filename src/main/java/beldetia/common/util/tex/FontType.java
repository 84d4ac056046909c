/*
 * Enumerates five font styles; the constants carry no data or behavior.
 */
package beldetia.common.util.tex;

public enum FontType {Normal, Italic, Small, Bold, BigBold}
