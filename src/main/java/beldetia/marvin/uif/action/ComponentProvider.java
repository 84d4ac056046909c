package beldetia.marvin.uif.action;

import javax.swing.JComponent;

/**
 * Providers of the components that stand for an action.
 */
public interface ComponentProvider {

    /**
     * An action that puts its own component on a toolbar.
     */
    interface ToolBarItemProvider {

        /**
         * Returns the component that stands for the action on a toolbar.
         *
         * @return the component to put on the toolbar, or {@code null} if there is none
         */
        JComponent getToolBarItem();
    }
}
