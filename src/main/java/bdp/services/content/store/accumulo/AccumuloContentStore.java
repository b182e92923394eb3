package bdp.services.content.store.accumulo;

import bdp.services.content.store.ContentMetadata;
import bdp.services.content.store.ContentStore;
import bdp.services.content.store.exception.ContentNotFoundException;
import bdp.services.content.store.exception.ContentStoreException;

import com.google.common.base.Strings;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.accumulo.core.client.AccumuloException;
import org.apache.accumulo.core.client.AccumuloSecurityException;
import org.apache.accumulo.core.client.BatchWriter;
import org.apache.accumulo.core.client.BatchWriterConfig;
import org.apache.accumulo.core.client.Connector;
import org.apache.accumulo.core.client.MutationsRejectedException;
import org.apache.accumulo.core.client.Scanner;
import org.apache.accumulo.core.client.TableExistsException;
import org.apache.accumulo.core.client.TableNotFoundException;
import org.apache.accumulo.core.data.Key;
import org.apache.accumulo.core.data.Mutation;
import org.apache.accumulo.core.data.Range;
import org.apache.accumulo.core.data.Value;
import org.apache.accumulo.core.security.ColumnVisibility;
import org.apache.hadoop.io.Text;
import org.calrissian.mango.collect.CloseableIterable;
import org.calrissian.mango.io.AbstractBufferedInputStream;
import org.calrissian.mango.io.AbstractBufferedOutputStream;
import org.calrissian.mango.types.LexiTypeEncoders;
import org.calrissian.mango.types.TypeEncoder;

import static bdp.services.accumulo.common.AuthorizationUtilities.fromTokens;
import static bdp.services.accumulo.common.Scanners.asIterable;
import static com.google.common.base.Preconditions.checkArgument;
import static java.util.Objects.requireNonNull;

/**
 * An Accumulo-backed implementation of the {@link ContentStore} interface.
 * <p>
 * The data is written in chunks of configurable size.
 */
public class AccumuloContentStore implements ContentStore {

    private static final TypeEncoder<Long, String> encoder = LexiTypeEncoders.longEncoder();

    public static final String DEFAULT_TABLE_NAME = "content";
    private static final int DEFAULT_BUFFER_SIZE = 128 * 1024;

    private static final String SYS_PROP_CF = "SYS";
    private static final String USR_PROP_CF = "USR";

    private static final String CHUNK_SIZE_PROP = "buf";
    private static final String SIZE_PROP = "size";

    private final Connector connector;
    private final String tableName;
    private final BatchWriter batchWriter;
    private final int chunkSize;

    /**
     * Constructs a new instance with a default {@link BatchWriterConfig} and a
     * data chunk size of {@value #DEFAULT_BUFFER_SIZE} bytes.
     *
     * @param connector
     * @throws AccumuloException If there is a problem creating the required table
     */
    public AccumuloContentStore(Connector connector) throws AccumuloException {
        this(connector, new BatchWriterConfig());
    }

    /**
     * Constructs a new instance with the provided {@link BatchWriterConfig} and a
     * data chunk size of {@value #DEFAULT_BUFFER_SIZE} bytes.
     * <p>
     * Give the nature of the data that will be streamed to this store developers might want to
     * configure the <b>MaxMemory</b> and <b>MaxLatency</b> options in the provided BatchWriterConfig
     * instance. Having a larger buffer might lead to faster batch inserts but might impact the
     * overall performance/throughput of your Accumulo cluster.
     *
     * @param connector
     * @param bwConfig
     * @throws AccumuloException If there is a problem creating the required table
     * @see BatchWriterConfig
     */
    public AccumuloContentStore(Connector connector, BatchWriterConfig bwConfig) throws AccumuloException {
        this(connector, DEFAULT_TABLE_NAME, bwConfig, DEFAULT_BUFFER_SIZE);
    }

    /**
     * Constructs a new instance with the provided {@link BatchWriterConfig} and data
     * chunk size.
     *
     * @param connector
     * @param bwConfig
     * @param chunkSize
     * @throws AccumuloException If there is a problem creating the required table
     */
    public AccumuloContentStore(Connector connector, BatchWriterConfig bwConfig, int chunkSize) throws AccumuloException {
        this(connector, DEFAULT_TABLE_NAME, bwConfig, chunkSize);
    }

    /**
     * Constructs a new instance with the provided table name, {@link BatchWriterConfig} and data
     * chunk size.
     *
     * @param connector
     * @param tableName
     * @param config
     * @param chunkSize
     * @throws AccumuloException If there is a problem creating the required table
     */
    public AccumuloContentStore(Connector connector, String tableName, BatchWriterConfig config, int chunkSize) throws AccumuloException {
        requireNonNull(connector);
        requireNonNull(tableName);
        requireNonNull(config);
        checkArgument(chunkSize > 0, "The data chunk size must be greater than 0");
        this.connector = connector;
        this.tableName = tableName;
        this.chunkSize = chunkSize;

        try {
            if (!connector.tableOperations().exists(tableName)) {
                try {
                    connector.tableOperations().create(tableName);
                } catch (TableExistsException e) {
                    // fine...
                }
            }

            this.batchWriter = connector.createBatchWriter(tableName, config);
        } catch (AccumuloSecurityException | TableNotFoundException e) {
            // it shouldn't happen since the table is created upfront
            throw new AccumuloException("Unable to initialize", e);
        }
    }

    /**
     * A generated row starts with the provided type and id,
     * each followed by a null character.
     * <p>
     * Three forms of a row id can be generated:
     * <ol>
     * <li>base: Used when removing the data in it's whole
     * <li>properties: Used to read and update the properties of the item
     * <li>content: Used to read and write the content itself
     * </ol>
     * The difference between these different forms is the last byte
     * that is appended to the row id.
     *
     * @param type
     * @param id
     * @return a partial row id
     */
    private String generateBaseRowId(String type, String id) {
        return type + '\0' + id + '\0';
    }

    private String generatePropRowId(String type, String id) {
        return generateBaseRowId(type, id) + '\u0001';
    }

    private String generateDataRowId(String type, String id) {
        return generateBaseRowId(type, id) + '\u0002';
    }

    private void writeInitialProps(String type, String id, ColumnVisibility visibility, long timestamp) throws MutationsRejectedException {

        Mutation mutation = new Mutation(generatePropRowId(type, id));
        mutation.put(SYS_PROP_CF,
                CHUNK_SIZE_PROP,
                visibility,
                timestamp,
                Integer.toString(chunkSize));

        mutation.put(SYS_PROP_CF,
                SIZE_PROP,
                visibility,
                timestamp,
                Long.toString(0L));

        batchWriter.addMutation(mutation);
    }

    private void writeUserProps(String type, String id, ColumnVisibility visibility, Map<String, String> properties) throws MutationsRejectedException {

        if (!properties.isEmpty()) {
            Mutation mutation = new Mutation(generatePropRowId(type, id));
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                mutation.put(USR_PROP_CF,
                        Strings.nullToEmpty(entry.getKey()),
                        visibility,
                        System.currentTimeMillis(),
                        Strings.nullToEmpty(entry.getValue()));
            }

            batchWriter.addMutation(mutation);
        }
    }

    @Override
    public void close() {
        try {
            batchWriter.flush();
            batchWriter.close();
        } catch (MutationsRejectedException e) {
            throw new ContentStoreException(e);
        }
    }

    @Override
    public OutputStream store(String type, String id, String visibility) {
        return store(type, id, visibility, Collections.emptyMap());
    }

    @Override
    public OutputStream store(final String type, final String id, final String visibility, Map<String, String> properties) {

        requireNonNull(type);
        requireNonNull(id);
        requireNonNull(visibility);
        requireNonNull(properties);

        try {
            final long timestamp = System.currentTimeMillis();
            final ColumnVisibility colVis = new ColumnVisibility(visibility);
            writeInitialProps(type, id, colVis, timestamp);
            writeUserProps(type, id, colVis, properties);
            batchWriter.flush();

            return new AbstractBufferedOutputStream(chunkSize) {

                long size = 0;

                @Override
                protected void writeBuffer(byte[] buf) throws IOException {

                    if (buf.length == 0) {
                        // nothing to write for an empty buffer
                        return;
                    }

                    size += buf.length;
                    try {
                        // each chunk is keyed by the offset of its last byte
                        Mutation mutation = new Mutation(generateDataRowId(type, id));
                        mutation.put(encoder.encode(size - 1), "", colVis, timestamp, new Value(buf));
                        batchWriter.addMutation(mutation);
                    } catch (Exception e) {
                        throw new IOException(e);
                    }
                }

                @Override
                public void flush() throws IOException {

                    super.flush();
                    try {
                        Mutation mutation = new Mutation(generatePropRowId(type, id));
                        mutation.put(SYS_PROP_CF, SIZE_PROP, colVis, System.currentTimeMillis(), Long.toString(size));
                        batchWriter.addMutation(mutation);
                        batchWriter.flush();
                    } catch (MutationsRejectedException e) {
                        throw new IOException(e);
                    }
                }
            };

        } catch (MutationsRejectedException e) {
            throw new ContentStoreException(e);
        }
    }

    @Override
    public void addProperties(String type, String id, Map<String, String> properties, Iterable<String> authorizations) {

        requireNonNull(properties);

        // obviously if the data is not there an exception will be thrown...
        ContentMetadata metadata = getMetadata(type, id, authorizations);

        try {
            writeUserProps(type, id, new ColumnVisibility(metadata.getVisibility()), properties);
            batchWriter.flush();
        } catch (MutationsRejectedException e) {
            throw new ContentStoreException(e);
        }
    }

    @Override
    public boolean exists(String type, String id, Iterable<String> authorizations) {

        requireNonNull(type);
        requireNonNull(id);
        requireNonNull(authorizations);

        try {
            try (Scanner scanner = connector.createScanner(tableName, fromTokens(authorizations))) {
                scanner.setRange(Range.exact(generatePropRowId(type, id)));
                scanner.fetchColumnFamily(new Text(SYS_PROP_CF));
                scanner.fetchColumnFamily(new Text(USR_PROP_CF));
                return scanner.iterator().hasNext();
            }
        } catch (TableNotFoundException e) {
            return false;
        }
    }

    @Override
    public InputStream get(String type, String id, Iterable<String> authorizations) {
        return get(type, id, 0, authorizations);
    }

    @Override
    public InputStream get(final String type, final String id, final long initialOffset, final Iterable<String> authorizations) throws ContentNotFoundException {

        checkArgument(initialOffset >= 0, "The start offset must not be negative.");

        ContentMetadata metadata = getMetadata(type, id, authorizations);
        try {
            if (initialOffset >= metadata.getSize()) {
                return ByteSource.empty().openStream();
            }

            final Scanner scanner = connector.createScanner(tableName, fromTokens(authorizations));
            scanner.setRange(new Range(new Key(generateDataRowId(type, id), encoder.encode(initialOffset)),
                    true,
                    new Key(generateDataRowId(type, id), encoder.encode(Long.MAX_VALUE)),
                    false));

            return ByteStreams.limit(new AbstractBufferedInputStream() {

                Iterator<Map.Entry<Key, Value>> iterator = scanner.iterator();
                boolean first = true;

                @Override
                protected boolean isEOF() {
                    return !iterator.hasNext();
                }

                private byte[] getFirstBuffer() {
                    Map.Entry<Key, Value> row = iterator.next();
                    byte[] data = row.getValue().get();

                    // skip the bytes of the first chunk that lie before the requested offset
                    int offset = data.length - 1 - (int) (encoder.decode(row.getKey().getColumnFamily().toString()) - initialOffset);
                    if (offset > 0) {
                        data = Arrays.copyOfRange(data, offset, data.length);
                    }

                    first = false;
                    return data;

                }

                @Override
                protected byte[] getNextBuffer() throws IOException {

                    if (iterator.hasNext())
                        return first ? getFirstBuffer() : iterator.next().getValue().get();

                    return null;
                }

                @Override
                public void close() throws IOException {
                    super.close();
                    scanner.close();
                }
            }, metadata.getSize() - initialOffset);

        } catch (IOException | TableNotFoundException e) {
            throw new ContentStoreException(e);
        }
    }

    @Override
    public ContentMetadata getMetadata(String type, String id, Iterable<String> authorizations) {

        requireNonNull(type);
        requireNonNull(id);
        requireNonNull(authorizations);

        try {
            Scanner scanner = connector.createScanner(tableName, fromTokens(authorizations));
            scanner.setRange(Range.exact(generatePropRowId(type, id)));
            scanner.fetchColumnFamily(new Text(SYS_PROP_CF));
            scanner.fetchColumnFamily(new Text(USR_PROP_CF));

            String visibility = null;
            int chunkSize = this.chunkSize;
            long size = 0;
            long creationTime = 0;
            Map<String, String> properties = new HashMap<>();

            try (CloseableIterable<Map.Entry<Key, Value>> iterable = asIterable(scanner)) {
                for (Map.Entry<Key, Value> entry : iterable) {

                    Key key = entry.getKey();
                    if (SYS_PROP_CF.equals(key.getColumnFamily().toString())) {

                        switch (key.getColumnQualifier().toString()) {
                            case CHUNK_SIZE_PROP:
                                creationTime = key.getTimestamp();
                                visibility = key.getColumnVisibility().toString();
                                chunkSize = Integer.parseInt(entry.getValue().toString());
                                break;
                            case SIZE_PROP:
                                size = Long.parseLong(entry.getValue().toString());
                                break;
                        }
                    } else {
                        properties.put(key.getColumnQualifier().toString(), entry.getValue().toString());
                    }
                }
            }

            if (visibility == null) {
                throw new ContentNotFoundException(String.format("No data for the given type (%s) and id (%s).", type, id));
            }

            return new ContentMetadata(chunkSize, size, creationTime, visibility, properties);
        } catch (TableNotFoundException e) {
            // it shouldn't happen since the table created upfront
            throw new ContentStoreException(e);
        }
    }

    @Override
    public void delete(String type, String id, Iterable<String> authorizations) {

        ContentMetadata metadata = getMetadata(type, id, authorizations);

        if (metadata == null) {
            throw new ContentNotFoundException(String.format("No data for the given type (%s) and id (%s).", type, id));
        }

        try {
            if (metadata.getSize() > metadata.getChunkSize() * 1024) {
                connector.tableOperations().deleteRows(tableName,
                        new Text(generateBaseRowId(type, id)),
                        new Text(generateBaseRowId(type, id) + '\uFFFF'));
            } else {
                try (Scanner scanner = connector.createScanner(tableName, fromTokens(authorizations))) {
                    scanner.setRange(new Range(new Text(generateBaseRowId(type, id)), new Text(generateBaseRowId(type, id) + '\uFFFF')));
                    for (Map.Entry<Key, Value> e : scanner) {
                        Mutation m = new Mutation(e.getKey().getRow());
                        m.putDelete(e.getKey().getColumnFamily(),
                                e.getKey().getColumnQualifier(),
                                new ColumnVisibility(e.getKey().getColumnVisibility()),
                                e.getKey().getTimestamp());
                        batchWriter.addMutation(m);
                    }
                }
                batchWriter.flush();
            }
        } catch (TableNotFoundException | AccumuloSecurityException | AccumuloException e) {
            // it shouldn't happen since the table created upfront
            throw new ContentStoreException(e);
        }
    }
}
