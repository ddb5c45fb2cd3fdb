package com.melroria.sweepslankanew;

import android.content.ContentResolver;
import android.content.ContentValues;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parse target of the feed handlers (FeedElementParsers): collects the fields of one item at a
 * time and inserts it into the entries of its channel when the item ends. Dates are stored in
 * the form of {@link DateUtils#format(Date)}.
 */
public class FeedWriter {

    // Thumb sources, best first. Without any, the first <img> of the item's HTML is used.
    static final int THUMB_MEDIA_THUMBNAIL = 0;
    static final int THUMB_MEDIA_CONTENT = 1;
    static final int THUMB_ENCLOSURE = 2;

    // Media link sources, best first.
    static final int MEDIA_ENCLOSURE = 0;
    static final int MEDIA_CONTENT = 1;

    private static final Pattern IMG_SRC = Pattern.compile(
            "<img\\b[^>]*?\\bsrc\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))",
            Pattern.CASE_INSENSITIVE);

    private final ContentResolver resolver;
    private final long channelId;

    private boolean inItem = false;
    private String title;
    private String link;
    private String description;
    private String content;
    private String summary;
    private String author;
    private String guid;
    private Date pubDate;
    private Date updated;
    private String thumb;
    private int thumbRank;
    private String mediaLink;
    private int mediaRank;

    /**
     * Whether enclosures count as media is decided by the handlers (FeedElementParsers.addParser
     * and Rss2Handler get the same flag), so mediaSupport is not kept here; neither is
     * pinterest, for which nothing is done differently.
     */
    public FeedWriter(ContentResolver resolver, long channelId, boolean mediaSupport, boolean pinterest) {
        this.resolver = resolver;
        this.channelId = channelId;
    }

    public void open() {
        inItem = false;
    }

    /** An item not yet ended (the parse failed or was stopped) is dropped. */
    public void close() {
        inItem = false;
    }

    void startItem() {
        inItem = true;
        title = null;
        link = null;
        description = null;
        content = null;
        summary = null;
        author = null;
        guid = null;
        pubDate = null;
        updated = null;
        thumb = null;
        mediaLink = null;
    }

    // The setters below ignore blank values and calls outside an item; a later value replaces an
    // earlier one.

    void setTitle(String value) {
        if (accept(value))
            title = value.trim();
    }

    void setLink(String value) {
        if (accept(value))
            link = value.trim();
    }

    void setDescription(String value) {
        if (accept(value))
            description = value.trim();
    }

    void setContent(String value) {
        if (accept(value))
            content = value.trim();
    }

    void setSummary(String value) {
        if (accept(value))
            summary = value.trim();
    }

    void setAuthor(String value) {
        if (accept(value))
            author = value.trim();
    }

    void setGuid(String value) {
        if (accept(value))
            guid = value.trim();
    }

    /** A feed date (RFC 822 or ISO 8601); one that does not parse is ignored. */
    void setPubDate(String value) {
        Date date = accept(value) ? DateUtils.parseDate(value) : null;
        if (date != null)
            pubDate = date;
    }

    void setUpdated(String value) {
        Date date = accept(value) ? DateUtils.parseDate(value) : null;
        if (date != null)
            updated = date;
    }

    /** Keeps url if no thumb of a better (lower) rank, or of the same rank, was offered before. */
    void offerThumb(String url, int rank) {
        if (accept(url) && (thumb == null || rank < thumbRank)) {
            thumb = url.trim();
            thumbRank = rank;
        }
    }

    void offerMediaLink(String url, int rank) {
        if (accept(url) && (mediaLink == null || rank < mediaRank)) {
            mediaLink = url.trim();
            mediaRank = rank;
        }
    }

    /**
     * Inserts the item. An item without a publication date takes its update date; with neither,
     * has_date is false and the provider fills pubdate.
     */
    void endItem() {
        if (!inItem)
            return;
        inItem = false;

        ContentValues values = new ContentValues();
        values.put("channel_id", channelId);
        putIfSet(values, "title", title);
        putIfSet(values, "link", link);
        putIfSet(values, "description", description);
        putIfSet(values, "content", content);
        putIfSet(values, "summary", summary);
        putIfSet(values, "author", author);
        putIfSet(values, "guid", guid);

        Date date = pubDate != null ? pubDate : updated;
        values.put("has_date", date != null);
        if (date != null)
            values.put("pubdate", DateUtils.format(date));
        if (updated != null)
            values.put("updated", DateUtils.format(updated));

        String image = thumb;
        if (image == null)
            image = firstImage(description);
        if (image == null)
            image = firstImage(content);
        if (image == null)
            image = firstImage(summary);
        putIfSet(values, "thumb", image);
        putIfSet(values, "media_link", mediaLink);

        resolver.insert(FeedContract.ItemsContract.CONTENT_URI, values);
    }

    private boolean accept(String value) {
        return inItem && value != null && value.trim().length() > 0;
    }

    private static void putIfSet(ContentValues values, String key, String value) {
        if (value != null)
            values.put(key, value);
    }

    /** src of the first img tag in html, with &amp;amp; decoded; null if there is none. */
    private static String firstImage(String html) {
        if (html == null)
            return null;
        Matcher m = IMG_SRC.matcher(html);
        while (m.find()) {
            String src = m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
            src = src.trim().replace("&amp;", "&");
            if (src.length() > 0)
                return src;
        }
        return null;
    }
}
