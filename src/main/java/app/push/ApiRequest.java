/*
 * Carries one API call from the code that builds it to the code that sends it: URL, HTTP method, a
 * body object or a byte payload with file name, content type, security header, file-saving path,
 * retry and cache flags, and a result listener. Callers fill it through setters and senders read
 * it back through getters. deliverResponse then records the answer and forwards it to the
 * listener. Two requests are equal when both carry a non-empty request ID and the IDs match, so a
 * set or map treats resubmissions of one ID as the same request.
 */
package app.push;

import app.model.ResponseData;
import app.model.SecurityHeader;

public class ApiRequest {
    private int queueKey = 0;
    private String tag;
    private ResponseData response = null;
    private ResultListener listener = null;
    private boolean retryOnFailure = true;
    private boolean cacheable = false;
    private boolean saveToFile = false;
    /**
     * Defaults to the creation time in epoch milliseconds, kept as a decimal string; setTimestamp
     * replaces it.
     */
    private String timestamp = String.valueOf(System.currentTimeMillis());
    private boolean image;
    private String filePath;
    private byte[] payload;
    private int requestCode;
    private String fileName;
    /**
     * Stays JSON until setImage or setContentType changes it.
     */
    private String contentType = "application/json";
    private SecurityHeader securityHeader;
    private String url;
    private int driverUserId = 0;
    private String requestId;
    private Object body;
    private NetworkTask.HttpMethod method;

    public void setSaveToFile(boolean saveToFile) {
        this.saveToFile = saveToFile;
    }

    public void setRequestId(String requestId) { this.requestId = requestId; }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    /**
     * The response is stored even when there is no listener; the listener gets it together with
     * the given target header, on whatever thread calls this method.
     */
    public void deliverResponse(ResponseData r, SecurityHeader target) {
        this.response = r;
        if (listener != null) {
            listener.publishResult(r, target);
        }
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setRetryOnFailure(boolean retryOnFailure) {
        this.retryOnFailure = retryOnFailure;
    }

    public void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    public void setBody(Object body) {
        this.body = body;
    }

    public void setMethod(NetworkTask.HttpMethod method) {
        this.method = method;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDriverUserId(int driverUserId) {
        this.driverUserId = driverUserId;
    }

    public byte[] getPayload() {
        return payload;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public int getQueueKey() {
        return queueKey;
    }

    public String getContentType() {
        return contentType;
    }

    public SecurityHeader getSecurityHeader() {
        return securityHeader;
    }

    /**
     * Falls back to identity when either ID is null or empty; for example two requests with ID
     * "42" are equal, while two with empty IDs are equal only if they are the same object.
     */
    @Override
    public boolean equals(Object o) {
        if(o instanceof ApiRequest) {
            ApiRequest request = (ApiRequest) o;
            if(getRequestId() != null && getRequestId().length() > 0 &&
                    request.getRequestId() != null && request.getRequestId().length() > 0) {
                return getRequestId().equals(request.getRequestId());
            } else {
                return super.equals(o);
            }
        } else {
            return super.equals(o);
        }
    }

    /**
     * Matches equals: requests with the same non-empty ID hash alike, and any other request gets
     * its identity hash.
     */
    @Override
    public int hashCode() {
        if(getRequestId() != null && getRequestId().length() > 0) {
            return getRequestId().hashCode();
        }
        return super.hashCode();
    }

    public String getFilePath() {
        return filePath;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getFileName() {
        return fileName;
    }

    public ResultListener getListener() {
        return listener;
    }

    public String getTag() {
        return tag;
    }

    public Object getBody(){
          return body;
    }

    public NetworkTask.HttpMethod getMethod() {
        return method;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getUrl() {
        return url;
    }

    public int getDriverUserId() {
        return driverUserId;
    }

    public boolean isImage() {
        return image;
    }

    public boolean isSaveToFile() {
        return saveToFile;
    }

    public boolean isRetryOnFailure() {
        return retryOnFailure;
    }

    public boolean isCacheable() {
        return cacheable;
    }

    /**
     * Overwrites any content type set before; call setContentType afterwards to use something
     * other than JPEG or JSON.
     */
    public void setImage(boolean image) {
        if (image) {
            this.contentType = "image/jpeg";
        } else {
            this.contentType = "application/json";
        }
        this.image = image;
    }

    /**
     * The bytes and their file name are always set as a pair.
     */
    public void setPayload(byte[] payload, String fileName) {
        this.payload = payload;
        this.fileName = fileName;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public void setQueueKey(int queueKey) {
        this.queueKey = queueKey;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setSecurityHeader(SecurityHeader securityHeader) {
        this.securityHeader = securityHeader;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

}
