/*
 * Sends a blocking HTTP request with HttpURLConnection and returns the whole response body as a
 * string. It has to run off the main thread, because Android rejects network I/O there.
 */
package me.evvivex.alsafadi.utility;

import android.util.Log;

import org.apache.http.NameValuePair;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class ServiceHandler {
    public static final int GET = 1;
    public static final int POST = 2;

    /**
     * Calls url with the name-value pairs, form-encoded: in the body for POST, in the query for GET. Returns
     * the response body, or null on failure.
     */
    public String makeServiceCall(String url, int method, List<NameValuePair> params) {
        try {
            StringBuilder query = new StringBuilder();
            if (params != null) {
                for (NameValuePair pair : params) {
                    // Names and values are URL-encoded as UTF-8 and joined with &, e.g. a=1 and
                    // b=x y give a=1&b=x+y.
                    query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(pair.getName(), "UTF-8"))
                            .append("=").append(URLEncoder.encode(pair.getValue(), "UTF-8"));
                }
            }
            if (method == GET && query.length() > 0) {
                // The query is appended with & when the URL already has a query, or with ?
                // otherwise, e.g. list.php?x=1 becomes list.php?x=1&a=1. A method value other than
                // GET or POST sends neither a query nor a body.
                url += (url.contains("?") ? "&" : "?") + query;
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Turning on output makes HttpURLConnection send a POST with the encoded pairs as its
            // body.
            if (method == POST) {
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(query.toString());
                wr.close();
            }
            // For an HTTP error status getInputStream throws, so the method logs the exception and
            // returns null. The lines are joined without their line breaks.
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();
            return response.toString();
        } catch (Exception e) {
            Log.e("ServiceHandler", "" + e);
        }
        return null;
    }
}
