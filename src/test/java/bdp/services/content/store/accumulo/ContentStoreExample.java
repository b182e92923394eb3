/*
 * Shows the whole life of one item on a throwaway MiniAccumuloCluster: the file is stored under
 * type "file", with its file name as id and visibility "public". Its metadata is then printed,
 * then its content from the given offset. Finally the item is deleted and its existence is checked
 * again. The cluster is stopped in a finally block, so it also stops when any step throws.
 */
package bdp.services.content.store.accumulo;

import bdp.services.content.store.ContentMetadata;
import bdp.services.content.store.ContentStore;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.apache.accumulo.core.client.Connector;
import org.apache.accumulo.core.client.security.tokens.PasswordToken;
import org.apache.accumulo.core.security.Authorizations;
import org.apache.accumulo.minicluster.MiniAccumuloCluster;

/**
 * Stores a file in a content store backed by a MiniAccumuloCluster, prints its metadata and
 * its content from an offset, then deletes it.
 * <p>
 * Arguments: the file and the offset to read from.
 */
public class ContentStoreExample {

    public static void main(String[] args) throws Exception {
        // Fewer than two arguments throw ArrayIndexOutOfBoundsException, and a non-numeric offset
        // throws NumberFormatException.
        Path file = Paths.get(args[0]);
        long offset = Long.parseLong(args[1]);
        // Only the last path element is used, so two files with the same name in different
        // directories get the same id.
        String id = file.getFileName().toString();
        List<String> authorizations = Collections.singletonList("public");

        Path dir = Files.createTempDirectory("content-store-example");
        MiniAccumuloCluster cluster = new MiniAccumuloCluster(dir.toFile(), "secret");
        cluster.start();
        try {
            Connector connector = Connector.from(cluster.createAccumuloClient("root", new PasswordToken("secret")));
            // Root must hold "public" to read back the item it stores with that visibility.
            connector.securityOperations().changeUserAuthorizations("root", new Authorizations("public"));

            ContentStore store = new AccumuloContentStore(connector);
            try (OutputStream out = store.store("file", id, "public",
                    Collections.singletonMap("path", file.toString()))) {
                // The file's bytes are copied into the stream, which the try block closes before
                // the metadata is read.
                Files.copy(file, out);
            }

            ContentMetadata metadata = store.getMetadata("file", id, authorizations);
            System.out.println("size: " + metadata.getSize());
            System.out.println("chunk size: " + metadata.getChunkSize());
            System.out.println("visibility: " + metadata.getVisibility());
            System.out.println("properties: " + metadata.getProperties());

            try (InputStream in = store.get("file", id, offset, authorizations)) {
                System.out.println("content from offset " + offset + ":");
                // The bytes are decoded as UTF-8, so binary files print garbled, and a byte offset
                // may split a multi-byte character.
                System.out.println(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }

            store.delete("file", id, authorizations);
            // Expected to print false once the delete has taken effect.
            System.out.println("exists after delete: " + store.exists("file", id, authorizations));
            store.close();
        } finally {
            cluster.stop();
        }
    }
}
