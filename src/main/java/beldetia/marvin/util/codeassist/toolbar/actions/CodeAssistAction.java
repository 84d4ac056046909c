package beldetia.marvin.util.codeassist.toolbar.actions;

/**
 * Marks the actions of the code assist toolbar.
 */
public interface CodeAssistAction {
}
