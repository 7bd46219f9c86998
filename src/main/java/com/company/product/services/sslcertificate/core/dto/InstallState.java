package com.company.product.services.sslcertificate.core.dto;

import com.company.product.services.core.annotations.N;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The state of a certificate installation and why it failed.
 */
@Getter
@Setter
@Accessors(chain = true)
public class InstallState {

    public enum STATE {
        ABSENT(false),
        RUNNING(false),
        FAILED(true),
        SUCCEEDED(true);

        private final boolean terminal;

        STATE(boolean terminal) {
            this.terminal = terminal;
        }

        /**
         * Whether the installation has ended.
         */
        public boolean isTerminal() {
            return terminal;
        }
    }

    private STATE state = STATE.ABSENT;
    private @N String failureReason;
}
