package valvirel.core.tainting;

import java.util.EnumSet;

public final class TaintDataUtils {

    public static boolean hasAnyOfTaintSouces(TaintData[] taintData, EnumSet<TaintSource> sources) {
        if (taintData != null) {
            for (TaintData data : taintData) {
                if (data != null && sources.contains(data.source)) {
                    return true;
                }
            }
        }
        return false;
    }
}
