/*
 * Collects the results of parsing one markup body: fonts keyed by names such as f0, style marks
 * whose last element is the current style, the recorded text runs and the default font key. Parser
 * parts share one instance and write into it as they go, and TextUtil reads the text runs
 * afterwards.
 */
package beldetia.marvin.io.formats.skc.utils.text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TextData
{
    private final Map<String, TextFont> textFontMap;
    private final List<TextStyleMark> textStyleMarkList;

    private final List<TextBaseData> textBaseDataList;
    private String fontName;

    public TextData()
    {
        this.textFontMap = new HashMap<>();
        this.textStyleMarkList = new ArrayList<>();
        this.textBaseDataList = new ArrayList<>();
    }


    public Map<String, TextFont> getFextFontMap()
    {
        return textFontMap;
    }


    public String getFontName()
    {
        return fontName;
    }


    public void setFontName(String fontName)
    {
        this.fontName = fontName;
    }


    public List<TextBaseData> getTextBaseDataList()
    {
        return textBaseDataList;
    }


    public boolean isCanAddTextBaseData(String textContent)
    {
        boolean flag = true;
        try
        {
            // Each run gets its own copy of the current style, so later changes to the current
            // mark leave recorded runs alone; an exception here turns into false, which makes the
            // enclosing parse return false.
            this.textBaseDataList.add(new TextBaseData(textContent, new TextStyleMark(getTextStyleMark())));
        }
        catch (Exception e)
        {
            flag = false;
        }
        return flag;
    }

    public TextStyleMark getTextStyleMark()
    {
        // Seeds the style list lazily with a mark for the default font, once a font entry has set
        // it.
        if (textStyleMarkList.isEmpty() && fontName != null)
        {
            textStyleMarkList.add(new TextStyleMark(textFontMap.get(fontName)));
        }
        return textStyleMarkList.size() >= 1 ? textStyleMarkList.get(textStyleMarkList.size() - 1) : null;
    }


    /**
     * Fills a fresh TextData rather than this one; the body first goes through getSymol with
     * space, tab, CR, LF and NUL as the character set.
     */
    public TextData createNewTextDataObject(String textContentBody)
    {
        TextData textData = new TextData();
        new TextChecker(textData, getSymol(textContentBody, new char[]{' ', '\t', '\r', '\n', '\0'})).parse();
        return textData;
    }

    private String getSymol(String str, char[] c)
    {
        int last = str.length() - 1;
        if (str == null || str.length() == 0 || c == null || c.length == 0)
        {
            return str;
        }
        for (int i = str.length() - 1; i >= 0; i--)
        {
            if (charInCharArray(str.charAt(i), c))
            {
                last = i;
            }
            else
            {
                break;
            }
        }
        return str.substring(0, last + 1);
    }

    private boolean charInCharArray(char c, char[] array)
    {
        boolean ret = false;
        for (char cTemp : array)
        {
            if (cTemp == c)
            {
                ret = true;
                break;
            }
        }
        return ret;
    }
}
