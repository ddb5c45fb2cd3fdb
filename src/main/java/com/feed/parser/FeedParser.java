package com.feed.parser;

import android.util.Xml;

import com.feed.parser.handler.FeedElementHandler;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads an XML document with the platform pull parser (namespace aware) and hands each start
 * tag, piece of text and end tag to all of its handlers, in the order they were given.
 */
public class FeedParser<T> {

    /** Monitor callers hold while they set up and run a parse. */
    public static final Object lock = new Object();

    /** Cleared from another thread to stop a parse; the events already handed out stand. */
    public volatile boolean running = true;

    private final FeedElementHandler[] handlers;

    public FeedParser(FeedElementHandler[] handlers) {
        this.handlers = handlers;
    }

    /**
     * Parses the stream (encoding taken from the BOM or XML declaration, UTF-8 otherwise) and
     * returns at the end of the document, or early once running is false. The stream is not
     * closed.
     *
     * @return true if the end of the document was reached, false if the parse was stopped
     * @throws FeedParseException if the XML is malformed, ends with elements still open or holds
     *                            none, or the stream fails
     */
    public boolean parse(InputStream in, T target) throws FeedParseException {
        try {
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            xpp.setInput(in, null);

            int event = xpp.getEventType();
            int depth = 0;
            boolean rooted = false;
            while (running && event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG: {
                        depth++;
                        rooted = true;
                        String namespace = namespace(xpp);
                        String name = xpp.getName();
                        Map<String, String> attributes = attributes(xpp);
                        for (FeedElementHandler handler : handlers)
                            handler.startElement(namespace, name, attributes, target);
                        break;
                    }
                    case XmlPullParser.TEXT: {
                        String text = xpp.getText();
                        for (FeedElementHandler handler : handlers)
                            handler.text(text, target);
                        break;
                    }
                    case XmlPullParser.END_TAG: {
                        depth--;
                        String namespace = namespace(xpp);
                        String name = xpp.getName();
                        for (FeedElementHandler handler : handlers)
                            handler.endElement(namespace, name, target);
                        break;
                    }
                    default:
                        break;
                }
                event = xpp.next();
            }
            if (!running)
                return false;
            if (!rooted || depth > 0)
                throw new FeedParseException("The document ended before its root element closed");
            return true;
        } catch (XmlPullParserException e) {
            throw new FeedParseException(e.getMessage(), e);
        } catch (IOException e) {
            throw new FeedParseException(e.getMessage(), e);
        }
    }

    private static String namespace(XmlPullParser xpp) {
        String namespace = xpp.getNamespace();
        return namespace != null ? namespace : "";
    }

    /**
     * Attributes by local name. An attribute without a namespace wins over a namespaced one of
     * the same local name.
     */
    private static Map<String, String> attributes(XmlPullParser xpp) {
        int count = xpp.getAttributeCount();
        Map<String, String> attributes = new HashMap<String, String>(count * 2);
        for (int i = 0; i < count; i++) {
            String name = xpp.getAttributeName(i);
            String namespace = xpp.getAttributeNamespace(i);
            if (namespace == null || namespace.length() == 0 || !attributes.containsKey(name))
                attributes.put(name, xpp.getAttributeValue(i));
        }
        return attributes;
    }
}
