/*
 * Reads the inside of one HTML tag after its name, as a state machine driven by the last token it
 * parsed: attribute name, then '=', then a quoted or unquoted value, until the tag ends and the
 * lexer unloads itself from the shared LexerStack. Each finished piece is offered, with its offset
 * range, to the consumers held by the HtmlTagConsumersStore, and the first result that does not
 * pass is returned unchanged. The document lexer sets the active tag token before loading this
 * lexer. Every unload resets all the consumers.
 */
package valvirel.core.lexer.html;

import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.LexerStack;
import valvirel.core.lexer.LexerUtils;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.StreamingLexer;
import valvirel.core.lexer.StringDataWrapperFactory;
import valvirel.core.lexer.html.consumer.HtmlTagConsumer;
import valvirel.core.lexer.html.consumer.HtmlTagConsumersStore;
import valvirel.core.lexer.html.model.HtmlTagAttributeSyntaxToken;
import valvirel.core.lexer.html.model.HtmlTagToken;

final class HtmlTagLexer extends StreamingLexer {
	private final static String SELF_CLOSING_TAG_END = "/>";
	private final static int SELF_CLOSING_TAG_END_LENGTH = SELF_CLOSING_TAG_END.length();
	/**
	 * This token is cleared on a self-closing unload and otherwise stays until the document lexer
	 * replaces it.
	 */
	private HtmlTagToken activeHtmlTag;
	private final LexerStack lexerStack;
	private final HtmlTagConsumersStore htmlTagConsumersStore;
	/**
	 * This is updated only when parsing passes, so a token that came back incomplete is identified
	 * again from the same state once more data arrives.
	 */
	private HtmlTagAttributeSyntaxToken lastToken;
	HtmlTagLexer(StringDataWrapperFactory stringDataWrapperFactory,
			LexerStack stack, HtmlTagConsumersStore htmlTagConsumers) {
		super(stringDataWrapperFactory);
		this.lexerStack = stack;
		this.htmlTagConsumersStore = htmlTagConsumers;
	}
	@Override
	public Result lex(final DataWrapper wrapper) {
		if (wrapper.available() <= 0) {
			// An empty chunk passes so that the document loop can end.
			return Result.PASS;
		}
		while (true) {
			final int firstChar = wrapper.offset = LexerUtils.skipWhitespace(wrapper, wrapper.offset);
			if (firstChar == wrapper.end) return Result.PASS;
			// A stray slash that is not part of "/>" is skipped; for example, in "<a / href" the
			// slash is dropped. A lone slash at the very end of the chunk is kept, so that
			// skipEndOfTag can report it as incomplete.
			if (wrapper.charAt(firstChar) == '/' && firstChar + 1 < wrapper.end && !wrapper.startsWith(SELF_CLOSING_TAG_END, firstChar)) {
				wrapper.offset = firstChar + 1;
				continue;
			}
			break;
		}
		final HtmlTagAttributeSyntaxToken nextToken = identifyNextToken(wrapper);
		final Result tokenParseResult = parseNextToken(nextToken, wrapper);
		if(tokenParseResult.pass) {
			this.lastToken = nextToken;
		}
		return tokenParseResult;
	}
	@Override
	public Result loaded(LexerStack stack, final DataWrapper wrapper) {
		// untainted data outside a known tag is skipped straight to the end of the tag
		if (wrapper.getTaintData() == null && activeHtmlTag == null && rapidParseToEnd(wrapper, wrapper.offset)) {
			return stack.unloadLexer(this, wrapper);
		} else {
			lastToken = HtmlTagAttributeSyntaxToken.TAG_NAME;
			return Result.PASS;
		}
	}
	@Override
	public Result unloaded(LexerStack stack, final DataWrapper wrapper) {
		// a self-closing tag has no content, so it is no longer the active tag
		int indexOfSelfClosingTagEnd = wrapper.offset-SELF_CLOSING_TAG_END_LENGTH;
		if (indexOfSelfClosingTagEnd >= 0 && wrapper.startsWith(SELF_CLOSING_TAG_END, indexOfSelfClosingTagEnd)) {
			activeHtmlTag = null;
		}
		for (HtmlTagConsumer consumer : htmlTagConsumersStore.getHtmlTagConsumers()) {
			consumer.reset();
		}
		return Result.PASS;
	}
	private HtmlTagAttributeSyntaxToken identifyNextToken(DataWrapper data) {
		HtmlTagAttributeSyntaxToken nextToken = null;

		// After a name, '=' starts a value. Anything else is either the tag end or the next
		// attribute, which has no value.
		if(this.lastToken == HtmlTagAttributeSyntaxToken.ATTRIBUTE_NAME) {
			if (isAttributeEquals(data, data.offset)) {
				nextToken = HtmlTagAttributeSyntaxToken.EQUALS;
			} else { // Attribute with no value
				nextToken = identifyEndOfTagToken(data);
				if(nextToken == null) {
					nextToken = HtmlTagAttributeSyntaxToken.ATTRIBUTE_NAME;
				}
			}
		} else if (this.lastToken == HtmlTagAttributeSyntaxToken.EQUALS) {
			if (isQuotedAttributeValue(data, data.offset)) {
				nextToken = HtmlTagAttributeSyntaxToken.QUOTED_ATTRIBUTE_VALUE;
			} else {
				nextToken = identifyEndOfTagToken(data);
				if(nextToken == null) {
					nextToken = HtmlTagAttributeSyntaxToken.UNQUOTED_ATTRIBUTE_VALUE;
				}
			}
		} else if (this.lastToken != HtmlTagAttributeSyntaxToken.END_OF_TAG){
			if (isAttributeEquals(data, data.offset)) {
				nextToken = HtmlTagAttributeSyntaxToken.EQUALS_WITHOUT_NAME;
			} else {
				nextToken = identifyEndOfTagToken(data);
				if(nextToken == null) {
					nextToken = HtmlTagAttributeSyntaxToken.ATTRIBUTE_NAME;
				}
			}
		}

		return nextToken;
	}
	private Result parseNextToken(HtmlTagAttributeSyntaxToken token, final DataWrapper data) {
		switch (token) {
			case TAG_NAME:				return Result.PASS;
			case ATTRIBUTE_NAME:		return parseAttributeName(data);
			case EQUALS_WITHOUT_NAME:
			case EQUALS:				return parseAttributeEquals(data);
			case UNQUOTED_ATTRIBUTE_VALUE:	return parseUnquotedAttributeValue(data);
			case QUOTED_ATTRIBUTE_VALUE:	return parseQuotedAttributeValue(data);
			case END_OF_TAG:			return parseEndOfTag(data);
		}
		// The INCOMPLETE syntax token has no case and ends up here.
		return Result.INCOMPLETE;
	}
	/**
	 * The offset must be below data.end. The result is the index past '>' or "/>", the offset
	 * itself when no tag end starts there, or -1 when a '/' is the last character available. For
	 * example, '>' at 5 gives 6, "/>" at 5 gives 7, and "/x" at 5 gives 5.
	 */
	static int skipEndOfTag(DataWrapper data, final int offset) {
		int nextOffset = offset;
		char nextChar = data.charAt(nextOffset);
		if (nextChar == '/') {
			nextOffset++;
			if (nextOffset < data.end) {
				nextChar = data.charAt(nextOffset);
			} else {
				return -1;
			}
			if (nextChar != '>') {
				return offset; // a slash ends no tag unless '>' follows
			}
		}
		if (nextChar == '>') {
			nextOffset++;
		}
		return nextOffset;
	}
	private Result parseAttributeName(final DataWrapper data) {
		final int attributeStartIndex = data.offset;
		int offset = data.offset;
		final int end = data.end;
		while (offset < end) {
			final int endOfTagOffset = skipEndOfTag(data, offset);
			if (endOfTagOffset < 0) {
				return Result.INCOMPLETE;
			}
			final char nextChar = data.charAt(offset);
			// A name ends at the tag end, '=', '/' or whitespace, and the terminator is not
			// consumed. For example, "href=" from 0 stops at 4, and "a/b" yields the name "a".
			if (endOfTagOffset <= offset
					&& nextChar != '=' && nextChar != '/'
					&& !LexerUtils.isWhitespace(data, offset)) {
				offset++;
				continue;
			}
			data.offset = offset;
			for (HtmlTagConsumer consumer : htmlTagConsumersStore.getHtmlTagConsumers()) {
				Result result = consumer.consumeAttributeName(data, attributeStartIndex, data.offset, activeHtmlTag);
				if (!result.pass) {
					return result;
				}
			}
			return Result.PASS;
		}
		return Result.INCOMPLETE;
	}
	private Result parseAttributeEquals(final DataWrapper data) {
		// Only the '=' is consumed. Any whitespace after it is skipped by lex() on the next call.
		data.moveOffset(1);
		return Result.PASS;
	}
	private Result parseUnquotedAttributeValue(final DataWrapper data) {
		final int attributeStartIndex = data.offset;
		// The first character is known to be neither a quote nor a tag end, so the scan starts
		// after it.
		int offset = attributeStartIndex + 1;
		final int end = data.end;
		while(offset < end) {
			int endOfTagOffset = skipEndOfTag(data, offset);
			if (endOfTagOffset < 0) {
				data.offset = offset;
				return Result.INCOMPLETE;
			} else if (endOfTagOffset > offset || LexerUtils.isWhitespace(data, offset)) {
				data.offset = offset;
				for (HtmlTagConsumer consumer : htmlTagConsumersStore.getHtmlTagConsumers()) {
					Result result = consumer.consumeUnquotedAttributeValue(data, attributeStartIndex, data.offset);
					if (!result.pass) {
						return result;
					}
				}
				return Result.PASS;
			}
			offset++;
		}
		return Result.INCOMPLETE;
	}
	private Result parseQuotedAttributeValue(final DataWrapper data) {
		final int quoteIndex = data.offset;
		final char quoteChar = data.charAt(quoteIndex);
		final int end = data.end;
		// The value runs to the next identical quote, with no escaping. The range passed to
		// consumers includes both quotes; for example, "x" at 0 gives the range 0 to 3.
		for(int offset = quoteIndex + 1; offset < end; offset++) {
			if (data.charAt(offset) == quoteChar) {
				data.offset = offset + 1;
				for (HtmlTagConsumer consumer : htmlTagConsumersStore.getHtmlTagConsumers()) {
					Result result = consumer.consumeQuotedAttributeValue(data, quoteIndex, data.offset);
					if (!result.pass) {
						return result;
					}
				}
				return Result.PASS;
			}
		}
		return Result.INCOMPLETE;
	}
	private Result parseEndOfTag(final DataWrapper data) {
		int startEndOfTagOffset = data.offset;
		int endOfTagOffset = skipEndOfTag(data, startEndOfTagOffset);
		if (endOfTagOffset < 0) {
			return Result.INCOMPLETE;
		}
		data.offset = endOfTagOffset;
		for (HtmlTagConsumer consumer : htmlTagConsumersStore.getHtmlTagConsumers()) {
			Result result = consumer.consumeTagEnd(data, startEndOfTagOffset, data.offset, this.activeHtmlTag);
			if (!result.pass) {
				return result;
			}
		}
		// Consumers see the tag end before the lexer is popped, and the pop triggers unloaded().
		return lexerStack.unloadLexer(this, data);
	}
	private HtmlTagAttributeSyntaxToken identifyEndOfTagToken(DataWrapper data) {
		int offset = data.offset;
		final int endOfTagOffset = skipEndOfTag(data, offset);
		// This turns the three-way result of skipEndOfTag into a token. Null means an ordinary
		// character.
		if (endOfTagOffset > offset) {
			return HtmlTagAttributeSyntaxToken.END_OF_TAG;
		} else if (endOfTagOffset < 0) {
			return HtmlTagAttributeSyntaxToken.INCOMPLETE;
		}
		return null;
	}
	private boolean isAttributeEquals(DataWrapper data, final int offset) {
		return data.charAt(offset) == '=';
	}
	private boolean isQuotedAttributeValue(DataWrapper data, final int offset) {
		return data.charAt(offset) == '\'' || data.charAt(offset) == '"';
	}
	/**
	 * This looks for the first '>' that is not inside a quoted value following '='. For example,
	 * in a href=">" > the quoted '>' is skipped. On success the offset moves past the '>'.
	 * Otherwise it returns false and leaves the offset unchanged, including when a quote is left
	 * open.
	 */
	private static boolean rapidParseToEnd(final DataWrapper data, int offset) {
		for (; offset < data.end; offset++) {
			char c;
			if ((c = data.charAt(offset)) == '=') {
				// Any character at or below ' ' counts as whitespace here.
				for (offset++; offset < data.end && (c = data.charAt(offset)) <= ' '; offset++) {
					// wait for next non whitespace
				}
				if (c == '"' || c == '\'') {
					final int endQuote = data.indexOf(c, offset + 1);
					offset = endQuote >= 0 ? endQuote : data.end;
				} else if (c == '>') {
					data.offset = offset + 1;
					return true;
				}
			} else if (c == '>') {
				data.offset = offset + 1;
				return true;
			}
		}
		return false;
	}
	void setActiveTagToken(HtmlTagToken activeHtmlTag) {
		this.activeHtmlTag = activeHtmlTag;
	}
	HtmlTagToken getActiveTagToken() {
		return this.activeHtmlTag;
	}
}
