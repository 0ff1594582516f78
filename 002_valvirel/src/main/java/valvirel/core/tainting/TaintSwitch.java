/*
 * Turns tainting on or off for a given set of taint sources.
 */
package valvirel.core.tainting;

import java.util.EnumSet;

public interface TaintSwitch
{
    void setTaintingEnabled(EnumSet<TaintSource> taintSources);

    void setTaintingDisabled(EnumSet<TaintSource> taintSources);
}
