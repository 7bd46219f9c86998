package com.company.product.services.event;

public final class PlatformEventConstants {

    private PlatformEventConstants() {
    }

    /**
     * Ordered from the least to the most severe.
     */
    public enum SEVERITY {
        DEBUG,
        INFO,
        WARNING,
        ERROR
    }

    public enum TYPE {
        EVENT,
        ALARM
    }
}
