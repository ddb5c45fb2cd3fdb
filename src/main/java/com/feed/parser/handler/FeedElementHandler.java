package com.feed.parser.handler;

import java.util.Map;

/**
 * Receives the element events of one parse, in document order. Every handler given to a
 * FeedParser sees every event; a handler picks out the elements it knows. The target is the
 * object passed to FeedParser.parse.
 */
public abstract class FeedElementHandler {

    /**
     * @param namespace namespace URI of the element, "" when it has none
     * @param name local name of the element
     * @param attributes attribute values by local name
     */
    public void startElement(String namespace, String name, Map<String, String> attributes, Object target) {
    }

    /**
     * Character data, with entities resolved and CDATA sections unwrapped. The text of one element
     * can arrive in several pieces.
     */
    public void text(String text, Object target) {
    }

    public void endElement(String namespace, String name, Object target) {
    }
}
