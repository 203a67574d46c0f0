/*
 * Gives a one-call HTTP client over HttpURLConnection that returns the response body as UTF-8
 * text.
 */
package io.valrirex.valrirex_job_analysis.utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.springframework.util.StreamUtils;

public class HttpClient {

    /**
     * Sends the request and returns the body as text; an answer other than 2xx throws.
     */
    public static String request(String url, String method) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // Connecting waits at most 5 seconds and each read at most 30, so a stalled node ends in
        // an exception instead of a hung caller.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(30000);
        try {
            int code = connection.getResponseCode();
            // Integer division keeps the hundreds digit: 200 and 204 give 2 and pass, while 404
            // gives 4 and throws.
            if (code / 100 != 2) {
                throw new Exception("HTTP " + code + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                return StreamUtils.copyToString(in, StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
