package com.feed.parser;

/**
 * Thrown by {@link FeedParser#parse} when the document is not well-formed XML or cannot be read.
 */
public class FeedParseException extends Exception {

    public FeedParseException(String message) {
        super(message);
    }

    public FeedParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
