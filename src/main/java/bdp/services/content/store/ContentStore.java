package bdp.services.content.store;

import bdp.services.content.store.exception.ContentNotFoundException;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Provides common functionality needed for storage and retrieval of data.
 * <p>
 * Each stored data items is tagged with an id and a type and
 * can be read-in it's entirety of streamed in bounded chunks with an offset.
 */
public interface ContentStore extends Closeable {

    /**
     * Used to save data to the store using the provided type and id.
     * The content of the data is written using the OutputStream that is returned.
     *
     * @param type
     * @param id
     * @param visibility
     * @return
     */
    OutputStream store(String type, String id, String visibility);

    /**
     * Used to save data to the store using the provided type and id with
     * extra properties. The content of the data is written using the OutputStream
     * that is returned.
     *
     * @param type
     * @param id
     * @param visibility
     * @param properties
     * @return
     */
    OutputStream store(String type, String id, String visibility, Map<String, String> properties);

    /**
     * Adds arbitrary properties for the data with the type and id specified.
     *
     * @param type
     * @param id
     * @param properties
     * @param authorizations
     * @throws ContentNotFoundException
     */
    void addProperties(String type, String id, Map<String, String> properties, Iterable<String> authorizations) throws ContentNotFoundException;

    /**
     * Determines if an entry with the provided type and id exists in the store.
     *
     * @param type
     * @param id
     * @param authorizations
     * @return
     */
    boolean exists(String type, String id, Iterable<String> authorizations);

    /**
     * Returns the content stream for the data with the provided type and id.
     *
     * @param type
     * @param id
     * @param authorizations
     * @return
     * @throws ContentNotFoundException
     */
    InputStream get(String type, String id, Iterable<String> authorizations) throws ContentNotFoundException;

    /**
     * Returns the content stream starting at the specified offset.
     *
     * @param type
     * @param id
     * @param startOffset
     * @param authorizations
     * @return
     * @throws ContentNotFoundException
     */
    InputStream get(String type, String id, long startOffset, Iterable<String> authorizations) throws ContentNotFoundException;


    /**
     * Returns the metadata for the data with the provided type and id.
     *
     * @param type
     * @param id
     * @param authorizations
     * @return
     * @throws ContentNotFoundException
     */
    ContentMetadata getMetadata(String type, String id, Iterable<String> authorizations) throws ContentNotFoundException;

    /**
     * Deletes the data with the provided type and id.
     *
     * @param type
     * @param id
     * @param authorizations
     * @throws ContentNotFoundException
     */
    void delete(String type, String id, Iterable<String> authorizations) throws ContentNotFoundException;
}
