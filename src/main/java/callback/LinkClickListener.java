package callback;

/**
 * Told the id of a consent-text link when the link is clicked.
 */
public interface LinkClickListener {
    void onLinkClick(String linkId);
}
