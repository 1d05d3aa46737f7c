// Part of the Fetch2 stand-in: the live record of one download (listeners get copies).
package com.tonyodev.fetch2;

import android.net.Uri;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

final class DownloadInfo implements Download {

    final int id;
    final String url;
    final String file;
    final int group;
    final HashMap<String, String> headers;
    volatile Status status = Status.NONE;
    volatile long downloaded;
    volatile long total = -1;
    /** Bumped by every start, so a superseded worker stops. */
    volatile int run;

    DownloadInfo(Request request) {
        this(request.getId(), request.getUrl(), request.getFile(), request.getGroup(), request.getHeaders());
    }

    private DownloadInfo(int id, String url, String file, int group, Map<String, String> headers) {
        this.id = id;
        this.url = url;
        this.file = file;
        this.group = group;
        this.headers = new HashMap<>(headers);
    }

    DownloadInfo copy() {
        DownloadInfo copy = new DownloadInfo(id, url, file, group, headers);
        copy.status = status;
        copy.downloaded = downloaded;
        copy.total = total;
        return copy;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getFile() {
        return file;
    }

    @Override
    public Uri getFileUri() {
        return Uri.fromFile(new File(file));
    }

    @Override
    public int getGroup() {
        return group;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public int getProgress() {
        if (status == Status.COMPLETED) {
            return 100;
        }
        return total > 0 ? (int) (downloaded * 100 / total) : 0;
    }

    @Override
    public String toString() {
        return "Download{id=" + id + ", url=" + url + ", file=" + file + ", status=" + status + "}";
    }
}
