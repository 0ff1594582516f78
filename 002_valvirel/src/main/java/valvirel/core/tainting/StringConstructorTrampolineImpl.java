/*
 * Carries taint data over to newly constructed String, StringBuilder and StringBuffer objects from
 * the source they were built from. Each initImpl override reads the source's taint array from the
 * tainting service, asks TaintDataOperations whether a copy or slice is needed, and writes a
 * result only then. New strings receive it through setTaintDataDeprecated, and new builders and
 * buffers through updateTaintData. Strings decoded from bytes take taint only when the byte count
 * equals the string length, so that each byte position lines up with one char position.
 */
package valvirel.core.tainting;

import java.nio.charset.Charset;

import valvirel.core.tainting.data.TaintDataOperations;
import valvirel.core.trampolines.StringConstructorTrampoline;

public class StringConstructorTrampolineImpl extends StringConstructorTrampoline {

    /**
     * Source of the existing taint arrays and target for the new ones.
     */
    private final TaintingService taintingService;

    /**
     * Decides whether copying or slicing is needed and builds the new arrays.
     */
    private final TaintDataOperations taintDataOps;


    public StringConstructorTrampolineImpl(TaintingService taintingService, TaintDataOperations taintDataOps) {
        super();
        this.taintingService = taintingService;
        this.taintDataOps = taintDataOps;
    }

    @Override
    protected final void initImpl(String newString, String original) {
        // A copy of a string has the same length as the original, so the whole array is copied
        // without slicing.
        propagateTaintExact(newString, taintingService.getTaintData(original));
    }

    @Override
    protected final void initImpl(String newString, StringBuilder builder) {
        propagateTaintFromBuffer(newString, taintingService.getTaintData(builder));
    }

    @Override
    protected final void initImpl(String newString, StringBuffer buffer) {
        propagateTaintFromBuffer(newString, taintingService.getTaintData(buffer));
    }

    @Override
    protected void initImpl(String newString, char[] chars) {
        // An empty array yields an empty string, so there is no taint to carry over.
        if (chars.length > 0) {
            propagateTaintExact(newString, taintingService.getTaintData(chars));
        }
    }

    @Override
    protected void initImpl(String newString, char[] chars, int off, int len) {
        // With off 2 and len 3, end is 5, so the slice covers source indices 2 to 4.
        if (len > 0) {
            final TaintData[] data = taintingService.getTaintData(chars);
            final int end = off+len;
            if (taintDataOps.requiresSlice(data, off, end)) {
                taintingService.setTaintDataDeprecated(newString, taintDataOps.slice(data, off, end));
            }
        }
    }

    @Override
    protected void initImpl(String newString, byte[] bytes) {
        // Taint is copied only when each byte gave exactly one char; with a multi-byte encoding,
        // for example 6 bytes decoding to 2 chars, the lengths differ and the new string gets no
        // taint.
        if (bytes.length > 0 && bytes.length == newString.length())
            propagateTaintExact(newString, taintingService.getTaintData(bytes));
    }

    @Override
    protected void initImpl(String newString, byte[] bytes, int hbyte) {
        // The hbyte argument plays no part in the check; the same one-byte-per-char rule applies.
        if (bytes.length > 0 && bytes.length == newString.length())
            propagateTaintExact(newString, taintingService.getTaintData(bytes));
    }

    @Override
    protected void initImpl(String newString, byte[] bytes, int off, int len) {
        // Here len, not the whole array length, must equal the string length, and only the byte
        // taint from off to off+len is used.
        if (len > 0 && len == newString.length())
            propagateTaintExact(newString, taintingService.getTaintData(bytes), off, off+len);
    }

    @Override
    protected void initImpl(String newString, byte[] bytes, int hbyte, int off, int len) {
        if (len > 0 && len == newString.length())
            propagateTaintExact(newString, taintingService.getTaintData(bytes), off, off+len);
    }

    @Override
    protected void initImpl(String newString, byte[] bytes, String charset) {
        // The charset does not enter the check; only equal lengths let the taint through.
        if (bytes.length > 0 && bytes.length == newString.length())
            propagateTaintExact(newString, taintingService.getTaintData(bytes));
    }

    @Override
    protected void initImpl(String newString, byte[] bytes, Charset charset) {
        if (bytes.length > 0 && bytes.length == newString.length())
            propagateTaintExact(newString, taintingService.getTaintData(bytes));
    }

    @Override
    protected void initImpl(String newString, byte[] bytes, int off, int len, String charset) {
        if (len > 0 && len == newString.length())
            propagateTaintExact(newString, taintingService.getTaintData(bytes), off, off+len);
    }

    @Override
    protected void initImpl(String newString, byte[] bytes, int off, int len, Charset charset) {
        if (len > 0 && len == newString.length())
            propagateTaintExact(newString, taintingService.getTaintData(bytes), off, off+len);
    }

    /**
     * When requiresCopy is false nothing is written, and the new string keeps no taint data.
     */
    private void propagateTaintExact(String  newString, TaintData[] data)
    {
        if(taintDataOps.requiresCopy(data))
        {
            taintingService.setTaintDataDeprecated(newString, taintDataOps.copy(data));
        }
    }

    private void propagateTaintExact(String  newString, TaintData[] data, int start, int end)
    {
        if(taintDataOps.requiresSlice(data, start, end ))
        {
            taintingService.setTaintDataDeprecated(newString, taintDataOps.slice(data, start, end));
        }
    }

    /**
     * The slice always runs from 0 to the new string's length, so taint entries past the buffer's
     * contents are not carried over.
     */
    private void propagateTaintFromBuffer(String newString, TaintData[] data) {
        if (taintDataOps.requiresSlice(data, 0, newString.length()))
           taintingService.setTaintDataDeprecated(newString, taintDataOps.slice(data, 0, newString.length()));
    }

    @Override
    protected final void initImpl(StringBuilder newBuilder, String str) {
        // Both the string length and the builder's capacity go to the copy, so the new array is
        // sized for the builder's capacity. Null is passed as the old taint data because the
        // builder is new.
        TaintData[] sourceData = taintingService.getTaintData(str);
        int strLength = str.length();
        if (taintDataOps.requiresCopy(sourceData, strLength, newBuilder.capacity()))
            taintingService.updateTaintData(newBuilder, null, taintDataOps.copy(sourceData, strLength, newBuilder.capacity()));
    }

    @Override
    protected final void initImpl( StringBuilder newBuilder, StringBuilder str ) {
        TaintData[] sourceData = taintingService.getTaintData( str );

        // Returns early on null, skipping the requiresCopy call that the String and StringBuffer
        // sources still make.
        if ( sourceData == null ) {
            return;
        }

        int strLength = str.length();

        if ( taintDataOps.requiresCopy( sourceData, strLength, newBuilder.capacity() ) ) {
            taintingService.updateTaintData( newBuilder, null, taintDataOps.copy( sourceData, strLength, newBuilder.capacity() ) );
        }
    }

    /**
     * Accepts any CharSequence; sources other than String, StringBuilder and StringBuffer yield
     * null and leave the builder untainted.
     */
    protected final void initImpl( StringBuilder newBuilder, CharSequence str )
    {
        TaintData[] sourceData = getCharSequenceTaintData( str );

        if ( sourceData == null ) {
            return;
        }

        int strLength = str.length();

        if ( taintDataOps.requiresCopy( sourceData, strLength, newBuilder.capacity() ) ) {
            taintingService.updateTaintData( newBuilder, null, taintDataOps.copy( sourceData, strLength, newBuilder.capacity() ) );
        }
    }

    @Override
    protected final void initImpl(StringBuilder newBuilder, StringBuffer str) {
        TaintData[] sourceData = taintingService.getTaintData(str);
        int strLength = str.length();
        if (taintDataOps.requiresCopy(sourceData, strLength, newBuilder.capacity()))
            taintingService.updateTaintData(newBuilder, null, taintDataOps.copy(sourceData, strLength, newBuilder.capacity()));
    }

    @Override
    protected final void initImpl(StringBuffer newBuffer, String str ) {
        // Same steps as the StringBuilder targets, with the copy sized to the new buffer's
        // capacity.
        TaintData[] sourceData = taintingService.getTaintData( str );
        int strLength = str.length();

        if ( taintDataOps.requiresCopy( sourceData, strLength, newBuffer.capacity() ) ) {
            taintingService.updateTaintData( newBuffer, null, taintDataOps.copy( sourceData, strLength, newBuffer.capacity() ) );
        }
    }

    @Override
    protected final void initImpl( StringBuffer newBuffer, StringBuilder str ) {
        TaintData[] sourceData = taintingService.getTaintData( str );
        int strLength = str.length();

        if ( taintDataOps.requiresCopy( sourceData, strLength, newBuffer.capacity() ) ) {
            taintingService.updateTaintData( newBuffer, null, taintDataOps.copy( sourceData, strLength, newBuffer.capacity() ) );
        }
    }

    @Override
    protected final void initImpl(StringBuffer newBuffer, StringBuffer str ) {
        TaintData[] sourceData = taintingService.getTaintData( str );
        int strLength = str.length();

        if ( taintDataOps.requiresCopy( sourceData, strLength, newBuffer.capacity() ) ) {
            taintingService.updateTaintData( newBuffer, null, taintDataOps.copy( sourceData, strLength, newBuffer.capacity() ) );
        }
    }

    /**
     * Selects the service getter by the exact runtime class of the sequence; a null sequence
     * returns null at once.
     */
    private TaintData[] getCharSequenceTaintData( CharSequence seq ) {
        if ( seq == null ) return null;

        final Class<?> seqClass = seq.getClass();

        if ( seqClass == String.class )
            return taintingService.getTaintData( (String)seq );
        else if ( seqClass == StringBuilder.class )
            return taintingService.getTaintData( (StringBuilder)seq );
        else if ( seqClass == StringBuffer.class )
            return taintingService.getTaintData( (StringBuffer) seq );

        // Other CharSequence types have no getter in the service, so they are treated as
        // untainted.
        return null;
    }
}
