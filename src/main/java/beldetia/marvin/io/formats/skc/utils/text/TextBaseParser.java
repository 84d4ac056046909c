/*
 * Splits a body of RTF-like markup into a sequence of parts and parses them in order. Each call to
 * getChildTextBaseParser starts at the shared cursor and moves it past one part. It returns a
 * TextContent for a run of plain text, a TextWrapper for a backslash control word with its
 * optional numeric parameter, or a TextChecker for a brace-delimited group, and null once the
 * cursor reaches the end. parse keeps pulling parts and calling their own parse, so nested groups
 * recurse through new TextChecker instances, and every part writes into the same TextData it was
 * handed by its parent.
 */
package beldetia.marvin.io.formats.skc.utils.text;

import java.util.ArrayList;
import java.util.List;

public abstract class TextBaseParser
{
    /**
     * Shared result object; every child part is built with this same instance, so fonts and text
     * runs from nested groups collect in one place.
     */
    protected TextData textData;

    private final String textContentBody;
    /**
     * Read cursor into textContentBody; it only moves forward, and each call to
     * getChildTextBaseParser resumes from it.
     */
    private int baseLenth;
    /**
     * A null body gives size 0, so getChildTextBaseParser returns null at once; TextContent relies
     * on this.
     */
    private final int cotentSize;


    protected TextBaseParser(TextData context, String textContentBody)
    {
        this.textData = context;
        this.textContentBody = textContentBody;
        this.baseLenth = 0;
        this.cotentSize = textContentBody != null ? textContentBody.length() : 0;
    }


    protected TextBaseParser getChildTextBaseParser()
    {
        // Bytes of plain text gathered since the last part was returned; decoded escapes also add
        // their bytes here.
        List<Byte> byteList = new ArrayList<>();
        if (baseLenth < cotentSize)
        {
            while (baseLenth < cotentSize)
            {
                char ch = textContentBody.charAt(baseLenth);
                if (ch == '\\')//symbol
                {
                    // Hex escape: a backslash, a quote and two hex digits become one byte, e.g.
                    // \'41 gives 0x41; the cursor ends just past the second digit.
                    if ((baseLenth + 1 < cotentSize) && (textContentBody.charAt(baseLenth + 1) == '\''))
                    {
                        baseLenth++;
                        String hexString = textContentBody.substring(baseLenth + 1, baseLenth + 1 + 2);
                        int intValue = Integer.parseInt(hexString, 16);

                        byte byteValue = (byte) intValue;
                        byteList.add(byteValue);
                        baseLenth = baseLenth + 3;
                        continue;
                    }
                    else if (baseLenth + 1 < cotentSize && textContentBody.charAt(baseLenth + 1) == 'u')
                    {
                        if ((baseLenth + 2 < cotentSize) &&
                                (Character.isDigit(textContentBody.charAt(baseLenth + 2)) ||
                                        (textContentBody.charAt(baseLenth + 2) == '-')))
                        {
                            baseLenth = baseLenth + 2;

                            int charcount = 1;
                            while ((baseLenth + charcount < cotentSize) &&
                                    Character.isDigit(textContentBody.charAt(baseLenth + charcount)))
                                charcount++;

                            int value = Integer.parseInt(textContentBody.substring(baseLenth, baseLenth + charcount));
                            String str = "" + (char) value;
                            String spName = TextUtil.findSpecialCharacterByName(str);
                            // With no entry in TextUtil's table the character itself is used; a
                            // known character is spelled as its name between dots.
                            if (spName == null || spName.equals(""))
                                spName = str;
                            else
                                spName = "." + spName + ".";

                            baseLenth = baseLenth + charcount;

                            if (value >= 0 && value < 256)
                            {
                                byteList.add((byte) value);
                            }
                            else
                            {
                                for (int i = 0; i < spName.length(); i++)
                                    byteList.add((byte) spName.charAt(i));
                            }
                            baseLenth++;
                            continue;
                        }
                    }
                    else if (baseLenth + 1 < cotentSize && textContentBody.charAt(baseLenth + 1) == '\\')
                    {
                        // An escaped backslash yields a literal backslash byte.
                        baseLenth++;
                        byteList.add((byte) '\\');
                        baseLenth++;
                        continue;
                    }
                    else if (textContentBody.charAt(baseLenth + 1) == '{')
                    {
                        // An escaped open brace yields a literal brace byte instead of opening a
                        // group.
                        byteList.add((byte) textContentBody.charAt(++baseLenth));
                        baseLenth++;
                        continue;
                    }
                    // A control word ends the text run: pending text is returned first and the
                    // cursor stays on the backslash, so the next call reads the control word.
                    if (byteList.size() > 0)
                        return new TextContent(textData, convertArrayToString(byteList.toArray()));

                    baseLenth++;
                    int symbolNaemStart = baseLenth;

                    // The \*\ marker comes back as a part named * with no parameter; TextChecker
                    // skips any group led by it.
                    if ((baseLenth < cotentSize) && textContentBody.charAt(baseLenth) == '*' && (textContentBody.charAt(baseLenth + 1) == '\\'))
                    {
                        return new TextWrapper(textData, "" + textContentBody.charAt(baseLenth++), null);
                    }

                    while ((baseLenth < cotentSize) && isLetter())
                    {
                        baseLenth++;
                    }

                    int symbolNameEnd = baseLenth;
                    // The parameter is an optional minus or digit followed by digits; e.g. \fs24
                    // gives name fs and parameter 24, while \b gives an empty parameter.
                    if (baseLenth < cotentSize && (isMinusSymol() || isDigit()))
                    {
                        baseLenth++;
                        while (baseLenth < cotentSize && isDigit())
                        {
                            baseLenth++;
                        }
                    }
                    // One space after a control word is its delimiter and is consumed, so it never
                    // reaches the text.
                    if (baseLenth < cotentSize && isSpaceSymol())
                    {
                        baseLenth++;
                    }
                    String symbolName = textContentBody.substring(symbolNaemStart, symbolNameEnd);
                    String parameter = textContentBody.substring(symbolNameEnd, baseLenth).trim();
                    return new TextWrapper(textData, symbolName, parameter);

                }
                else if (ch == '{')//nested group
                {
                    // Text gathered before the brace is returned first. The position still
                    // rests on the brace, so the next call reads the group.
                    if (byteList.size() > 0)
                        return new TextContent(textData, convertArrayToString(byteList.toArray()));
                    // Tracks nesting depth from 1, ignoring braces preceded by a backslash, and
                    // stops just past the matching close brace. E.g. {\b bold} yields a
                    // TextChecker over \b bold, without the outer braces.
                    int start = ++baseLenth;
                    int deep = 1;
                    while (baseLenth < cotentSize && deep > 0)
                    {
                        switch (textContentBody.charAt(baseLenth))
                        {
                            case '{':
                                if (baseLenth > 0 && textContentBody.charAt(baseLenth - 1) != '\\')
                                {
                                    deep++;
                                }
                                break;
                            case '}':
                                if (baseLenth > 0 && textContentBody.charAt(baseLenth - 1) != '\\')
                                {
                                    deep--;
                                }
                                break;
                        }
                        baseLenth++;
                    }
                    return new TextChecker(this.textData, textContentBody.substring(start, baseLenth - 1));
                }
                else
                {
                    // Line breaks in the markup are dropped, so text on both sides of a newline
                    // joins into one run.
                    while (baseLenth < cotentSize && isEnter())
                        baseLenth++;

                    while (baseLenth < cotentSize && isStandText())
                    {
                        byteList.add((byte) textContentBody.charAt(baseLenth));
                        baseLenth++;
                    }
                }
            }

            // Reached only once the cursor is at the end; with nothing gathered, the recursive
            // call sees the end and returns null.
            if (byteList.isEmpty())
                return getChildTextBaseParser();

            return new TextContent(textData, convertArrayToString(byteList.toArray()));
        }
        return null;
    }

    /**
     * Parses parts in order and stops at the first part whose parse returns false; true means the
     * whole body was handled.
     */
    boolean parse()
    {
        TextBaseParser part = this.getChildTextBaseParser();
        while (part != null)
        {
            if (!part.parse())
                return false;
            part = this.getChildTextBaseParser();
        }
        return true;
    }

    private boolean isEnter()
    {
        return textContentBody.charAt(baseLenth) == '\n' || textContentBody.charAt(baseLenth) == '\r';
    }

    private boolean isSpaceSymol()
    {
        return textContentBody.charAt(baseLenth) == ' ';
    }

    private boolean isLetter()
    {
        return (textContentBody.charAt(baseLenth) >= 'A' && textContentBody.charAt(baseLenth) <= 'Z')
                || (textContentBody.charAt(baseLenth) >= 'a' && textContentBody.charAt(baseLenth) <= 'z');
    }

    private boolean isStandText()
    {
        return (textContentBody.charAt(baseLenth) != '\\'
                && textContentBody.charAt(baseLenth) != '{'
                && !isEnter());
    }

    private boolean isDigit()
    {
        return textContentBody.charAt(baseLenth) >= '0' && textContentBody.charAt(baseLenth) <= '9';
    }

    private boolean isMinusSymol()
    {
        return textContentBody.charAt(baseLenth) == '-';
    }

    /**
     * Turns each gathered byte back into one char, keeping the order.
     */
    private String convertArrayToString(Object[] bytes)
    {
        StringBuilder sb = new StringBuilder();
        for (Object b : bytes)
        {
            sb.append((char) ((Byte)b).intValue());
        }
        return sb.toString();
    }


}
