/*
 * Turns tokens from a TeXLexer into plain text blocks with Swing attribute sets: each readBlock
 * call consumes tokens until it yields one literal block, updating style state on the way, and
 * getCurrentBlock and getCurrentAttributes then report that block and its styling. Styling lives
 * in two attribute sets, one for style flags and one for font size, plus a stack of modifier and
 * block-open tokens still in effect. Numeric and charge tokens are styled for one block only,
 * through flags cleared at the start of the next readBlock call. The escaped flag turns that
 * automatic styling off.
 */
package beldetia.common.util.tex;

import java.util.Stack;

import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Basic TeX parser.
 * <p>
 * This class (while abstract) provides some base functionality for styling
 * StringTokens provided by a given TeXLexer.
 * 
 */
public abstract class TeXParser {

    /**
     * Supplied by subclasses; readBlock uses it without a null check, so it must be set first.
     */
    protected TeXLexer lexer;
    /**
     * When false, readBlock sets escaped at the start of every call, so numbers and charges are
     * never auto-styled even after toggleStyle clears escaped.
     */
    protected boolean autoformat = true;

    private MutableAttributeSet currentStyleAttribute = new SimpleAttributeSet();
    private MutableAttributeSet currentFontAttribute = new SimpleAttributeSet();

    /**
     * Modifier and BLOCK_OPEN tokens in the order read; BLOCK_CLOSE unwinds it and NORMAL clears
     * it.
     */
    private final Stack<StringToken> tokenHistory = new Stack<StringToken>();

    private StringToken currentBlock;

    private boolean escaped = false;
    /**
     * One-shot flags: set when a numeric or charge token is styled, and cleared together with that
     * style before the next token is read.
     */
    private boolean removeSubscript = false;
    private boolean removeSuperscript = false;

    /**
     * Parses the next block and set the text and styling accordingly.
     */
    public void readBlock() {
        currentBlock = null;

        if (!autoformat) {
            escaped = true;
        }

        if (lexer.hasNext()) {

            if (removeSubscript) {
                StyleConstants.setSubscript(currentStyleAttribute, false);
                removeSubscript = false;
            }
            if (removeSuperscript) {
                StyleConstants.setSuperscript(currentStyleAttribute, false);
                removeSuperscript = false;
            }

            StringToken token = lexer.nextToken();

            // NORMAL drops every style, font size and open block at once.
            if (token.getType().isModifier()) {
                if (token.getType() == TokenType.NORMAL) {
                    currentFontAttribute = new SimpleAttributeSet();
                    currentStyleAttribute = new SimpleAttributeSet();
                    tokenHistory.clear();
                    escaped = !autoformat;
                } else {
                    toggleStyle(token, true);
                    tokenHistory.push(token);
                }
            } else if (token.getType() == TokenType.BLOCK_OPEN) {
                tokenHistory.push(token);
            } else if (token.getType() == TokenType.LITERAL) {
                currentBlock = token;
            } else if (token.getType().isCharge()) {
                currentBlock = new StringToken(token.getMatch(),
                        TokenType.LITERAL);
                if (!escaped) {
                    StyleConstants.setSuperscript(currentStyleAttribute, true);
                    removeSuperscript = true;
                }
            } else if (token.getType() == TokenType.NUMERIC) {
                currentBlock = new StringToken(token.getMatch(),
                        TokenType.LITERAL);
                // getTokenIndex is 0 only for the first token of the input, so a leading number
                // stays unsubscripted.
                if (!escaped && lexer.getTokenIndex() != 0) {
                    StyleConstants.setSubscript(currentStyleAttribute, true);
                    removeSubscript = true;
                }
            } else if (token.getType() == TokenType.BLOCK_CLOSE) {
                // Pops until a second BLOCK_OPEN, which is pushed back, switching off every
                // modifier popped on the way. With history [ITALIC, OPEN] both go and italic ends,
                // because the modifier was pushed before its block opened.
                boolean openFound = false;
                boolean finished = false;

                while (!tokenHistory.isEmpty() && !finished) {
                    StringToken historyItem = tokenHistory.pop();

                    if (historyItem.getType().isModifier()) {
                        toggleStyle(historyItem, false);
                    } else if (historyItem.getType() == TokenType.BLOCK_OPEN) {
                        if (openFound) {
                            finished = true;
                            tokenHistory.push(historyItem);
                        }
                        openFound = true;
                    }
                }
            }

            // currentBlock is null unless a block was produced, so reading continues recursively,
            // one level per style-only token, until a block is read or input runs out; a null
            // block then marks the end.
            if (currentBlock == null
                    || currentBlock.getType() != TokenType.LITERAL) {
                readBlock();
            }

        }

    }

    /**
     * Returns the text of the styled block read.
     * 
     * @return current block
     */
    public String getCurrentBlock() {
        if (currentBlock == null) {
            return null;
        }
        return currentBlock.getValue();
    }

    /**
     * Return the AttributeSet containing the current style and font attributes.
     * 
     * @return current styles
     */
    public AttributeSet getCurrentAttributes() {
        // A new set is built on each call, merging the style and font entries.
        SimpleAttributeSet attributes = new SimpleAttributeSet();
        attributes.addAttributes(currentStyleAttribute);
        attributes.addAttributes(currentFontAttribute);
        return attributes;
    }

    protected void toggleStyle(StringToken token, boolean toggle) {
        if (token.getType() == TokenType.ITALIC) {
            StyleConstants.setItalic(currentStyleAttribute, toggle);
        } else if (token.getType() == TokenType.BOLD) {
            StyleConstants.setBold(currentStyleAttribute, toggle);
        } else if (token.getType() == TokenType.UNDERLINE) {
            StyleConstants.setUnderline(currentStyleAttribute, toggle);
        } else if (token.getType() == TokenType.SUB) {
            // Inside explicit sub- or superscript, automatic styling of numbers and charges is
            // suppressed; leaving it enables that styling again.
            escaped = toggle;
            StyleConstants.setSubscript(currentStyleAttribute, toggle);
        } else if (token.getType() == TokenType.SUP) {
            escaped = toggle;
            StyleConstants.setSuperscript(currentStyleAttribute, toggle);
        } else if (token.getType() == TokenType.SMALL) {
            if (toggle) {
                StyleConstants.setFontSize(currentFontAttribute,
                        TeXDocument.DEFAULT_SMALL_FONT_SIZE);
            } else {
                // Leaving small text replaces the whole font set, so any other font attribute in
                // it is dropped too.
                currentFontAttribute = new SimpleAttributeSet();
            }
        } else if (token.getType() == TokenType.ESCAPE) {
            escaped = toggle;
        }
    }
}
