package renlera.core;

import valvirel.core.events.armr.ArmrRuleEvent;

/**
 * Where rule code (patch code blocks) sends its rule events; the agent sets the sink at start.
 */
public final class ArmrEvent {
    private static volatile EventSink eventSink;

    private ArmrEvent() {}

    public static void setEventSink(EventSink sink) {
        eventSink = sink;
    }

    public static void processEvent(ArmrRuleEvent event) {
        EventSink sink = eventSink;
        if (sink != null) {
            sink.processEvent(event);
        }
    }

    public interface EventSink {
        void processEvent(ArmrRuleEvent event);
    }
}
