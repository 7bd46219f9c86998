package com.company.product.libs.vme.exception;

/**
 * Tells kinds of failure of VME manager calls apart.
 */
public final class VmeFailures {

    private VmeFailures() {
    }

    /** A timeout, or a 502/503/504 answer anywhere in the cause chain: the manager is up but not serving. */
    public static boolean isManagerUnavailable(Throwable throwable) {
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            if (t instanceof VmeConnectionTimeoutException) {
                return true;
            }
            if (t instanceof HttpException) {
                int code = ((HttpException) t).getResponseCode();
                if (code == 502 || code == 503 || code == 504) {
                    return true;
                }
            }
            if (t.getCause() == t) {
                break;
            }
        }
        return false;
    }
}
