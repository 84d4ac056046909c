/*
 * Token exchanger fixed to the SHORT format, used by ShortTeXDocument and MDLShortConverter.
 */
package beldetia.common.util.tex.shorttex;

import beldetia.common.util.tex.TokenExchanger;
import beldetia.common.util.tex.TokenFormat;

public class ShortTexTokenExchanger extends TokenExchanger {

    public ShortTexTokenExchanger() {
        super(TokenFormat.SHORT);
    }
    
}
