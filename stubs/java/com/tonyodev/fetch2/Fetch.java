// Stand-in for Fetch2's Fetch: a small downloader. Downloads are plain HTTP GETs written to the
// request's file on background threads; their records are kept for the life of the process and
// every open Fetch sees them and hears their events (on the main looper).
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.Func;

import java.util.List;

public interface Fetch {

    /** Calls func with snapshots of every download recorded in this process. */
    void getDownloads(Func<List<Download>> func);

    /** Enqueues the download; func gets the request once it is added, funcError why it was not. */
    void enqueue(Request request, Func<Request> func, Func<Error> funcError);

    /** Stops the download if it runs, deletes its file and its record, and tells onDeleted. */
    void delete(int id);

    void pauseGroup(int id);

    void resumeGroup(int id);

    void addListener(FetchListener listener);

    void removeListener(FetchListener listener);

    /** Drops this instance's listeners; downloads already started still finish. */
    void close();

    final class Impl {

        private Impl() {
        }

        public static Fetch getInstance(FetchConfiguration configuration) {
            return new FetchImpl(configuration);
        }
    }
}
