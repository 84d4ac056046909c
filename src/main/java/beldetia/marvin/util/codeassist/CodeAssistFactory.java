package beldetia.marvin.util.codeassist;

import javax.swing.JComboBox;

/**
 * Makes the components of the code assist; the host application hands an instance to the
 * toolbar actions.
 */
public interface CodeAssistFactory {

    /**
     * Returns the combo box that lists the favorite expressions.
     *
     * @return the combo box of the favorite expressions
     */
    JComboBox<?> getFavoritesComboBox();
}
