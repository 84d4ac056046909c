/*
 * Holds a font name and the charset number read from \fcharset.
 */
package beldetia.marvin.io.formats.skc.utils.text;

public class TextFont
{
    private final String fontName;
    private final int fontType;
    public TextFont(String fontName, int fontType)
    {
        this.fontName = fontName;
        this.fontType = fontType;
    }




}
