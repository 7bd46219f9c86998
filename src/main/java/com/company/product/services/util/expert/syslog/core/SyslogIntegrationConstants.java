package com.company.product.services.util.expert.syslog.core;

import com.cloudbees.syslog.MessageFormat;

public final class SyslogIntegrationConstants {

    private SyslogIntegrationConstants() {
    }

    public enum TRANSPORT {
        UDP,
        TCP,
        TLS
    }

    /**
     * How an event is written into the syslog message: as text or as JSON.
     */
    public enum STYLE {
        TEXT,
        JSON
    }

    public static final MessageFormat DEFAULT_MESSAGE_FORMAT = MessageFormat.RFC_5424;

    public static final STYLE DEFAULT_MESSAGE_STYLE = STYLE.TEXT;
}
