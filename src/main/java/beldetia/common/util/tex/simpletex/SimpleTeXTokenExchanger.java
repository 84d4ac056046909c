/*
 * Token exchanger fixed to the SIMPLE format, used by SimpleTeXDocument for rewriting.
 */
package beldetia.common.util.tex.simpletex;

import beldetia.common.util.tex.TokenExchanger;
import beldetia.common.util.tex.TokenFormat;

public class SimpleTeXTokenExchanger extends TokenExchanger {
    
    public SimpleTeXTokenExchanger() {
        super(TokenFormat.SIMPLE);
    }
}
