/*
 * Runs AccumuloContentStore against one MiniAccumuloCluster that every test shares: the cluster,
 * connector and store are built once before the class and closed after it. Each test writes an
 * item of type "doc" with visibility "A" through put, then checks reads, metadata, existence,
 * property updates or deletes. The tests use distinct ids (whole, offset, meta, exists, props,
 * small, large) on the same table, so they do not depend on the order JUnit runs them in.
 */
package bdp.services.content.store.accumulo;

import bdp.services.content.store.ContentMetadata;
import bdp.services.content.store.ContentStore;
import bdp.services.content.store.exception.ContentNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.accumulo.core.client.BatchWriterConfig;
import org.apache.accumulo.core.client.Connector;
import org.apache.accumulo.core.client.security.tokens.PasswordToken;
import org.apache.accumulo.core.security.Authorizations;
import org.apache.accumulo.minicluster.MiniAccumuloCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class AccumuloContentStoreTest {

    /**
     * Given to the store's constructor and expected back from getChunkSize; it also sizes the
     * large item in deleteRemovesSmallAndLargeItems.
     */
    private static final int CHUNK_SIZE = 4;
    /**
     * Holds only "A", the visibility put writes, so reads with it should see every stored item.
     */
    private static final List<String> AUTHS = Collections.singletonList("A");
    /**
     * Twenty ASCII bytes, so byte offsets equal character positions: offset 6 is the character
     * '6'.
     */
    private static final byte[] CONTENT = "0123456789abcdefghij".getBytes(StandardCharsets.UTF_8);

    private static MiniAccumuloCluster cluster;
    private static Connector connector;
    private static ContentStore store;

    @BeforeClass
    public static void startCluster() throws Exception {
        // The password set here must match the PasswordToken used to connect below.
        cluster = new MiniAccumuloCluster(Files.createTempDirectory("content-store-test").toFile(), "secret");
        cluster.start();
        connector = Connector.from(cluster.createAccumuloClient("root", new PasswordToken("secret")));
        // Root must hold "A" to read what put writes; "B" is granted so that a query with only "B"
        // is allowed but still cannot see items labelled "A".
        connector.securityOperations().changeUserAuthorizations("root", new Authorizations("A", "B"));
        store = new AccumuloContentStore(connector, new BatchWriterConfig(), CHUNK_SIZE);
    }

    @AfterClass
    public static void stopCluster() throws Exception {
        // The store is closed before the cluster it talks to is stopped.
        store.close();
        cluster.stop();
    }

    /**
     * The stream is closed before the helper returns, so every later call in a test runs after the
     * write has finished.
     */
    private static void put(String id, byte[] content, Map<String, String> properties) throws IOException {
        try (OutputStream out = store.store("doc", id, "A", properties)) {
            out.write(content);
        }
    }

    /**
     * Takes ownership of the given stream and closes it even if readAllBytes throws.
     */
    private static byte[] read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void storedContentComesBackWhole() throws IOException {
        put("whole", CONTENT, Collections.singletonMap("k", "v"));
        assertArrayEquals(CONTENT, read(store.get("doc", "whole", AUTHS)));
    }

    @Test
    public void getReadsFromAnOffset() throws IOException {
        put("offset", CONTENT, Collections.emptyMap());
        // Offset 6 should yield bytes 6 to 19, that is 14 bytes "6789abcdefghij"; an offset equal
        // to the length, 20, should yield nothing, and -1 should be rejected.
        assertArrayEquals(Arrays.copyOfRange(CONTENT, 6, CONTENT.length), read(store.get("doc", "offset", 6, AUTHS)));
        assertEquals(0, read(store.get("doc", "offset", CONTENT.length, AUTHS)).length);
        assertThrows(IllegalArgumentException.class, () -> store.get("doc", "offset", -1, AUTHS));
    }

    @Test
    public void getMetadataDescribesTheItem() throws IOException {
        put("meta", CONTENT, Collections.singletonMap("k", "v"));
        ContentMetadata metadata = store.getMetadata("doc", "meta", AUTHS);
        assertEquals(CONTENT.length, metadata.getSize());
        assertEquals(CHUNK_SIZE, metadata.getChunkSize());
        assertEquals("A", metadata.getVisibility());
        assertEquals(Collections.singletonMap("k", "v"), metadata.getProperties());
        assertThrows(ContentNotFoundException.class, () -> store.getMetadata("doc", "unknown", AUTHS));
    }

    @Test
    public void existsHonoursIdAndVisibility() throws IOException {
        put("exists", CONTENT, Collections.emptyMap());
        assertTrue(store.exists("doc", "exists", AUTHS));
        assertFalse(store.exists("doc", "unknown", AUTHS));
        // The item exists, but a caller holding only "B" must not be told so.
        assertFalse(store.exists("doc", "exists", Collections.singletonList("B")));
    }

    @Test
    public void addPropertiesKeepsTheStoredOnes() throws IOException {
        put("props", CONTENT, Collections.singletonMap("k", "v"));
        store.addProperties("doc", "props", Collections.singletonMap("added", "yes"), AUTHS);
        Map<String, String> properties = store.getMetadata("doc", "props", AUTHS).getProperties();
        assertEquals("v", properties.get("k"));
        assertEquals("yes", properties.get("added"));
        // Adding properties to an id that was never stored must fail rather than create a new
        // item.
        assertThrows(ContentNotFoundException.class,
                () -> store.addProperties("doc", "unknown", Collections.singletonMap("added", "yes"), AUTHS));
    }

    @Test
    public void deleteRemovesSmallAndLargeItems() throws IOException {
        put("small", CONTENT, Collections.emptyMap());
        // CHUNK_SIZE * 1024 + 1 = 4097 zero bytes, one byte more than an exact multiple of the
        // chunk size.
        put("large", new byte[CHUNK_SIZE * 1024 + 1], Collections.emptyMap());
        store.delete("doc", "small", AUTHS);
        store.delete("doc", "large", AUTHS);
        assertFalse(store.exists("doc", "small", AUTHS));
        assertFalse(store.exists("doc", "large", AUTHS));
    }

    @Test
    public void constructorCreatesItsTableAndRejectsAZeroChunkSize() throws Exception {
        // The four-argument constructor takes the table name "created"; the check below expects
        // the table to exist after construction.
        new AccumuloContentStore(connector, "created", new BatchWriterConfig(), CHUNK_SIZE).close();
        assertTrue(connector.tableOperations().exists("created"));
        assertThrows(IllegalArgumentException.class,
                () -> new AccumuloContentStore(connector, new BatchWriterConfig(), 0));
    }
}
