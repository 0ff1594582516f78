package valvirel.core.tainting;

import valvirel.core.utils.StringInternals;

/** No-metadata store for JDK 8 and older (char[] coded strings and builders). */
final class NoMetadataCharFieldTaintStore extends NoMetadataTaintStore {

    NoMetadataCharFieldTaintStore() {
        super(new CharEnsureCapacityCaller(StringInternals.STRING_BUILDER_VALUE_OFFSET, StringInternals.STRING_BUILDER_COUNT_OFFSET, 0L),
                new CharEnsureCapacityCaller(StringInternals.STRING_BUFFER_VALUE_OFFSET, StringInternals.STRING_BUFFER_COUNT_OFFSET, 0L));
    }
}
