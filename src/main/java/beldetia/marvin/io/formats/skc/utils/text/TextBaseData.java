/*
 * Pairs one run of decoded text with a copy of the style that was current when the run was
 * recorded; TextData builds these and TextUtil reads them.
 */
package beldetia.marvin.io.formats.skc.utils.text;

public class TextBaseData
{
    private final TextStyleMark textStyleMark;
    private final String textContent;

    public TextBaseData(String textContent, TextStyleMark textStyleMark)
    {
        this.textContent = textContent;
        this.textStyleMark = textStyleMark;
    }


    public String getTextContent()
    {
        return textContent;
    }

    public TextStyleMark getTextStyleMark()
    {
        return textStyleMark;
    }

}
