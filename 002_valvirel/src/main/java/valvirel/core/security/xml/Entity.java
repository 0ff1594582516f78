package valvirel.core.security.xml;

import java.util.Collection;

/**
 * <!ENTITY [%] name "value" | SYSTEM "uri" | PUBLIC "id" "uri">
 */
public final class Entity implements Externable {
    private final String name;
    private final String key;
    private final String value;
    private final Source source;
    private final Collection<Reference> references;

    Entity(String name, boolean parameter, String value, Source source) {
        this.name = name;
        this.key = (parameter ? "%" : "&") + name;
        this.value = value;
        this.source = source;
        this.references = Reference.scan(value, true);
    }

    public String getName() {
        return name;
    }

    // the distinct entities its value references
    public Collection<Reference> getReferences() {
        return references;
    }

    @Override
    public Source getSource() {
        return source;
    }

    String getKey() {
        return key;
    }

    String getValue() {
        return value;
    }
}
