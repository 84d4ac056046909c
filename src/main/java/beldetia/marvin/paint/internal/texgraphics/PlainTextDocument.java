/*
 * A styled document that holds plain text with no markup. The text is inserted once, with empty
 * attributes, at construction, and is also kept in a field. The token and content methods return
 * that field and never run a replacement. Formatting flags are always false, and the
 * auto-formatting switches do nothing.
 */
package beldetia.marvin.paint.internal.texgraphics;

import beldetia.common.util.tex.StyledTeXDocument;
import beldetia.common.util.tex.TokenExchanger;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;

/**
 * A document that holds its text as it is, with no markup.
 */
public class PlainTextDocument extends DefaultStyledDocument implements StyledTeXDocument {

    /**
     * A fixed serial version for Serializable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Kept apart from the document content, so the getters return exactly the text given to
     * create.
     */
    private final String text;

    private PlainTextDocument(String text) {
        this.text = text;
        try {
            // Offset 0 is valid in a new empty document, so a BadLocationException is rethrown
            // unchecked.
            insertString(0, text, new SimpleAttributeSet());
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static PlainTextDocument create(String text) {
        return new PlainTextDocument(text);
    }

    @Override
    public String replaceTokens(TokenExchanger tokens) {
        // Tokens are ignored; the text comes back unchanged.
        return text;
    }

    @Override
    public boolean isFormatted() {
        return false;
    }

    @Override
    public boolean isDefaultEscaped() {
        return false;
    }

    @Override
    public String getDeFormattedContent() {
        return text;
    }

    @Override
    public void enableAutoFormatting() {
    }

    @Override
    public void disableAutoFormatting() {
    }
}
