package com.company.product.services.activity.core;

public final class ActivityConstants {

    private ActivityConstants() {
    }

    /**
     * Why an activity was stopped: by a user, or because another one took its place.
     */
    public enum STOP_REASON {
        MANUAL,
        SWITCH
    }
}
