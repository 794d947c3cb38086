package com.google.android.gms.appindexing;

import android.net.Uri;

/**
 * Stand-in for App Indexing's indexed thing: a name and a URL.
 */
public final class Thing {
    private Thing() {
    }

    public static final class Builder {
        public Builder setName(String name) {
            return this;
        }

        public Builder setUrl(Uri url) {
            return this;
        }

        public Thing build() {
            return new Thing();
        }
    }
}
