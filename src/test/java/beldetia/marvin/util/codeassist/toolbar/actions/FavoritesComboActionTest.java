/*
 * Checks that the toolbar item of FavoritesComboAction takes its combo from the CodeAssistFactory
 * stored under the AlchemistCodeAssistFactory_Instance key, so that a choice made on the toolbar
 * runs the host's listener. That listener appends the chosen text to the editor.
 */
package beldetia.marvin.util.codeassist.toolbar.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

import org.junit.jupiter.api.Test;

import beldetia.marvin.util.codeassist.CodeAssistFactory;

class FavoritesComboActionTest {

    @Test
    void favoriteChosenOnTheToolbarReachesTheHostsEditor() {
        // the host's factory makes a combo that inserts the chosen favorite into its editor
        JTextArea editor = new JTextArea("charge(ratom(1)) > ");
        JComboBox<String> favorites = new JComboBox<>(new String[] {"logP()", "mass()"});
        favorites.addActionListener(e -> editor.append((String) favorites.getSelectedItem()));
        FavoritesComboAction action = new FavoritesComboAction();
        action.putValue("AlchemistCodeAssistFactory_Instance", (CodeAssistFactory) () -> favorites);

        JToolBar toolbar = new JToolBar();
        toolbar.add(action.getToolBarItem());
        ((JComboBox<?>) toolbar.getComponentAtIndex(0)).setSelectedItem("mass()");
        assertEquals("charge(ratom(1)) > mass()", editor.getText());
    }
}
