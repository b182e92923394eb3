package bdp.services.content.store.exception;

/**
 * Thrown when no item is stored, or visible, under the requested type and id.
 */
public class ContentNotFoundException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it; lookups of unknown ids raise it.
     */
    public ContentNotFoundException(String message) {
        super(message);
    }
}
