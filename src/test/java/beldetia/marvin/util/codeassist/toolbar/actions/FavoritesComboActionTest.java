package beldetia.marvin.util.codeassist.toolbar.actions;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import javax.swing.JComboBox;
import javax.swing.JComponent;

import org.junit.jupiter.api.Test;

import beldetia.marvin.uif.action.ComponentProvider;
import beldetia.marvin.util.codeassist.CodeAssistFactory;

class FavoritesComboActionTest {

    @Test
    void toolbarGetsTheFavoritesComboOfTheFactoryTheHostHandsIn() {
        ComponentProvider.ToolBarItemProvider action = new FavoritesComboAction();
        assertNull(action.getToolBarItem());

        JComboBox<String> favorites = new JComboBox<>(new String[] {"logP()", "mass()"});
        CodeAssistFactory factory = () -> favorites;
        ((FavoritesComboAction) action).putValue("AlchemistCodeAssistFactory_Instance", factory);
        JComponent item = action.getToolBarItem();
        assertSame(favorites, item);
    }
}
