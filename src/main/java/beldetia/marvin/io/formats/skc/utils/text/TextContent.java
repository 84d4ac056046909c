/*
 * Holds one run of decoded text; parsing it records the run with the current style in the shared
 * TextData, and its null body means it has no child parts.
 */
package beldetia.marvin.io.formats.skc.utils.text;

public class TextContent extends TextBaseParser
{
    private final String textContent;


    public TextContent(TextData textData, String textContent)
    {
        super(textData, null);
        this.textContent = textContent;
    }


    @Override
    public boolean parse()
    {
        return super.textData.isCanAddTextBaseData(this.textContent);
    }

    public String getTextContent()
    {
        return this.textContent;
    }




}
