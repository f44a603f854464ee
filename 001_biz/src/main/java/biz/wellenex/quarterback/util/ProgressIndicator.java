package biz.wellenex.quarterback.util;

/**
 * Something that shows the progress of a longer task to the user.
 */
public interface ProgressIndicator {

    /** Shows that one more step is done. */
    void showProgressStep();

    /** Shows a message. */
    void showMessage(Object o);

    /** Shows an error message. */
    void showErrorMessage(Object o);
}
