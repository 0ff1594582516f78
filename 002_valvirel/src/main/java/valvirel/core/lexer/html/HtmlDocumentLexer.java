/*
 * Scans a streaming HTML document chunk by chunk: text is skipped up to the next '<', and tags,
 * comments, bogus comments and doctypes are each handed to a sub-lexer loaded on a LexerStack that
 * this lexer sits at the bottom of. Start and end tags are first offered to an ordered list of
 * HtmlTagConsumer objects, and any result that does not pass stops the lexing and is returned. The
 * HtmlTagLexer then reads the attributes, sharing the consumer list and the active tag token. The
 * factory registers the CSRF consumer before the XSS verifier, so the verifier lands at index 0
 * and runs first.
 */
package valvirel.core.lexer.html;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import valvirel.core.armr.http.HttpXssRuleWrapper;
import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.LexerStack;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.StreamingLexer;
import valvirel.core.lexer.StringDataWrapperFactory;
import valvirel.core.lexer.html.consumer.CsrfConsumer;
import valvirel.core.lexer.html.consumer.HtmlTagConsumer;
import valvirel.core.lexer.html.consumer.HtmlTagConsumersStore;
import valvirel.core.lexer.html.consumer.SafeTagXssConsumer;
import valvirel.core.lexer.html.consumer.StrictXssConsumer;
import valvirel.core.lexer.html.model.HtmlDocumentSyntaxToken;
import valvirel.core.lexer.html.model.HtmlTagToken;
import valvirel.core.servlet.CSRFInjector;
import valvirel.core.tainting.TaintSource;
import valvirel.core.xss.XssBackend;

public final class HtmlDocumentLexer extends StreamingLexer implements HtmlTagConsumersStore {
	public static HtmlDocumentLexer createHtmlDocumentLexer(
			CSRFInjector csrfInjector,
			String httpRequestUri,
			Set<TaintSource> taintSources,
			XssBackend xssBackend,
			StringDataWrapperFactory stringDataWrapperFactory) {
		HtmlDocumentLexer lexer = new HtmlDocumentLexer(stringDataWrapperFactory, taintSources);
		lexer.registerCsrfInjector(csrfInjector);
		HttpXssRuleWrapper xssRule = xssBackend.getXssRuleForUriOrDefault(httpRequestUri);
		// A URI with no XSS rule gets the strict consumer rather than the safe-injection one.
		boolean safeModeEnabled =
			xssRule == null ? false : xssRule.isSafeInjectionEnabled();
		lexer.registerTagVerifier(safeModeEnabled);
		return lexer;
	}
	private final Set<TaintSource> taintSources;
	private final LexerStack lexerStack;
	private final HtmlTagLexer defaultTagLexer;
	private final HtmlDocTypeLexer docTypeLexer;
	private final HtmlCommentLexer commentLexer;
	private final HtmlBogusCommentLexer bogusCommentLexer;
	private final ArrayList<HtmlTagConsumer> consumers;
	HtmlDocumentLexer(StringDataWrapperFactory stringDataWrapperFactory, Set<TaintSource> sources) {
		super(stringDataWrapperFactory);
		this.taintSources = sources;
		this.lexerStack = new LexerStack();
		// Placing this lexer at the bottom of the stack is what lets lex() tell, through
		// getLoadedLexer(), when no sub-lexer is active.
		this.lexerStack.loadLexer(this, null);
		this.defaultTagLexer = new HtmlTagLexer(stringDataWrapperFactory, lexerStack, this);
		this.consumers = new ArrayList<HtmlTagConsumer>(2);
		this.docTypeLexer = new HtmlDocTypeLexer(stringDataWrapperFactory, this.lexerStack);
		this.commentLexer = new HtmlCommentLexer(stringDataWrapperFactory, this.lexerStack);
		this.bogusCommentLexer = new HtmlBogusCommentLexer(stringDataWrapperFactory, this.lexerStack);
	}
	@Override
	public Result lex(final DataWrapper wrapper) {
		Result result;
		// Each pass either classifies the next token here or lets the loaded sub-lexer continue,
		// so a tag split across chunks resumes in its sub-lexer. The loop stops on the first
		// result that does not pass, or when the chunk is used up.
		do {
			StreamingLexer nextLexer = lexerStack.getLoadedLexer();
			if (nextLexer == this) {
				result = parseNextToken(HtmlDocumentSyntaxTokenSelector.identify(wrapper), wrapper);
			} else {
				result = nextLexer.lex(wrapper);
			}
		} while (result.pass && wrapper.available() > 0);
		return result;
	}
	@Override
	public final Result loaded(LexerStack stack, final DataWrapper wrapper) {
		return Result.PASS;
	}
	@Override
	public final Result unloaded(LexerStack stack, final DataWrapper wrapper) {
		return Result.PASS;
	}
	@Override
	public List<HtmlTagConsumer> getHtmlTagConsumers() {
		return this.consumers;
	}
	private Result parseNextToken(HtmlDocumentSyntaxToken token, final DataWrapper data) {
		switch (token) {
			case START_TAG: 		return loadStartTagLexer(data);
			case CONTENT:			return parseContent(data);
			case END_TAG: 			return loadEndTagLexer(data);
			case COMMENT: 			return loadCommentLexer(data);
			case BOGUS_COMMENT: 	return loadBogusCommentLexer(data);
			case DOCTYPE: 			return loadDocTypeLexer(data);
		}
		// Any token without a case, such as an incomplete one, asks for more input.
		return Result.INCOMPLETE;
	}
	private Result loadBogusCommentLexer(DataWrapper data) {
		return lexerStack.loadLexer(bogusCommentLexer, data);
	}
	private Result loadCommentLexer(DataWrapper data) {
		return lexerStack.loadLexer(commentLexer, data);
	}
	private Result loadDocTypeLexer(DataWrapper data) {
		return lexerStack.loadLexer(docTypeLexer, data);
	}
	private Result parseContent(final DataWrapper wrapper) {
		// The search starts one past the offset so the current character is never matched; for
		// example, "ab<p>" at offset 0 moves to 2. Text with no '<' is consumed to the end of the
		// chunk.
		int startOfTag = wrapper.indexOf('<', wrapper.offset + 1);
		wrapper.offset = startOfTag >= 0 ? startOfTag : wrapper.end;
		return Result.PASS;
	}
	private Result loadEndTagLexer(final DataWrapper wrapper) {
		int startCloseTag = wrapper.offset;
		// The name starts after the two characters of "</".
		final int endOfName = parseTagName(wrapper, 2);
		if (endOfName == -1) {
			return Result.INCOMPLETE;
		}
		// The full span of the close tag is worked out only for the consumers. The tag lexer is
		// then loaded at the end of the name and reads the rest itself.
		final int endOfTagOffset = HtmlTagLexer.skipEndOfTag(wrapper, endOfName);
		if (endOfTagOffset == -1) {
			return Result.INCOMPLETE;
		}
		for (HtmlTagConsumer consumer : consumers) {
			Result result = consumer.consumeCloseTag(wrapper, startCloseTag, endOfTagOffset);
			if (!result.pass) {
				return result;
			}
		}
		wrapper.offset = endOfName;
		return lexerStack.loadLexer(defaultTagLexer, wrapper);
	}
	private Result loadStartTagLexer(final DataWrapper wrapper) {
		// Consumers see the start tag before its name is parsed.
		for (HtmlTagConsumer consumer : consumers) {
			Result result = consumer.consumeStartTag(wrapper, wrapper.offset);
			if (!result.pass) {
				return result;
			}
		}
		int endOfName = parseTagName(wrapper, 1);
		if (endOfName == -1) {
			return Result.INCOMPLETE;
		}
		int startOfName = wrapper.offset + 1;
		// The token is stored on the tag lexer so that later attribute and tag-end callbacks can
		// see which tag they belong to.
		defaultTagLexer.setActiveTagToken(HtmlTagToken.getHtmlTagToken(wrapper, startOfName, endOfName));
		for (HtmlTagConsumer consumer : consumers) {
			Result result = consumer.consumeTagName(wrapper, startOfName, endOfName, defaultTagLexer.getActiveTagToken());
			if (!result.pass) {
				return result;
			}
		}
		wrapper.offset = endOfName;
		return lexerStack.loadLexer(defaultTagLexer, wrapper);
	}
	// Returns the offset just past the tag name, or -1 if the name is not yet terminated.
	private static int parseTagName(DataWrapper data, int from) {
		int offset = from + data.offset;
		final int end = data.end;
		while (offset < end) {
			char c;
			if ((c = data.charAt(offset)) > '>') {
				offset++;
				continue;
			}
			if (c == '>' || (c == ' ' || c == '/' || c == '\t' || c == '\n' || c == '\r' || c == '\f')) {
				return offset;
			}
			offset++;
		}
		return -1;
	}
	void registerTagVerifier(boolean isXssSafeInjectionEnabled) {
		HtmlTagConsumer htmlTagConsumer;
		if (isXssSafeInjectionEnabled) {
			htmlTagConsumer = new SafeTagXssConsumer(taintSources);
		} else {
			htmlTagConsumer = new StrictXssConsumer(taintSources);
		}
		// Inserting at index 0 puts the verifier ahead of any consumer already registered.
		consumers.add(0, htmlTagConsumer);
	}
	void registerCsrfInjector(final CSRFInjector csrfInjector) {
		// Without an injector, no CSRF consumer is added.
		if (csrfInjector == null) {
			return;
		}
		final CsrfConsumer consumer = new CsrfConsumer(csrfInjector);
		if (consumers.isEmpty()) {
			consumers.add(consumer);
		} else {
			// With the list non-empty, the CSRF consumer goes in front of the last entry.
			consumers.add(consumers.size() - 1, consumer);
		}
	}
	HtmlTagToken getActiveTagToken() {
		return defaultTagLexer.getActiveTagToken();
	}
}
