package com.company.product.services.backup.object.operation;

import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.dto.Pair;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.object.model.BackupObjectStats;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.call.CheckEncryptionStateResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegration;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.core.CustomOptions;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class CreateOrUpdateSavepointOperation {

    @Autowired
    protected GenericResolver gr;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;
    @Autowired
    @Qualifier("AlerterBackupLifecycle")
    private Alerter alerterBackupLifecycle;
    @Autowired
    private SavepointEncryptionOptionsService savepointEncryptionOptionsService;

    /**
     * REQUIRES_NEW runs this in its own transaction, apart from the caller's. rollbackFor
     * Throwable means any failure undoes everything done here without rolling back the caller.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public Savepoint addOrUpdateSavepoint(
            BackupObject backupObject,
            AbstractPluginSavepoint pluginSavepoint,
            BackupRepository br
    ) throws BackupObjectServiceException {
        try {
            backupObject = gr.reattach(backupObject);

            Savepoint sp = create(backupObject, pluginSavepoint);
            // sp is reassigned below when a matching savepoint already exists, so the lambda needs
            // this effectively final copy.
            Savepoint finalSp = sp;

            boolean isSelfBackup = BackupObject.SOURCE_TYPE.SELF_BACKUP == backupObject.getSourceType();

            // An id of repository which should the actual repository be invoked for - if a fed repo member (else null)
            final Long expectedActualRepositoryId = br.isFederatedRepositoryMember() ? br.getId() : null;

            // Test if there exists an existing savepoint matching the discovered one (mind mirrored fed repos sharing
            // the same boUuid without any actual repo assignment)
            Savepoint existingSp = backupObject
                    .getSavepoints()
                    .stream()
                    .filter(s -> isSameSavepoint(s, finalSp, expectedActualRepositoryId))
                    .findAny()
                    .orElse(null);

            if (existingSp == null) {
                // If there is no such savepoint, let's just add the newly discovered one
                BackupObjectStats backupObjectStats = backupObject.getStats();

                // A missing consumed value counts as 0 on either side. For example, stats 100 and
                // savepoint null gives 100. Usage grows only when a new savepoint is added, so a
                // match found by another thread is not counted twice.
                long newConsumed = backupObjectStats.getConsumed() != null ? backupObjectStats.getConsumed() : 0L;
                newConsumed += sp.getConsumed() != null ? sp.getConsumed() : 0L;

                backupObject.getSavepoints().add(sp);

                backupObjectStats.setConsumed(newConsumed);

                alerter.l7info(CustomOptions.prefixedBy(backupObject), "services.bo.create.sp.added", sp.getName(), sp.getUuid());
                alerterBackupLifecycle.l7info("services.bo.sp.lifecycle.discover", sp.getUuid(), backupObject.getUuid());

                // Self-backups and backup objects without an id get no encryption lookup. The
                // savepoint id is set before the lookup, which receives the savepoint.
                if (!isSelfBackup && backupObject.getId() != null) {
                    sp.setBackupObjectSavepointId(backupObject.getId());

                    CheckEncryptionStateResponse encryptionStateResponse =
                            savepointEncryptionOptionsService.getSavepointEncryptionState(sp);
                    Pair<RepositoryConstants.ENCRYPTION_STATE, RepositoryConstants.ENCRYPTION_PASSWORD_STATE> spEncryptionState =
                            encryptionStateResponse.getEncryptionState();

                    // No encryption state means no detail line. The savepoint is still added.
                    if (spEncryptionState != null) {
                        alerter.l7info("services.backup.bos.create.succeeded.with.encryption.detail", sp.getName(),
                                sp.getUuid(),spEncryptionState.getOne().name(),spEncryptionState.getTwo().name());
                    }
                }
            } else {
                // If the savepoint already exists, and it was added in the meantime, let the function return the
                // savepoint which was already registered in the backup object
                alerter.l7info(CustomOptions.prefixedBy(backupObject), "services.bo.create.sp.added.other.thread",
                        sp.getName(), sp.getUuid());

                // The caller gets the already registered instance. The repository binding and name
                // update below then apply to it, not to the discarded new one.
                sp = existingSp;
            }

            // fetch all related backup objects and store them for later, so the backup object knows
            // which other backup objects were backed up with this one
            if (!backupObject.isChild() && !isSelfBackup) {
                SavepointProcessingIntegration
                        savepointProcessingIntegration =
                        integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(backupObject.getHvType());
                List<String> savepointChildBackupObjectUuids = savepointProcessingIntegration
                        .getChildBackupObjectUuidsFromPluginSavepoint(pluginSavepoint);


                // This takes the union of child UUIDs reported by the plugin and those already
                // stored, with duplicates dropped. For example, [a,b] plus [b,c] gives {a,b,c} in
                // no fixed order. Children are only ever added here, never removed.
                Set<String> childBackupObjectUuids = new HashSet<>();
                if(savepointChildBackupObjectUuids != null){
                    childBackupObjectUuids.addAll(savepointChildBackupObjectUuids);
                }
                if(!backupObject.getChildBackupObjectUuidList().isEmpty()) {
                    childBackupObjectUuids.addAll(backupObject.getChildBackupObjectUuidList());
                }
                backupObject.setChildBackupObjectUuids(new ArrayList<>(childBackupObjectUuids));

            }

            // Bind the repository to the savepoint
            if (br.isFederatedRepositoryMember()) {
                // This also overwrites the binding of an existing savepoint with this member
                // repository.
                sp.setActualRepositoryId(br.getId());
                sp.setFederatedRepositoryId(br.getFederatedRepositoryId());

                // Add the repository as a member of the Backup Object if not already done
                if (backupObject.getFederatedRepositoryMembers().stream().noneMatch(frm -> frm.getId().equals(br.getId()))) {
                    backupObject.getFederatedRepositoryMembers().add(br);
                }
            }



            // Update the name
            backupObject.setName(sp.getName());

            // Save and push back
            gr.save(backupObject);
            return sp;
        } catch (Throwable t) {
            // Every failure, including runtime errors and FeatureNotSupportedException from
            // create, is wrapped. Because of rollbackFor Throwable, the transaction is rolled
            // back.
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Is the same savepoint of the same repository (or mirrored without an assigned actual repository)?
     *
     * @param existing                   An existing savepoint (of the first repository)
     * @param candidate                  An candidate savepoint (of the second repository)
     * @param expectedActualRepositoryId An id of repository which should the actual repository be invoked for -
     *                                   if a fed repo member (else null)
     * @return Is the same savepoint?
     */
    static boolean isSameSavepoint(Savepoint existing, Savepoint candidate, Long expectedActualRepositoryId) {
        // Different actual repository cannot be the same savepoint
        if (!Objects.equals(existing.getActualRepositoryId(), expectedActualRepositoryId)) {
            return false;
        }

        // Compare UUIDs of both savepoints
        if (existing.getUuid() != null && candidate.getUuid() != null) {
            return existing.getUuid().equals(candidate.getUuid());
        }

        // If UUIDs are not available, use the created timestamp instead
        final DateTime existingCreated = existing.getCreated();
        final DateTime candidateCreated = candidate.getCreated();

        return existingCreated != null && candidateCreated != null ?
                existingCreated.isEqual(candidateCreated) : existingCreated == candidateCreated;
    }

    public Savepoint create(BackupObject bo, AbstractPluginSavepoint psp) throws BackupServiceException {
        Savepoint savepoint = null;
        switch (bo.getSourceType()) {
            case SELF_BACKUP:
                // Self-backup savepoints are built directly. Metadata bytes are decoded as UTF-8
                // and null metadata stays null. Check and removal states start neutral, with no
                // check time.
                Savepoint sp = new Savepoint()
                        .setUuid(psp.getUuid()).setName(psp.getName())
                        .setType(DtoHelperService.convertTo(Savepoint.TYPE.class, psp.getType()))
                        .setCheckState(Savepoint.CHECK_STATE.NEUTRAL)
                        .setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL)
                        .setChecked(null)
                        .setCreated(psp.getCreated())
                        .setMetadata(psp.getSourceItemMetadata() == null ? null : new String(
                                psp.getSourceItemMetadata(),
                                StandardCharsets.UTF_8
                        ));
                savepoint = sp;
                break;
            case OUTLOOK:
            case OUTLOOK_USER:
            case OUTLOOK_OTHER:
            case ONE_DRIVE:
            case O365_GROUP:
            case O365_TEAMS:
            case SHARE_POINT:
            case SHARE_POINT_GROUP:
            case SHARE_POINT_PERSONAL:
            case VCLOUD_VAPP:
            case VCLOUD_VM:
            case VM_BACKUP:
            case FILE_LEVEL:
                // All other supported source types are wrapped by the integration registered for
                // the backup object's hv type.
                final SavepointProcessingIntegration integration = integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class)
                        .get(bo.getHvType());
                savepoint = integration.wrapSavepoint(bo, psp);
                break;
            default:
                // Any source type not listed is rejected.
                throw new FeatureNotSupportedException("unsupported source type: " + bo.getSourceType());
        }
        return savepoint;
    }
}
