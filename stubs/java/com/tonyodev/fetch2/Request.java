// Stand-in for Fetch2's Request: what to download (url), where to (file) and with which headers.
package com.tonyodev.fetch2;

import java.util.HashMap;
import java.util.Map;

public class Request {

    private final String url;
    private final String file;
    private final int id;
    private final Map<String, String> headers = new HashMap<>();
    private Priority priority = Priority.NORMAL;
    private NetworkType networkType = NetworkType.ALL;

    public Request(String url, String file) {
        this.url = url;
        this.file = file;
        this.id = (url + file).hashCode();
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getFile() {
        return file;
    }

    /** Requests are not grouped here: every one is in group 0. */
    public int getGroup() {
        return 0;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public Priority getPriority() {
        return priority;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public NetworkType getNetworkType() {
        return networkType;
    }

    public void setNetworkType(NetworkType networkType) {
        this.networkType = networkType;
    }
}
