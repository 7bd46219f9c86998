/*
 * Describes one application-level recovery session opened under a path: its application type,
 * path, state and the backend session object behind it. Each constructor stores one of three
 * session kinds and leaves the other two null. Every instance starts in OPENING and changes state
 * only through setState.
 */
package com.company.product.services.flr.core.model;

import com.company.product.api.plugin.features.filelevel.model.FileLevelFlrSession;
import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.services.flr.FlrConstants;

public class OlrSessionInfo {
    public enum STATE {
        OPENING, ACTIVE
    }

    private STATE state;
    private FlrConstants.APP_TYPE type;
    private String path;
    private OlrSession session;
    private NasFlrSession nasFlrSession;
    private FileLevelFlrSession fileLevelFlrSession;

    public OlrSessionInfo(FlrConstants.APP_TYPE type, String path, OlrSession session) {
        this.type = type;
        this.path = path;
        this.session = session;
        this.state = STATE.OPENING;
    }

    public OlrSessionInfo(FlrConstants.APP_TYPE type, String path, NasFlrSession session) {
        this.type = type;
        this.path = path;
        this.nasFlrSession = session;
        this.state = STATE.OPENING;
    }

    public OlrSessionInfo(FlrConstants.APP_TYPE type, String path, FileLevelFlrSession session) {
        this.type = type;
        this.path = path;
        this.fileLevelFlrSession = session;
        this.state = STATE.OPENING;
    }

    /**
     * Returns this so the change can be chained; any state may be set, including a move back to
     * OPENING.
     */
    public OlrSessionInfo setState(STATE state) {
        this.state = state;
        return this;
    }

    public STATE getState() {
        return state;
    }

    public FlrConstants.APP_TYPE getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public OlrSession getSession() {
        // Null for instances built with the NAS or file-level constructor, since those keep their
        // session in other fields.
        return session;
    }
}
