package com.company.product.ui.actions.open;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The state of the server as the loading page polls it: running, starting, updating (with the
 * progress), in maintenance or failed, with a help text and the reason.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SystemState {

    public enum STATE {
        STARTING,
        UPDATING,
        RUNNING,
        MAINTENANCE,
        FAILED
    }

    private STATE state;
    private String help;
    private String reason;
    private Float percent;
}
