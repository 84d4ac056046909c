/*
 * Holds the inputs for laying out one label (source text, font settings, atom and label position)
 * and serves as a value key. Equality and hashing use the text, the position and the fonts, but
 * not the atom. The copy constructor copies the four inputs but not the cached hash, so the copy
 * computes its own hash on first use.
 */
package beldetia.marvin.paint.internal.texgraphics;

import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.MolAtom;

import java.util.Objects;

public class TeXGraphicsConfiguration {
    private final FontSettings fontSettings;
    private final String source;
    private final MolAtom atom;
    private final LabelPosition labelPosition;
    
    /**
     * Lazily computed hash; 0 means not computed yet, so a hash whose real value is 0 is
     * recomputed on every call.
     */
    private int hash;

    public TeXGraphicsConfiguration(MolAtom atom, String source, FontSettings fontSettings, LabelPosition position) {
        this.fontSettings = fontSettings;
        this.source = source;
        this.atom = atom;
        this.labelPosition = position;
    }
    
    public TeXGraphicsConfiguration(TeXGraphicsConfiguration config) {
        this.fontSettings = config.fontSettings;
        this.source = config.source;
        this.atom = config.atom;
        this.labelPosition = config.labelPosition;
    }

    @Override
    public String toString() {
        return atom + "\t" + source + "\t" + labelPosition + "\t" + fontSettings;
    }


    @Override
    public int hashCode() {
        // Combines the source text, the label position ordinal and the font with the usual
        // multiplier of 31; a null label position or null font settings throws here.
        if (hash == 0) {
            int prime = 31;
            hash = source != null ? source.hashCode() : 0;
            hash = (hash * prime) + labelPosition.ordinal();
            hash = (hash * prime) + fontSettings.getFont().hashCode();
        }
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof TeXGraphicsConfiguration tgc) {
            // This instance's font settings must be non-null, so a configuration without fonts
            // equals only itself.
            return similarFontSettings(tgc.fontSettings)
                    && Objects.equals(source, tgc.source)
                    && labelPosition == tgc.labelPosition;
        } else {
            return false;
        }
    }
    
    private boolean similarFontSettings(FontSettings fontSettings2) {
        return fontSettings != null && fontSettings.isSimilar(fontSettings2);
    }

    public String getSource() {
        return source;
    }

    public FontSettings getFontSettings() {
        return fontSettings;
    }

    public MolAtom getAtom() {
        return atom;
    }

    public LabelPosition getLabelPosition() {
        return labelPosition;
    }
}
