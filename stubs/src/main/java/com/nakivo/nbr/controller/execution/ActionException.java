// Stand-in for the maker's own controller library (com.nakivo.nbr), which no package registry serves.
package com.nakivo.nbr.controller.execution;

import com.company.product.api.plugin.factory.services.notification.hints.Hint;

/**
 * A failed action of a plugin or transporter: why it failed, whether its request reached the
 * other side, and a hint (such as the role of the transporter) for the notification.
 */
public class ActionException extends Exception {

    /**
     * Why an action failed; the message is the English text shown for it.
     */
    public enum FailureReason {
        NESTED("Nested action failed"),
        MS_GRAPH_TOO_MANY_REQUESTS("Microsoft Graph: too many requests"),
        MS_GRAPH_INTERNAL_SERVER_ERROR("Microsoft Graph: internal server error"),
        MS_GRAPH_SERVICE_UNAVAILABLE("Microsoft Graph: service unavailable"),
        MS_API_QUOTA_EXCEEDED("Microsoft API quota exceeded"),
        NO_BUFFER_SPACE_AVAILABLE("No buffer space available"),
        TRANSPORTER_TARGET_HOST_LOST("Connection to the target transporter was lost"),
        TRANSPORTER_PROXY_HOST_CONNECTION("Cannot connect to the transporter through its Direct Connect proxy"),
        TRANSPORTER_PROXY_HOST_TIMEOUT("Connection to the transporter through its Direct Connect proxy timed out"),
        TRANSPORTER_PROXY_PROTOCOL_ERROR("Direct Connect proxy protocol error"),
        TRANSPORTER_BACKUP_OBJECT_RP_MISSING("The recovery point does not exist in the backup repository");

        private final String message;

        FailureReason(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * What became of the request of the failed action.
     */
    public enum Disposition {
        /** The request was never sent. */
        NOT_SENT,
        /** The other side refused the request without acting on it. */
        REJECTED,
        /** The other side acted on the request and failed. */
        FAILED
    }

    private final FailureReason reason;
    private final Disposition disposition;
    private final Hint hint;

    public ActionException(FailureReason reason, Disposition disposition, Hint hint) {
        super(reason.getMessage());
        this.reason = reason;
        this.disposition = disposition;
        this.hint = hint;
    }

    public FailureReason getReason() {
        return reason;
    }

    public Disposition getDisposition() {
        return disposition;
    }

    public Hint getHint() {
        return hint;
    }
}
