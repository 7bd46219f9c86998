package com.company.product.services.selfbackup.core.dto;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.ProgressListener;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The state of the product's backup or restore of itself: which of the two runs, how it ended,
 * why it failed, and its progress.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SelfBackupState {

    public enum STATE {
        ABSENT(false),
        RUNNING(false),
        SUCCEEDED(true),
        STOPPED(true),
        FAILED(true);

        private final boolean terminal;

        STATE(boolean terminal) {
            this.terminal = terminal;
        }

        /**
         * Whether the run has ended.
         */
        public boolean isTerminal() {
            return terminal;
        }
    }

    public enum MODE {
        BACKUP,
        RESTORE
    }

    private STATE state = STATE.ABSENT;
    private @N MODE mode;
    private @N String failureReason;
    private @N ProgressListener progressListener;

    public SelfBackupState() {
    }

    /**
     * A copy of the state.
     */
    public SelfBackupState(SelfBackupState other) {
        this.state = other.state;
        this.mode = other.mode;
        this.failureReason = other.failureReason;
        this.progressListener = other.progressListener;
    }
}
