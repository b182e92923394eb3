package bdp.services.content.store.exception;

/**
 * Thrown when the underlying storage fails while serving a request.
 */
public class ContentStoreException extends RuntimeException {

    /**
     * The message comes from the cause's toString(), keeping the storage failure visible.
     */
    public ContentStoreException(Throwable cause) {
        super(cause);
    }
}
