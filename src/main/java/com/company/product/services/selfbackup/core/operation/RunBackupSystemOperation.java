/*
 * Runs a system self-backup by claiming the shared self-backup state under a lock, exporting the
 * system into a bundle file, optionally encrypting it with a stored credential's password, and
 * handing the file to each selected backup repository in turn. Start, finish, stop and failure
 * outcomes are reported as events and alarms. The finally block unregisters the operation,
 * dismisses the export, deletes the bundle and writes the end state. stop finds the operation that
 * run registered under the shared key and signals its progress listener, optionally polling the
 * shared state until the backup leaves RUNNING or a deadline passes.
 */
package com.company.product.services.selfbackup.core.operation;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.credential.core.services.CredentialService;
import com.company.product.services.event.EventConstants.SOURCE;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.selfbackup.core.SelfBackupServiceException;
import com.company.product.services.selfbackup.core.call.BackupSystemTargetRequest;
import com.company.product.services.selfbackup.core.call.StartBackupSystemRequest;
import com.company.product.services.selfbackup.core.call.StopBackupSystemRequest;
import com.company.product.services.selfbackup.core.dto.SelfBackupState.MODE;
import com.company.product.services.selfbackup.core.dto.SelfBackupState.STATE;
import com.company.product.services.selfbackup.core.event.BackupSystemFailedAlarm;
import com.company.product.services.selfbackup.core.event.BackupSystemFinishedEvent;
import com.company.product.services.selfbackup.core.event.BackupSystemStartedEvent;
import com.company.product.services.selfbackup.core.event.BackupSystemStoppedEvent;
import com.company.product.services.selfbackup.core.event.EventError137;
import com.company.product.services.selfbackup.core.operations.SelfBackupOperation;
import com.company.product.services.util.encryption.AesUtils;
import com.company.product.services.util.maintenance.core.operations.AbstractOperation;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.crypto.CipherOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class provides functionality to handle the execution and stopping of the self-backup process for the system.
 * It extends AbstractOperation and contains methods to manage the backup operations.
 */
@Component
public class RunBackupSystemOperation extends AbstractOperation {

    /**
     * Copies the prepared bundle to one repository; run calls it synchronously, once per usable
     * target.
     */
    @Autowired
    private BackupSystemToTargetOperation backupSystemToTargetOperation;
    /**
     * Resolves the request's password id to the credential whose password keys the encryption.
     */
    @Autowired
    private CredentialService credentialService;

    /**
     * Key that links run and stop: run registers its operation under it and stop looks the
     * operation up by it.
     */
    private static final String BACKUP_SYSTEM_VID = "self_backup_backup_system-1";

    /**
     * Returns STOPPED if the operation was stopped, and FAILED if an exception was thrown or no
     * target succeeded. Otherwise it returns SUCCEEDED, even when only some targets succeeded.
     */
    public STATE run(StartBackupSystemRequest request) {
        STATE state = STATE.FAILED;
        String failureReason = null;
        Operation operation = null;
        int selectedCount = 0;
        List<String> errorList = new ArrayList<>();
        String processUuid = UUID.randomUUID().toString();
        boolean silent = request.isSilent();
        Long protectionPasswordId = request.getPasswordId();
        File finalExportBundleFile = null;
        // Set only once this call has moved the shared state to RUNNING. The finally block cleans
        // up and resets the state only when it is true, so a call rejected by
        // ensureValidStateForCreate leaves the active backup's state untouched.
        boolean stateAcquired = false;
        try {
            ProgressListener progressListener = getProgressListener();
            operation = new SelfBackupOperation(Lang.get("selfbackup.operation.backup.name"), progressListener);
            // The check and the switch to RUNNING happen together under LOCK, so two concurrent
            // calls cannot both pass the check before either marks the state RUNNING.
            synchronized (LOCK) {
                ensureValidStateForCreate();
                selfBackupService.updateState(STATE.RUNNING, MODE.BACKUP, null, progressListener);
                stateAcquired = true;
            }
            operationService.registerUnique(BACKUP_SYSTEM_VID, operation);
            // A null target list is treated like an empty one.
            List<BackupRepository> selected = request.getTargets() == null
                    ? Collections.emptyList()
                    : request.getTargets();
            selectedCount = selected.size();
            // Entries that come back null from reattach are dropped, so brList can be shorter than
            // the selection; for example, 3 selected with 1 dropped adds an error carrying the
            // count 1.
            List<BackupRepository> brList = selectedCount == 0
                    ? new ArrayList<>()
                    : gr.reattach(selected)
                    .stream().filter(Objects::nonNull).collect(Collectors.toList());
            if (selectedCount > brList.size()) {
                errorList.add(Lang.get("selfbackup.target.removed", selectedCount - brList.size()));
            }
            alerter.eventInfo(SOURCE.SELF_BACKUP, new BackupSystemStartedEvent(brList, processUuid, request.getInitiator(), request.getInitiatorUser()).setTransient(silent));
            File exportBundleFile = runExportSystemAndGetExportBundleFile(progressListener, true);
            // Encryption is chosen only by whether a password id was supplied.
            boolean encrypted = protectionPasswordId != null;
            String salt = null;
            String iv = null;
            String hash = null;
            if (encrypted) { // encryption flow
                alerter.l7info("selfbackup.backup.system.encrypt.export.bundle", protectionPasswordId);
                File encryptedFile = createOutputFile();
                Credential credential = credentialService.get(protectionPasswordId);
                String password = credential.getPassword();
                // Salt and IV are Base64-encoded and passed with every target request alongside
                // the encrypted bundle.
                AesUtils.EncryptionParameters aesData = AesUtils.getCipherEncryptWithSalt(password);
                salt = Base64.encodeBase64String(aesData.getSalt());
                iv = Base64.encodeBase64String(aesData.getIv());
                // The hash is the password encrypted with the same cipher, prefixed with the salt.
                // For example, a 16-byte salt and 32 bytes of ciphertext give a 48-byte buffer and
                // 64 Base64 characters.
                byte[] hashBytes = aesData.getCipher().doFinal(password.getBytes(StandardCharsets.UTF_8));
                byte[] cipherTextWithIvSalt = ByteBuffer.allocate(
                                aesData.getSalt().length + hashBytes.length)
                        .put(aesData.getSalt())
                        .put(hashBytes)
                        .array();
                hash = java.util.Base64.getEncoder().encodeToString(cipherTextWithIvSalt);
                // The doFinal call above leaves the cipher ready for reuse, and closing the
                // CipherOutputStream writes the final cipher block, so the output must be closed
                // before the file is used.
                try (CipherOutputStream cipherOutputStream = new CipherOutputStream(Files.newOutputStream(encryptedFile.toPath()), aesData.getCipher())) {
                    try (BufferedInputStream bis = new BufferedInputStream(Files.newInputStream(exportBundleFile.toPath()))) {
                        int byteValue;
                        while ((byteValue = bis.read()) != -1) {
                            cipherOutputStream.write(byteValue);
                        }
                    }
                }
                // From here on, finalExportBundleFile points at the encrypted copy, and that is
                // the file the finally block deletes.
                finalExportBundleFile = encryptedFile;
            } else {
                finalExportBundleFile = exportBundleFile;
            }
            List<BackupRepository> successfulList = new ArrayList<>();
            // The stop flag is checked only before each target, so a stop takes effect between
            // transfers.
            for (BackupRepository br : brList) {
                if (operation.isStopped()) {
                    break;
                }
                // Targets that are not ready are skipped with an error. Offline targets raise an
                // alarm and are skipped unless their host was auto powered off, in which case the
                // transfer is still attempted.
                if (br.isNotReadyForUse()) {
                    errorList.add(Lang.get("selfbackup.target.not.ready", br.getName()));
                    continue;
                } else if (!br.isOnline() && !br.getTransporterHost().getStateInfo().getWasAutoPoweredOff()) {
                    AbstractEvent alarm = new EventError137(br);
                    alerter.alarmError(SOURCE.SELF_BACKUP, alarm.setTransient(silent));
                    errorList.add(Lang.get("selfbackup.activity.br.detached.error", br.getName()));
                    continue;
                }
                // A failure on one target is logged and recorded, and the loop moves on to the
                // next target.
                try {
                    BackupSystemTargetRequest targetRequest = new BackupSystemTargetRequest(br, finalExportBundleFile, progressListener);
                    targetRequest.setAsync(false).setSilent(silent).setInitiator(request.getInitiator());
                    targetRequest.setEncrypted(encrypted).setSalt(salt).setIv(iv).setHash(hash).setProtectionPasswordId(protectionPasswordId);
                    backupSystemToTargetOperation.run(targetRequest);
                    successfulList.add(br);
                } catch (Throwable t) {
                    alerter.error(t);
                    errorList.add(Lang.get("selfbackup.activity.other.error", br.getName(), Utils.getDescription(t)));
                }
            }
            if (operation.isStopped()) { // STOP usecase
                alerter.eventInfo(SOURCE.SELF_BACKUP, new BackupSystemStoppedEvent(processUuid, successfulList, operation.getDurationSeconds()).setTransient(silent));
            } else if (successfulList.size() < selectedCount) { // COMPLETED WITH ERRORS OR SPECIFIC ERRORS
                if (!successfulList.isEmpty()) {
                    alerter.eventInfo(SOURCE.SELF_BACKUP, new BackupSystemFinishedEvent(processUuid, successfulList, operation.getDurationSeconds()).setTransient(silent));
                }
                I18nKey failureReasonObj =
                        Lang.toKey("selfbackup.cannot.backup.system.to.all.selected.repositories", String.join(" ", errorList));

                int secondsSpent = operation == null ? 0 : operation.getDurationSeconds();
                alerter.alarmError(SOURCE.SELF_BACKUP,
                        new BackupSystemFailedAlarm(processUuid, failureReasonObj, secondsSpent).setTransient(silent));
                // Only a run in which no target succeeded sets failureReason, which makes the end
                // state FAILED.
                if (selectedCount > 0 && successfulList.isEmpty()) {
                    failureReason = Lang.get("selfbackup.cannot.backup.system.to.all.selected.repositories", String.join(" ", errorList));
                }
            } else { // COMPLETED OK
                alerter.eventInfo(SOURCE.SELF_BACKUP, new BackupSystemFinishedEvent(processUuid, successfulList, operation.getDurationSeconds()).setTransient(silent));
            }
        } catch (Exception ex) {
            alerter.error(ex);
            failureReason = Utils.getDescription(ex);
            int secondsSpent = operation == null ? 0 : operation.getDurationSeconds();
            alerter.alarmError(SOURCE.SELF_BACKUP,
                    new BackupSystemFailedAlarm(processUuid, failureReason, secondsSpent).setTransient(silent));
        } finally {
            if (stateAcquired) {
                operationService.unregister(operation);
                try {
                    maintenanceService.dismissExport();
                } catch (Throwable t) {
                    alerter.error(t);
                }
                if (finalExportBundleFile != null && finalExportBundleFile.exists()) {
                    FileUtils.deleteQuietly(finalExportBundleFile);
                }
                // The end state is derived from failureReason and the stop flag, after all cleanup
                // has run.
                if (failureReason != null || operation == null) {
                    state = STATE.FAILED;
                } else {
                    state = operation.isStopped() ? STATE.STOPPED : STATE.SUCCEEDED;
                }
                // The progress listener is cleared because the operation is over.
                selfBackupService.updateState(state, MODE.BACKUP, failureReason, null);
            }
        }
        return state;
    }

    /**
     * Has an effect only while run's operation is registered; with nothing registered it returns
     * without doing anything.
     */
    public void stop(StopBackupSystemRequest request) throws SelfBackupServiceException {
        doStopBackupSystem(request);
    }

    /**
     * If secondsToWait is zero or less, the stop is signalled once and the method returns without
     * waiting. Otherwise the stop is re-signalled every 1.5 seconds until the state leaves RUNNING
     * or the deadline passes; 10 seconds allows about seven signals. Any Throwable, including this
     * method's own exceptions, is logged and rethrown wrapped.
     */
    private void doStopBackupSystem(StopBackupSystemRequest request) throws SelfBackupServiceException {
        try {
            var operation = operationService.getUnique(BACKUP_SYSTEM_VID);
            if (operation != null) {
                alerter.l7info("selfbackup.stop.backup.system.start");
                // Only a SelfBackupOperation is stopped through its progress listener; any other
                // registered operation is reported as impossible to stop.
                if (operation instanceof SelfBackupOperation) {
                    DateTime startTime = DatetimeUtils.getCurrentDatetime();
                    DateTime endTime = (request.getSecondsToWait() > 0)
                            ? startTime.plusSeconds(request.getSecondsToWait()) : null;
                    while (((endTime == null) || endTime.isAfterNow()) && isRunning()) {
                        operation.getProgressListener().stop();
                        if (endTime == null) {
                            break;
                        }
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            throw new SelfBackupServiceException(e);
                        }
                    }
                    // Still running after the deadline is reported as a timeout. The immediate
                    // mode, where endTime is null, never times out.
                    if (endTime != null && isRunning()) {
                        throw new SelfBackupServiceException(Lang.getEnglish("selfbackup.stop.backup.system.timeout"));
                    }
                    alerter.l7info("selfbackup.stop.backup.system.succeeded");
                } else {
                    throw new SelfBackupServiceException(Lang.getEnglish("selfbackup.stop.backup.system.impossible"));
                }
            }
        } catch (Throwable t) {
            alerter.l7error("selfbackup.stop.backup.system.failed", Utils.getDescription(t));
            throw new SelfBackupServiceException(t);
        }
    }


    /**
     * Reads a copy of the shared state, so the running check reflects the state as run last wrote
     * it.
     */
    private boolean isRunning() {
        var state = selfBackupService.getStateCopy();
        return MODE.BACKUP.equals(state.getMode()) && STATE.RUNNING.equals(state.getState());
    }
}
