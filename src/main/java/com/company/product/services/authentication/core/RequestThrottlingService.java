package com.company.product.services.authentication.core;

import com.company.product.services.authentication.core.call.CanTryResponse;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Limits how often one caller may try an authentication request: at most MAX_ATTEMPTS requests
 * within WINDOW_MILLIS; after that the caller has to wait until the window ends. The windows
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
     * Counts the request of the caller and tells whether it may go ahead.
     */
    public synchronized CanTryResponse canRequest(String callerId) {
        long now = System.currentTimeMillis();
        Window window = windows.get(callerId);
        if (window == null || now - window.start >= WINDOW_MILLIS) {
            window = new Window();
            window.start = now;
            windows.put(callerId, window);
        }
        if (window.attempts >= MAX_ATTEMPTS) {
            int secondsLeft = (int) Math.ceil((WINDOW_MILLIS - (now - window.start)) / 1000.0);
            return new CanTryResponse(false, window.attempts, secondsLeft);
        }
        window.attempts++;
        return new CanTryResponse(true, window.attempts - 1, 0);
    }
}
