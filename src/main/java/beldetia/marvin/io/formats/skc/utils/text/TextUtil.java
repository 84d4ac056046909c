package beldetia.marvin.io.formats.skc.utils.text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class TextUtil
{
    /**
     * Both lists hold 26 entries and are matched by position: the name at index i belongs to the
     * special character at index i.
     */
    private static final List<String> nameList = Arrays.asList("alpha", "beta", "gamma", "delta", "epsilon", "zeta",
            "eta", "theta", "iota", "kappa", "lambda", "mu", "nu",
            "xi",
            "omicron", "pi", "rho", "sigma", "tau", "upsilon", "phi",
            "chi",
            "psi", "omega", "SIGMA", "DELTA");
    private static final List<String> specialCharacterList = Arrays.asList("\ufffd\ufffd", "\ufffd\ufffd",
            "\ufffd\ufffd", "\ufffd\ufffd", "\ufffd\ufffd", "\ufffd\ufffd", "\ufffd\ufffd", "\ufffd\ufffd",
            "\ufffd\ufffd", "\ufffd\ufffd", "\ufffd\ufffd", "\ufffd\ufffd", "\ufffd\ufffd", "\ufffd\ufffd",
            "\ufffd\ufffd", "\ufffd\ufffd", "\ufffd\ufffd", "\ufffd\ufffd", "\ufffd\ufffd", "\ufffd\ufffd",
            "\ufffd\ufffd", "\ufffd\ufffd", "\ufffd\ufffd", "\ufffd\ufffd", "\ufffd\ufffd", "\ufffd\ufffd");
    private final List<TextStyleMark> textStyleMarkList;
    private final List<Short> characterList;
    private List<TextBaseData> textBaseDataList;


    public TextUtil()
    {
        this.textStyleMarkList = new ArrayList<TextStyleMark>();
        this.characterList = new ArrayList<Short>();
        this.textBaseDataList = null;

    }

    public TextStyleMark[] getTextStyleMarkList()
    {
        return textStyleMarkList.toArray(new TextStyleMark[textStyleMarkList.size()]);
    }

    public Short[] getCharacterList()
    {
        return characterList.toArray(new Short[characterList.size()]);
    }


    public void parseTextContent(String textContent)
    {
        TextData textData = new TextData();
        TextData parser = textData.createNewTextDataObject(textContent);
        textBaseDataList = parser.getTextBaseDataList();

        // A final run that is exactly one newline is dropped; textBaseDataList refers to the same
        // list, so it reflects the removal too.
        if (parser.getTextBaseDataList().size() > 0 && Objects.equals(parser.getTextBaseDataList().get(parser.getTextBaseDataList().size() - 1).getTextContent(), "\n"))
        {
            parser.getTextBaseDataList().remove(parser.getTextBaseDataList().size() - 1);
        }

        for (TextBaseData text : parser.getTextBaseDataList())
        {
            int fontIndex;
            // Format bits are bold 1, italic 2, underline 4, sublevelAdy 8, sublevelScale 16 and
            // magneto 32, e.g. bold and underline give 5; every entry uses the font name Arial.
            TextStyleMark textStyleMark = text.getTextStyleMark();

            //fontName
            String fontName = "Arial";

            //format
            byte format = (byte) ((textStyleMark.isBold() ? 1 : 0)
                    | (textStyleMark.isItalic() ? 2 : 0)
                    | (textStyleMark.isSublevelAdy() ? 8 : 0)
                    | (textStyleMark.isSublevelScale() ? 16 : 0)
                    | (textStyleMark.isUnderLine() ? 4 : 0)
                    | (textStyleMark.isMagneto() ? 32 : 0));


            // The stored size is five times the parsed value, e.g. 24 gives 120; an unset value of
            // -1 gives -5.
            short fontSize = (short) (textStyleMark.getFontSizeValue() * 5);
            fontIndex = -1;
            int length = this.textStyleMarkList.size();
            // Linear search for an entry with the same font, format and size; the first match
            // wins.
            for (int i = 0; i < length && fontIndex == -1; i++)
            {
                if (this.textStyleMarkList.get(i).isSameFormat(fontName, format, fontSize))
                {
                    fontIndex = i;
                }
            }

            if (fontIndex == -1)
            {
                TextStyleMark newTextStyleMark = new TextStyleMark(fontName,
                        format,
                        fontSize);
                this.textStyleMarkList.add(newTextStyleMark);
                // TextStyleMark does not override equals, so indexOf finds the new object at the
                // end of the list.
                fontIndex = this.textStyleMarkList.indexOf(newTextStyleMark);
            }

            // Bytes use the platform default charset.
            byte[] characterArray = text.getTextContent().getBytes();


            if (characterArray != null)
            {
                for (byte b : characterArray)
                {
                    // Puts the low six bits of the entry index in the high byte and the unsigned
                    // text byte in the low byte, e.g. index 2 and 'A' (65) give 0x0241.
                    this.characterList.add((short) (((fontIndex & 0x3F) << 8) + (b & 0xFF)));
                }
            }

        }
    }


    /**
     * Returns the name paired with the first equal entry in specialCharacterList, or null when
     * none matches.
     */
    public static String findSpecialCharacterByName(String str)
    {
        String name = null;
        for (int i = 0; i < TextUtil.specialCharacterList.size(); i++)
        {
            if (str.equals(TextUtil.specialCharacterList.get(i)))
            {
                name = TextUtil.nameList.get(i);
                break;
            }
        }
        return name;
    }

}
