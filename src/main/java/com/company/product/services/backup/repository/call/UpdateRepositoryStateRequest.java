/*
 * Holds a repository and a set of optional state changes for it. Each change starts null, or false
 * for keepStatusAndProgress, so a reader can tell which ones a caller supplied. The constructors
 * cover common combinations of state, attachment, detach reason, status and federated state. The
 * remaining fields are filled through setters that return the request, so calls can be chained
 * after construction. toString reports only the fields that are set.
 */
package com.company.product.services.backup.repository.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.state.Stateful;

public class UpdateRepositoryStateRequest {

    /**
     * The repository the change applies to; toString prints only its name.
     */
    private BackupRepository backupRepository;
    private Stateful.STATE state;
    /**
     * Boxed so that null can mark attachment as not given, which is distinct from an explicit
     * false.
     */
    private Boolean isAttached;
    private StateInfo.DETACH_REASON detachReason;
    private StateInfo.STATUS status;
    /**
     * Neither this flag nor spaceReclaimInterrupted is set by any constructor; both are filled
     * only through their setters.
     */
    private Boolean interruptSpaceReclaim;
    private Boolean spaceReclaimInterrupted;
    private Integer progress;
    private Boolean maintenanceInterrupted;
    private StateInfo.FEDERATED_REPOSITORY_STATE federatedRepositoryState;
    private StateInfo.FEDERATED_REPOSITORY_STATE_REASON federatedRepositoryStateReason;
    /**
     * Because this field is primitive, it cannot be left unset like the other fields: it defaults
     * to false, and toString shows it only when it is true.
     */
    private boolean keepStatusAndProgress;
    /**
     * Set only through its setter; no constructor takes it.
     */
    private Boolean outOfSpace;


    /**
     * Sets only the repository. Every other field stays null, or false for keepStatusAndProgress,
     * until a setter fills it.
     */
    public UpdateRepositoryStateRequest(BackupRepository backupRepository) {
        this.backupRepository = backupRepository;
    }

    /**
     * Takes isAttached as a primitive and boxes it. As a result, requests made by this constructor
     * and the next two always carry a non-null attachment flag.
     */
    public UpdateRepositoryStateRequest(BackupRepository backupRepository, Stateful.STATE state, boolean isAttached, StateInfo.DETACH_REASON detachReason) {
        this.backupRepository = backupRepository;
        this.state = state;
        this.isAttached = isAttached;
        this.detachReason = detachReason;
    }

    public UpdateRepositoryStateRequest(BackupRepository backupRepository, boolean isAttached, StateInfo.DETACH_REASON detachReason) {
        this.backupRepository = backupRepository;
        this.isAttached = isAttached;
        this.detachReason = detachReason;
    }

    public UpdateRepositoryStateRequest(BackupRepository backupRepository, Stateful.STATE state, boolean isAttached) {
        this.backupRepository = backupRepository;
        this.state = state;
        this.isAttached = isAttached;
    }

    /**
     * Changes the state only; attachment stays null, and toString omits it.
     */
    public UpdateRepositoryStateRequest(BackupRepository backupRepository, Stateful.STATE state) {
        this.backupRepository = backupRepository;
        this.state = state;
    }

    public UpdateRepositoryStateRequest(BackupRepository backupRepository, StateInfo.STATUS status) {
        this.backupRepository = backupRepository;
        this.status = status;
    }

    /**
     * Sets both federated fields together; either one may still be passed as null.
     */
    public UpdateRepositoryStateRequest(BackupRepository backupRepository, StateInfo.FEDERATED_REPOSITORY_STATE federatedRepositoryState, StateInfo.FEDERATED_REPOSITORY_STATE_REASON federatedRepositoryStateReason) {
        this.backupRepository = backupRepository;
        this.federatedRepositoryState = federatedRepositoryState;
        this.federatedRepositoryStateReason = federatedRepositoryStateReason;
    }

    public BackupRepository getBackupRepository() {
        return backupRepository;
    }

    public UpdateRepositoryStateRequest setBackupRepository(BackupRepository backupRepository) {
        this.backupRepository = backupRepository;
        return this;
    }

    /**
     * The getter and setter drop the "is" prefix of the field name, so under the bean naming
     * convention the property is called attached.
     */
    public Boolean getAttached() {
        return isAttached;
    }

    /**
     * Accepts null, which puts attachment back into the not-given state.
     */
    public UpdateRepositoryStateRequest setAttached(Boolean attached) {
        isAttached = attached;
        return this;
    }

    public StateInfo.DETACH_REASON getDetachReason() {
        return detachReason;
    }

    public UpdateRepositoryStateRequest setDetachReason(StateInfo.DETACH_REASON detachReason) {
        this.detachReason = detachReason;
        return this;
    }

    public StateInfo.STATUS getStatus() {
        return status;
    }

    public UpdateRepositoryStateRequest setStatus(StateInfo.STATUS status) {
        this.status = status;
        return this;
    }

    public Boolean getInterruptSpaceReclaim() {
        return interruptSpaceReclaim;
    }

    public UpdateRepositoryStateRequest setInterruptSpaceReclaim(Boolean interruptSpaceReclaim) {
        this.interruptSpaceReclaim = interruptSpaceReclaim;
        return this;
    }

    public Boolean getSpaceReclaimInterrupted() {
        return spaceReclaimInterrupted;
    }

    public UpdateRepositoryStateRequest setSpaceReclaimInterrupted(Boolean spaceReclaimInterrupted) {
        this.spaceReclaimInterrupted = spaceReclaimInterrupted;
        return this;
    }

    public Stateful.STATE getState() {
        return state;
    }

    public UpdateRepositoryStateRequest setState(Stateful.STATE state) {
        this.state = state;
        return this;
    }

    /**
     * Boxed, so null stands for no progress value; this class checks no range.
     */
    public Integer getProgress() {
        return progress;
    }

    public UpdateRepositoryStateRequest setProgress(Integer progress) {
        this.progress = progress;
        return this;
    }

    public Boolean getMaintenanceInterrupted() {
        return maintenanceInterrupted;
    }

    public UpdateRepositoryStateRequest setMaintenanceInterrupted(Boolean maintenanceInterrupted) {
        this.maintenanceInterrupted = maintenanceInterrupted;
        return this;
    }

    public StateInfo.FEDERATED_REPOSITORY_STATE getFederatedRepositoryState() {
        return federatedRepositoryState;
    }

    public UpdateRepositoryStateRequest setFederatedRepositoryState(StateInfo.FEDERATED_REPOSITORY_STATE federatedRepositoryState) {
        this.federatedRepositoryState = federatedRepositoryState;
        return this;
    }

    public StateInfo.FEDERATED_REPOSITORY_STATE_REASON getFederatedRepositoryStateReason() {
        return federatedRepositoryStateReason;
    }

    public UpdateRepositoryStateRequest setFederatedRepositoryStateReason(StateInfo.FEDERATED_REPOSITORY_STATE_REASON federatedRepositoryStateReason) {
        this.federatedRepositoryStateReason = federatedRepositoryStateReason;
        return this;
    }

    /**
     * Uses the "is" form of the getter because the field is a primitive boolean.
     */
    public boolean isKeepStatusAndProgress() {
        return keepStatusAndProgress;
    }

    public UpdateRepositoryStateRequest setKeepStatusAndProgress(boolean keepStatusAndProgress) {
        this.keepStatusAndProgress = keepStatusAndProgress;
        return this;
    }

    public Boolean getOutOfSpace() {
        return outOfSpace;
    }

    public UpdateRepositoryStateRequest setOutOfSpace(Boolean outOfSpace) {
        this.outOfSpace = outOfSpace;
        return this;
    }

    /**
     * The repository appears by name only, or empty when it is null. Each boxed field is added
     * with a leading comma only when it is non-null, and keepStatusAndProgress only when it is
     * true. For example, a request made with a repository named R and state S prints
     * UpdateRepositoryStateRequest{backupRepository=R, state=S}.
     */
    @Override
    public String toString() {
        return "UpdateRepositoryStateRequest{" +
                "backupRepository=" + (backupRepository == null ? "" : backupRepository.getName()) +
                (isAttached == null ? "" : (", isAttached=" + isAttached)) +
                (detachReason == null ? "" : (", detachReason=" + detachReason)) +
                (status == null ? "" : (", status=" + status)) +
                (interruptSpaceReclaim == null ? "" : (", interruptSpaceReclaim=" + interruptSpaceReclaim)) +
                (spaceReclaimInterrupted == null ? "" : (", spaceReclaimInterrupted=" + spaceReclaimInterrupted)) +
                (state == null ? "" : (", state=" + state)) +
                (progress == null ? "" : (", progress=" + progress)) +
                (maintenanceInterrupted == null ? "" : (", maintenanceInterrupted=" + maintenanceInterrupted)) +
                (federatedRepositoryState == null ? "" : (", federatedRepositoryState=" + federatedRepositoryState)) +
                (federatedRepositoryStateReason == null ? "" : (", federatedRepositoryStateReason=" + federatedRepositoryStateReason)) +
                (keepStatusAndProgress ? ", keepStatusAndProgress=true" : "") +
                (outOfSpace == null ? "" : (", outOfSpace=" + outOfSpace)) +
                '}';
    }
}
