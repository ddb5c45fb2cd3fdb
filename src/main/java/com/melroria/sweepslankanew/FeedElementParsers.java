/*
 * Turns parser callbacks into items on a FeedWriter. ItemHandler counts element depth, opens an
 * item when isItem matches, and keeps a stack of text builders. With them, each inner element's
 * end reports its whole text and its level below the item. The subclasses for each format only map
 * namespace, name and level to writer calls. Handler state lasts across callbacks, so a handler
 * must get every start, text and end of a document in order, and the target must be a FeedWriter.
 */
package com.melroria.sweepslankanew;

import com.feed.parser.handler.FeedElementHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Handlers that read the items of RSS 2.0, RSS 1.0 (RDF) and Atom feeds into a FeedWriter,
 * the parse target. Each handler starts and ends items on the writer and sets their fields.
 */
public class FeedElementParsers {

    /**
     * Namespaces are compared with equals against what the parser reports. mediaElement accepts
     * both spellings of the Media RSS namespace, with and without the trailing slash.
     */
    static final String ATOM = "http://www.w3.org/2005/Atom";
    static final String ATOM_03 = "http://purl.org/atom/ns#";
    static final String RSS_10 = "http://purl.org/rss/1.0/";
    static final String RSS_090 = "http://my.netscape.com/rdf/simple/0.9/";
    static final String DUBLIN_CORE = "http://purl.org/dc/elements/1.1/";
    static final String CONTENT = "http://purl.org/rss/1.0/modules/content/";
    static final String MEDIA = "http://search.yahoo.com/mrss/";
    static final String MEDIA_NO_SLASH = "http://search.yahoo.com/mrss";

    public FeedElementParsers() {
    }

    /**
     * Adds handler to list, with media support (enclosure / media:content urls as the item's
     * media link) on or off. normalFeed (false for Flickr feeds) changes nothing: such a feed is
     * read like any RSS 2.0 feed.
     */
    public void addParser(List<FeedElementHandler> list, FeedElementHandler handler, boolean mediaSupport, boolean normalFeed) {
        // The flag set here replaces the one given to a constructor. For example, an
        // Rss2Handler(true) added with mediaSupport false offers no media links. Handlers not
        // derived from ItemHandler are added unchanged.
        if (handler instanceof ItemHandler)
            ((ItemHandler) handler).mediaSupport = mediaSupport;
        list.add(handler);
    }

    /**
     * Base of the handlers: finds the item elements (isItem) and reports the elements inside an
     * item with their level (1 = child of the item) and, at their end, their whole text content.
     */
    abstract static class ItemHandler extends FeedElementHandler {

        boolean mediaSupport;

        /**
         * depth counts open elements in the whole document. texts holds one builder per open
         * element inside the item, innermost last.
         */
        private int depth = 0;
        private int itemDepth = -1; // depth of the open item element, -1 outside items
        private final List<StringBuilder> texts = new ArrayList<StringBuilder>();

        abstract boolean isItem(String namespace, String name);

        void itemStart(Map<String, String> attributes, FeedWriter writer) {
        }

        void itemElementStart(String namespace, String name, Map<String, String> attributes, int level, FeedWriter writer) {
        }

        void itemText(String text, FeedWriter writer) {
        }

        void itemElementEnd(String namespace, String name, String text, int level, FeedWriter writer) {
        }

        void itemEnd(FeedWriter writer) {
        }

        @Override
        public final void startElement(String namespace, String name, Map<String, String> attributes, Object target) {
            FeedWriter writer = (FeedWriter) target;
            // depth is raised before the item test, so the stored itemDepth is the item's own
            // depth. For example, rss (1), channel (2), item (3) gives itemDepth 3, and a title
            // inside the item is at depth 4, which is level 1.
            depth++;
            // While an item is open, an element that matches isItem is read as an ordinary inner
            // element, because only one item is tracked at a time.
            if (itemDepth < 0) {
                if (isItem(namespace, name)) {
                    itemDepth = depth;
                    itemStart(attributes, writer);
                }
            } else {
                texts.add(new StringBuilder());
                itemElementStart(namespace, name, attributes, depth - itemDepth, writer);
            }
        }

        @Override
        public final void text(String text, Object target) {
            // Text outside items is dropped. Text lying directly in the item element, with no
            // inner element open, reaches itemText but no builder.
            if (itemDepth < 0)
                return;
            if (!texts.isEmpty())
                texts.get(texts.size() - 1).append(text);
            itemText(text, (FeedWriter) target);
        }

        @Override
        public final void endElement(String namespace, String name, Object target) {
            FeedWriter writer = (FeedWriter) target;
            if (itemDepth >= 0) {
                // Only the item's own end tag closes the item at its stored depth. clear drops any
                // leftover builders, so the next item starts with an empty stack.
                if (depth == itemDepth) {
                    itemDepth = -1;
                    texts.clear();
                    itemEnd(writer);
                } else {
                    // For <description>x<b>y</b>z</description>, the "y" of b is popped and
                    // appended to the description's "x", and then "z" follows, so the description
                    // ends with "xyz".
                    String text = texts.remove(texts.size() - 1).toString();
                    // the text of an element is part of its parent's text
                    if (!texts.isEmpty())
                        texts.get(texts.size() - 1).append(text);
                    itemElementEnd(namespace, name, text, depth - itemDepth, writer);
                }
            }
            // depth is lowered only after the element is handled, so its level here is the same as
            // at its start.
            depth--;
        }

        /**
         * media:thumbnail and media:content (Media RSS), at any level of the item: an image is
         * a thumb; with media support a media:content url is a media link.
         */
        final void mediaElement(String namespace, String name, Map<String, String> attributes, FeedWriter writer) {
            // Elements in any other namespace return at once, so callers can pass every element
            // here.
            if (!MEDIA.equals(namespace) && !MEDIA_NO_SLASH.equals(namespace))
                return;
            String url = attributes.get("url");
            if (name.equals("thumbnail")) {
                writer.offerThumb(url, FeedWriter.THUMB_MEDIA_THUMBNAIL);
            } else if (name.equals("content")) {
                if (isImage(attributes.get("type")) || "image".equals(attributes.get("medium")))
                    writer.offerThumb(url, FeedWriter.THUMB_MEDIA_CONTENT);
                if (mediaSupport)
                    writer.offerMediaLink(url, FeedWriter.MEDIA_CONTENT);
            }
        }

        /** An enclosure (RSS enclosure, Atom link rel="enclosure"). */
        final void enclosure(String url, String type, FeedWriter writer) {
            if (isImage(type))
                writer.offerThumb(url, FeedWriter.THUMB_ENCLOSURE);
            if (mediaSupport)
                writer.offerMediaLink(url, FeedWriter.MEDIA_ENCLOSURE);
        }

        /**
         * For example, "Image/JPEG " is trimmed and lower-cased to "image/jpeg", so it is an
         * image; a null type is not.
         */
        static boolean isImage(String type) {
            return type != null && type.trim().toLowerCase(Locale.US).startsWith("image/");
        }
    }

    /**
     * RSS 2.0 (and 0.9x) item: title, link, description, content:encoded, author or dc:creator,
     * guid, pubDate or dc:date, enclosure, Media RSS.
     */
    public static class Rss2Handler extends ItemHandler {

        /**
         * The flags are reset in itemStart, so one item's author or pubDate doesn't block the
         * Dublin Core value of the next item.
         */
        private boolean hasPubDate;
        private boolean hasAuthor;

        public Rss2Handler(boolean mediaSupport) {
            this.mediaSupport = mediaSupport;
        }

        @Override
        boolean isItem(String namespace, String name) {
            // The namespace must be non-null, since length() is called on it. Only an item with no
            // namespace matches, so RSS 1.0 items in their own namespace are left to RdfHandler.
            return namespace.length() == 0 && name.equals("item");
        }

        @Override
        void itemStart(Map<String, String> attributes, FeedWriter writer) {
            hasPubDate = false;
            hasAuthor = false;
            writer.startItem();
        }

        @Override
        void itemElementStart(String namespace, String name, Map<String, String> attributes, int level, FeedWriter writer) {
            // An enclosure counts only as a direct child with no namespace. Everything else goes
            // to mediaElement, which ignores elements that are not Media RSS.
            if (level == 1 && namespace.length() == 0 && name.equals("enclosure"))
                enclosure(attributes.get("url"), attributes.get("type"), writer);
            else
                mediaElement(namespace, name, attributes, writer);
        }

        @Override
        void itemElementEnd(String namespace, String name, String text, int level, FeedWriter writer) {
            // Only direct children of the item set fields. For example, a title one level deeper
            // (level 2) is ignored.
            if (level != 1)
                return;
            if (namespace.length() == 0) {
                switch (name) {
                    case "title":
                        writer.setTitle(text);
                        break;
                    case "link":
                        writer.setLink(text);
                        break;
                    case "description":
                        writer.setDescription(text);
                        break;
                    case "author":
                        hasAuthor = true;
                        writer.setAuthor(text);
                        break;
                    case "guid":
                        writer.setGuid(text);
                        break;
                    case "pubDate":
                        hasPubDate = true;
                        writer.setPubDate(text);
                        break;
                    default:
                        break;
                }
            } else if (CONTENT.equals(namespace) && name.equals("encoded")) {
                writer.setContent(text);
            } else if (DUBLIN_CORE.equals(namespace)) {
                // only where the item has no RSS element of its own
                if (name.equals("creator") && !hasAuthor)
                    writer.setAuthor(text);
                else if (name.equals("date") && !hasPubDate)
                    writer.setPubDate(text);
            }
        }

        @Override
        void itemEnd(FeedWriter writer) {
            writer.endItem();
        }
    }

    /**
     * Atom 1.0 (and 0.3) entry: title, link (rel alternate or none; rel enclosure is an
     * enclosure), id, summary, content, author/name, published, updated, Media RSS. xhtml text
     * constructs are kept as markup.
     */
    public static class AtomHandler extends ItemHandler {

        // HTML elements written without an end tag
        private static final List<String> VOID_ELEMENTS = Arrays.asList("area", "base", "br", "col",
                "embed", "hr", "img", "input", "link", "meta", "param", "source", "track", "wbr");

        /**
         * hasLink makes the first usable link win. markup is non-null while an xhtml title,
         * summary or content is being read. inAuthor is set between the author element's start and
         * end.
         */
        private boolean hasLink;
        private StringBuilder markup; // inner markup of an xhtml text construct being read
        private boolean inAuthor;

        public AtomHandler() {
        }

        private static boolean isAtom(String namespace) {
            return ATOM.equals(namespace) || ATOM_03.equals(namespace);
        }

        @Override
        boolean isItem(String namespace, String name) {
            return isAtom(namespace) && name.equals("entry");
        }

        @Override
        void itemStart(Map<String, String> attributes, FeedWriter writer) {
            // All three are reset for each entry, so state from one entry never reaches the next.
            hasLink = false;
            markup = null;
            inAuthor = false;
            writer.startItem();
        }

        @Override
        void itemElementStart(String namespace, String name, Map<String, String> attributes, int level, FeedWriter writer) {
            // Returning here keeps Atom-named elements inside xhtml from being read as entry
            // fields.
            if (markup != null) {
                // inside xhtml content; level 2 is the xhtml div that wraps it
                if (level > 2) {
                    markup.append('<').append(name);
                    for (Map.Entry<String, String> attribute : attributes.entrySet()) {
                        markup.append(' ').append(attribute.getKey()).append("=\"")
                                .append(escape(attribute.getValue(), true)).append('"');
                    }
                    markup.append('>');
                }
                return;
            }
            // Non-Atom children and all deeper elements, such as a media:content inside
            // media:group, go to mediaElement.
            if (level == 1 && isAtom(namespace)) {
                switch (name) {
                    case "link":
                        link(attributes, writer);
                        break;
                    case "author":
                        inAuthor = true;
                        break;
                    case "title":
                    case "summary":
                    case "content":
                        // Only type "xhtml" is rebuilt as markup; any other type uses the
                        // collected text.
                        if ("xhtml".equals(attributes.get("type")))
                            markup = new StringBuilder();
                        break;
                    default:
                        break;
                }
            } else {
                mediaElement(namespace, name, attributes, writer);
            }
        }

        private void link(Map<String, String> attributes, FeedWriter writer) {
            String rel = attributes.get("rel");
            String href = attributes.get("href");
            // The first link with rel missing or "alternate" and an href sets the link, and later
            // ones are ignored. Other rel values, such as "self", are ignored too, except
            // "enclosure".
            if (rel == null || rel.equals("alternate")) {
                if (!hasLink && href != null) {
                    hasLink = true;
                    writer.setLink(href);
                }
            } else if (rel.equals("enclosure")) {
                enclosure(href, attributes.get("type"), writer);
            }
        }

        @Override
        void itemText(String text, FeedWriter writer) {
            // Text arrives as characters, so "a<b" is written as "a&lt;b" to keep the rebuilt
            // markup well formed.
            if (markup != null)
                markup.append(escape(text, false));
        }

        @Override
        void itemElementEnd(String namespace, String name, String text, int level, FeedWriter writer) {
            // End tags inside xhtml close the rebuilt tags. The wrapping div at level 2 adds
            // nothing.
            if (markup != null && level > 1) {
                // Void elements get no end tag, so <br/> gives only "<br>".
                if (level > 2 && !VOID_ELEMENTS.contains(name))
                    markup.append("</").append(name).append('>');
                return;
            }
            if (!isAtom(namespace)) {
                return;
            }
            // At level 2, only the name inside author is read. A name inside another element, such
            // as contributor, is ignored because inAuthor is false there.
            if (level == 2) {
                if (inAuthor && name.equals("name"))
                    writer.setAuthor(text);
                return;
            }
            if (level != 1)
                return;
            String value = text;
            // For <content type="xhtml"><div><p>a &amp; b</p></div></content>, markup holds "<p>a
            // &amp; b</p>", and that becomes the content. A title read the same way keeps the
            // plain text "a & b".
            if (markup != null) {
                // a title keeps its plain text, summary and content their markup
                if (!name.equals("title"))
                    value = markup.toString();
                // markup is cleared at the end of the text construct, so the next element is read
                // normally.
                markup = null;
            }
            switch (name) {
                case "title":
                    writer.setTitle(value);
                    break;
                case "id":
                    writer.setGuid(value);
                    break;
                case "summary":
                    writer.setSummary(value);
                    break;
                case "content":
                    writer.setContent(value);
                    break;
                case "author":
                    inAuthor = false;
                    break;
                case "published":
                // Atom 0.3 issued and modified map to the same fields as the 1.0 published and
                // updated.
                case "issued":
                    writer.setPubDate(value);
                    break;
                case "updated":
                case "modified":
                    writer.setUpdated(value);
                    break;
                default:
                    break;
            }
        }

        @Override
        void itemEnd(FeedWriter writer) {
            writer.endItem();
        }

        /**
         * With attribute true, a"b<c becomes a&quot;b&lt;c. In text the quote is kept, because
         * only an attribute value is ended by it.
         */
        private static String escape(String text, boolean attribute) {
            StringBuilder sb = new StringBuilder(text.length());
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                switch (c) {
                    case '&':
                        sb.append("&amp;");
                        break;
                    case '<':
                        sb.append("&lt;");
                        break;
                    case '>':
                        sb.append("&gt;");
                        break;
                    case '"':
                        sb.append(attribute ? "&quot;" : "\"");
                        break;
                    default:
                        sb.append(c);
                        break;
                }
            }
            return sb.toString();
        }
    }

    /** RSS 1.0 (RDF, also RSS 0.90) item: title, link, description, content:encoded, rdf:about as guid, Media RSS. */
    public static class RdfHandler extends ItemHandler {

        public RdfHandler() {
        }

        @Override
        boolean isItem(String namespace, String name) {
            return isRdfItem(namespace, name);
        }

        static boolean isRdfItem(String namespace, String name) {
            return (RSS_10.equals(namespace) || RSS_090.equals(namespace)) && name.equals("item");
        }

        @Override
        void itemStart(Map<String, String> attributes, FeedWriter writer) {
            writer.startItem();
            // The guid is the item element's about attribute, passed on as is, even when missing
            // (null).
            writer.setGuid(attributes.get("about"));
        }

        @Override
        void itemElementStart(String namespace, String name, Map<String, String> attributes, int level, FeedWriter writer) {
            // Every inner element, at any level, is offered to mediaElement.
            mediaElement(namespace, name, attributes, writer);
        }

        @Override
        void itemElementEnd(String namespace, String name, String text, int level, FeedWriter writer) {
            if (level != 1)
                return;
            if (RSS_10.equals(namespace) || RSS_090.equals(namespace)) {
                switch (name) {
                    case "title":
                        writer.setTitle(text);
                        break;
                    case "link":
                        writer.setLink(text);
                        break;
                    case "description":
                        writer.setDescription(text);
                        break;
                    default:
                        break;
                }
            } else if (CONTENT.equals(namespace) && name.equals("encoded")) {
                writer.setContent(text);
            }
        }

        @Override
        void itemEnd(FeedWriter writer) {
            writer.endItem();
        }
    }

    /**
     * Dublin Core elements of RSS 1.0 items: dc:date (publication date), dc:creator (author).
     * Sets them on the item an RdfHandler registered before it has started; it starts and ends
     * no item itself.
     */
    public static class RdfDublinCoreHandler extends ItemHandler {

        public RdfDublinCoreHandler() {
        }

        @Override
        boolean isItem(String namespace, String name) {
            // It uses the same item test as RdfHandler, so both handlers agree on where items
            // start and end and on what level 1 means.
            return RdfHandler.isRdfItem(namespace, name);
        }

        @Override
        void itemElementEnd(String namespace, String name, String text, int level, FeedWriter writer) {
            if (level != 1 || !DUBLIN_CORE.equals(namespace))
                return;
            // Dublin Core values are always set here; unlike Rss2Handler, there is no RSS element
            // for them to give way to.
            if (name.equals("date"))
                writer.setPubDate(text);
            else if (name.equals("creator"))
                writer.setAuthor(text);
        }
    }
}
