/*
 * Sends API requests from a background worker thread. In submit, uncached POST and PUT requests go
 * through handleRequest, which stores them if shouldPersist allows, queues them and starts or
 * kicks the thread running processQueue. Other requests run as tasks on this thread's looper.
 * Anything else that has a listener gets a -2 response. processQueue keeps retrying failures until
 * completeIfExpired finds them too old or refused. handleResponse completes or deletes stored
 * requests once a task finishes. Subclasses supply the connections, the connectivity and status
 * checks, and the delays.
 */
package app.worker;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import app.model.ResponseData;
import app.push.ApiRequest;
import app.push.NetworkTask;
import app.push.RequestStore;
import app.util.ErrorCallback;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Worker that sends POST/PUT requests through a persisted pending queue and runs other requests as
 * tasks on this HandlerThread's looper. Requests with a positive queue key also join a
 * per-key queue, so that within one key only the oldest is sent.
 */
public abstract class RequestDispatcher extends HandlerThread {
    /**
     * handler posts uncached tasks and priorityHandler posts cached ones; each is created lazily
     * on this thread's looper.
     */
    private Handler handler, priorityHandler;
    /**
     * Thread running processQueue; anotherPass sets it to null when the worker ends.
     */
    private Thread workerThread;
    /**
     * Created together with keyQueues by restoreQueues on the first handleRequest. Until then
     * getPendingCount returns 0, and processQueue expects the queue to exist.
     */
    private ConcurrentLinkedQueue pendingQueue;
    /**
     * Maps each positive queue key to its requests in order; only the head of a queue may be sent.
     */
    private ConcurrentHashMap keyQueues;
    /**
     * Time of the last checkStatus call; starting at 0 makes the first submit run the check.
     */
    private long lastCheckTime = 0;
    /**
     * Set when a request arrives while the worker is alive, and read and cleared by anotherPass
     * under the same lock.
     */
    private boolean kicked = false;
    /**
     * Persisted copies of requests, which restoreQueues reloads into the queues.
     */
    private final RequestStore storage;
    protected ErrorCallback errorListener;


    protected RequestDispatcher(String threadName, Context context, ErrorCallback errorListener) {
        super(threadName);
        storage = new RequestStore(context, errorListener);
        this.errorListener = errorListener;
    }

    protected abstract NetworkTask createConnection(String url) throws MalformedURLException;
    protected abstract boolean isOnline();
    /**
     * Age in seconds after which a failing request is dropped, for response codes other than 500
     * and 401; getServerErrorDelay and getUnauthorizedDelay cover those two codes.
     */
    protected abstract int getDefaultDelay();
    protected abstract int getUnauthorizedDelay();
    /**
     * A non-zero result makes submit drop the request without any response.
     */
    protected abstract int checkStatus();
    protected abstract boolean shouldPersist();
    /**
     * The result becomes the request's driver user id when that id is 0.
     */
    protected abstract int getPriority(ApiRequest request);
    protected abstract int getServerErrorDelay();
    /**
     * Pause in seconds after each request that processQueue handles, whether it was sent or
     * skipped.
     */
    protected abstract int getRetryDelaySeconds();

    public int getPendingCount() {
        return pendingQueue == null ? 0 : pendingQueue.size();
    }

    private synchronized void handleRequest(ApiRequest request) {
        // Builds the queues from storage lazily on first use.
        if (pendingQueue == null) restoreQueues();
        boolean process = true;
        if (request.getDriverUserId() == 0) {
            request.setDriverUserId(getPriority(request));
        }
        // A request that is not retried is answered with null at once when offline, and it is
        // neither stored nor queued.
        if (!request.isRetryOnFailure() && !isOnline()) {
            process = false;
            request.deliverResponse(null, null);
        }
        // A request whose id is exactly "retry" is not stored or queued again; it only wakes the
        // worker.
        if ((request.getRequestId() == null || !request.getRequestId().equals("retry")) && process) {
            if (shouldPersist()) storage.save(request);
            addToPending(request);
        }
        // When offline, queued requests wait until a later call made while online starts the
        // worker.
        if (!isOnline()) return;
        // A missing or finished worker is replaced by a new thread; otherwise the live worker is
        // told to make another pass.
        if (workerThread == null || !workerThread.isAlive()) {
            workerThread = new Thread(this::processQueue);
        } else {
            // the running worker makes one more pass for this request
            kicked = true;
        }
        // Only a thread that was never started is started here, so a kicked live worker is left
        // alone.
        if (workerThread != null && !workerThread.isAlive() && workerThread.getState() == Thread.State.NEW) {
            workerThread.start();
        }
    }

    /**
     * Requests with a queue key of zero or less get no key queue. The contains check stops re-queued
     * requests from being added twice, so they keep their place.
     */
    private void addToKeyQueue(ApiRequest request) {
        if (request.getQueueKey() > 0) {
            if (!keyQueues.containsKey(request.getQueueKey())) {
                keyQueues.put(request.getQueueKey(), new ConcurrentLinkedQueue<ApiRequest>());
            }
            ConcurrentLinkedQueue queue = (ConcurrentLinkedQueue) keyQueues.get(request.getQueueKey());
            Objects.requireNonNull(queue);
            if (!queue.contains(request)) {
                queue = (ConcurrentLinkedQueue) keyQueues.get(request.getQueueKey());
                Objects.requireNonNull(queue);
                queue.add(request);
            }
        }
    }

    /**
     * Appends to the tail of the pending queue and, for positive keys, to the tail of its key
     * queue.
     */
    private void addToPending(ApiRequest request) {
        pendingQueue.add(request);
        addToKeyQueue(request);
    }

    /**
     * Frees the request's key slot so the next request with the same key can be sent, then deletes
     * the stored copy.
     */
    private void complete(ApiRequest request) {
        removeFromKeyQueue(request);
        RequestStore storage = this.storage;
        if (storage != null) {
            storage.remove(request);
        }
    }

    /**
     * Reads the creation time in milliseconds from the second underscore-separated part of the
     * request id. It completes the request when its age exceeds the delay for the response code,
     * or at once for codes 471 and 412. For example, id x_1000 with code 500 and
     * getServerErrorDelay of 60 gives an expiry of 60000, so the request is dropped once the clock
     * passes 61000.
     */
    private boolean completeIfExpired(ApiRequest request, int responseCode) {
        if (request.getRequestId() == null) return false;
        String[] parts = request.getRequestId().split("_");
        // An id without an underscore is never expired, so such a request keeps retrying until it
        // is sent.
        if (parts.length < 2) return false;
        try {
            long timestamp = Long.parseLong(parts[1]);
            int expiryThreshold = switch (responseCode) {
                case 500 -> getServerErrorDelay();
                case 401 -> getUnauthorizedDelay();
                default -> getDefaultDelay();
            };
            // delays are in seconds, the timestamp in milliseconds
            long expire = expiryThreshold * 1000;
            if (System.currentTimeMillis() - timestamp > expire
                    || (responseCode == 471 || responseCode == 412)) {
                complete(request);
                return true;
            }
        } catch (NumberFormatException nfe) {
            if (errorListener != null) {
                errorListener.onError(nfe);
            }
            else Log.e("cosa", "no number");
        }
        return false;
    }

    /**
     * Lets through null, keys of zero or less, and keys with no or an empty queue. Otherwise only
     * the same object that heads the key queue passes.
     */
    private boolean isHeadOfKey(ApiRequest request) {
        if (request == null) return true;
        if (request.getQueueKey() > 0) {
            ConcurrentLinkedQueue keyQueue = (ConcurrentLinkedQueue) keyQueues.get(request.getQueueKey());
            if (keyQueue != null && keyQueue.size() != 0) {
                return keyQueue.peek() == request;
            }
        }
        return true;
    }

    /**
     * Drops a key's queue once it is empty, so the map never keeps empty queues; a missing key is
     * simply removed.
     */
    private void removeFromKeyQueue(ApiRequest request) {
        ConcurrentLinkedQueue keyQueue = (ConcurrentLinkedQueue) keyQueues.get(request.getQueueKey());
        if (keyQueue != null && keyQueue.size() != 0) {
            keyQueue.remove(request);
            if (keyQueue.size() == 0) {
                keyQueues.remove(request.getQueueKey());
            }
        } else {
            keyQueues.remove(request.getQueueKey());
        }
    }

    /**
     * Loads every stored request into the pending queue in the order storage returns the files;
     * only the key queues are sorted by timestamp.
     */
    private void restoreQueues() {
        pendingQueue = new ConcurrentLinkedQueue();
        keyQueues = new ConcurrentHashMap();
        ArrayList<File> restored = storage.loadAll();
        ArrayList<ApiRequest> attempted = new ArrayList<>();
        for (File file : restored) {
            ApiRequest r = storage.load(file);
            if (r != null) {
                pendingQueue.add(r);
                // Non-zero keys are collected for ordering; addToKeyQueue later ignores the
                // negative ones.
                if (r.getQueueKey() != 0) attempted.add(r);
            }
        }
        // queue requests per key from the oldest to the newest
        int index = 0;
        // Each round scans from index 0 for a request with no older request of the same key, moves
        // it into its key queue and starts over. For example, key 5 with timestamps 30, 10 and 20
        // queues 10, then 20, then 30. Equal timestamps keep list order.
        while (attempted.size() > 0) {
            ApiRequest prev = attempted.get(index);
            boolean older = false;
            for (ApiRequest request : attempted) {
                if (request != prev && request.getQueueKey() == prev.getQueueKey() && Long.parseLong(prev.getTimestamp()) > Long.parseLong(request.getTimestamp())) {
                    older = true;
                    break;
                }
            }
            if (older) {
                index++;
            } else {
                attempted.remove(prev);
                addToKeyQueue(prev);
                index = 0;
            }
        }
    }

    /**
     * Entry point for every request; it shares the lock with handleRequest and anotherPass.
     */
    public synchronized void submit(ApiRequest request, RequestTask task) {
        long thisCheckTime = System.currentTimeMillis();
        // checkStatus is polled at most every five minutes. A non-zero result drops this request
        // with no response, and later calls within the window skip the check.
        if (thisCheckTime - lastCheckTime > 5 * 60 * 1000) {
            int responseCode = checkStatus();
            lastCheckTime = thisCheckTime;
            if (responseCode != 0) return;
        }
        // Only uncached POST and PUT requests use the persisted queue; cached ones take the task
        // path below.
        if (!request.isCacheable() && (request.getMethod() == NetworkTask.HttpMethod.POST || request.getMethod() == NetworkTask.HttpMethod.PUT)) handleRequest(request);
        else if (isOnline() && task != null) {
            // Starts this HandlerThread once; getLooper then waits until the thread has prepared
            // its looper.
            if (!isAlive() && getState() == State.NEW) start();
            // Both handlers share one looper, so all tasks run one at a time in posting order.
            if (!request.isCacheable()) {
                if (handler == null) handler = new Handler(getLooper());
                handler.post(task);
            } else {
                if (priorityHandler == null) priorityHandler = new Handler(getLooper());
                priorityHandler.post(task);
            }
        } else if (request.getListener() != null) {
            ResponseData response = new ResponseData();
            response.setStatusCode(-2);
            response.setResultCode(request.getRequestCode());
            response.setLocation(request.getUrl());
            request.deliverResponse(response, request.getSecurityHeader());
        }
    }

    /**
     * Only POST or PUT requests whose id starts with sdo_ or imgdata_ are handled. Success
     * completes them; any other response, including null, deletes the stored copy by id.
     */
    public void handleResponse(ApiRequest request, ResponseData response) {
        if (request.getMethod() != NetworkTask.HttpMethod.POST && request.getMethod() != NetworkTask.HttpMethod.PUT) return;
        if (request.getRequestId() == null || !request.getRequestId().startsWith("sdo_") && !request.getRequestId().startsWith("imgdata_")) return;
        if (response != null && response.isSuccessful()) complete(request);
        else {
            storage.deleteById(request.getRequestId());
        }
    }

    /**
     * Makes one pass over the pending queue, and another while requests came in meanwhile. Failed
     * requests go back to the tail.
     */
    public void processQueue() {
        // The outer loop repeats only while anotherPass reports that new requests arrived during
        // the pass.
        do {
        // Records the first request put back in this pass; once it is at the head again, every
        // other request has been tried, and the pass ends.
        ApiRequest firstUnsentRequest = null;
        while (!pendingQueue.isEmpty() && firstUnsentRequest != pendingQueue.peek()) {
            ApiRequest queuedRequest = (ApiRequest) pendingQueue.poll();
            // A request that is not at its key's head, or any request while offline, is put back
            // unsent unless it has expired.
            if (isHeadOfKey(queuedRequest) && isOnline()) {
                if (queuedRequest != null) {
                    try {
                        NetworkTask worker = createConnection(queuedRequest.getUrl());
                        worker.setContentType(queuedRequest.getContentType());
                        worker.setErrorCode(queuedRequest.getRequestCode());
                        ResponseData response = worker.buildResponse(queuedRequest);
                        // The listener receives every attempt's response, including failures that
                        // will be retried.
                        queuedRequest.deliverResponse(response, queuedRequest.getSecurityHeader());
                        // A failed request that retries goes back to the tail unless expired, and
                        // a null response counts as code 0. Successes and failures that do not
                        // retry are completed.
                        if ((response == null || !response.isSuccessful()) && queuedRequest.isRetryOnFailure()) {
                            if (!completeIfExpired(queuedRequest, response == null ? 0 : response.getStatusCode())) {
                                addToPending(queuedRequest);
                                if (firstUnsentRequest == null) firstUnsentRequest = queuedRequest;
                            }
                        } else complete(queuedRequest);
                    } catch (MalformedURLException mue) {
                        // A bad URL counts as a failed attempt with code 0, whether or not the
                        // request retries.
                        if (!completeIfExpired(queuedRequest, 0)) {
                            addToPending(queuedRequest);
                            if (firstUnsentRequest == null) firstUnsentRequest = queuedRequest;
                        }
                        if (errorListener == null) {
                            Log.e("cosa", mue.toString());
                        } else errorListener.onError(mue);
                    }
                }
            } else if (!completeIfExpired(queuedRequest, 0)) {
                addToPending(queuedRequest);
                if (firstUnsentRequest == null) firstUnsentRequest = queuedRequest;
            }
            try {
                // An interrupt during the pause is reported and replaced by a one-second pause.
                Thread.sleep(getRetryDelaySeconds() * 1000);
            } catch (InterruptedException ie) {
                if (errorListener != null) {
                    errorListener.onError(ie);
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie2) {
                    if (errorListener != null) {
                        errorListener.onError(ie2);
                    }
                    else Log.e("cosa", ie2.toString());
                }
            }
        }
        } while (anotherPass());
    }

    /**
     * A request that came in while the worker was running gets one more pass; otherwise the worker
     * ends here, and the next request starts a new one.
     */
    private synchronized boolean anotherPass() {
        // Runs under the same lock as handleRequest, so a kick is either seen here or, once
        // workerThread is null, starts a new thread.
        boolean again = kicked && isOnline();
        kicked = false;
        // When offline, a kick is dropped, and the queue waits for the next handleRequest made
        // while online.
        if (!again) workerThread = null;
        return again;
    }
}
