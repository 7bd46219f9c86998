package com.company.product.services.reboot.core.dto;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.ProgressListener;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The state of the product restart: the stage it reached, why it failed, which activities kept it
 * from stopping them, and its progress.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RebootStateHolder {

    public enum STATE {
        NONE,
        REBOOTING,
        STOP_RUNNING_ACTIVITIES_FAILED,
        FAILED
    }

    private STATE state;
    private @N String failureReason;
    private @N List<String> runningActivities;
    private @N ProgressListener progressListener;

    private RebootStateHolder(STATE state) {
        this.state = state;
    }

    /**
     * A copy of the holder.
     */
    public RebootStateHolder(RebootStateHolder other) {
        this.state = other.state;
        this.failureReason = other.failureReason;
        this.runningActivities = other.runningActivities;
        this.progressListener = other.progressListener;
    }

    /**
     * The state before any restart was asked for.
     */
    public static RebootStateHolder empty() {
        return new RebootStateHolder(STATE.NONE);
    }
}
