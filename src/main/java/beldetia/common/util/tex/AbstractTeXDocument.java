/*
 * Holds formula text as a Swing styled document and keeps a TeX-like source string in step with
 * it. Construction parses the text through the subclass's parser, reusing results from a static
 * cache keyed by original source and formatting flag, and fills the document with styled chunks.
 * The document then listens to itself, so each later insert, removal or attribute change
 * regenerates source from the styled elements using the token exchanger. Switching auto formatting
 * resets source to the original and reloads. Equality compares the text plus the attributes at
 * each character.
 */
package beldetia.common.util.tex;

import beldetia.common.util.SimpleCache;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.StyleConstants;

/**
 * Common document representation for TeX based formula rendering.
 */
public abstract class AbstractTeXDocument extends DefaultStyledDocument implements StyledTeXDocument, DocumentListener {

    /**
     * Shared by all instances. Entries are immutable lists with copied attribute sets, so one
     * parse can fill many documents.
     */
    private static final SimpleCache<CacheKey, List<ParsedCacheEntry>> CACHE = new SimpleCache<>(100);
    
    private static final long serialVersionUID = -6888164536222541597L;

    private final TokenExchanger tokenExchanger;
    private final String originalSource;
    protected String source;
    protected boolean autoFormatting = true;

    /**
     * All three patterns are anchored at both ends, so preProcess only changes a whole string that
     * matches, never part of a longer one.
     */
    private static final Pattern dotSeperatedNumberPattern = Pattern.compile("(^[0-9]+(\\.|,)?[0-9]*$)");
    private static final Pattern chargePattern = Pattern.compile("(^[0-9]+(\\+|-)$)");
    private static final Pattern rGroupPattern = Pattern.compile("^(R)([0-9]+$)");

    /**
     * Constructs a document from the source.
     * @param source source text of the document.
     */
    protected AbstractTeXDocument(final String source, final TokenExchanger tokenExchanger) {
        super();
        this.originalSource = source;
        this.source = source;
        this.tokenExchanger = tokenExchanger;
        // Filling the document before the listener is added keeps the initial inserts from
        // rewriting source.
        reload();
        addDocumentListener(this);
    }

    protected abstract TeXParser createParser();

    /**
     * Prepares the source for parsing
     * @param s source
     * @return source with additional pre processing for parsing
     */
    protected static String preProcess(String s) {
        String processed = s;
        // For example, 12.5 becomes \{12.5}, 2+ becomes \{2+} and R12 becomes R\{12}; thin spaces
        // are removed last.
        processed = dotSeperatedNumberPattern.matcher(processed).replaceAll("\\\\{$1}");
        processed = chargePattern.matcher(processed).replaceAll("\\\\{$1}");
        processed = rGroupPattern.matcher(processed).replaceAll("$1\\\\{$2}");
        processed = processed.replace("\u2009", "");
        return processed;
    }

    private List<ParsedCacheEntry> parse() {
        TeXParser parser = createParser();
        List<ParsedCacheEntry> cacheEntries = new ArrayList<>();
        // Reads one block ahead. The loop ends when getCurrentBlock returns null after a
        // readBlock, and each block's text and attributes become one entry.
        parser.readBlock();
        while (parser.getCurrentBlock() != null) {
            cacheEntries.add(new ParsedCacheEntry(parser.getCurrentBlock(), parser.getCurrentAttributes()));
            parser.readBlock();
        }
        // Immutable because the list lives in the shared cache.
        return List.copyOf(cacheEntries);
    }

    private void reload() {
        // The key uses originalSource rather than the current source, so reloading after edits
        // restores the parsed original.
        List<ParsedCacheEntry> cacheEntries = CACHE.computeIfAbsent(new CacheKey(originalSource, autoFormatting), k -> parse());
        try {
            // Offsets come from getLength, so they stay in range, and the exception is ignored.
            remove(0, getLength());
        } catch (BadLocationException e) {
        }
        for (ParsedCacheEntry cacheEntry : cacheEntries) {
            try {
                insertString(getLength(), cacheEntry.chunk, cacheEntry.attribute);
            } catch (BadLocationException e) {
            }
        }
    }

    /**
     * @return the content of the document with its tokens exchanged by the given token exchanger
     */
    @Override
    public abstract String replaceTokens(final TokenExchanger tokenExchanger);

    /**
     * Exchanges the tokens of the lexer for tokens provided by the token exchanger
     * @param tokenExchanger a token exchanger
     * @param lexer a lexer of TeX source
     * @return lexed text where specific tokens are replaced according to the rules of the token exchanger
     */
    protected static String replaceTokens(final TokenExchanger tokenExchanger, final TeXLexer lexer) {
        final StringBuilder sb = new StringBuilder();
        while (lexer.hasNext()) {
            final StringToken token = lexer.nextToken();
            sb.append(tokenExchanger.exchangeToken(token));
        }
        return sb.toString();
    }

    /**
     * @return the source of the document
     */
    @Override
    public String toString() {
        return source;
    }


    @Override
    public boolean isFormatted() {
        final String withoutFormation = getDeFormattedContent();
        return !withoutFormation.equals(source);
    }


    @Override
    public boolean isDefaultEscaped() {
        final String withoutFormation = getDeFormattedContent();
        // For example, a source of H\2O counts as default-escaped when the de-formatted content is
        // H2O.
        return withoutFormation.equals(source.replace("\\", ""));
    }


    @Override
    public String getDeFormattedContent() {
        return replaceTokens(new EmptyTokenExchanger());
    }


    @Override
    public boolean equals(Object other) {
        if (other instanceof AbstractTeXDocument) {
            AbstractTeXDocument otherDoc = (AbstractTeXDocument) other;
            // Equality is by length, by text and by the attributes at each character position.
            if (this.getLength() != otherDoc.getLength()) {
                return false;
            }
            if (!getContentText().equals(otherDoc.getContentText())) {
                return false;
            }

            // Lengths and texts already match, so every offset is valid in both documents.
            for (int i = 0; i < this.getLength(); i++) {
                Element characterElement = this.getCharacterElement(i);
                AttributeSet attributes = characterElement.getAttributes();

                Element othercharacterElement = otherDoc.getCharacterElement(i);
                AttributeSet othercharacterElementAttributes = othercharacterElement.getAttributes();

                if (!attributes.isEqual(othercharacterElementAttributes)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns a hash code value for the object.
     * @return hash code value for the object
     */
    @Override
    public int hashCode() {
        // Uses text only, which stays consistent with equals because equal documents have equal
        // text.
        return getContentText().hashCode();
    }

    private String getContentText() {
        try {
            return getText(0, getLength());
        } catch (BadLocationException e) {
            return "";
        }
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        updateSource();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        updateSource();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        updateSource();
    }

    /**
     * Rebuilds source from leaf content elements in document order. Style tokens are emitted in
     * the order bold, italic, underline, subscript, superscript. A normal-text token marks a
     * return from styled to plain text, and styled text is wrapped in block open and close tokens.
     */
    private void updateSource() {
        final StringBuilder sb = new StringBuilder();
        final ElementIterator documentIterator = new ElementIterator(this);
        Element element = documentIterator.first();
        boolean isStyled = false;
        while (element != null) {
            if (element.getName().equals(DefaultStyledDocument.ContentElementName)) {
                String elementText;
                try {
                    elementText = getText(element.getStartOffset(), (element.getEndOffset() - element.getStartOffset()));
                } catch (BadLocationException e1) {
                    e1.printStackTrace();
                    // On a bad offset, source falls back to the original text instead of a partial
                    // rebuild.
                    source = originalSource;
                    return;
                }
                // Whitespace-only runs are skipped without touching isStyled, so styled text, then
                // a space, then plain text still emits the normal-text token.
                if (elementText.trim().isEmpty()) {
                    element = documentIterator.next();
                    continue;
                }
                boolean isPrevStyled = isStyled;
                isStyled = false;
                final AttributeSet attr = element.getAttributes();
                if (StyleConstants.isBold(attr)) {
                    sb.append(tokenExchanger.getBoldTextToken());
                    isStyled = true;
                }
                if (StyleConstants.isItalic(attr)) {
                    sb.append(tokenExchanger.getItalicTextToken());
                    isStyled = true;
                }
                if (StyleConstants.isUnderline(attr)) {
                    sb.append(tokenExchanger.getUnderlineTextToken());
                    isStyled = true;
                }
                if (StyleConstants.isSubscript(attr)) {
                    sb.append(tokenExchanger.getSubTextToken());
                    isStyled = true;
                }
                if (StyleConstants.isSuperscript(attr)) {
                    sb.append(tokenExchanger.getSuperTextToken());
                    isStyled = true;
                }
                if (!isStyled && isPrevStyled) {
                    sb.append(tokenExchanger.getNormalTextToken());
                }
                if (!isStyled || !autoFormatting) {
                    // Each single digit, plus or minus is escaped, so 12 becomes \1\2. By
                    // contrast, escape() below escapes whole digit runs, giving \12.
                    elementText = elementText.replaceAll("([0-9]|\\+|-)", "\\\\$1");
                }
                if (isStyled) {
                    sb.append(tokenExchanger.getBlockOpenToken());
                }
                // Trimming also drops the newline that ends each paragraph's last element, and
                // spaces between runs are lost.
                sb.append(elementText.trim());
                if (isStyled) {
                    sb.append(tokenExchanger.getBlockCloseToken());
                }
            }
            element = documentIterator.next();
        }
        source = sb.toString().trim();
    }


    @Override
    public void disableAutoFormatting() {
        autoFormatting = false;
        source = originalSource;
        // Whenever reload removes or inserts text it fires this listener, so source is then
        // regenerated from the reloaded content.
        reload();
    }


    @Override
    public void enableAutoFormatting() {
        autoFormatting = true;
        source = originalSource;
        reload();
    }

    /**
     * Escape symbols in source, which can be parsed as a formula syntax
     *
     * @param s source text
     * @return escaped text
     */
    public static String escape(final String s) {
        return s.replaceAll("([0-9]+|\\-|\\+)", "\\\\$1");
    }

    /**
     * Record equality covers both fields, so the same text parsed with and without auto formatting
     * is cached separately.
     */
    private record CacheKey(String source, boolean autoFormatting) { }

    private record ParsedCacheEntry(String chunk, AttributeSet attribute) {
        public ParsedCacheEntry {
            // copy attributes defensively
            attribute = attribute.copyAttributes();
        }
    }
}
