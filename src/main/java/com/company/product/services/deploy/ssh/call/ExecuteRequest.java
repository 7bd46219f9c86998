package com.company.product.services.deploy.ssh.call;

import ch.ethz.ssh2.Connection;

import com.company.product.services.core.progress.StopListener;

import lombok.Getter;

/**
 * A command to run over an SSH connection, built with {@link Builder}.
 */
@Getter
public class ExecuteRequest {

    /**
     * SKIP runs the command as it is; USE_WITH_PASSWORD runs it through sudo, giving the sudo
     * password on standard input.
     */
    public enum SUDO_MODE {
        SKIP,
        USE_WITH_PASSWORD
    }

    private final Connection connection;
    private final String command;
    private final SUDO_MODE sudoMode;
    private final String sudoPassword;
    private final Integer maxExecTimeout;
    private final StopListener stopListener;
    private final boolean securitySensitiveCommand;
    private final boolean securitySensitiveStdout;
    private final boolean useCommandWrap;
    private final boolean interruptibleStartup;

    private ExecuteRequest(Builder builder, String command) {
        this.connection = builder.connection;
        this.command = command;
        this.sudoMode = builder.sudoMode;
        this.sudoPassword = builder.sudoPassword;
        this.maxExecTimeout = builder.maxExecTimeout;
        this.stopListener = builder.stopListener;
        this.securitySensitiveCommand = builder.securitySensitiveCommand;
        this.securitySensitiveStdout = builder.securitySensitiveStdout;
        this.useCommandWrap = builder.useCommandWrap;
        this.interruptibleStartup = builder.interruptibleStartup;
    }

    /**
     * Keeps the connection and sudo settings between commands; reset() clears the per-command
     * settings.
     */
    public static class Builder {
        private Connection connection;
        private SUDO_MODE sudoMode = SUDO_MODE.SKIP;
        private String sudoPassword;
        private Integer maxExecTimeout;
        private StopListener stopListener;
        private boolean securitySensitiveCommand;
        private boolean securitySensitiveStdout;
        private boolean useCommandWrap;
        private boolean interruptibleStartup;

        public Connection getConnection() {
            return connection;
        }

        public Builder setConnection(Connection connection) {
            this.connection = connection;
            return this;
        }

        public Builder setSudoMode(SUDO_MODE sudoMode) {
            this.sudoMode = sudoMode;
            return this;
        }

        public Builder setSudoPassword(String sudoPassword) {
            this.sudoPassword = sudoPassword;
            return this;
        }

        /**
         * In milliseconds; null waits as long as the command runs.
         */
        public Builder setMaxExecTimeout(Integer maxExecTimeout) {
            this.maxExecTimeout = maxExecTimeout;
            return this;
        }

        public Builder setStopListener(StopListener stopListener) {
            this.stopListener = stopListener;
            return this;
        }

        /**
         * The command is not logged.
         */
        public Builder setSecuritySensitiveCommand(boolean securitySensitiveCommand) {
            this.securitySensitiveCommand = securitySensitiveCommand;
            return this;
        }

        /**
         * The output of the command is not logged.
         */
        public Builder setSecuritySensitiveStdout(boolean securitySensitiveStdout) {
            this.securitySensitiveStdout = securitySensitiveStdout;
            return this;
        }

        /**
         * The command runs in a shell ("sh -c"), so shell syntax works under sudo too.
         */
        public Builder setUseCommandWrap(boolean useCommandWrap) {
            this.useCommandWrap = useCommandWrap;
            return this;
        }

        /**
         * A stop request may end the command while it is starting up.
         */
        public Builder setInterruptibleStartup(boolean interruptibleStartup) {
            this.interruptibleStartup = interruptibleStartup;
            return this;
        }

        /**
         * Clears the per-command settings; the connection and sudo password stay.
         */
        public Builder reset() {
            this.sudoMode = SUDO_MODE.SKIP;
            this.maxExecTimeout = null;
            this.stopListener = null;
            this.securitySensitiveCommand = false;
            this.securitySensitiveStdout = false;
            this.useCommandWrap = false;
            this.interruptibleStartup = false;
            return this;
        }

        public ExecuteRequest build(String command) {
            return new ExecuteRequest(this, command);
        }
    }
}
