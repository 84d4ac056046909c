package beldetia.common.util.tex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyleConstants;

import org.junit.jupiter.api.Test;

import beldetia.common.util.tex.shorttex.MDLShortConverter;
import beldetia.common.util.tex.shorttex.ShortTeXDocument;
import beldetia.common.util.tex.simpletex.SimpleTeXDocument;
import beldetia.common.util.tex.simpletex.SimpleTeXTokenExchanger;

class TeXLabelsTest {

    /** The text with each character followed by "_" (subscript), "^" (superscript), "i" (italic), "m" (small). */
    private static String styled(AbstractTeXDocument d) throws BadLocationException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < d.getLength(); i++) {
            AttributeSet a = d.getCharacterElement(i).getAttributes();
            sb.append(d.getText(i, 1))
                    .append(StyleConstants.isSubscript(a) ? "_" : "")
                    .append(StyleConstants.isSuperscript(a) ? "^" : "")
                    .append(StyleConstants.isItalic(a) ? "i" : "")
                    .append(StyleConstants.getFontSize(a) == TeXDocument.DEFAULT_SMALL_FONT_SIZE ? "m" : "");
        }
        return sb.toString();
    }

    @Test
    void simpleTeXLabelIsStyledAndExchanged() throws BadLocationException {
        SimpleTeXDocument d = new SimpleTeXDocument("Fe^{2+}");
        assertEquals("Fe2^+^", styled(d));
        assertEquals("Fe2+", d.getDeFormattedContent());
        assertTrue(d.isFormatted());
        assertEquals("Fe\\S2+", MDLShortConverter.getMDLShort(d));

        SimpleTeXDocument stereo = new SimpleTeXDocument("\\italic\\small{(E)}");
        assertEquals("(imEim)im", styled(stereo));
        assertEquals("(E)", MDLShortConverter.getMDLShort(stereo));
    }

    @Test
    void shortTeXLabelIsStyledAndExchanged() throws BadLocationException {
        ShortTeXDocument d = new ShortTeXDocument("CH\\s3\\nx");
        assertEquals("CH3_x", styled(d));
        assertEquals("CH_{3\\normalx}", d.replaceTokens(new SimpleTeXTokenExchanger()));
        ShortTeXDocument stereo = new ShortTeXDocument("\\i\\m(E)");
        assertEquals("(imEim)im", styled(stereo));
        assertEquals("\\italic\\small{(E)}", stereo.replaceTokens(new SimpleTeXTokenExchanger()));
    }

    @Test
    void automaticNumbersChargesAndEscapes() throws BadLocationException {
        assertEquals("CH3_", styled(new SimpleTeXDocument("CH3")));
        assertEquals("3C", styled(new SimpleTeXDocument("3C")));
        assertEquals("OH-^", styled(new SimpleTeXDocument("OH-")));
        assertEquals("3.5", styled(new SimpleTeXDocument("3.5")));
        assertEquals("R12", styled(new SimpleTeXDocument("R12")));
        assertEquals("^ab^", styled(new SimpleTeXDocument("\\^a^b")));
        SimpleTeXDocument plain = new SimpleTeXDocument("CH3");
        assertFalse(plain.isFormatted());
        plain.disableAutoFormatting();
        assertEquals("CH3", styled(plain));
        assertEquals("CH\\3", plain.toString());
        plain.enableAutoFormatting();
        assertEquals("CH3_", styled(plain));
        assertEquals("H\\12O\\+", AbstractTeXDocument.escape("H12O+"));
    }

    @Test
    void simpleTeXConvertsTeXToShortAndBack() {
        for (String shortText : new String[] {"CH3", "Fe2+", "Na+Cl-", "R\\S1", "C\\n2"}) {
            String tex = SimpleTeX.convertShort2TeX(shortText, 0);
            assertEquals(shortText, SimpleTeX.convertTeX2Short(tex, 0), tex);
        }
        assertEquals("Fe^{2+}", SimpleTeX.convertShort2TeX("Fe2+", 0));
        assertEquals("SO_{4}^{--}", SimpleTeX.convertShort2TeX("SO4--", 0));
        assertEquals("Fe_{2}+", SimpleTeX.convertShort2TeX("Fe2+", SimpleTeX.F_MDL));
        assertEquals("Fe\\S3+", SimpleTeX.convertTeX2Short("Fe^{3}+", SimpleTeX.F_MDL));
        assertEquals("a\\_b", SimpleTeX.convertShort2TeX("a\\_b", 0));
    }

    @Test
    void simpleTeXRunsAttributesAndAlignment() {
        SimpleTeX t = new SimpleTeX("Fe^{2+}_3 \\italic{ab}\n\nc", 5);
        String[] runs = {"Fe", "2+", "3", " ", "ab", "", "c"};
        int[] attrs = {0, SimpleTeX.SUPERSCRIPT, SimpleTeX.SUBSCRIPT, 0, SimpleTeX.ITALIC, SimpleTeX.NL | SimpleTeX.NL2, 0};
        assertEquals(runs.length, t.getStringCount());
        for (int i = 0; i < runs.length; i++) {
            assertEquals(runs[i], t.getString(i));
            assertEquals(attrs[i], t.getAttributes(i));
        }
        assertEquals(1, t.getAlignStringIndex());
        assertEquals(1, t.getAlignCharIndex());
        assertThrows(IllegalArgumentException.class, () -> new SimpleTeX("a}"));
    }
}
