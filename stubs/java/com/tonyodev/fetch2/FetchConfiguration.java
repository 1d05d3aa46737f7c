// Stand-in for Fetch2's FetchConfiguration: how many downloads run at once.
package com.tonyodev.fetch2;

import android.content.Context;

public final class FetchConfiguration {

    private final int concurrentLimit;

    private FetchConfiguration(int concurrentLimit) {
        this.concurrentLimit = concurrentLimit;
    }

    public int getConcurrentLimit() {
        return concurrentLimit;
    }

    public static final class Builder {

        private int concurrentLimit = 1;

        /**
         * The context is ignored in this stub, while the library's builder keeps the application
         * context.
         */
        public Builder(Context context) {
        }

        public Builder setDownloadConcurrentLimit(int limit) {
            concurrentLimit = limit;
            return this;
        }

        public FetchConfiguration build() {
            return new FetchConfiguration(concurrentLimit);
        }
    }
}
