/*
 * Stand-in for com.tormeria.kalle.Params of the HTTP library com.tormeria.kalle (not served by any registry):
 * ordered request parameters; toString() is the plain k=v&... text that is signed.
 */
package com.tormeria.kalle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public final class Params {

    private final List<String[]> entries;

    private Params(List<String[]> entries) {
        this.entries = entries;
    }

    public static Builder newBuilder() {
        return new Builder(new ArrayList<String[]>());
    }

    /** A builder holding these parameters, to add more. */
    public Builder builder() {
        return new Builder(new ArrayList<>(entries));
    }

    @Override
    public String toString() {
        return join(false);
    }

    /** The form-encoded body. */
    String encoded() {
        return join(true);
    }

    private String join(boolean encode) {
        StringBuilder builder = new StringBuilder();
        try {
            for (String[] entry : entries) {
                if (builder.length() > 0) builder.append('&');
                builder.append(encode ? URLEncoder.encode(entry[0], "UTF-8") : entry[0]).append('=')
                        .append(encode ? URLEncoder.encode(entry[1], "UTF-8") : entry[1]);
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return builder.toString();
    }

    public static final class Builder {
        private final List<String[]> entries;

        private Builder(List<String[]> entries) {
            this.entries = entries;
        }

        public Builder add(String key, String value) {
            entries.add(new String[]{key, value == null ? "" : value});
            return this;
        }

        public Params build() {
            return new Params(new ArrayList<>(entries));
        }
    }
}
