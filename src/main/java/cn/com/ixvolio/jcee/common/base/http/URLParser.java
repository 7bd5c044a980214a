package cn.com.ixvolio.jcee.common.base.http;

import java.net.URI;

public class URLParser {


    private String scheme;

    private int port;

    private String query;

    public URLParser(String url) {
        // URI.create throws IllegalArgumentException for a malformed URL.
        URI uri = URI.create(url);
        this.scheme = uri.getScheme();
        port = uri.getPort();
        // With no explicit port, 443 is reported whatever the scheme.
        port = port==-1?443:port;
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
