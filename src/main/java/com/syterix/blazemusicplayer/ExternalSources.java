/*
 * Looks up song lyrics from online lyric services, with one static getSongLyrics(artist, title)
 * per nested class. Each lookup URL-encodes its arguments into a query URL. The completed lookups
 * download the reply through the shared makeHttpRequest helper, then either pull-parse an XML
 * reply for a lyrics element or scrape an HTML page with jsoup. The XML-based lookups catch every
 * exception, print it and return null. The nested classes share no state.
 */
package com.syterix.blazemusicplayer;

import android.text.TextUtils;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ExternalSources {

    public static final class LoLoLyrics {
        public static String getSongLyrics(String artist, String songTitle) {
            // A null or empty artist or title returns null before any network call.
            if (TextUtils.isEmpty(artist) || TextUtils.isEmpty(songTitle))
                return null;

            try {
                // Both values are UTF-8 URL-encoded, so spaces and ampersands in names cannot
                // break the query string.
                String apiURL = "http://api.lololyrics.com/0.5/getLyric?artist=" +
                        URLEncoder.encode(artist, "UTF-8") +
                        "&track=" + URLEncoder.encode(songTitle, "UTF-8");

                //make calls to API
                String result = makeHttpRequest(apiURL);

                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(new BufferedReader(new StringReader(result)));

                int event = parser.getEventType();
                // Start tags are scanned in document order. A status element whose text is not
                // exactly OK ends the lookup with null, and the text of the first response element
                // is returned. Status is checked only when it is reached, so a response that comes
                // before status is returned unchecked.
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            String name = parser.getName();
                            if (name.contentEquals("status")) {
                                String status = parser.nextText();
                                if (!status.contentEquals("OK"))
                                    return null;
                            } else if (name.contentEquals("response")) {
                                return parser.nextText();
                            }
                            break;
                    }
                    event = parser.next();
                }

            } catch (Exception e) {
                // Network and parse errors alike are printed and fall through to the null return.
                e.printStackTrace();
            }
            return null;
        }

    }

    public static final class LyricWiki {
        public static String getSongLyrics(String artist, String track) {
            // Only null is rejected here, so empty strings still go to the network.
            if (artist == null || track == null)
                return null;

            //url encode args
            try
            {
                // UTF-8 is a charset every Java platform must support, so the raw fallback in the
                // catch below does not occur in practice.
                artist = URLEncoder.encode(artist, "UTF-8");
                track = URLEncoder.encode(track, "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }


            String apiURL = "http://lyrics.wikia.com/api.php?action=lyrics&artist=" + artist + "&song=" + track + "&fmt=json";

            //make calls to API
            String result = makeHttpRequest(apiURL);

            // The reply is scanned as plain text lines rather than parsed. The last line
            // containing url wins: the text after its first ':' separator is kept and single
            // quotes are removed, so 'url':'page' yields page.
            String LYRICS_LINK = "";
            //parse result
            for(String line : result.split("\n")) {
                if(line.contains("url")) {
                    LYRICS_LINK = line.split("':'")[1];
                    LYRICS_LINK = LYRICS_LINK.replaceAll("'","");
                }
            }

            //fetch lyrics page
            result = makeHttpRequest(LYRICS_LINK);
            // Only text nodes directly under the first lyricbox element are kept, each followed by
            // CRLF, so text inside nested tags is dropped.
            Element lyricbox = Jsoup.parse(result).getElementsByClass("lyricbox").first();
            List<TextNode> textNodes = lyricbox.textNodes();
            StringBuilder lyrics = new StringBuilder();
            for(TextNode node: textNodes) {
                lyrics.append(node.getWholeText());
                lyrics.append("\r\n");
            }
            return lyrics.toString();
        }

    }

    public static final class AZLyrics {

        public static String getSongLyrics(String artist, String track) throws UnsupportedEncodingException {
            if (artist == null || track == null)
                return null;
            String urlFormat = "http://www.azlyrics.com/lyrics/%s/%s.html";
            String artistStr = URLEncoder.encode(formatArtist(artist), "UTF-8");
            String trackStr = URLEncoder.encode(formatTrack(track), "UTF-8");
            String apiURL = String.format(urlFormat, artistStr, trackStr);

            return null;
        }


        /**
         * Drops a leading 'the ' in any case, keeps only ASCII letters, digits and spaces,
         * lowercases, then removes spaces: 'The Beatles!' becomes beatles. A bare 'The' stays as
         * the.
         */
        private static String formatArtist(String artist) {
            //if the artist starts with 'the ' then exclude it
            if (artist.toLowerCase().startsWith("the "))
                artist = artist.substring(4);

            return artist.replaceAll("[^a-zA-Z0-9 ]", "").toLowerCase().replaceAll(" ", "");
        }

        /**
         * Same cleanup without the article rule: 'Hey Jude (Live)' becomes heyjudelive.
         */
        private static String formatTrack(String track) {
            return track.replaceAll("[^a-zA-Z0-9 ]", "").toLowerCase().replaceAll(" ", "");
        }

    }

    public static final class ChartLyrics {

        public static String getSongLyrics(String artist, String track) {
            // Empty or null arguments return null without a request.
            if (TextUtils.isEmpty(artist) || TextUtils.isEmpty(track))
                return null;
            try {
                String url = "http://api.chartlyrics.com/apiv1.asmx/SearchLyricsDirect?artist=" + URLEncoder.encode(artist, "UTF-8") + "&song=" + URLEncoder.encode(track, "UTF-8");

                String result = makeHttpRequest(url);
                // Returns the text of the first Lyric element, or null when the reply has none or
                // any step throws.
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(new StringReader(result));
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            String tag = parser.getName();
                            if (tag.contentEquals("Lyric")) {
                                return parser.nextText();
                            }
                            break;
                    }
                    event = parser.next();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;

        }

    }

    /**
     * Reads the whole reply line by line and ends each line with \n, so CRLF endings are
     * normalised and a trailing newline is added. Any IOException, including one from a malformed
     * or empty link, is printed and yields an empty string rather than partial text.
     */
    private static String makeHttpRequest(String link) {
        String result = "";
        try {
            URL url = new URL(link);
            HttpURLConnection connection = (HttpURLConnection)
                    url.openConnection();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()));
            try {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                result = sb.toString();
            } finally {
                // Closing in finally releases the stream even if a read fails midway.
                reader.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static final class LastFM {
        public static final String API_SECRET = "YOUR_LASTFM_API_SECRET";
        public static final String API_KEY = "YOUR_LASTFM_API_KEY";
    }

}
