package valvirel.core.tainting;

import valvirel.core.utils.StringInternals;

/** No-metadata store for JDK 9+ (byte[] coded strings and builders). */
final class NoMetadataByteFieldTaintStore extends NoMetadataTaintStore {

    NoMetadataByteFieldTaintStore() {
        super(new ByteEnsureCapacityCaller(StringInternals.STRING_BUILDER_VALUE_OFFSET,
                        StringInternals.STRING_BUILDER_COUNT_OFFSET, StringInternals.STRING_BUILDER_CODER_OFFSET),
                new ByteEnsureCapacityCaller(StringInternals.STRING_BUFFER_VALUE_OFFSET,
                        StringInternals.STRING_BUFFER_COUNT_OFFSET, StringInternals.STRING_BUFFER_CODER_OFFSET));
    }
}
