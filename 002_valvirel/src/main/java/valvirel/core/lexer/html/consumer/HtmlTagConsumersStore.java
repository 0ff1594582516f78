package valvirel.core.lexer.html.consumer;

import java.util.List;

public interface HtmlTagConsumersStore {
    List<HtmlTagConsumer> getHtmlTagConsumers();
}
