// Part of the Fetch2 stand-in: the downloader behind Fetch.Impl.getInstance.
package com.tonyodev.fetch2;

import android.os.Handler;
import android.os.Looper;

import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

final class FetchImpl implements Fetch {

    private static final int TIMEOUT_MS = 20000;
    private static final long PROGRESS_INTERVAL_MS = 300;

    /** Every download of this process, by id. */
    private static final Map<Integer, DownloadInfo> DOWNLOADS = new LinkedHashMap<>();
    /** The instances not closed yet: each of them hears every download's events. */
    private static final List<FetchImpl> OPEN = new CopyOnWriteArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<FetchListener> listeners = new CopyOnWriteArrayList<>();
    private final ExecutorService executor;

    FetchImpl(FetchConfiguration configuration) {
        executor = Executors.newFixedThreadPool(Math.max(1, configuration.getConcurrentLimit()), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "fetch-download");
                thread.setDaemon(true);
                return thread;
            }
        });
        OPEN.add(this);
    }

    @Override
    public void getDownloads(final Func<List<Download>> func) {
        final List<Download> downloads = new ArrayList<>();
        synchronized (DOWNLOADS) {
            for (DownloadInfo info : DOWNLOADS.values()) {
                downloads.add(info.copy());
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                func.call(downloads);
            }
        });
    }

    @Override
    public void enqueue(final Request request, final Func<Request> func, final Func<Error> funcError) {
        final DownloadInfo info = new DownloadInfo(request);
        synchronized (DOWNLOADS) {
            DownloadInfo old = DOWNLOADS.get(info.id);
            if (old != null && (old.status == Status.QUEUED || old.status == Status.DOWNLOADING)) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (funcError != null) {
                            funcError.call(Error.REQUEST_ALREADY_EXIST);
                        }
                    }
                });
                return;
            }
            info.status = Status.ADDED;
            DOWNLOADS.put(info.id, info);
        }
        final Download added = info.copy();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (func != null) {
                    func.call(request);
                }
                for (FetchListener listener : allListeners()) {
                    listener.onAdded(added);
                }
            }
        });
        start(info, false);
    }

    @Override
    public void delete(int id) {
        final DownloadInfo info;
        synchronized (DOWNLOADS) {
            info = DOWNLOADS.remove(id);
            if (info == null) {
                return;
            }
            info.status = Status.DELETED;
            info.run++;
        }
        new File(info.file).delete();
        notifyEvent(info.copy(), Status.DELETED);
    }

    @Override
    public void pauseGroup(int id) {
        for (DownloadInfo info : inGroup(id)) {
            synchronized (DOWNLOADS) {
                if (info.status != Status.QUEUED && info.status != Status.DOWNLOADING) {
                    continue;
                }
                info.status = Status.PAUSED;
                info.run++;
            }
            notifyEvent(info.copy(), Status.PAUSED);
        }
    }

    /** A paused download starts again from the beginning. */
    @Override
    public void resumeGroup(int id) {
        for (DownloadInfo info : inGroup(id)) {
            if (info.status == Status.PAUSED) {
                start(info, true);
            }
        }
    }

    @Override
    public void addListener(FetchListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(FetchListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void close() {
        OPEN.remove(this);
        listeners.clear();
        executor.shutdown();
    }

    private List<DownloadInfo> inGroup(int group) {
        List<DownloadInfo> list = new ArrayList<>();
        synchronized (DOWNLOADS) {
            for (DownloadInfo info : DOWNLOADS.values()) {
                if (info.group == group) {
                    list.add(info);
                }
            }
        }
        return list;
    }

    private static List<FetchListener> allListeners() {
        List<FetchListener> all = new ArrayList<>();
        for (FetchImpl fetch : OPEN) {
            all.addAll(fetch.listeners);
        }
        return all;
    }

    /** Posts the listener callback that goes with the status the download reached. */
    private void notifyEvent(final Download download, final Status event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (FetchListener listener : allListeners()) {
                    switch (event) {
                        case PAUSED:
                            listener.onPaused(download);
                            break;
                        case COMPLETED:
                            listener.onCompleted(download);
                            break;
                        case DELETED:
                            listener.onDeleted(download);
                            break;
                        // Fetch offers no cancel or remove here, so onCancelled and onRemoved
                        // never fire, unlike the library, which calls them when a download is
                        // cancelled or removed.
                        default:
                            break;
                    }
                }
            }
        });
    }

    private void start(final DownloadInfo info, final boolean resumed) {
        final int run;
        final Download queued;
        synchronized (DOWNLOADS) {
            info.status = Status.QUEUED;
            info.downloaded = 0;
            run = ++info.run;
            queued = info.copy();
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (FetchListener listener : allListeners()) {
                    if (resumed) {
                        listener.onResumed(queued);
                    }
                    // waitingOnNetwork is always false here because the stub never checks the
                    // network; the library passes true when a download is waiting for an allowed
                    // network.
                    listener.onQueued(queued, false);
                }
            }
        });
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(info, run);
            }
        });
    }

    /** Runs on the executor; gives up as soon as the download is paused, deleted or restarted. */
    private void download(final DownloadInfo info, int run) {
        synchronized (DOWNLOADS) {
            if (info.run != run) {
                return;
            }
            info.status = Status.DOWNLOADING;
        }
        File file = new File(info.file);
        HttpURLConnection connection = null;
        try {
            OutputStream out;
            try {
                File dir = file.getParentFile();
                if (dir != null) {
                    dir.mkdirs();
                }
                out = new FileOutputStream(file);
            } catch (IOException e) {
                fail(info, run, Error.FILE_NOT_CREATED, e);
                return;
            }
            try {
                connection = (HttpURLConnection) new URL(info.url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                for (Map.Entry<String, String> header : info.headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                int code = connection.getResponseCode();
                if (code < 200 || code > 299) {
                    out.close();
                    file.delete();
                    fail(info, run, Error.REQUEST_NOT_SUCCESSFUL, new IOException("HTTP " + code + " for " + info.url));
                    return;
                }
                info.total = connection.getContentLengthLong();
                long started = System.currentTimeMillis();
                long lastReport = 0;
                byte[] buffer = new byte[8192];
                InputStream in = connection.getInputStream();
                try {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        if (info.run != run) {
                            return;
                        }
                        out.write(buffer, 0, n);
                        info.downloaded += n;
                        long now = System.currentTimeMillis();
                        if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                            lastReport = now;
                            reportProgress(info, now - started);
                        }
                    }
                } finally {
                    in.close();
                    out.close();
                }
            } catch (SocketTimeoutException e) {
                fail(info, run, Error.CONNECTION_TIMED_OUT, e);
                return;
            } catch (IOException e) {
                fail(info, run, Error.UNKNOWN, e);
                return;
            }
            synchronized (DOWNLOADS) {
                if (info.run != run) {
                    return;
                }
                info.total = info.downloaded;
                info.status = Status.COMPLETED;
            }
            notifyEvent(info.copy(), Status.COMPLETED);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (info.status == Status.DELETED) {
                file.delete();
            }
        }
    }

    private void reportProgress(DownloadInfo info, long elapsed) {
        final long bytesPerSecond = elapsed > 0 ? info.downloaded * 1000 / elapsed : 0;
        final long eta = info.total > 0 && bytesPerSecond > 0 ? (info.total - info.downloaded) * 1000 / bytesPerSecond : -1;
        final Download download = info.copy();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (FetchListener listener : allListeners()) {
                    listener.onProgress(download, eta, bytesPerSecond);
                }
            }
        });
    }

    private void fail(DownloadInfo info, int run, final Error error, final Throwable throwable) {
        synchronized (DOWNLOADS) {
            if (info.run != run) {
                return;
            }
            info.status = Status.FAILED;
        }
        final Download download = info.copy();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (FetchListener listener : allListeners()) {
                    listener.onError(download, error, throwable);
                }
            }
        });
    }
}
