/*
 * Makes one blocking HTTP call for each makeHttpRequest call and returns the whole reply parsed as
 * one JSON object. The params are URL-encoded in UTF-8 and joined with '&'; for POST they become
 * the form body, and for any other method they are appended to the URL. Every failure is logged
 * and turns into null, including I/O errors, an error status (getInputStream throws) and a reply
 * that is not a JSON object, so callers must check the result.
 */
package com.quaranor.friendslocator.util;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Calls the app's server: the params go form-encoded (POST) or as a query (GET); the reply is
 * parsed as a JSON object, or null when the call or the parse fails.
 */
public class JSONParser {

    public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
        try {
            StringBuilder query = new StringBuilder();
            for (NameValuePair pair : params) {
                if (query.length() > 0) query.append('&');
                query.append(URLEncoder.encode(pair.getName(), "UTF-8"));
                // A pair whose value is null is sent as its bare name without '='.
                if (pair.getValue() != null) query.append('=').append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
            // Any method other than exactly "POST" (case-sensitive) is sent as GET.
            boolean post = method.equals("POST");
            // Example: the url "a.php?x=1" with the query "b=2" becomes "a.php?x=1&b=2"; without a
            // '?' in the url, '?' is used as the separator.
            if (!post && query.length() > 0) url += (url.contains("?") ? "&" : "?") + query;
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(post ? "POST" : "GET");
            if (post) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(query.toString().getBytes("UTF-8"));
                out.close();
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Copies the body in 4096-byte chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buf)) != -1; ) body.write(buf, 0, n);
            in.close();
            conn.disconnect();
            return new JSONObject(body.toString("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
