package beldetia.common.util.tex;

/**
 * A document formatted as a TeX document.
 *
 */
public interface TeXDocument {

    /** Default font size for the "document". */
    public static final int DEFAULT_FONT_SIZE = 12;

    /** Font size used with {@link TokenType#SMALL}. */
    public static final int DEFAULT_SMALL_FONT_SIZE = 8;

    /**
     * Replace all TeX formatting in the document.
     *
     * @param tokens tokens to replace formatting with
     * @return replaced document
     */
    public String replaceTokens(TokenExchanger tokens);

    /**
     * Returns true, if the content is recognized as a TeX formatted.
     *
     * @return true if is formatted
     */
    public boolean isFormatted();

    /**
     * Returns true, if the default formatting is escaped (TeX formatting is not applied).
     *
     * @return true if default formatting is escaped
     */
    public boolean isDefaultEscaped();

    /**
     * Return the content without any TeX formatting symbols.
     *
     * @return de-formatted content
     */
    public String getDeFormattedContent();

    /**
     * Enable auto formatting.
     */
    public void enableAutoFormatting();

    /**
     * Disable auto formatting.
     */
    public void disableAutoFormatting();
}
