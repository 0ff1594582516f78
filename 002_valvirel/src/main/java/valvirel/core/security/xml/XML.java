package valvirel.core.security.xml;

import java.util.Collection;

/**
 * An XML text as the XXE/XEE checks see it: its DTD and the entity references of what follows it.
 */
public final class XML {
    private final String text;
    private final DTD dtd;
    private final Body body;

    private XML(String text, DTD dtd) {
        this.text = text;
        this.dtd = dtd;
        this.body = new Body(Reference.scan(text.substring(dtd.end), false));
    }

    public static XML create(String text) {
        return new XML(text, DTD.parse(text, text.indexOf("<!DOCTYPE")));
    }

    public DTD getDTD() {
        return dtd;
    }

    public Body getBody() {
        return body;
    }

    @Override
    public String toString() {
        return text;
    }

    public static final class Body {
        private final Collection<Reference> references;

        Body(Collection<Reference> references) {
            this.references = references;
        }

        // the distinct entities the body references, each with its count
        public Collection<Reference> getReferences() {
            return references;
        }
    }
}
