/*
 * Reports the outcome of a session prolong request: whether the session exists and, when the full
 * constructor is used, its state, last download operation id, download flags and OLR session map.
 * Fields are set only through the constructors and never change afterwards.
 */
package com.company.product.services.flr.core.call;

import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.model.AbstractSessionContext;

import java.util.Map;

public class ProlongResponse {
    private boolean exists;
    private AbstractSessionContext.RECOVERY_SESSION_STATE state;
    private String lastDownloadOperationId;
    private boolean activeDownloads;
    private boolean downloadStarted;
    private Map<String, FlrConstants.APP_TYPE> olrSessionInfo;

    /**
     * Used when only existence is known: state, operation id and the map stay null, and both
     * download flags stay false.
     */
    public ProlongResponse(boolean exists) {
        this.exists = exists;
    }

    public ProlongResponse(boolean exists, AbstractSessionContext.RECOVERY_SESSION_STATE state,
            String lastDownloadOperationId, boolean activeDownloads, boolean downloadStarted,
            Map<String, FlrConstants.APP_TYPE> olrSessionInfo) {
        this.exists = exists;
        this.state = state;
        this.lastDownloadOperationId = lastDownloadOperationId;
        this.activeDownloads = activeDownloads;
        this.downloadStarted = downloadStarted;
        // The map is stored as passed, so later changes the caller makes to it show through
        // getOlrSessionInfo.
        this.olrSessionInfo = olrSessionInfo;
    }

    public Map<String, FlrConstants.APP_TYPE> getOlrSessionInfo() {
        return olrSessionInfo;
    }

    public boolean isExists() {
        return exists;
    }

    public AbstractSessionContext.RECOVERY_SESSION_STATE getState() {
        return state;
    }

    public String getLastDownloadOperationId() {
        return lastDownloadOperationId;
    }

    public boolean isActiveDownloads() {
        return activeDownloads;
    }

    public boolean isDownloadStarted() {
        return downloadStarted;
    }
}
