/*
 * Splits a URL string into scheme, port and query once, at construction, and fills in a default
 * port when none is given.
 */
package cn.com.ixvolio.jcee.common.base.http;

import java.net.URI;

public class URLParser {


    private String scheme;

    private int port;

    private String query;

    public URLParser(String url) {
        // URI.create throws IllegalArgumentException for a malformed string, so construction fails
        // instead of returning a half-filled object.
        URI uri = URI.create(url);
        this.scheme = uri.getScheme();
        port = uri.getPort();
        // With no explicit port, the scheme's default is reported: 80 for http, otherwise 443.
        port = port==-1?("http".equalsIgnoreCase(scheme)?80:443):port;
        this.query = uri.getQuery();
    }

    public String getScheme() {
        return scheme;
    }

    public int getPort() {
        return port;
    }

    public String getQuery() {
        return query;
    }
}
