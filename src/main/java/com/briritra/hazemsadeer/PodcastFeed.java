/*
 * Downloads one RSS document and fills the channel fields and the episode list while parsing it.
 * load() opens the connection, checks for HTTP 200 and hands the stream to parse(), which walks
 * the pull events once. It sets a field every time it meets a matching tag, so it builds on what
 * earlier loads left. cancel() and load() share the volatile flag and connection, so a cancel on
 * any thread stops the parse at the next event.
 */
package com.briritra.hazemsadeer;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A podcast's RSS feed, fetched over HTTP: the channel's title, description, author, image,
 * category and language, and one episode per item that has an enclosure. cancel() may be called from another thread; it
 * drops the connection, and load() then throws InterruptedIOException.
 */
class PodcastFeed {

    /**
     * Namespace URI that tells itunes: tags apart from plain RSS tags of the same local name, such
     * as title, image and category.
     */
    private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

    static class Episode {
        String title;
        String description;
        String url;
    }

    String title;
    String description;
    String author;
    String imageUrl;
    String category;
    String language;
    final List<Episode> episodes = new ArrayList<Episode>();

    /**
     * Set once by cancel() and never cleared, so after a cancel every later load() also ends in
     * InterruptedIOException.
     */
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;

    void cancel() {
        cancelled = true;
        HttpURLConnection c = connection;
        if(c != null) {
            c.disconnect();
        }
    }

    boolean isCancelled() {
        return cancelled;
    }

    void load(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Published before connect() so that a cancel() during the connect can already disconnect
        // it.
        connection = c;
        try {
            c.connect();
            checkCancelled();
            int code = c.getResponseCode();
            if(code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            InputStream in = c.getInputStream();
            try {
                XmlPullParser parser = Xml.newPullParser();
                // Without namespace processing getNamespace() would give an empty string and no
                // itunes: tag would be recognised.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                // A null encoding lets the parser take the encoding from the XML declaration or
                // the byte order mark.
                parser.setInput(in, null);
                parse(parser);
            } finally {
                in.close();
            }
        } catch(XmlPullParserException e) {
            throw new IOException("bad feed " + url, e);
        } catch(IOException | RuntimeException e) {
            // disconnect() from cancel() may leave the connection half torn down (even null
            // inside), so any failure after a cancel counts as the cancel
            checkCancelled();
            throw e;
        } finally {
            // Cleared before the disconnect so that a late cancel() finds nothing to disconnect.
            connection = null;
            c.disconnect();
        }
    }

    private void checkCancelled() throws InterruptedIOException {
        if(cancelled) {
            throw new InterruptedIOException("cancelled");
        }
    }

    /**
     * The item variable is the episode now open, and inImage is true between a plain <image> start
     * and end. While an item is open, its tags only fill that episode, so an item's title never
     * overwrites the channel title. nextText() reads to the element's end tag, so the loop never
     * sees that end tag.
     */
    private void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        Episode item = null;
        boolean inImage = false;
        for(int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // Checked on every event so that a cancel stops even a long feed quickly.
            checkCancelled();
            String name = parser.getName();
            boolean itunes = ITUNES.equals(parser.getNamespace());
            if(event == XmlPullParser.START_TAG) {
                if(item != null) {
                    // an episode: its own title, description and audio file
                    if(!itunes && "title".equals(name)) {
                        item.title = parser.nextText();
                    } else if(!itunes && "description".equals(name)) {
                        item.description = parser.nextText();
                    } else if("enclosure".equals(name)) {
                        // Either namespace counts; a second enclosure in the same item replaces
                        // the first URL.
                        item.url = parser.getAttributeValue(null, "url");
                    }
                } else if("item".equals(name)) {
                    item = new Episode();
                } else if(inImage) {
                    // <image><url>: used when there is no itunes:image
                    if("url".equals(name) && imageUrl == null) {
                        imageUrl = parser.nextText();
                    }
                } else if("image".equals(name)) {
                    if(itunes) {
                        // Set unconditionally, so itunes:image wins over <image><url> whichever
                        // comes first in the feed.
                        imageUrl = parser.getAttributeValue(null, "href");
                    } else {
                        inImage = true;
                    }
                } else if("category".equals(name)) {
                    // the first category: <category>text</category> or <itunes:category text="..."/>
                    if(category == null) {
                        // A nested <itunes:category> inside the first one is skipped because
                        // category is already set.
                        category = itunes ? parser.getAttributeValue(null, "text") : parser.nextText();
                    }
                } else if(!itunes && "language".equals(name)) {
                    language = parser.nextText();
                } else if(itunes && "author".equals(name)) {
                    author = parser.nextText();
                } else if(!itunes && "title".equals(name)) {
                    title = parser.nextText();
                } else if(!itunes && "description".equals(name)) {
                    description = parser.nextText();
                }
            } else if(event == XmlPullParser.END_TAG) {
                // The item != null test ignores a stray </item> with no open item.
                if("item".equals(name) && item != null) {
                    // an item without an enclosure has nothing to play
                    if(item.url != null) {
                        episodes.add(item);
                    }
                    item = null;
                } else if("image".equals(name) && !itunes) {
                    inImage = false;
                }
            }
        }
    }
}
