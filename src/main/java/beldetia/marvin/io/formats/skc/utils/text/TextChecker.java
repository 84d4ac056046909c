/*
 * Parses one brace-delimited group, letting its first part decide the handling. A group led by a
 * destination word such as header, pict or stylesheet, or by the \* marker, is skipped whole. A
 * fonttbl group is read as a font table into the shared TextData, and any other group is parsed
 * part by part like its parent.
 */
package beldetia.marvin.io.formats.skc.utils.text;

public class TextChecker extends TextBaseParser
{
    public TextChecker(TextData context, String textContentBody)
    {
        super(context, textContentBody);
    }

    @Override
    public boolean parse()
    {
        TextBaseParser part = super.getChildTextBaseParser();

        if (part instanceof TextWrapper)
        {
            TextWrapper textWrapper = (TextWrapper) part;
            // Returning true without reading further drops the rest of the group, including its
            // text and nested groups.
            if (
                    textWrapper.getSymbolName().equals("footnote")
                            || textWrapper.getSymbolName().equals("header")
                            || textWrapper.getSymbolName().equals("footer")
                            || textWrapper.getSymbolName().equals("pict")
                            || textWrapper.getSymbolName().equals("info")
                            || textWrapper.getSymbolName().equals("stylesheet")
                            || textWrapper.getSymbolName().equals("colortbl")
                            || textWrapper.getSymbolName().equals("*")
            )
            {
                return true;
            }
            else if (textWrapper.getSymbolName().equals("fonttbl"))
            {
                startParseTextFont();
                return true;
            }
        }
        // The first part has already been taken from the body, so it is parsed here and
        // super.parse continues with the remaining parts; a false from the first part skips the
        // rest.
        return part.parse() && super.parse();
    }

    /**
     * Reads one font entry such as {\f0\fcharset134 Arial;}: the last \f word gives the key f0,
     * the charset number is 134, and the last text run, trimmed of whitespace, becomes the name
     * Arial;. The first entry registered also becomes the default font key when none is set.
     */
    private void toParseDefaultFont()
    {
        TextWrapper textWrapper = null;
        TextContent textContent = null;
        int fCharsetNumber = 0;
        TextBaseParser part = super.getChildTextBaseParser();
        while (part != null)
        {
            if (part instanceof TextWrapper)
            {
                TextWrapper wrapper = (TextWrapper)part;
                if(wrapper.getSymbolName().equals("f"))
                {
                    textWrapper = (TextWrapper) part;
                }
                else if(wrapper.getSymbolName().equals("fcharset"))
                {
                    fCharsetNumber = Integer.parseInt(wrapper.getparameter());
                }
            }
            else if(part instanceof TextContent)
            {
                textContent = (TextContent) part;
            }
            part = super.getChildTextBaseParser();
        }

        if(textWrapper != null && textContent != null)
        {
            String textStr = textContent.getTextContent();
            String textStrNnew = textWrapper.getSymbolName()+textWrapper.getparameter();
            super.textData.getFextFontMap().put(textStrNnew,new TextFont(textStr.trim(), fCharsetNumber));
            if(super.textData.getFontName() == null)
                super.textData.setFontName(textWrapper.getSymbolName()+textWrapper.getparameter());
        }
    }


    private void startParseTextFont()
    {
        TextBaseParser part = super.getChildTextBaseParser();
        while (part != null)
        {
            // Only nested groups are read as font entries; other parts at the table level are
            // consumed and ignored.
            if(part instanceof TextChecker)
            {
                ((TextChecker)part).toParseDefaultFont();
            }
            part = super.getChildTextBaseParser();
        }
    }
}
