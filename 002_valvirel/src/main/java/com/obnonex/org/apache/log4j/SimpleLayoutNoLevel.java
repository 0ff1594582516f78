package com.obnonex.org.apache.log4j;

import com.obnonex.org.apache.log4j.spi.LoggingEvent;

/**
 * SimpleLayout without the level: the message and a line separator.
 */
public class SimpleLayoutNoLevel extends SimpleLayout {

    @Override
    public String format(LoggingEvent event) {
        return event.getRenderedMessage() + LINE_SEP;
    }
}
