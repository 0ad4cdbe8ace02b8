/*
 * Fills the task's found item for a Shoutcast stream. It fetches the stats page from the stream's
 * server, parses it with ShoutcastStats, and uses the song on the air as the track title.
 */
package com.mivorio.dev842139.app1074636;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a Shoutcast station's stats from its stats page, /7.html on the stream's server.
 */
public class ShoutcastLoadTask extends MetadataTask<String> {

    public ShoutcastLoadTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    protected void lookUp(String streamUrl) throws IOException {
        found.uri = streamUrl;
        found.stream = AudioItem.StreamType.SHOUTCAST;
        HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
        try {
            // Stations answer the stats page to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 fails the lookup, with the code as the message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                    page.write(buffer, 0, read);
                }
            }
            // The page is decoded as UTF-8 before parsing. A page that does not parse surfaces as
            // an IOException.
            stats = ShoutcastStats.parse(new String(page.toByteArray(), StandardCharsets.UTF_8));
            found.title = stats.getDescription();
        } finally {
            // The connection is closed on both success and failure.
            connection.disconnect();
        }
    }
}
