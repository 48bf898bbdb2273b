package org.xutils.http;

/** Replacement, written from this app's callers, for the request of an HTTP library that no registry here serves. */
public class RequestParams {
    private final String uri;
    private String saveFilePath;

    public RequestParams(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public String getSaveFilePath() {
        return saveFilePath;
    }

    public void setSaveFilePath(String saveFilePath) {
        this.saveFilePath = saveFilePath;
    }

    /** Nothing here cancels a request, so there is nothing to cancel fast. */
    public void setCancelFast(boolean cancelFast) {
    }
}
