package beldetia.common.util;

import com.beldetia.common.annotations.PublicApi;

/**
 * This interface controls the ProgressBarUtil operation.
 *
 *
 */
@PublicApi
public interface MProgressMonitor {

    /**
     * Initialize the progress monitor.
     * @param label description of the procedure of the progress to be displayed
     * @param min the lower bound of the range
     * @param max the higher bound of the range
     */
    public void initProgressMonitor(String label, int min, int max);

    /**
     * Set the current progress to a certain level.
     * @param current Current level to be set.
     * @return false if the operation was aborted, true otherwise
     */
    public boolean setProgressValue(int current);

    /**
     * Gets the max range of the progress bar.
     * @return The max range
     */
    public int getMaximum();

    /**
     * Sets the max range of the progress bar.
     * @param max Max range of the progress
     */
    public void setMaximum(int max);

    /**
     * Gets the cancel state of the progress bar.
     * @return <code>true</code> if the progress is canceled, <code>false</code> otherwise
     */
    public boolean isCanceled();

    /**
     * Returns the child ProgressMonitor of this object
     * @return the child progress monitor
     */
    public MProgressMonitor getChild();

    /**
     * Returns the level of this progress monitor.
     * @return the level
     */
    public int getLevel();

    /**
     * Returns true if and only if this progress monitor object is visible for the user.
     * @return whether the dialog box is visible
     */
    public boolean isDialogVisible();

    /**
     * Gives an instance of MProgressMonitor, with the same parameters as this instance's.
     * @return a clone of this instance
     */
    public MProgressMonitor newInstance();
}
