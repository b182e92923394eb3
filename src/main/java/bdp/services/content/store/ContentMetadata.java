/*
 * Holds the chunk size, byte length, creation time, visibility label and user properties of a
 * stored content item, as built by a content store from that item's property row. Values are fixed
 * at construction, and equality and hashing both cover all five fields.
 */
package bdp.services.content.store;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

public class ContentMetadata {

    private final int chunkSize;
    private final long size;
    private final long creationTime;
    private final String visibility;
    private final Map<String, String> properties;

    public ContentMetadata(int chunkSize, long size, long creationTime, String visibility, Map<String, String> properties) {

        // Only visibility and properties are null-checked, because equals and hashCode call
        // methods on them without null guards.
        Objects.requireNonNull(visibility);
        Objects.requireNonNull(properties);

        this.chunkSize = chunkSize;
        this.size = size;
        this.creationTime = creationTime;
        this.visibility = visibility;
        this.properties = properties;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    public long getSize() {
        return size;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public String getVisibility() {
        return visibility;
    }

    public Map<String, String> getProperties() {
        // Returns a read-only view over the stored map rather than a copy.
        return Collections.unmodifiableMap(properties);
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ContentMetadata metadata = (ContentMetadata) o;

        if (chunkSize != metadata.chunkSize) {
            return false;
        }

        if (size != metadata.size) {
            return false;
        }

        if (creationTime != metadata.creationTime) {
            return false;
        }

        if (!visibility.equals(metadata.visibility)) {
            return false;
        }

        return properties.equals(metadata.properties);

    }

    @Override
    public int hashCode() {
        int result = chunkSize;
        // Folds the 64-bit size into 32 bits by XORing its high and low halves, the same as
        // Long.hashCode; for example, a size of 5 contributes 5.
        result = 31 * result + (int) (size ^ (size >>> 32));
        result = 31 * result + (int) (creationTime ^ (creationTime >>> 32));
        result = 31 * result + visibility.hashCode();
        result = 31 * result + properties.hashCode();
        return result;
    }
}
