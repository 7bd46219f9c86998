package com.company.product.services.authentication.core;

import com.company.product.services.authentication.core.call.CanTryResponse;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Limits how often one caller may fail an authentication request: after MAX_ATTEMPTS failed
 * requests within WINDOW_MILLIS the caller has to wait until the window ends; a successful request
 * clears its count. The windows
 * belong to callers, not to tenants, so it takes part in the tenant lifecycle with the
 * interface's defaults.
 */
@Service
public class RequestThrottlingService implements TenantLifecycleAware {

    static final int MAX_ATTEMPTS = 5;
    static final long WINDOW_MILLIS = 60_000L;

    private static final class Window {
        long start;
        int attempts;
    }

    private final Map<String, Window> windows = new HashMap<String, Window>();

    /**
     * Tells whether the caller may try a request now, with its failed attempts of the current window.
     */
    public synchronized CanTryResponse canRequest(String callerId) {
        long now = System.currentTimeMillis();
        Window window = windows.get(callerId);
        if (window == null || now - window.start >= WINDOW_MILLIS) {
            return new CanTryResponse(true, 0, 0);
        }
        if (window.attempts >= MAX_ATTEMPTS) {
            int secondsLeft = (int) Math.ceil((WINDOW_MILLIS - (now - window.start)) / 1000.0);
            return new CanTryResponse(false, window.attempts, secondsLeft);
        }
        return new CanTryResponse(true, window.attempts, 0);
    }

    /**
     * Counts a failed request of the caller.
     */
    public synchronized void registerFailure(String callerId) {
        long now = System.currentTimeMillis();
        Window window = windows.get(callerId);
        if (window == null || now - window.start >= WINDOW_MILLIS) {
            window = new Window();
            window.start = now;
            windows.put(callerId, window);
        }
        window.attempts++;
    }

    /**
     * Forgets the failed requests of the caller after a successful one.
     */
    public synchronized void reset(String callerId) {
        windows.remove(callerId);
    }
}
