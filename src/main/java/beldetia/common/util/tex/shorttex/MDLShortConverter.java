/*
 * Renders a TeX document in the SHORT format, then strips the italic, small, bold and underline
 * commands and every brace from the result.
 */
package beldetia.common.util.tex.shorttex;

import beldetia.common.util.tex.TeXDocument;

public class MDLShortConverter {

    public static String getMDLShort(TeXDocument texDocument) {
        String shortString = texDocument.replaceTokens(new ShortTexTokenExchanger());
        return shortString.replaceAll("(\\\\i|\\\\m|\\\\b|\\\\u|\\{|\\})", "");
    }
}
