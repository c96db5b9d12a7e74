/*
 * Fetches the stats page from the scheme, host and port of a stream address and turns its
 * comma-separated line into a TrackInfo. doInBackground does the network read and hands the whole
 * response text to the static parse, which can therefore be run on any page text. Every failure
 * becomes a null result rather than an exception: a non-200 reply, an I/O error, a missing body, a
 * short line or a non-numeric field.
 */
package com.miritix.dipdoundoun;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's server stats: the Shoutcast v1 page 7.html on the stream's host and port,
 * whose body is "CUR,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE".
 */
public class UrlMetadataTask extends MetadataTask<String> {
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public UrlMetadataTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        // Stores the address in the inherited uri field before fetching, so it is set even when
        // the result is null.
        uri = params[0];
        try {
            URL stream = new URL(uri);
            // Drops the stream's path and query. getPort gives -1 when the address names no port,
            // and the URL constructor then uses the protocol's default port.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // A Shoutcast v1 server sends this page, rather than the stream, only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                // Decodes the reply as UTF-8 and reads it in 1024-char chunks until end of stream,
                // so the whole page reaches parse.
                Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[1024];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    text.append(buffer, 0, count);
                }
                return parse(text.toString());
            } finally {
                // Runs on every exit, including the early non-200 return and the parse result.
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** The stats in the page's body, or null when the body holds no such line. */
    static TrackInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The song title is last and may itself hold commas.
        String[] fields = body.group(1).split(",", 7);
        // Fewer than seven pieces means the body is not the stats line.
        if (fields.length < 7) {
            return null;
        }
        try {
            // Passes the title first, then the numeric fields in the order 1, 0, 4, 2, 3, 5. For
            // example, the body "5,1,20,100,14,128,Song, Live" gives the title "Song, Live", then
            // 1, 5, 14, 20, 100, 128.
            return new TrackInfo(fields[6], number(fields[1]), number(fields[0]), number(fields[4]),
                    number(fields[2]), number(fields[3]), number(fields[5]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int number(String field) {
        // Trim allows spaces around a number; an empty or non-numeric field throws, and parse
        // turns that into null.
        return Integer.parseInt(field.trim());
    }
}
