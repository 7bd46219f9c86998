/*
 * Remote API for importing an existing backup repository through a session: a begin call turns the
 * repository DTO into an open request and starts a session, whose UUID then keys the state,
 * complete and cancel calls. Each method requires PERMISSION_MANAGE_REPOSITORIES, validates its
 * arguments, and wraps every Throwable, validation failures included, in
 * BackupImportManagementException so remote callers see one exception type. Polling goes through
 * getStateAndProlong and copies the session context's fields under that context's lock.
 */
package com.company.product.services.backup.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.backup.BackupImportManagement;
import com.company.product.api.services.backup.BackupImportManagementException;
import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.backup.dto.ImportRepositorySessionDto;
import com.company.product.api.services.backup.dto.ImportRepositorySessionStateDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.backup.core.RepositoryImportSessionService;
import com.company.product.services.backup.core.model.RepositoryImportSessionContext;
import com.company.product.utils.ValidationUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Facade for repository import sessions.
 */
@Service
@RemotingApiAction(value = BackupImportManagement.class)
public class BackupImportFacade implements BackupImportManagement {

    /**
     * Converts the incoming repository DTO into the open request that starts a session.
     */
    @Autowired
    private OpenRepositoryRequestFactory openRequestFactory;

    @Autowired
    private RepositoryImportSessionService importSessionService;

    /**
     * Supplies the logged-in user's name for a lock takeover.
     */
    @Autowired
    private AuthenticationService authenticationService;

    @RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    public ImportRepositorySessionDto beginImport(BackupRepositoryDto instance) throws BackupImportManagementException {
        // Validation runs before the try because assertNotNullDto already wraps its failure;
        // inside the try it would be wrapped a second time.
        assertNotNullDto(instance);

        try {
            // The returned DTO carries only the session UUID and repository id; state and progress
            // are read later through getImportState.
            return toSessionDto(
                importSessionService.begin(openRequestFactory.toOpenRequest(instance)));

        } catch (Throwable t) {
            throw new BackupImportManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    public ImportRepositorySessionDto beginImportWithLockTakeover(BackupRepositoryDto instance,
                                                                  String failedSessionUuid)
                    throws BackupImportManagementException {

        assertNotNullDto(instance);
        assertNotEmptySessionUuid(failedSessionUuid);

        try {
            // The caller's name goes to the service together with the UUID of the earlier session
            // named as failed.
            String userName = authenticationService.getLoggedUser().getName();

            return toSessionDto(
                importSessionService.beginWithLockTakeover(
                    openRequestFactory.toOpenRequest(instance),
                    failedSessionUuid, userName));

        } catch (Throwable t) {
            throw new BackupImportManagementException(t);
        }
    }

    /**
     * Copies the two identifying fields a client needs to poll or finish the session.
     */
    private static ImportRepositorySessionDto toSessionDto(RepositoryImportSessionContext context) {
        return new ImportRepositorySessionDto()
            .setSessionUuid(context.getSessionUuid())
            .setRepositoryId(context.getRepositoryId());
    }

    @RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    public ImportRepositorySessionStateDto getImportState(String sessionUuid) throws BackupImportManagementException {

        assertNotEmptySessionUuid(sessionUuid);

        try {
            RepositoryImportSessionContext context = importSessionService.getStateAndProlong(sessionUuid);

            // When the service finds no context for the UUID, the caller receives null rather than
            // an exception.
            if (context == null) {
                return null;
            }

            ImportRepositorySessionStateDto dto = new ImportRepositorySessionStateDto();

            // Fields are read under the context's lock so the snapshot is consistent with any
            // other code holding the same lock.
            synchronized (context.getLOCK()) {
                dto
                    .setState(context.getState())
                    .setRepositoryId(context.getRepositoryId())
                    .setExpiredSavepointCount(context.getExpiredSavepointCount())
                    .setErrorMessage(context.getErrorMessage())
                    .setAlertTitle(context.getAlertTitle())
                    .setAlertDescription(context.getAlertDescription())

                    .setLockTakeoverOffered(context.isLockTakeoverOffered())
                    .setLockHolderText(context.getLockHolderText())
                    .setChosenAction(context.getChosenAction());
            }

            // Refresh progress is fetched from the service by repository id, outside the lock, and
            // only in the REFRESHING state.
            if (ApiConstants.REPOSITORY_IMPORT_STATE.REFRESHING == dto.getState()) {
                dto.setProgress(importSessionService.getRefreshProgress(context.getRepositoryId()));
            }

            // The state comes from the snapshot, so these counts are read under a second lock
            // acquisition and may be newer than the rest of the snapshot.
            if (ApiConstants.REPOSITORY_IMPORT_STATE.APPLYING == dto.getState()) {
                synchronized (context.getLOCK()) {
                    dto
                        .setAppliedSavepointCount(context.getAppliedSavepointCount())
                        .setTargetSavepointCount(context.getTargetSavepointCount());
                }
            }

            return dto;

        } catch (Throwable t) {
            throw new BackupImportManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    public void completeImport(String sessionUuid, ApiConstants.IMPORT_EXPIRED_RECOVERY_POINT_ACTION action)
                    throws BackupImportManagementException {

        assertNotEmptySessionUuid(sessionUuid);

        try {
            // The action check sits inside the try, so a missing action is reported wrapped just
            // like a service failure.
            ValidationUtils.assertNotNull(action, "common.error.empty.value", new Object[] { "action" });
            importSessionService.complete(sessionUuid, action);

        } catch (Throwable t) {
            throw new BackupImportManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    public void cancelImport(String sessionUuid) throws BackupImportManagementException {

        assertNotEmptySessionUuid(sessionUuid);

        try {
            importSessionService.cancel(sessionUuid);

        } catch (Throwable t) {
            throw new BackupImportManagementException(t);
        }
    }

    /**
     * Turns any failure of the null check into the facade's checked exception, so callers of the
     * public methods only see that type.
     */
    private static void assertNotNullDto(BackupRepositoryDto instance)
                    throws BackupImportManagementException {

        try {
            ValidationUtils.assertNotNull(instance, "common.error.empty.value", new Object[] { "instance" });

        } catch (Throwable t) {
            throw new BackupImportManagementException(t);
        }
    }

    /**
     * Rejects a missing or empty session UUID the same way, before any service call is made.
     */
    private static void assertNotEmptySessionUuid(String sessionUuid)
                    throws BackupImportManagementException {

        try {
            ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", new Object[] { "sessionUuid" });

        } catch (Throwable t) {
            throw new BackupImportManagementException(t);
        }
    }
}
