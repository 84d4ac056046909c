/*
 * Toolbar action that supplies a favorites combo box, taken from a code-assist factory stored
 * among the action's own property values.
 */
package beldetia.marvin.util.codeassist.toolbar.actions;

import beldetia.marvin.uif.action.ComponentProvider;
import beldetia.marvin.util.codeassist.CodeAssistFactory;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

public class FavoritesComboAction extends AbstractAction implements CodeAssistAction, ComponentProvider.ToolBarItemProvider {
    private static final long serialVersionUID = 8713932077080605855L;

    @Override
    public JComponent getToolBarItem() {
        // The factory must already be stored under this exact key; otherwise the method returns
        // null.
        CodeAssistFactory codeAssistFactory = (CodeAssistFactory) getValue("AlchemistCodeAssistFactory_Instance");
        if (codeAssistFactory != null)
            return codeAssistFactory.getFavoritesComboBox();
        else
            return null;
    }

    /**
     * Firing the action has no effect.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
    }
}
