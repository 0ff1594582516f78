package valvirel.core.security.xml;

/**
 * A DTD or an entity that may name an external source (SYSTEM / PUBLIC identifier).
 */
public interface Externable {

    // null when the DTD or entity is inline
    Source getSource();

    final class Source {
        private final String uri;
        private final String fullSource;

        Source(String uri, String fullSource) {
            this.uri = uri;
            this.fullSource = fullSource;
        }

        public String getUri() {
            return uri;
        }

        // as written, e.g. SYSTEM "file:///etc/passwd"
        public String getFullSource() {
            return fullSource;
        }
    }
}
