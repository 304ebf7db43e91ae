package app.login;

/**
 * Callbacks for form page selection changes.
 */
public interface PageSelectListener {

    /**
     * Receives the index of the selected page.
     */
    void onPageSelected(int pageNumber);

    void onPageDeselected(int pageNumber);
}
