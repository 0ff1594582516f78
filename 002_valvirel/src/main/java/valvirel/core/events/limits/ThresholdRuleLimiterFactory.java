package valvirel.core.events.limits;

import renlera.api.core.ArmrRule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Limits each rule to maxEvents events per window of resetInterval milliseconds (MaxEventsPerRule,
 * MaxEventsDelay). The first event over the limit fires the callback once per window.
 */
public class ThresholdRuleLimiterFactory implements ArmrRuleLimiterFactory {

    private final int maxEvents;
    private final long resetInterval;
    private final LogThresholdReachedEventCallback callback;

    public ThresholdRuleLimiterFactory(int maxEvents, long resetInterval, LogThresholdReachedEventCallback callback) {
        this.maxEvents = maxEvents;
        this.resetInterval = resetInterval;
        this.callback = callback;
    }

    @Override
    public ArmrRuleLimiter newRuleLimiter() {
        return new ArmrRuleLimiter() {

            private final Map<ArmrRule, Window> windows = new ConcurrentHashMap<ArmrRule, Window>();

            @Override
            public boolean isAboveLimit(ArmrRule rule) {
                Window window = windows.computeIfAbsent(rule, r -> new Window());
                synchronized (window) {
                    long now = System.currentTimeMillis();
                    if (now - window.start >= resetInterval) {
                        window.start = now;
                        window.count = 0;
                    }
                    if (++window.count <= maxEvents)
                        return false;
                    if (window.count == maxEvents + 1)
                        callback.thresholdReached(rule, maxEvents, resetInterval);
                    return true;
                }
            }
        };
    }

    private static final class Window {
        long start;
        long count;
    }
}
