package bdp.services.accumulo.common;

import java.util.Map;

import org.apache.accumulo.core.client.ScannerBase;
import org.apache.accumulo.core.data.Key;
import org.apache.accumulo.core.data.Value;
import org.calrissian.mango.collect.CloseableIterable;
import org.calrissian.mango.collect.CloseableIterables;

public final class Scanners {

    private Scanners() {
    }

    /**
     * Wraps a scanner so that it can be iterated over and closed in a try-with-resources block.
     *
     * @param scanner
     * @return an iterable over the scanner's entries whose close() closes the scanner
     */
    public static CloseableIterable<Map.Entry<Key, Value>> asIterable(ScannerBase scanner) {
        // The scanner is wrapped, not copied: entries are fetched only as the result is iterated,
        // and each new iterator starts a new scan.
        return CloseableIterables.fromIterable(scanner);
    }
}
