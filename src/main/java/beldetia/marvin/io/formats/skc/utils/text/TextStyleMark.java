/*
 * Describes text style in two roles. During parsing a mark carries the font, the bold, italic,
 * underline, magneto and sublevel flags and a size value, and the copy constructor snapshots these
 * for each text run. For output, TextUtil builds marks from a font name, a format bit set and a
 * size, and compares them with isSameFormat to reuse entries.
 */
package beldetia.marvin.io.formats.skc.utils.text;

public class TextStyleMark
{
    private String fontName;
    private byte[] fontNameByteArray;
    private short fontSize;
    private byte fontCoefficient;
    private boolean bold;
    private boolean italic;
    private boolean magneto;
    private boolean underLine;
    private boolean sublevelAdy;
    private boolean sublevelScale;
    private TextFont textFont;
    private int fontSizeValue;

    public TextStyleMark(TextFont textFont)
    {
        // -1 stands for a size that was never set.
        this.fontSizeValue = -1;
        this.textFont = textFont;
    }


    public TextStyleMark(TextStyleMark textStyleMark)
    {
        // A null source leaves every field at its default, so fontSizeValue is 0 here rather than
        // -1; only the parse-time fields are copied, never the output fields.
        if (textStyleMark != null)
        {
            this.textFont = textStyleMark.textFont;
            this.fontSizeValue = textStyleMark.fontSizeValue;
            this.bold = textStyleMark.bold;
            this.italic = textStyleMark.italic;
            this.magneto = textStyleMark.magneto;
            this.sublevelAdy = textStyleMark.sublevelAdy;
            this.sublevelScale = textStyleMark.sublevelScale;
            this.underLine = textStyleMark.underLine;
        }
    }

    public TextStyleMark(String fontName, byte fontCoefficient, short fontSize)
    {
        this.fontName = fontName;
        this.fontCoefficient = fontCoefficient;
        this.fontSize = fontSize;
        // Encoded with the platform default charset.
        fontNameByteArray = fontName.getBytes();
    }


    /**
     * A mark built without a font name never matches, so only marks from the three-argument
     * constructor can be reused.
     */
    public boolean isSameFormat(String fontName, byte fontCoefficient, short fontSize)
    {
        return this.fontName != null && this.fontName.equals(fontName)
                && this.fontCoefficient == fontCoefficient
                && this.fontSize == fontSize;
    }

    public byte getFontCoefficient()
    {
        return fontCoefficient;
    }

    public byte[] getFontNameByteArray()
    {
        return fontNameByteArray;
    }

    public short getFontSize()
    {
        return fontSize;
    }

    public boolean isBold()
    {
        return bold;
    }


    public void setBold(boolean bold)
    {
        this.bold = bold;
    }

    public boolean isSublevelScale()
    {
        return sublevelScale;
    }

    public void setSublevelScale(boolean sublevelScale)
    {
        this.sublevelScale = sublevelScale;
    }

    public boolean isItalic()
    {
        return italic;
    }

    public void setItalic(boolean italic)
    {
        this.italic = italic;
    }

    public void setTextFont(TextFont textFont)
    {
        this.textFont = textFont;
    }

    public int getFontSizeValue()
    {
        return fontSizeValue;
    }


    public void setFontSizeValue(int fontSizeValue)
    {
        this.fontSizeValue = fontSizeValue;
    }




    public boolean isMagneto()
    {
        return magneto;
    }

    public void setMagneto(boolean magneto)
    {
        this.magneto = magneto;
    }

    public boolean isUnderLine()
    {
        return underLine;
    }


    public void setUnderLine(boolean underLine)
    {
        this.underLine = underLine;
    }

    public boolean isSublevelAdy()
    {
        return sublevelAdy;
    }

    public void setSublevelAdy(boolean sublevelAdy)
    {
        this.sublevelAdy = sublevelAdy;
    }
}
