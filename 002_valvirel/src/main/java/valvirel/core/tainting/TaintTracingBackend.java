/*
 * TaintingService that forwards calls to a peer service given at construction. Only isTainted for
 * String, StringBuilder and StringBuffer add logic. Each returns false for null and returns false
 * without asking the peer when TaintDebugger.startTracing() refuses. Otherwise it fetches the
 * peer's taint data, records stats under the matching DataType and calls stopTracing(true) in a
 * finally block. The matching isNotTainted methods negate these local checks, while the byte and
 * char array checks go straight to the peer.
 */
package valvirel.core.tainting;

import java.util.EnumSet;

public final class TaintTracingBackend implements TaintingService
{
    /**
     * Set once in the constructor and used by every method; no null check is made.
     */
    private final TaintingService peer;

    public TaintTracingBackend(TaintingService peer)
    {
        this.peer = peer;
    }

    @Override
    public void setTaintingEnabled(EnumSet<TaintSource> taintSources)
    {
        peer.setTaintingEnabled(taintSources);
    }

    @Override
    public void setTaintingDisabled(EnumSet<TaintSource> taintSources)
    {
        peer.setTaintingDisabled(taintSources);
    }

    @Override
    public TaintData[] getTaintData(String string)
    {
        return peer.getTaintData(string);
    }

    @Override
    public TaintData[] getTaintData(byte[] bytes)
    {
        return peer.getTaintData(bytes);
    }

    @Override
    public TaintData[] getTaintData(char[] chars)
    {
        return peer.getTaintData(chars);
    }

    @Override
    public TaintData[] getTaintData(StringBuilder stringBuilder)
    {
        return peer.getTaintData(stringBuilder);
    }

    @Override
    public TaintData[] getTaintData(StringBuffer stringBuffer)
    {
        return peer.getTaintData(stringBuffer);
    }

    @Override
    public boolean isTainted(String s)
    {
        // Returning here comes before startTracing, so no start and stop pair runs and no stats
        // are recorded.
        if (s == null)
        {
            return false;
        }
        // When tracing is refused the answer is false whatever the string holds, and stopTracing
        // is not called because the try block is never entered.
        if (!TaintDebugger.startTracing())
        {
            return false;
        }
        try
        {
            // The answer is decided by getTaintData, not the peer's isTainted: any non-null array,
            // even an empty one, yields true.
            TaintData[] result = peer.getTaintData(s);
            TaintDebugger.updateIsTaintedStats(DataType.STRING, result);
            return result != null;
        }
        finally
        {
            // Runs only after startTracing returned true, including when the peer throws, so each
            // accepted start gets exactly one stop.
            TaintDebugger.stopTracing(true);
        }
    }

    @Override
    public boolean isNotTainted(String s)
    {
        // Goes through the traced check above, so a null string or a refused trace both make this
        // return true.
        return !isTainted(s);
    }

    @Override
    public boolean isTainted(byte[] bytes)
    {
        // No null guard or tracing here; the peer decides everything for byte arrays.
        return peer.isTainted(bytes);
    }

    @Override
    public boolean isNotTainted(byte[] bytes)
    {
        // Forwards to the peer's own isNotTainted instead of negating isTainted.
        return peer.isNotTainted(bytes);
    }

    @Override
    public boolean isTainted(char[] chars)
    {
        return peer.isTainted(chars);
    }

    @Override
    public boolean isNotTainted(char[] chars)
    {
        return peer.isNotTainted(chars);
    }

    @Override
    public boolean isTainted(StringBuilder s)
    {
        // Same rule as for String: null counts as untainted and skips tracing.
        if (s == null)
        {
            return false;
        }
        if (!TaintDebugger.startTracing())
        {
            return false;
        }
        try
        {
            TaintData[] taintData = peer.getTaintData(s);
            TaintDebugger.updateIsTaintedStats(DataType.STRINGBUILDER, taintData);
            // A non-null taint array means tainted, mirroring the String check.
            return taintData != null;
        }
        finally
        {
            TaintDebugger.stopTracing(true);
        }
    }

    @Override
    public boolean isNotTainted(StringBuilder s)
    {
        // True for null builders and whenever startTracing refuses, because it negates the traced
        // check.
        return !isTainted(s);
    }

    @Override
    public boolean isTainted(StringBuffer s)
    {
        if (s == null)
        {
            return false;
        }
        if (!TaintDebugger.startTracing())
        {
            return false;
        }
        try
        {
            TaintData[] taintData = peer.getTaintData(s);
            TaintDebugger.updateIsTaintedStats(DataType.STRINGBUFFER, taintData);
            // A non-null taint array means tainted; stats are filed under DataType.STRINGBUFFER.
            return taintData != null;
        }
        finally
        {
            TaintDebugger.stopTracing(true);
        }
    }

    @Override
    public boolean isNotTainted(StringBuffer s)
    {
        // True for null buffers and whenever startTracing refuses.
        return !isTainted(s);
    }

    @Override
    public boolean isTaintingEnabled()
    {
        return peer.isTaintingEnabled();
    }

    @Override
    public String newTaintedString(String value, TaintData[] taintData)
    {
        return peer.newTaintedString(value, taintData);
    }

    @Override
    public String newTaintedString(char[] value, TaintData[] taintData)
    {
        return peer.newTaintedString(value, taintData);
    }

    @Override
    public String newTaintedString(char[] value, int offset, int count, TaintData[] taintData)
    {
        return peer.newTaintedString(value, offset, count, taintData);
    }

    @Override
    public String toTaintedString(char[] value, int offset, int count)
    {
        return peer.toTaintedString(value, offset, count);
    }

    @Override
    public String newTaintedString(String s, TaintData taintData)
    {
        return peer.newTaintedString(s, taintData);
    }

    @Override
    public void clearTaintData(String string)
    {
        peer.clearTaintData(string);
    }

    @Override
    public void setTaintDataDeprecated(String string, TaintData[] taintData)
    {
        peer.setTaintDataDeprecated(string, taintData);
    }

    @Override
    public void setTaintData(byte[] bytes, TaintData[] taintData)
    {
        peer.setTaintData(bytes, taintData);
    }

    @Override
    public void updateTaintData(byte[] destination, int destinationStart, TaintData[] sourceTaintData, int sourceStart, int length)
    {
        // Range arguments pass through unchanged; any bounds handling is the peer's.
        peer.updateTaintData(destination, destinationStart, sourceTaintData, sourceStart, length);
    }

    @Override
    public void setTaintData(char[] chars, TaintData[] taintData)
    {
        peer.setTaintData(chars, taintData);
    }

    @Override
    public void updateTaintData(char[] destination, int destinationStart, TaintData[] sourceTaintData, int sourceStart, int length)
    {
        peer.updateTaintData(destination, destinationStart, sourceTaintData, sourceStart, length);
    }

    @Override
    public void setTaintData(StringBuilder string, TaintData[] taintData)
    {
        peer.setTaintData(string, taintData);
    }

    @Override
    public void updateTaintData(StringBuilder string, TaintData[] oldTaintData, TaintData[] newTaintData)
    {
        // Forwarded as is, so the peer alone decides whether an identical old and new array skips
        // the write.
        peer.updateTaintData(string, oldTaintData, newTaintData);
    }

    @Override
    public void setTaintData(StringBuffer string, TaintData[] taintData)
    {
        peer.setTaintData(string, taintData);
    }

    @Override
    public void updateTaintData(StringBuffer string, TaintData[] oldTaintData, TaintData[] newTaintData)
    {
        peer.updateTaintData(string, oldTaintData, newTaintData);
    }

    @Override
    public boolean isTaintSourceEnabled(TaintSource sourceToCheck)
    {
        return peer.isTaintSourceEnabled(sourceToCheck);
    }

    @Override
    public int maxTaintSize()
    {
        return peer.maxTaintSize();
    }

    @Override
    public boolean isUsingCapacityExpansion()
    {
        // Reports the peer's setting, not one held here.
        return peer.isUsingCapacityExpansion();
    }
}
