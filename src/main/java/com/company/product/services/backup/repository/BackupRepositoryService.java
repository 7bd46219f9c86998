package com.company.product.services.backup.repository;

import com.company.product.api.plugin.features.repository.call.RepositoryQueryResponse;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.hypervisors.quobject.discovery.core.model.QuObjectBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiBucket;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.event.EventDdApp001;
import com.company.product.services.backup.core.event.EventError370;
import com.company.product.services.backup.core.event.EventError83;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.exception.DuplicateRepositoryException;
import com.company.product.services.backup.core.operations.MaintenanceOperation;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.call.GetAvailableRepositoriesRequest;
import com.company.product.services.backup.repository.call.GetAvailableRepositoryCountRequest;
import com.company.product.services.backup.repository.call.GetRepositoryStatusStatisticResponse;
import com.company.product.services.backup.repository.call.GetStorageStatisticResponse;
import com.company.product.services.backup.repository.call.UpdateRepositoryAttributeRequest;
import com.company.product.services.backup.repository.call.UpdateRepositoryStateRequest;
import com.company.product.services.backup.repository.dao.BackupRepositoryDao;
import com.company.product.services.backup.repository.dto.RepositoryStatusDto;
import com.company.product.services.backup.repository.dto.StorageStatisticDto;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepository.TYPE;
import com.company.product.services.backup.repository.model.BackupRepositoryStats;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.backup.repository.model.StateInfo.STATUS;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.IteratorCallback;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.core.state.Stateful.STATE;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.StringUtils;

import jakarta.annotation.PostConstruct;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.hibernate.LockMode;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import static com.company.product.services.core.dao.FilterCriterion.create;
import static com.company.product.services.core.dao.Restriction.ignoreCaseEq;
import static com.company.product.services.core.dao.Restriction.withAlias;
import static com.company.product.services.util.logging.Options.prefixedBy;
import static com.company.product.utils.CollectionUtils.arl;
import static com.company.product.utils.CollectionUtils.isNullOrEmpty;

@Service
public class BackupRepositoryService {

    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter discoveryAlerter;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private FiJobRepairBaselineService fiJobRepairBaselineService;
    @Autowired
    private SessionFactory sessionFactory;
    @Autowired
    private BackupObjectService backupObjectService;
    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;
    @Autowired
    private BackupRepositoryTimeService backupRepositoryTimeService;
    @Autowired
    protected OperationService operationService;
    @Autowired
    private BackupService backupService;
    @Autowired
    private SavepointService savepointService;
    @Autowired
    private BackupRepositoryDao backupRepositoryDao;

    /**
     * Statuses counted as maintenance by the availability filters below. isRepoInMaintenanceState
     * checks the same four by name.
     */
    private final List<StateInfo.STATUS> maintenanceStatuses = arl(
            StateInfo.STATUS.SELF_HEALING,
            StateInfo.STATUS.SPACE_RECLAIM,
            StateInfo.STATUS.VERIFY_BACKUPS,
            StateInfo.STATUS.REPAIRING);

    @PostConstruct
    private void init() {
        // Registers this bean's listener methods with the discovery alerter once injection is
        // done.
        discoveryAlerter.addListenersForInstance(this);
    }

    public List<BackupRepository> getAssignedRepositories(TransporterHost transporterHost) throws RepositoryServiceException {
        try {
            // Matches on the desired transporter host only; any failure is wrapped.
            return gr.getMultipleByAttribute(BackupRepository.class, null, new Object[]{"transporterHostDesired", transporterHost});
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    public int getAssignedRepositoryCount(TransporterHost transporterHost) throws RepositoryServiceException {
        try {
            return gr.getInstanceCount(BackupRepository.class, null, new Object[]{"transporterHostDesired", transporterHost});
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    public BackupRepository getAssignedAmazonEbsRepository(TransporterHost transporterHost) throws RepositoryServiceException {
        try {
            // Expects at most one EBS repository per desired transporter host.
            return gr.getSingleByAttribute(BackupRepository.class, null, new Object[]{"transporterHostDesired", transporterHost, "type", BackupRepository.TYPE.AMAZON_EBS});
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    public List<BackupRepository> getRepositoriesReferencedBy(TransporterHost transporterHost) throws RepositoryServiceException {
        try {
            // Returns repositories whose current or desired transporter host is the given one.
            List<FilterCriterion> cris = new ArrayList<FilterCriterion>();
            FilterCriterion transporterCriterion = new FilterCriterion().setType(FilterCriterion.TYPE.OR);
            transporterCriterion.setCriteria(arl(create("transporterHost", FilterCriterion.TYPE.EQ, transporterHost),
                    create("transporterHostDesired", FilterCriterion.TYPE.EQ, transporterHost)));
            cris.add(transporterCriterion);

            // Member of FI Repositories are exclude in this case.
            FilterCriterion criterion = new FilterCriterion().setType(FilterCriterion.TYPE.OR);
            // FI parents carry their own id in federatedRepositoryId. The FI_JOB_FEDERATED branch
            // keeps them, while plain federated members are dropped.
            criterion.setCriteria(arl(create("federatedRepositoryId", FilterCriterion.TYPE.NULL),
                    create("repositoryType", FilterCriterion.TYPE.EQ, BackupRepository.REPOSITORY_TYPE.FI_JOB_FEDERATED)));
            cris.add(criterion);

            return gr.getList(BackupRepository.class, Filter.create(cris)).getList();
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    /**
     * This method is designed to refresh the credential of BackupRepository when
     * the credential of a given AWS discovery has been changed.
     * In such cases, we should find all BackupRepositories associated with given discovery and refresh their credential.
     * <p/>
     *
     */
    @Transactional(rollbackFor = {Throwable.class})
    public List<BackupRepository> refreshAwsBackupRepositoryCredential(final Long awsDiscoveryIdParam, final String accessKeyParam,
                                                                       final String secretKeyParam) {
        // Loads every S3-compatible repository and narrows the list by discovery in memory.
        List<BackupRepository> awsBackupRepositories = gr.getMultipleByAttribute(BackupRepository.class, Restriction.useDisjunction(),
                new Object[]{
                        "type", BackupRepository.TYPE.getS3Compatible()
                });
        List<BackupRepository> processingBackupRepository = filterAwsBackupRepositoryByDiscoveryId(awsDiscoveryIdParam, awsBackupRepositories);
        List<BackupRepository> refreshedBackupRepositories = new ArrayList<BackupRepository>();
        for (BackupRepository backupRepository : processingBackupRepository) {
            alerter.l7info(Options.prefixedBy(backupRepository), "services.br.credential.checking.condition.before.change");
            // Comparison is against the desired values. A repository already holding the new key
            // pair is skipped and not returned.
            boolean isUserNameOutOfDate = !backupRepository.getUsernameDesired().equals(accessKeyParam);
            boolean isPasswordOutOfDate = !backupRepository.getPasswordDesired().equals(secretKeyParam);

            if (isUserNameOutOfDate || isPasswordOutOfDate) {
                alerter.l7info(Options.prefixedBy(backupRepository), "services.br.credential.change");

                // Order matters: the previous desired credential becomes the current one before
                // the new key pair overwrites the desired fields. CHANGE_PENDING marks the edit
                // for processing. The method rolls back on any Throwable, so a failure undoes
                // every repository changed so far.
                backupRepository.setUsername(backupRepository.getUsernameDesired());
                backupRepository.setUsernameDesired(accessKeyParam);

                backupRepository.setPassword(backupRepository.getPasswordDesired());
                backupRepository.setPasswordDesired(secretKeyParam);
                backupRepository.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
                gr.saveAndFlush(backupRepository);

                refreshedBackupRepositories.add(backupRepository);
            }
        }
        return refreshedBackupRepositories;
    }

    /**
     * The {@code awsBackupRepositories} is list of all {@link BackupRepository} based on AWS instance.
     * This method is intended to filter the list base on Region based on DiscoveryId.
     *
     * @param awsDiscoveryIdParam
     * @param awsBackupRepositories
     */
    private List<BackupRepository> filterAwsBackupRepositoryByDiscoveryId(final Long awsDiscoveryIdParam, final List<BackupRepository> awsBackupRepositories) {
        List<BackupRepository> result = new ArrayList<BackupRepository>();
        for (BackupRepository backupRepository : awsBackupRepositories) {
            // Repositories without a bucket belong to other S3-compatible vendors and are skipped.
            // A bucket needs a region and a discovery item.
            // Objects.equals lets a null id match a null parameter.
            if (backupRepository.getBucket() == null) {
                continue;
            }
            Long repositoryId = backupRepository.getBucket().getRegion().getDiscoveryItem().getId();
            if (Objects.equals(repositoryId, awsDiscoveryIdParam)) {
                result.add(backupRepository);
            }
        }

        return result;
    }

    /**
     * REturn the list of all repositories that in creating state.
     *
     * @throws RepositoryServiceException
     */
    public List<BackupRepository> getCreatingRepositories() throws RepositoryServiceException {
        // Loads every repository and filters in memory.
        List<BackupRepository> result = new ArrayList<BackupRepository>();
        try {
            List<BackupRepository> brList = gr.getAll(BackupRepository.class);
            for (BackupRepository br : brList) {
                if (br.isNew())
                    result.add(br);
            }
            return result;
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    public List<BackupRepository> getAvailableRepositories(GetAvailableRepositoriesRequest request)
            throws RepositoryServiceException {
        try {
            // A null uuid marks a repository not yet created or reset to new or import, so such
            // repositories are never listed.
            Filter filter = Filter.create(create("uuid", FilterCriterion.TYPE.NOT_NULL));
            if (request.isSkipFederatedRepositoryMembers()) {
                // Member of FI Repositories are excluded
                FilterCriterion criterion = new FilterCriterion().setType(FilterCriterion.TYPE.OR);
                // Same rule as in getRepositoriesReferencedBy: plain members are dropped, and FI
                // parents, which reference themselves, are kept.
                criterion.setCriteria(arl(create("federatedRepositoryId", FilterCriterion.TYPE.NULL),
                        create("repositoryType", FilterCriterion.TYPE.EQ, BackupRepository.REPOSITORY_TYPE.FI_JOB_FEDERATED)));
                filter.add(criterion);
            }
            // SKIP_ASSIGNED keeps repositories not assigned from a master tenant, and
            // INCLUDE_ASSIGNED_ONLY keeps only assigned ones. Any other value adds no restriction.
            switch (request.getFencingFilter()) {
                case SKIP_ASSIGNED:
                    filter.add(create("masterTenantVid", FilterCriterion.TYPE.NULL));
                    break;
                case INCLUDE_ASSIGNED_ONLY:
                    filter.add(create("masterTenantVid", FilterCriterion.TYPE.NOT_NULL));
                    break;
            }
            final List<BackupRepository> repositories = gr.getList(BackupRepository.class, filter).getList();
            // Readiness is checked in memory after the query.
            return repositories.stream().filter(br -> !br.isNotReadyForUse()).collect(Collectors.toList());
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    public int getAvailableRepositoryCount(GetAvailableRepositoryCountRequest request) throws RepositoryServiceException {
        try {
            Filter filter = Filter.create(create("uuid", FilterCriterion.TYPE.NOT_NULL));

            if (request.isSkipFederatedRepositoryMembers()) {
                // Only the null check is applied here. FI parents, whose federatedRepositoryId is
                // their own id, are not counted, and no readiness filter runs. This count can
                // therefore differ from the size of getAvailableRepositories.
                filter.add(create("federatedRepositoryId", FilterCriterion.TYPE.NULL));
            }

            if (request.getFencingFilter() == GetAvailableRepositoryCountRequest.FENCING_FILTER.SKIP_ASSIGNED) {
                filter.add(create("masterTenantVid", FilterCriterion.TYPE.NULL));
            }

            return gr.getInstanceCount(BackupRepository.class, filter);
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    public int getSaasRepositoryCount() throws RepositoryServiceException {
        try {
            Filter filter = Filter.create(create("uuid", FilterCriterion.TYPE.NOT_NULL));
            filter.add(FilterCriterion.create("dataStorageType", FilterCriterion.TYPE.EQ, BackupRepository.DATA_STORAGE_TYPE.SAAS_REPOSITORY));

            return gr.getInstanceCount(BackupRepository.class, filter);
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    public void getAvailableRepositories(IteratorCallback<BackupRepository> callback) throws RepositoryServiceException {
        try {
            // Unlike the list variant, no uuid or federated filter is applied; only readiness is
            // checked. Repositories arrive sorted by name, ignoring case.
            gr.iterateMultipleByAttribute(BackupRepository.class, br -> {
                if (!br.isNotReadyForUse())
                    callback.process(br);
            }, Restriction.NAME_ASC_CI);
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }


    /**
     * Return the list of all available repositories.
     * Federated Repository should be skipped.
     *
     * @throws RepositoryServiceException
     */
    public List<BackupRepository> getAvailableRepositoriesSkipFederated() throws RepositoryServiceException {
        return getAvailableRepositories(GetAvailableRepositoriesRequest.SKIP_FEDERATED);
    }


    /**
     * Updates the current progress for the repository in new transaction.
     *
     * @param br
     * @param progress
     * @throws RepositoryServiceException
     */
    public void setProgress(final BackupRepository br, final Integer progress) throws RepositoryServiceException {
        try {
            gr.writeInNew(() -> {
                final BackupRepository localRepository = gr.reattach(br);
                final StateInfo stateInfo = localRepository.getStateInfo();
                // Positive progress while the status is NONE is logged as an error but still
                // stored. A null progress is stored as null.
                if (progress != null && progress > 0 && stateInfo.getStatus() == StateInfo.STATUS.NONE) {
                    alerter.l7error(prefixedBy(br), "services.br.progress.change.fault", progress, stateInfo.getStatus());
                }
                stateInfo.setProgress(progress);
                gr.saveAndFlush(stateInfo);
            });
            alerter.l7info(prefixedBy(br), "services.br.progress.change", progress);
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    /**
     * Atomically updates the state of a backup repository.
     *
     * @param request The request containing modification information
     *                State info attributes masked with {@code null} are left untouched.
     * @throws RepositoryServiceException
     */
    public void updateRepositoryState(final UpdateRepositoryStateRequest request) throws RepositoryServiceException {
        try {
            // All changes are written in one new transaction on a reattached copy. The log line
            // below runs only after the block has returned without error.
            gr.writeInNew(() -> {
                final BackupRepository localRepository = gr.reattach(request.getBackupRepository());
                final StateInfo stateInfo = localRepository.getStateInfo();
                final Stateful.STATE state = request.getState();
                final boolean hasStateSet = state != null;
                // The detach reason is copied whenever attached is given, also on attach, so a
                // null reason clears the previous one. A successful attach also resets the retry
                // counter.
                if (request.getAttached() != null) {
                    stateInfo.setAttached(request.getAttached()).setDetachReason(request.getDetachReason());
                    if (request.getAttached()) {
                        stateInfo.resetAttachRetryCount();
                    }
                }
                if (request.getStatus() != null) {
                    stateInfo.setStatus(request.getStatus());
                }
                if (request.getInterruptSpaceReclaim() != null) {
                    stateInfo.setInterruptSpaceReclaim(request.getInterruptSpaceReclaim());
                }
                if (request.getSpaceReclaimInterrupted() != null) {
                    stateInfo.setSpaceReclaimInterrupted(request.getSpaceReclaimInterrupted());
                }
                if (request.getMaintenanceInterrupted() != null) {
                    stateInfo.setMaintenanceInterrupted(request.getMaintenanceInterrupted());
                }
                if (request.getOutOfSpace() != null) {
                    stateInfo.setOutOfSpace(request.getOutOfSpace());
                }
                if (request.getFederatedRepositoryState() != null) {
                    stateInfo.setFederatedRepositoryState(request.getFederatedRepositoryState());
                    stateInfo.setFederatedRepositoryStateReason(request.getFederatedRepositoryStateReason());
                }
                // State is applied after status. Unless keepStatusAndProgress is set, a status
                // given in the same request is overwritten with NONE and progress is reset to 0.
                if (hasStateSet) {
                    stateInfo.setState(state);
                    if (!request.isKeepStatusAndProgress()) {
                        stateInfo.setStatus(StateInfo.STATUS.NONE).setProgress(0);
                    }
                    // Only an OK state clears the alert, applies the pending edit changes and
                    // resets the change status. Any other state leaves them as they are.
                    if (state.isOk()) {
                        stateInfo.setAlert(null);
                        localRepository.applyEditChanges();
                        stateInfo.setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
                    }
                }
                gr.saveAndFlush(localRepository);
            });
            alerter.l7info(prefixedBy(request.getBackupRepository()), "services.br.attribute.change", String.valueOf(request));
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    public void updateMasterRepositoryState(final String masterTenantVid, final UpdateRepositoryStateRequest request) throws RepositoryServiceException {
        try {
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    final BackupRepository masterTenantBr = gr.get(BackupRepository.class,
                            InventoryTypeService.getIdFromVid(masterTenantVid));
                    // setBackupRepository replaces the repository on the caller's request, so
                    // afterwards the request points at the master repository.
                    updateRepositoryState(request.setBackupRepository(masterTenantBr));
                    if (request.getAttached() != null && request.getAttached()) {
                        // Target is online: clear alarm for Event.ERROR_83
                        alerter.clearAlarmsForItem(masterTenantBr, EventError83.class);
                    }
                    return null;
                }
            }.runAsMasterNoException();
        } catch (Throwable t) {
            // Any failure is logged and swallowed, so callers never see the declared exception
            // from this method.
            alerter.error(t);
        }
    }

    /**
     * Sets the out of space state and its relevant information.
     */
    public void setOutOfSpace(final BackupRepository br, final boolean outOfSpace) throws RepositoryServiceException {
        // Nothing to do if the state already matches. Otherwise the repository and its master repository are updated.
        BackupRepository current = gr.reattach(br);
        // br is reattached outside the try, so a failure there is not wrapped. Only S3-compatible
        // types track out-of-space. A null result or an unchanged flag writes and logs nothing.
        if (current == null || !BackupRepository.TYPE.isS3Compatible(current.getType()) ||
                current.isOutOfSpace() == outOfSpace) {
            return;
        }
        alerter.l7warn(prefixedBy(current), outOfSpace ? "services.br.out.of.space.set" : "services.br.out.of.space.cleared");
        updateRepositoryState(new UpdateRepositoryStateRequest(current).setOutOfSpace(outOfSpace));
        // The master copy of an allocated repository gets the same flag, set through the
        // master-tenant context.
        if (current.isAllocatedRepository()) {
            updateMasterRepositoryState(current.getMasterTenantVid(),
                    new UpdateRepositoryStateRequest(current).setOutOfSpace(outOfSpace));
        }
    }

    /**
     * Attaches the alert to the state information of br
     *
     * @param br
     * @param alert
     * @throws RepositoryServiceException
     */
    public void attachAlert(final BackupRepository br, final Alert alert) throws RepositoryServiceException {
        try {
            gr.writeInNew(() -> {
                final BackupRepository localRepository = gr.reattach(br);
                final StateInfo stateInfo = localRepository.getStateInfo();
                // An existing alert is updated in place rather than replaced. Fields other than
                // title, description, custom info and error code keep their values.
                if (stateInfo.getAlert() == null) {
                    stateInfo.setAlert(alert);
                } else {
                    stateInfo.getAlert()
                            .setTitle(alert.getTitle())
                            .setDescription(alert.getDescription())
                            .setCustomInfo(alert.getCustomInfo())
                            .setErrorCode(alert.getErrorCode());
                }
                gr.saveAndFlush(stateInfo);
            });
            alerter.l7info(prefixedBy(br), "services.br.alert.change", String.valueOf(alert));
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    /**
     * Restores the error code and custom info of the offer on the current alert of the repository.
     */
    public void restoreLockTakeoverOffer(final BackupRepository br, final Alert offer,
                                         final Long transporterId, final Alert expectedAlert)
            throws RepositoryServiceException {
        try {
            // A lambda cannot assign a local, so the written alert is carried out through this
            // reference. It stays null when the guard fails, and then nothing is logged.
            final AtomicReference<Alert> restored = new AtomicReference<>();
            gr.writeInNew(() -> {
                final BackupRepository localRepository = gr.reattach(br);
                final StateInfo stateInfo = localRepository.getStateInfo();
                final TransporterHost desired = localRepository.getTransporterHostDesired();
                // Only when the desired transporter is the given one and the current alert is the expected one.
                if (stateInfo.getAlert() != null
                        && desired != null
                        && Objects.equals(desired.getId(), transporterId)
                        && (expectedAlert == null || isSameAlert(stateInfo.getAlert(), expectedAlert))) {
                    // Only the error code and custom info come from offer; the title and
                    // description of the current alert stay. A null expectedAlert accepts any
                    // current alert, so the guard acts like a compare-and-set.
                    stateInfo.getAlert()
                            .setErrorCode(offer.getErrorCode())
                            .setCustomInfo(offer.getCustomInfo());
                    gr.saveAndFlush(stateInfo);
                    restored.set(stateInfo.getAlert());
                }
            });
            if (restored.get() != null) {
                alerter.l7info(prefixedBy(br), "services.br.alert.change", String.valueOf(restored.get()));
            }
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    private static boolean isSameAlert(Alert alert, Alert other) {
        return Objects.equals(alert.getErrorCode(), other.getErrorCode())
                && Objects.equals(alert.getTitle(), other.getTitle())
                && Objects.equals(alert.getDescription(), other.getDescription())
                && Objects.equals(alert.getCustomInfo(), other.getCustomInfo());
    }

    /**
     * Disables backup immutability (current and desired) on a repository whose storage
     * does not support it, and raises the {@link EventError370} alarm.
     *
     * @param br an up-to-date repository instance.
     * @throws RepositoryServiceException if the state can not be updated.
     */
    public void disableImmutabilityUnsupportedByStorage(final BackupRepository br)
            throws RepositoryServiceException {
        // A single-element array lets the lambda report back whether it wrote.
        final boolean[] disabled = {false};
        try {
            gr.writeInNew(() -> {
                final BackupRepository localRepository = gr.reattach(br);
                // Null counts as unsupported. When neither the current nor the desired flag is
                // TRUE, nothing is written and no alarm is raised.
                if (!Boolean.TRUE.equals(localRepository.getBackupImmutabilitySupport())
                        && !Boolean.TRUE.equals(localRepository.getBackupImmutabilitySupportDesired())) {
                    return;
                }
                localRepository.setBackupImmutabilitySupport(false);
                localRepository.setBackupImmutabilitySupportDesired(false);
                gr.saveAndFlush(localRepository);
                disabled[0] = true;
            });
        } catch (Exception e) {
            throw new RepositoryServiceException(e);
        }
        // The warning and alarm come only after the write has succeeded, outside its transaction.
        // A failure while alerting is logged and does not undo the change.
        if (!disabled[0]) {
            return;
        }
        try {
            alerter.l7warn(prefixedBy(br), "services.br.immutability.auto.disabled");
            alerter.alarmError(EventConstants.SOURCE.BACKUP, new EventError370(br));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Logs a warning and raises the {@link EventDdApp001} alarm for a repository whose
     * immutability check failed. Failures are logged and swallowed.
     *
     * @param br     an up-to-date repository instance.
     * @param reason the reason of the failure.
     */
    public void reportImmutabilityCheckFailed(final BackupRepository br, final String reason) {
        try {
            alerter.l7warn(prefixedBy(br), "services.br.immutability.check.failed", reason);
            alerter.alarmError(EventConstants.SOURCE.BACKUP, new EventDdApp001(br, reason));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Rollsback edit changes in a new transaction.
     *
     * @param br
     * @throws RepositoryServiceException
     */
    public void rollback(final BackupRepository br) throws RepositoryServiceException {
        try {
            gr.writeInNew(() -> {
                final BackupRepository localRepository = gr.reattach(br);
                localRepository.rollbackEditChanges();
                if (!localRepository.isCreatePending()) {
                    // don't touch new repositories
                    localRepository.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
                }
                gr.saveAndFlush(localRepository);
            });
            alerter.l7info(prefixedBy(br), "services.br.rollback");
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    /**
     * Updates an existing backup repository. The updated method will be done in new transaction.
     *
     * @param br
     * @param result
     * @throws RepositoryServiceException
     */
    @Transactional(readOnly = false, rollbackFor = {Throwable.class}, propagation = Propagation.REQUIRES_NEW)
    public BackupRepository update(BackupRepository br, RepositoryQueryResponse result) throws RepositoryServiceException {
        try {
            // Runs in its own transaction (REQUIRES_NEW) on a reattached copy; callers should
            // continue with the returned instance.
            br = gr.reattach(br);
            StateInfo stateInfo = br.getStateInfo();
            // The uuid from the query is taken only on first creation; later calls keep the stored
            // uuid.
            if (br.isNew()) {
                br.setUuid(result.getUuid());
            }
            if (br.isImportPending()) {
                // On import, data storage type, compression and deduplication are taken from the
                // query result.
                BackupRepository.DATA_STORAGE_TYPE dataStorageType = DtoHelperService.convertTo(BackupRepository.DATA_STORAGE_TYPE.class, result.getDataStorageType());
                boolean isIncrementalWithFullBackups = BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS.equals(dataStorageType);
                br.setDataStorageType(dataStorageType).setCompression(DtoHelperService.convertTo(Storage.COMPRESSION.class, result.getCompression())).setDeduplication(result.getDeduplication());
                if (isIncrementalWithFullBackups) {
                    // No consolidation schedule for incremental with full backups.
                    br.getMaintenanceInfo().setUseConsolidationSchedule(false).setUseConsolidationScheduleDesired(false);
                    gr.save(br.getMaintenanceInfo());
                }
            }
            if (br.isCreateOrImportPending()) {
                if (br.isSupportFiJobRepository() && br.getFederatedRepositoryId() == null) {
                    /*
                        All FI supported repository will be converted to federated
                        in create/import time.
                      */
                    br.setRepositoryType(BackupRepository.REPOSITORY_TYPE.FI_JOB_FEDERATED);
                    // Pointing federatedRepositoryId at its own id makes the repository its own
                    // federated parent. The queries that keep FI_JOB_FEDERATED next to a null
                    // federatedRepositoryId depend on this. The null check stops a repository that
                    // already belongs to a federation from being converted.
                    br.setFederatedRepositoryId(br.getId());
                }
            }

            stateInfo.setConsistent(result.isConsistent());
            stateInfo.setMaintenanceInterrupted(result.isMaintenanceInterrupted());

            gr.save(br);
            gr.save(stateInfo);
            return br;
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }


    /**
     * Updates statistics related properties of the repository. The updated method will be done in new transaction.
     *
     * @param br
     * @param result
     * @param count
     * @param importedS3StorageClass If the repository is created via import action with any of S3 repository types,
     *                               this parameter should not be null and its value will be stored
     * @throws RepositoryServiceException
     */
    @Transactional(readOnly = false, rollbackFor = {Throwable.class}, propagation = Propagation.REQUIRES_NEW)
    public BackupRepository updateStats(BackupRepository br, RepositoryQueryResponse result, long count,
                                       BackupRepository.S3_STORAGE_CLASS importedS3StorageClass) throws RepositoryServiceException {
        try {
            DateTime repositoryTime = null;
            // S3 and Azure object-lock types read the server time through the time service. Local
            // object lock uses the time reported in the result, where 0 or less means none was
            // reported. Otherwise the repository time stays null.
            if (TYPE.supportsS3ObjectLock(br.getType()) || TYPE.supportAzureBlobObjectLock(br.getType())) {
                repositoryTime = backupRepositoryTimeService.getRepositoryServerTime(br);
            } else if (TYPE.supportsLocalObjectLock(br) && result.getRepositoryTime() > 0) {
                repositoryTime = new DateTime(result.getRepositoryTime());
            }
            return updateStats(br, result, count, repositoryTime, importedS3StorageClass);
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    private BackupRepository updateStats(BackupRepository br, RepositoryQueryResponse result, long count, DateTime repositoryTime,
                                         BackupRepository.S3_STORAGE_CLASS importedS3StorageClass) throws RepositoryServiceException {
        try {
            br = gr.reattach(br);
            if (br.getStats() == null) {
                br.setStats(new BackupRepositoryStats());
            }

            // Local object lock counts only when a repository time is known.
            boolean isSupportedObjectLock = br.isS3CompatibleImmutableObjectLockSupported()
                    || br.isAzureBlobImmutableObjectLockSupported()
                    || repositoryTime != null && br.canSupportLocalImmutableObjectLock();
            // updatedRepositoryTime records the local clock at the moment repositoryTime was
            // taken. getRepositoryTime extrapolates from this pair, so both are set or cleared
            // together.
            br.getStats()
                    .setCompressionRatio(result.getCompressionRatio()).setDeduplicationRatio(result.getDeduplicationRatio())
                    .setCapacity(result.getTotalSize()).setFreeSpace(result.getFreeSize())
                    .setAllocated(result.getAllocatedSize()).setConsumed(result.getConsumedSize())
                    .setLogicalSize(result.getLogicalSize())
                    .setBackupCount(count)
                    .setObjectLockSupported(isSupportedObjectLock)
                    .setRepositoryTime(repositoryTime)
                    .setUpdatedRepositoryTime(repositoryTime != null ? DateTime.now() : null);

            br.getStateInfo().setConsistent(result.isConsistent());

            // An imported storage class overwrites both the current and the desired value and sets
            // the mismatch flag.
            if (importedS3StorageClass != null) {
                br.setS3StorageClass(importedS3StorageClass);
                br.setS3StorageClassDesired(importedS3StorageClass);
                br.getStateInfo().setImportStorageClassNotMatch(true);
            }

            if (!result.isMaintenanceInterrupted() && !result.isHasMetadataBackup()) {
                // Maintenance was not interrupted and there is no metadata backup:
                // reset the original value of corrupted savepoint count.
                br.getStats().setCorruptedSavepointCountBeforeSpaceReclaimRepair(null);
                // The FI repair baseline for this repository is discarded together with the
                // corrupted savepoint count.
                fiJobRepairBaselineService.discard(br.getId());
            }

            gr.save(br);
            gr.save(br.getStats());
            gr.save(br.getStateInfo());
            return br;
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = {Throwable.class}, propagation = Propagation.REQUIRES_NEW)
    public BackupRepository updateCorruptedSavepointCountBeforeSpaceReclaimRepair(BackupRepository br, Long count)
            throws RepositoryServiceException {
        try {
            br = gr.reattach(br);
            if (br.getStats() == null) {
                br.setStats(new BackupRepositoryStats());
            }
            // A null count clears the baseline. The FI repair baseline is discarded in both cases.
            br.getStats().setCorruptedSavepointCountBeforeSpaceReclaimRepair(count);
            fiJobRepairBaselineService.discard(br.getId());

            gr.save(br);
            gr.save(br.getStats());
            return br;
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }


    /**
     * gets backup repositories which are in intermediate status.
     *
     * @throws RepositoryServiceException
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public Collection<BackupRepository> getInIntermediateStatuses() throws RepositoryServiceException {
        try {
            // Joined through the stateInfo alias; matches any of the intermediate statuses.
            return gr.getMultipleByAttribute(BackupRepository.class,
                    withAlias("stateInfo"),
                    "stateInfo.status", StateInfo.STATUS.getIntermediateStates());
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }


    /**
     * Returns repositories that were detached due to ongoing maintenance operation.
     *
     * @throws RepositoryServiceException
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public Collection<BackupRepository> getDetachedByMaintenance() throws RepositoryServiceException {
        try {
            // Detached repositories whose detach reason is one of the maintenance reasons, joined
            // through the stateInfo alias.
            return gr.getMultipleByAttribute(BackupRepository.class,
                    withAlias("stateInfo"),
                    "stateInfo.isAttached", false,
                    "stateInfo.detachReason", StateInfo.DETACH_REASON.getMaintenanceReasons());
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    /**
     * Returns a list of all repositories by a list of bucket
     *
     * @param buckets
     * @throws RepositoryServiceException
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public List<BackupRepository> getByBuckets(List<Bucket> buckets) throws RepositoryServiceException {
        try {
            // Matching the current or the desired bucket also finds repositories in the middle of
            // a bucket change.
            return gr.getMultipleByAttribute(BackupRepository.class,
                    Restriction.useDisjunction(),
                    new Object[]{
                            "bucket", buckets,
                            "bucketDesired", buckets
                    });
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    /**
     * Returns a list of all repositories by a list of Wasabi bucket
     *
     * @param buckets
     * @throws RepositoryServiceException
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public List<BackupRepository> getByWasabiBuckets(List<WasabiBucket> buckets) throws RepositoryServiceException {
        try {
            return gr.getMultipleByAttribute(BackupRepository.class,
                    Restriction.useDisjunction(),
                    new Object[]{
                            "wasabiBucket", buckets,
                            "wasabiBucketDesired", buckets
                    });
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    /**
     * Returns a list of all repositories by a list of Backblaze bucket
     *
     * @param backblazeBuckets
     * @throws RepositoryServiceException
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public List<BackupRepository> getByBackblazeBuckets(List<BackblazeBucket> backblazeBuckets) throws RepositoryServiceException {
        try {
            return gr.getMultipleByAttribute(BackupRepository.class,
                    Restriction.useDisjunction(),
                    new Object[]{
                            "backblazeBucket", backblazeBuckets,
                            "backblazeBucketDesired", backblazeBuckets
                    });
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    /**
     * Returns a list of all repositories by a list of S3Compatible bucket
     *
     * @param s3CompatibleBuckets
     * @throws RepositoryServiceException
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public List<BackupRepository> getByS3CompatibleBuckets(List<S3CompatibleBucket> s3CompatibleBuckets) throws RepositoryServiceException {
        try {
            return gr.getMultipleByAttribute(BackupRepository.class,
                    Restriction.useDisjunction(),
                    new Object[]{
                            "s3CompatibleBucket", s3CompatibleBuckets,
                            "s3CompatibleBucketDesired", s3CompatibleBuckets
                    });
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    /**
     * Returns a list of all repositories by a list of QuObject bucket
     *
     * @param quObjectBuckets
     * @throws RepositoryServiceException
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public List<BackupRepository> getByQuObjectBuckets(List<QuObjectBucket> quObjectBuckets) throws RepositoryServiceException {
        try {
            return gr.getMultipleByAttribute(BackupRepository.class,
                    Restriction.useDisjunction(),
                    new Object[]{
                            "quObjectBucket", quObjectBuckets,
                            "quObjectBucketDesired", quObjectBuckets
                    });
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }


    /**
     * reset a BackupRepository to the state like it is created right now.
     * <p/>
     *
     * @param br
     * @throws RepositoryServiceException
     */
    @Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
    public BackupRepository resetBackupRepositoryToNew(BackupRepository br) throws RepositoryServiceException {
        try {
            br = gr.reattach(br);
            // Clearing the uuid removes the repository from the uuid-filtered lists and counts
            // until a create assigns a new one. It is also marked detached.
            br.setUuid(null);
            StateInfo stateInfo = br.getStateInfo()
                    .setChangeStatus(StateInfo.CHANGE_STATUS.RECREATE_PENDING)
                    .setAttached(false);

            gr.saveAndFlush(br);
            gr.saveAndFlush(stateInfo);
            return br;
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    public void setImportApprovalPending(Long repositoryId, boolean pending) throws RepositoryServiceException {
        setImportApprovalPending(Collections.singletonList(repositoryId), pending);
    }

    /**
     * Sets the state of import approval pending to all given repositories.
     *
     * @param repositoryIds list of repositories which will set a new state of import approval pending.
     * @param pending
     * @throws RepositoryServiceException
     */
    public void setImportApprovalPending(List<Long> repositoryIds, boolean pending) throws RepositoryServiceException {
        setImportApprovalPending(repositoryIds, pending, null);
    }

    /**
     * Sets the state of import approval pending to all given repositories.
     *
     * @param repositoryIds   list of repositories which will set a new state of import approval pending.
     * @param pending
     * @param clearAlertRepository the repository whose {@code alert} info is cleared when it is approved
     * @throws RepositoryServiceException
     */
    public void setImportApprovalPending(List<Long> repositoryIds, boolean pending, final Long clearAlertRepository)
            throws RepositoryServiceException {
        // Null or empty input returns without opening a transaction.
        if (isNullOrEmpty(repositoryIds)) {
            return;
        }

        try {
            gr.writeInNew(() -> {
                for (Long repositoryId : repositoryIds) {
                    BackupRepository localRepository = gr.get(BackupRepository.class, repositoryId);
                    // Ids that no longer exist are skipped; the rest are written in the same
                    // transaction.
                    if (localRepository == null) {
                        continue;
                    }

                    localRepository.getStateInfo().setImportApprovalPending(pending);
                    if (!pending) {
                        // clear custom opportunistic retention
                        localRepository.getStateInfo().setImportKeepForeverCount(null);
                    }
                    if (!pending && Objects.equals(repositoryId, clearAlertRepository)) {
                        // clear the alert once the import is approved
                        localRepository.getStateInfo().setAlert(null);
                    }
                    gr.saveAndFlush(localRepository.getStateInfo());
                }
            });
            alerter.l7info("services.backup.repo.import.approval.flag", String.valueOf(repositoryIds), pending);
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    /**
     * Sets the import keep-forever count of a repository that is pending import approval.
     *
     * @param repositoryId
     * @param count
     * @throws RepositoryServiceException
     */
    public void setImportKeepForeverCount(Long repositoryId, Integer count) throws RepositoryServiceException {
        try {
            gr.writeInNew(() -> {
                BackupRepository localRepository = gr.get(BackupRepository.class, repositoryId);
                // Silently ignored for unknown repositories and for ones no longer pending
                // approval.
                if (localRepository == null || !localRepository.isImportApprovalPending()) {
                    return;
                }
                localRepository.getStateInfo().setImportKeepForeverCount(count);
                gr.saveAndFlush(localRepository.getStateInfo());
            });
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    /**
     * Return list of all {@link BackupRepository} that have import approval state is pending.
     *
     * @throws RepositoryServiceException
     */
    public List<BackupRepository> getImportApprovalPending() throws RepositoryServiceException {
        try {
            List<BackupRepository> result = new ArrayList<BackupRepository>();
            List<BackupRepository> brList = gr.getAll(BackupRepository.class);
            for (BackupRepository br : brList) {
                if (br.isImportApprovalPending())
                    result.add(br);
            }
            return result;
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    /**
     * Return the IDs and names of all import approval pending {@link BackupRepository}.
     *
     * @return a map of repository id to repository name.
     * @throws RepositoryServiceException
     */
    @Transactional(readOnly = true)
    public Map<Long, String> getImportApprovalPendingIdsAndNames() throws RepositoryServiceException {
        try {
            Map<Long, String> result = new HashMap<>();
            List<Object[]> rows = backupRepositoryDao.getImportApprovalPendingIdsAndNames();
            for (Object[] row : rows) {
                // Rows are [id, name]. A repeated id keeps the last name, and the map has no
                // order.
                result.put((Long) row[0], (String) row[1]);
            }
            return result;
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    /**
     * reset a BackupRepository to import pending state.
     * <p/>
     *
     * @param br
     * @throws RepositoryServiceException
     */
    @Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
    public BackupRepository resetBackupRepositoryToImport(BackupRepository br) throws RepositoryServiceException {
        try {
            br = gr.reattach(br);
            // Same as resetBackupRepositoryToNew, with IMPORT_PENDING as the change status.
            br.setUuid(null);
            StateInfo stateInfo = br.getStateInfo()
                    .setChangeStatus(StateInfo.CHANGE_STATUS.IMPORT_PENDING)
                    .setAttached(false);
            gr.saveAndFlush(br);
            gr.saveAndFlush(stateInfo);
            return br;
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }


    /**
     * Remove the BackupRepository.
     * There is no checking if the BackupRepository removal will cause integrity violation.
     * <p/>
     *
     * @param br
     * @throws RepositoryServiceException
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void remove(final BackupRepository br) throws RepositoryServiceException {
        try {
            // The removal is flushed at once within this transaction; any Throwable rolls it back.
            gr.removeAndFlushWithoutH2UndoLog(br);
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    /**
     * resets the desired repository size to persisted size and creates an info log message.
     *
     * @param br
     * @throws RepositoryServiceException
     */
    public void revertDesiredSize(final BackupRepository br) throws RepositoryServiceException {
        try {
            gr.writeInNew(() -> {
                final BackupRepository localRepository = gr.reattach(br);
                // The size comes from the caller's br, not from the reattached copy.
                localRepository.setStorageSizeDesired(br.getStorageSize());
                gr.saveAndFlush(localRepository);
            });
            alerter.l7info(prefixedBy(br), "services.br.storage.size.reverted");
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    /**
     * Updates the whole set of volume info properties of the BR in one run.
     *
     * @param br
     * @param storageSize
     * @param chunkSize
     * @param volumeType
     * @throws RepositoryServiceException
     */
    public void setVolumeInfo(final BackupRepository br, final Long storageSize, final Long chunkSize, final String volumeType)
            throws RepositoryServiceException {
        try {
            gr.writeInNew(() -> {
                final BackupRepository localRepository = gr.reattach(br);
                // The minimum size is twice the chunk size, capped at the storage size. Chunk 10
                // GiB with storage 100 GiB gives 20 GiB; with storage 15 GiB it gives 15 GiB. Both
                // arguments are unboxed here and must be non-null. Current and desired values are
                // set alike.
                Long minStorageSize = chunkSize * 2 > storageSize ? storageSize : chunkSize * 2;
                localRepository
                        .setStorageSizeDesired(storageSize)
                        .setStorageSize(storageSize)
                        .setMinStorageSize(minStorageSize)
                        .setMinStorageSizeDesired(minStorageSize)
                        .setChunkSize(chunkSize)
                        .setVolumeType(volumeType);
                gr.saveAndFlush(localRepository);
            });
            alerter.l7info(prefixedBy(br), "services.br.volume.info.change", storageSize, chunkSize, volumeType);
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    /**
     * Updates the storage size value of the BR.
     * Desired storage size is updated here as well.
     *
     * @param br
     * @param storageSize
     * @throws RepositoryServiceException
     */
    public void updateStorageSize(final BackupRepository br, final Long storageSize)
            throws RepositoryServiceException {
        try {
            gr.writeInNew(() -> {
                final BackupRepository localRepository = gr.reattach(br);
                // Current and desired are set together, so no pending size change is left.
                localRepository
                        .setStorageSizeDesired(storageSize)
                        .setStorageSize(storageSize);
                gr.saveAndFlush(localRepository);
            });
            alerter.l7info(prefixedBy(br), "services.br.storage.size.change", storageSize);
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    /**
     * Returns the onboard repository, if exist
     *
     * @return the BR. Null if the repository does not exist.
     * @throws RepositoryServiceException
     */
    public BackupRepository getOnboardRepository() throws RepositoryServiceException {
        try {
            return gr.getSingleByAttribute(BackupRepository.class, null, "type", BackupRepository.TYPE.LOCAL);
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    /**
     * Checks that the path used by the repository is not already in use.
     *
     * @throws DuplicateRepositoryException if a repository is in the same location as the one provided
     */
    public void checkBackupRepositoryPathInUse(BackupRepository br) throws DuplicateRepositoryException {
        List<BackupRepository> candidates = handleCheckPathInUsedLogic(br);

        for (BackupRepository candidate : candidates) {
            // br must already have an id; it is excluded from its own candidates. Only a candidate
            // that holds its location blocks. The first such candidate is thrown, carrying its
            // import approval state.
            if (!br.getId().equals(candidate.getId()) && candidate.holdsItsLocation()) {
                alerter.l7warn(Lang.get("services.br.path.already.exists", candidate.getName()));
                // While logging the error, we also tell the caller the existing repository
                throw new DuplicateRepositoryException(candidate)
                        .setExistingImportApprovalPending(candidate.isImportApprovalPending());
            }
        }
    }

    private List<BackupRepository> handleCheckPathInUsedLogic(BackupRepository br) {
        // Paths are matched case-insensitively against the desired path of every repository.
        List<BackupRepository> candidates = gr.getMultipleByAttribute(BackupRepository.class,
                ignoreCaseEq(),
                "pathDesired", br.getPathDesired());

        BackupRepository.TYPE typeDesired = br.getTypeDesired();
        if (TYPE.isCloudRepository(typeDesired)) {
            // Cloud repositories also need the same current type, and the candidate's current
            // username must equal br's desired username. The same path under another account is
            // not a duplicate.
            candidates = candidates.stream().filter(r -> r.getType().equals(typeDesired) &&
                            r.getUsername().equals(br.getUsernameDesired()))
                    .collect(Collectors.toList());
        } else if (TYPE.LOCAL.equals(typeDesired) || TYPE.SAAS.equals(typeDesired) || TYPE.AMAZON_EBS.equals(typeDesired)) {
            // We also need to check which host is registered with that path.
            candidates = candidates.stream().filter(r -> r.getTransporterHost().getHost().equals(br.getTransporterHostDesired().getHost())
                    && r.getTransporterHost().getPort().equals(br.getTransporterHostDesired().getPort())).collect(Collectors.toList());
        }

        // Types other than cloud, LOCAL, SAAS and AMAZON_EBS are matched by path alone.
        return candidates;
    }

    /**
     * Checks whether a Backup Repository path is used by other repository within the same tenant
     *
     * @param br
     * @throws RepositoryServiceException
     */
    public boolean isRepositoryPathUsedInCurrentTenant(BackupRepository br) throws RepositoryServiceException {
        try {
            List<BackupRepository> candidates = handleCheckPathInUsedLogic(br);
            if (!candidates.isEmpty()) {
                // Only created repositories (uuid set) that are not assigned from a master tenant
                // count. br itself is not excluded here.
                candidates = candidates.stream().filter(r -> r.getUuid() != null && r.getMasterTenantVid() == null)
                        .collect(Collectors.toList());
            }

            return !candidates.isEmpty();
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    /**
     * Updates the backup stats of br from the matching repository of its tenant.
     */
    public void updateBackupStats(BackupRepository br) {
        try {
            // The tenant's local repository is the one whose masterTenantVid equals this
            // repository's vid.
            String masterVid = InventoryTypeService.toVid(br);
            // Reattach the tenant so that its uuid can be read.
            final String tenantUuid = gr.reattach(br.getTenant()).getUuid();
            final String pathInMaster = br.getPath();
            // An empty path skips the tenant lookup entirely.
            if (!StringUtils.isEmpty(pathInMaster)) {
                BackupRepositoryStats localStats = new RunAsClosure() {
                    @Override
                    public <T> T execute() {
                        BackupRepository localRepo = gr.getSingleByAttribute(BackupRepository.class, null,
                                "masterTenantVid", masterVid);

                        if (localRepo == null) {
                            alerter.l7warn("services.br.local.br.not.existed", masterVid, tenantUuid);
                        } else if (pathInMaster.equals(localRepo.getPath())) {
                            return (T) (localRepo != null ?
                                    new BackupRepositoryStats()
                                            .setBackupCount(localRepo.getStats().getBackupCount())
                                            .setFreeSpace(localRepo.getStats().getFreeSpace())
                                            .setConsumed(localRepo.getStats().getConsumed())
                                            .setFederatedConsumed(localRepo.getStats().getFederatedConsumed())
                                            .setAllocated(localRepo.getStats().getAllocated())
                                            .setFederatedAllocated(localRepo.getStats().getFederatedAllocated())
                                            .setLogicalSize(localRepo.getStats().getRawLogicalSize())
                                            .setFederatedLogicalSize(localRepo.getStats().getFederatedLogicalSize())
                                            .setCompressionRatio(localRepo.getStats().getCompressionRatio())
                                            .setDeduplicationRatio(localRepo.getStats().getDeduplicationRatio())
                                            .setObjectLockSupported(localRepo.getStats().getObjectLockSupported())
                                            .setRepositoryTime(localRepo.getStats().getRepositoryTime())
                                            .setUpdatedRepositoryTime(localRepo.getStats().getUpdatedRepositoryTime())
                                    : null);
                        }

                        return null;
                    }
                }.runAsSystem(tenantUuid);

                // Only these fields go back to br. A missing or mismatched tenant repository
                // leaves br's stats untouched, and any error is logged, not thrown.
                if (localStats != null) {
                    br.getStats()
                            .setBackupCount(localStats.getBackupCount())
                            .setFreeSpace(localStats.getFreeSpace())
                            .setConsumed(localStats.getConsumed())
                            .setAllocated(localStats.getAllocated())
                            .setLogicalSize(localStats.getRawLogicalSize())
                            .setFederatedLogicalSize(localStats.getFederatedLogicalSize())
                            .setCompressionRatio(localStats.getCompressionRatio())
                            .setDeduplicationRatio(localStats.getDeduplicationRatio())
                            .setObjectLockSupported(localStats.getObjectLockSupported())
                            .setRepositoryTime(localStats.getRepositoryTime())
                            .setUpdatedRepositoryTime(localStats.getUpdatedRepositoryTime());
                    gr.save(br);
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Repository time is kept in 2 properties:
     * - updatedRepositoryTime: updated timestamp when getting repository time
     * - repositoryTime: repository time (normally UTC time, having already been processed)
     * The expression is: repositoryTime + now - updatedRepositoryTime
     * Falls back to the local time when the repository time is unknown.
     *
     * @param br the backup repository
     */
    public DateTime getRepositoryTime(BackupRepository br) {
        br = gr.reattach(br);
        BackupRepositoryStats stats = br.getStats();
        DateTime now = DateTime.now();
        if (stats != null && stats.getRepositoryTime() != null) {
            // Example: repositoryTime 12:00:00 was stored when the local clock read 11:58:00. At
            // local time 12:03:00 the difference is 5 minutes, giving 12:05:00.
            // updatedRepositoryTime must be set whenever repositoryTime is, as updateStats does.
            long diffTime = now.getMillis() - stats.getUpdatedRepositoryTime().getMillis();
            return br.getStats().getRepositoryTime().plus(diffTime);
        } else {
            return now;
        }
    }

    /**
     * Similar to {@link #getRepositoryTime(BackupRepository)} but returns {@code null} when the repository clock
     * is unknown (no server time reported yet) instead of falling back to the local system time.
     *
     * @param br the backup repository.
     * @return the corrected repository time, or {@code null} if the server time was never reported.
     */
    public DateTime getRepositoryClock(BackupRepository br) {
        BackupRepository repository = gr.reattach(br);
        BackupRepositoryStats stats = repository == null ? null : repository.getStats();
        // Same extrapolation as getRepositoryTime, but any missing piece gives null, including a
        // null repository after reattach.
        if (stats == null || stats.getRepositoryTime() == null || stats.getUpdatedRepositoryTime() == null) {
            return null;
        }
        return stats.getRepositoryTime()
                .plus(DateTime.now().getMillis() - stats.getUpdatedRepositoryTime().getMillis());
    }

    /**
     * Resolves the reference point used to evaluate savepoint expiration. Uses the repository time when the
     * repository supports immutable object lock, otherwise the supplied {@code fallback}.
     *
     * @param br       the backup repository that owns the savepoints being evaluated; may be null when unknown.
     * @param fallback the caller-supplied reference point used when the repository time is not used.
     * @return the repository time when the repository supports immutable object lock, otherwise {@code fallback}.
     */
    public DateTime getExpirationReference(BackupRepository br, DateTime fallback) {
        // Without immutable object lock support, or with a null br, the caller's fallback is used.
        DateTime repositoryTime = br != null && br.isImmutableObjectLockSupported() ? getRepositoryTime(br) : null;
        return resolveExpirationReference(repositoryTime, fallback);
    }

    /**
     * Pure resolution rule: prefer the repository (job) time, otherwise fall back to the supplied reference.
     *
     * @param repositoryTime the corrected repository clock, or {@code null} when unknown.
     * @param fallback       the caller-supplied reference point.
     * @return {@code repositoryTime} when known, otherwise {@code fallback}.
     */
    public static DateTime resolveExpirationReference(DateTime repositoryTime, DateTime fallback) {
        return repositoryTime != null ? repositoryTime : fallback;
    }

    /**
     * Determines if a {@link BackupRepository} has any savepoint that is immutable
     *
     * @param br the {@link BackupRepository} in question
     * @return true if the {@link BackupRepository} has any savepoint that is immutable, otherwise false
     */
    @Transactional(readOnly = true)
    public boolean hasImmutableSavepoint(BackupRepository br) {
        try {
            br = gr.reattach(br);
            if (br == null
                    || !br.isImmutableObjectLockSupported()) {
                return false;
            }

            // A savepoint is still immutable while its immutableExpired is at or after the
            // repository time.
            DateTime repositoryTime = getRepositoryTime(br);
            List<FilterCriterion> criteria;
            // A federated member's savepoints are found by actualRepositoryId; other repositories
            // are searched by the ids of their backup objects.
            if (br.isFederatedRepositoryMember()) {
                criteria = arl(
                        new FilterCriterion()
                                .setName("actualRepositoryId")
                                .setType(FilterCriterion.TYPE.EQ)
                                .setValue(br.getId()),
                        new FilterCriterion()
                                .setName("immutableExpired")
                                .setType(FilterCriterion.TYPE.GTE)
                                .setValue(repositoryTime));
            } else {
                final List<Long> backupObjectIdList = backupObjectService.getIdsByRepository(br);
                if (backupObjectIdList.isEmpty()) {
                    // For better performance, we check for empty list here so that we do not run the query below on DB at all.
                    return false;
                }
                criteria = arl(
                        new FilterCriterion()
                                .setName("backupObjectSavepointId")
                                .setType(FilterCriterion.TYPE.IN)
                                .setValues(new ArrayList<>(backupObjectIdList)),
                        new FilterCriterion()
                                .setName("immutableExpired")
                                .setType(FilterCriterion.TYPE.GTE)
                                .setValue(repositoryTime));
            }

            Filter filter = Filter.create().setCriteria(criteria);
            final int totalImmutableSp = gr.getInstanceCount(Savepoint.class, filter);
            return totalImmutableSp > 0;
        } catch (Throwable t) {
            // Any failure is logged and reported as false, so false does not prove that no
            // immutable savepoint exists.
            alerter.error(t);
            return false;
        }
    }

    /**
     * Return the list of all created (not new) and available {@link BackupRepository}.
     *
     * @throws RepositoryServiceException
     */
    public List<BackupRepository> getCreatedRepositories() throws RepositoryServiceException {
        try {
            return gr.getAll(BackupRepository.class).stream()
                    .filter(br -> (!br.isNew()) && (!br.isNotReadyForUse()))
                    .collect(Collectors.toList());
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    /**
     * Return the list of all available and attached {@link BackupRepository}.
     *
     * @throws RepositoryServiceException
     */
    public List<BackupRepository> getAvailableAttachedRepositories() throws RepositoryServiceException {
        try {
            // Filtered in memory over all repositories. Left out are new, not ready, inaccessible
            // and detached repositories, and those in a maintenance status. getAttached is unboxed
            // and must be non-null.
            return gr.getAll(BackupRepository.class).stream()
                    .filter(br -> (!br.isNew()) && (!br.isNotReadyForUse()) && br.isAccessible()
                            && br.getStateInfo().getAttached() && !maintenanceStatuses.contains(br.getStateInfo().getStatus()))
                    .collect(Collectors.toList());
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    /**
     * Return a list of backup repository IDs filtering by threat detection
     *
     * @return list of backup repository ids
     * @throws RepositoryServiceException
     */
    public List<Long> getBackupRepositoryIdsForThreat() throws RepositoryServiceException {
        try {
            List<BackupRepository> backupRepositories = backupRepositoryDao.getBackupRepositoriesForThreat();
            // Same filter as getAvailableAttachedRepositories, applied to the repositories the DAO
            // returns.
            return backupRepositories.stream()
                    .filter(br -> (!br.isNew()) && (!br.isNotReadyForUse()) && br.isAccessible()
                            && br.getStateInfo().getAttached() && !maintenanceStatuses.contains(br.getStateInfo().getStatus()))
                    .map(BackupRepository::getId).collect(Collectors.toList());
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    /**
     * Returns a total amount of storage values (free/used/capacity/...) for all backup
     * repository (except for repositories with states if it in maintenance process or it is inaccessible or new or detached).
     *
     * @throws RepositoryServiceException
     */
    @Transactional(readOnly = true)
    public GetStorageStatisticResponse getSumStorageValues() throws RepositoryServiceException {
        try {
            List<BackupRepository> repositoryList = getBackupRepositoryListForStorageStatistic();
            StorageStatisticDto dto = new StorageStatisticDto();
            repositoryList.forEach(br -> {
                // Sums use BigInteger, so totals across many repositories cannot overflow long.
                // Free space counts only repositories with a capacity, while capacity, consumed
                // and allocated count all of them.
                dto.setAllocated(dto.getAllocated().add(BigInteger.valueOf(br.getAllocated())));
                dto.setConsumed(dto.getConsumed().add(BigInteger.valueOf(br.getConsumed())));
                dto.setCapacity(dto.getCapacity().add(BigInteger.valueOf(br.getCapacity())));
                if (br.hasCapacity()) {
                    dto.setFreeSpace(dto.getFreeSpace().add(BigInteger.valueOf(br.getFreeSpace())));
                }
            });

            return new GetStorageStatisticResponse(dto);
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    public GetRepositoryStatusStatisticResponse getRepositoryStatus() throws RepositoryServiceException {
        try {
            final List<BackupRepository> list = getAvailableRepositoriesSkipFederated();
            RepositoryStatusDto dto = new RepositoryStatusDto();
            if (!isNullOrEmpty(list)) {
                // The threshold is an absolute number of bytes read from settings.
                Long minFreeSpaceByte = settingsService.getLongValue("system.repository.min.free.space.byte");
                for (BackupRepository repo : list) {
                    // Not attached.
                    if (!repo.getStateInfo().getAttached()) {
                        // Each repository lands in exactly one bucket, checked in this order:
                        // detached, inaccessible, low capacity, maintenance, good. The buckets add
                        // up to the list size returned.
                        dto.setDetachedCount(dto.getDetachedCount() + 1);
                    }
                    // Inaccessible repository.
                    else if (!repo.isAccessible()) {
                        dto.setInaccessibleCount(dto.getInaccessibleCount() + 1);
                    }
                    // Lower capacity repository.
                    else if (repo.isOutOfSpace() || repo.getStats().isFreeLowerAbs(minFreeSpaceByte)) {
                        dto.setLowerCapacityCount(dto.getLowerCapacityCount() + 1);
                    }
                    // Under maintenance state
                    else if (isRepoInMaintenanceState(repo)) {
                        dto.setMaintenanceCount(dto.getMaintenanceCount() + 1);
                    } else {
                        dto.setGoodCount(dto.getGoodCount() + 1);
                    }
                }
            }

            return new GetRepositoryStatusStatisticResponse(list.size(), dto);
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }


    /**
     * Gets all {@link BackupRepository} with a specific {@link AzureBlobContainer}
     *
     * @param azureBlobContainers the containers
     * @return the list of {@link BackupRepository}
     * @throws RepositoryServiceException
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public List<BackupRepository> getByBlobContainers(List<AzureBlobContainer> azureBlobContainers) throws RepositoryServiceException {
        try {
            // Matches the current or the desired container, as the bucket lookups do.
            return gr.getMultipleByAttribute(BackupRepository.class,
                    Restriction.useDisjunction(),
                    new Object[]{
                            "container", azureBlobContainers,
                            "containerDesired", azureBlobContainers
                    });
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    public List<BackupRepository> getBackupRepositoryListForStorageStatistic() {
        // Federated members are left out, since updateFederatedRepositoryStats already sums their
        // values into the parent. Maintenance here requires an active maintenance operation; see
        // isRepoInMaintenanceState.
        return gr.getAllSortedByName(BackupRepository.class).stream()
                .filter(rp -> rp.isAccessible() && rp.getStateInfo().getAttached() && !rp.isNew() &&
                        !isRepoInMaintenanceState(rp) && !rp.isFederatedRepositoryMember()).collect(Collectors.toList());
    }

    public BackupRepository getBackupRepositoryBySavepoint(Long spId) throws RepositoryServiceException {
        try {
            final Savepoint sp = savepointService.getById(spId);
            final Long boId = sp.getBackupObjectSavepointId();
            final BackupObject backupObject = backupObjectService.getBoById(boId);
            BackupRepository backupRepository = this.gr.reattach(backupObject.getRepository());
            // For a federated repository the savepoint's actual repository is returned instead of
            // the parent.
            return backupRepository.isFederatedRepository() ? this.gr.get(BackupRepository.class, sp.getActualRepositoryId()) : backupRepository;
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    private boolean isRepoInMaintenanceState(BackupRepository br) {
        // Both conditions are required: a maintenance operation registered for the repository's
        // vid, and one of the four maintenance statuses. Any other operation type, or a
        // maintenance status without an operation, returns false.
        final Operation operation = operationService.getUnique(InventoryTypeService.toVid(br));
        if (operation != null) {
            final STATUS status = br.getStateInfo().getStatus();
            if (operation instanceof MaintenanceOperation) {
                if (StateInfo.STATUS.SELF_HEALING.equals(status) || StateInfo.STATUS.SPACE_RECLAIM.equals(status)
                        || StateInfo.STATUS.VERIFY_BACKUPS.equals(status) || StateInfo.STATUS.REPAIRING.equals(status)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Updates {@link BackupRepository#stateInfo} of federated repository.
     *
     * @param federatedRepository the federated repository.
     * @throws com.company.product.services.backup.core.exception.BackupServiceException
     * @throws com.company.product.services.backup.repository.RepositoryServiceException
     * @throws com.company.product.services.backup.object.BackupObjectServiceException
     */
    @Transactional(rollbackFor = {Throwable.class}, propagation = Propagation.REQUIRES_NEW)
    public void updateFederatedRepositoryState(BackupRepository federatedRepository) throws BackupServiceException,
            RepositoryServiceException, BackupObjectServiceException {
        updateFederatedRepositoryState(federatedRepository, false);
    }

    /**
     * On top of {@link #updateFederatedRepositoryState(BackupRepository)}, the status and progress
     * of the federated parent are kept when {@code keepStatusAndProgress} is set.
     *
     * @param federatedRepository the federated repository.
     * @param keepStatusAndProgress
     * @throws BackupServiceException
     * @throws RepositoryServiceException
     * @throws BackupObjectServiceException
     */
    @Transactional(rollbackFor = {Throwable.class}, propagation = Propagation.REQUIRES_NEW)
    public void updateFederatedRepositoryState(BackupRepository federatedRepository, boolean keepStatusAndProgress)
            throws BackupServiceException, RepositoryServiceException, BackupObjectServiceException {
        List<BackupRepository> repositoryMembers = backupService.getAllFederatedRepositoryMember(federatedRepository);
        final boolean isFiJobRepository = federatedRepository.isFiJobRepository();
        boolean hasAccessible = false;
        boolean hasMember = false;
        boolean hasMaintenanceInterrupted = false;
        int totalRepoDetached = 0;
        boolean isFailedEditing = false;
        for (BackupRepository repositoryMember : repositoryMembers) {
            boolean isAttached = repositoryMember.getStateInfo().getAttached();
            boolean isMaintenanceInterrupted = repositoryMember.getStateInfo().getMaintenanceInterrupted();
            boolean isAccessible = repositoryMember.isAccessible();
            boolean isFiRepository = repositoryMember.isFiJobRepository();
            // A pending change on an FI member counts as a failed edit and forces INACCESSIBLE
            // below.
            if (isFiRepository && repositoryMember.isChangePending()) {
                isFailedEditing = true;
            }
            hasMember = true;
            // The attach state of an FI repository member is not checked.
            if (isAccessible && (isFiRepository || isAttached)) {
                hasAccessible = true;
            }
            if (!isAttached) {
                totalRepoDetached++;
            }
            if (!hasMaintenanceInterrupted && isMaintenanceInterrupted) {
                hasMaintenanceInterrupted = true;
            }
        }

        // An FI repository is never considered as all detached.
        final boolean allDetached = !isFiJobRepository && hasMember && totalRepoDetached == repositoryMembers.size();
        // Target repository is good if no editing failed and a member is accessible, it has no members or all are detached.
        if (!isFailedEditing && (hasAccessible || !hasMember || allDetached)) {
            // Examples: no members gives OK. A non-FI parent with three detached members gives OK,
            // but is marked detached below. An FI member with a pending change gives INACCESSIBLE
            // even when another member is accessible.
            updateRepositoryState(new UpdateRepositoryStateRequest(federatedRepository, STATE.OK)
                    .setKeepStatusAndProgress(keepStatusAndProgress));
        } else {
            updateRepositoryState(new UpdateRepositoryStateRequest(federatedRepository, STATE.INACCESSIBLE)
                    .setKeepStatusAndProgress(keepStatusAndProgress));
        }
        // updateRepositoryState commits in its own transaction. The repository is reattached so
        // the writes below see that result.
        federatedRepository = gr.reattach(federatedRepository);
        if (isFiJobRepository) {
            backupObjectService.updateFederatedBackupObjectState(federatedRepository);

            // Reload the FI parent state from the DB, holding a pessimistic write lock until the end of the
            // current transaction, before updating it.
            federatedRepository = lockCurrentFiParent(federatedRepository);
            // Only the federated maintenance-interrupted flag is written on the locked state. It
            // is true when any member reports interrupted maintenance.
            final StateInfo currentInfo = federatedRepository.getStateInfo();
            currentInfo.setFederatedMaintenanceInterrupted(hasMaintenanceInterrupted);
            gr.save(currentInfo);
            // Stats are recomputed while the lock on the parent state is still held.
            updateFederatedRepositoryStats(federatedRepository);
        } else {
            // A non-FI parent is detached only when every member is detached. Without members it
            // stays attached.
            federatedRepository.getStateInfo().setAttached(!allDetached);
            gr.save(federatedRepository);
            // Update the backup count statistics of federated repository base on the new attach state.
            updateFederatedRepositoryStats(federatedRepository);
            backupObjectService.updateFederatedBackupObjectState(federatedRepository);
        }
    }

    /**
     * Returns a fresh copy of the repository whose state row is locked with PESSIMISTIC_WRITE
     * until the current transaction ends. Both objects are evicted first, so session.get reads the
     * database instead of returning cached and possibly stale instances. Throws
     * IllegalStateException if the repository or its state was deleted in the meantime.
     */
    private BackupRepository lockCurrentFiParent(BackupRepository previous) {
        final Long repositoryId = previous.getId();
        final Session session = sessionFactory.getCurrentSession();
        session.evict(previous);
        final BackupRepository current = session.get(BackupRepository.class, repositoryId);
        if (current == null || current.getStateInfo() == null) {
            throw new IllegalStateException("Repository state no longer exists: " + repositoryId);
        }
        final StateInfo info = current.getStateInfo();
        final Long stateId = info.getId();
        session.evict(info);
        final StateInfo lockedInfo = session.get(StateInfo.class, stateId, LockMode.PESSIMISTIC_WRITE);
        if (lockedInfo == null) {
            throw new IllegalStateException("Repository state no longer exists: " + repositoryId);
        }
        // current was loaded with an unlocked state, which was evicted above. Attaching the locked
        // instance makes later saves go through the locked row.
        current.setStateInfo(lockedInfo);
        return current;
    }

    /**
     * Reconciles the {@code state} of an FI job repository from the states of its members. The state is
     * computed in a new read transaction and written in a new write transaction under a pessimistic lock.
     */
    public void reconcileFiJobRepairState(final Long repositoryId) throws RepositoryServiceException {
        try {
            // The state is computed in a new read transaction and written in a separate one. A
            // null result means the repository is not an FI job repository, and nothing is
            // written. A missing repository or state throws in either step.
            final STATE state = gr.readAndReturnInNew(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    final BackupRepository parent = gr.get(BackupRepository.class, repositoryId);
                    if (parent == null) {
                        throw new IllegalStateException("Repository no longer exists: " + repositoryId);
                    }
                    if (!parent.isFiJobRepository()) {
                        return null;
                    }
                    if (parent.getStateInfo() == null) {
                        throw new IllegalStateException("Repository state no longer exists: " + repositoryId);
                    }
                    List<BackupRepository> members = backupService.getAllFederatedRepositoryMember(parent);
                    // No members counts as accessible, so an FI parent without members becomes OK.
                    boolean hasAccessible = members.isEmpty();
                    boolean failedEditing = false;
                    for (BackupRepository member : members) {
                        if (member.isFiJobRepository() && member.isChangePending()) {
                            failedEditing = true;
                        }
                        // Boolean.TRUE.equals treats a null attached flag as detached.
                        if (member.isAccessible() && (member.isFiJobRepository() || Boolean.TRUE.equals(member.getStateInfo().getAttached()))) {
                            hasAccessible = true;
                        }
                    }
                    return !failedEditing && hasAccessible ? (T) STATE.OK : (T) STATE.INACCESSIBLE;
                }
            });
            if (state != null) {
                gr.writeInNew(() -> {
                    final BackupRepository parent = gr.get(BackupRepository.class, repositoryId);
                    if (parent == null) {
                        throw new IllegalStateException("Repository no longer exists: " + repositoryId);
                    }
                    final StateInfo info = parent.getStateInfo();
                    if (info == null) {
                        throw new IllegalStateException("Repository state no longer exists: " + repositoryId);
                    }
                    // Refresh reloads the state row under a write lock, so this write applies to
                    // the latest row and concurrent writers wait. Only the state, and on OK the
                    // alert, change.
                    sessionFactory.getCurrentSession().refresh(info, LockMode.PESSIMISTIC_WRITE);
                    info.setState(state);
                    if (state.isOk()) {
                        info.setAlert(null);
                    }
                    gr.save(info);
                });
            }
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    @Transactional(rollbackFor = {Throwable.class}, propagation = Propagation.REQUIRES_NEW)
    public void updateFederatedRepositoryStats(BackupRepository br) throws RepositoryServiceException {
        try {
            // FI Job repository true is accepted.
            if (!br.isFederatedRepository() && !br.isFiJobRepository()) {
                // A repository that is neither federated nor FI is rejected. The
                // IllegalArgumentException is logged and rethrown wrapped.
                throw new IllegalArgumentException();
            }

            br = gr.reattach(br);
            List<BackupRepository> repositoryMembers = backupService.getAllFederatedRepositoryMember(br);
            long totalBackup = backupObjectService.getCountByRepository(br);
            BackupRepositoryStats stats = br.getStats();
            if (stats == null) {
                stats = new BackupRepositoryStats();
                // A new stats object starts with zero ratios and sizes. It is linked to br at the
                // end only if br had none.
                stats.setCompressionRatio(0).setDeduplicationRatio(0)
                        .setAllocated(0L).setConsumed(0L);
            }
            long allocated = 0;
            long capacity = 0;
            long consumed = 0;
            long freeSpace = 0;
            long logicalSize = 0;
            boolean objectLockSupported = true;
            boolean isFiJobRepository = br.isFiJobRepository();
            // Without members the logical size stays unknown (null) rather than 0.
            boolean everyMemberMeasuredLogicalSize = !repositoryMembers.isEmpty();
            if (isFiJobRepository) {
                // Collect the stats ids that still hold a corrupted savepoint count baseline.
                final Set<Long> legacyStatisticsIds = new HashSet<>();
                if (stats.getCorruptedSavepointCountBeforeSpaceReclaimRepair() != null) {
                    legacyStatisticsIds.add(stats.getId());
                }
                for (BackupRepository member : repositoryMembers) {
                    BackupRepositoryStats memberStats = member.getStats();
                    if (memberStats != null && memberStats.getCorruptedSavepointCountBeforeSpaceReclaimRepair() != null) {
                        legacyStatisticsIds.add(memberStats.getId());
                    }
                }
                // Ids of stats rows that still hold a corrupted savepoint baseline, the parent's
                // included, are handed over before any stats are written.
                fiJobRepairBaselineService.prepareFiJobAggregateStatisticsWrite(br.getId(), legacyStatisticsIds);
            }
            for (BackupRepository frm : repositoryMembers) {
                BackupRepositoryStats memberStats = frm.getStats();
                if (memberStats == null) {
                    everyMemberMeasuredLogicalSize = false;
                    continue;
                }
                // An unknown member logical size or an overflow makes the total unknown.
                Long memberLogicalSize = memberStats.getRawLogicalSize();
                // This check prevents overflow. With logicalSize = Long.MAX_VALUE - 5 and a member
                // size of 10, the sum would wrap, so the total becomes unknown instead. Sizes
                // already summed are then discarded, because the flag decides.
                if (memberLogicalSize == null || logicalSize > Long.MAX_VALUE - memberLogicalSize) {
                    everyMemberMeasuredLogicalSize = false;
                } else {
                    logicalSize += memberLogicalSize;
                }

                // In an FI job repository only FI members contribute free space and capacity.
                // Consumed, allocated and logical size come from all members.
                if (isFiJobRepository) {
                    // We only collect stats of repositories that member of FI job.
                    if (frm.isFiJobRepository()) {
                        freeSpace += memberStats.getFreeSpace();
                        capacity += memberStats.getCapacity();
                    }
                } else {
                    freeSpace += memberStats.getFreeSpace();
                    capacity += memberStats.getCapacity();
                }

                consumed += memberStats.getRawConsumed();
                allocated += memberStats.getRawAllocated();
                // Object lock is reported only when every member with stats supports it. With no
                // members it stays true.
                if (objectLockSupported && !frm.getStats().getObjectLockSupported()) {
                    objectLockSupported = false;
                }

                // When the parent holds no backups, every member count is set to 0 without a
                // query.
                long totalBackupMember = totalBackup == 0 ? 0 : backupObjectService.getCountByFederatedRepositoryMember(br, frm.getId());
                // Member backup counts are overwritten and saved on every run.
                memberStats.setBackupCount(totalBackupMember);
                gr.save(memberStats);
            }

            stats.setCapacity(capacity);
            stats.setFreeSpace(freeSpace);
            stats.setBackupCount(totalBackup);

            // Consumed/allocated/logical size of FI repository are dedicated properties.
            // Without members the logical size is not measured.
            final Long totalLogicalSize = everyMemberMeasuredLogicalSize ? logicalSize : null;
            // FI repositories keep their aggregated consumed, allocated and logical size in the
            // federated fields, leaving their own values untouched.
            if (isFiJobRepository) {
                stats.setFederatedConsumed(consumed);
                stats.setFederatedAllocated(allocated);
                stats.setFederatedLogicalSize(totalLogicalSize);
            } else {
                stats.setConsumed(consumed);
                stats.setAllocated(allocated);
                stats.setLogicalSize(totalLogicalSize);
            }

            stats.setObjectLockSupported(objectLockSupported);

            if (br.getStats() == null) {
                br.setStats(stats);
            }

            gr.save(stats);
        } catch (Throwable t) {
            alerter.error(t);
            throw new RepositoryServiceException(t);
        }
    }

    public BackupRepository getActualBackupRepository(final BackupObject backupObject, final Savepoint savepoint) throws BackupObjectServiceException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    final BackupObject localBackupObject = gr.reattach(backupObject);
                    BackupRepository backupRepository = localBackupObject.getRepository();
                    // If repository is federated, we have to find out the actual repository assigned to savepoint.
                    if (backupRepository.isFederatedRepository()) {
                        Long repositoryId = savepoint == null ? null : savepoint.getActualRepositoryId(); // Can be NULL.
                        if (repositoryId == null) {
                            // Fall back to the repository of the last savepoint.
                            repositoryId = localBackupObject.getLastSavepoint().getActualRepositoryId();
                        }

                        // The fallback needs a last savepoint on the backup object. A failure
                        // there is wrapped in BackupObjectServiceException.
                        backupRepository = gr.get(BackupRepository.class, repositoryId);
                    }
                    return (T) gr.reattach(backupRepository);
                }
            });
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    public BackupRepository getFederatedBackupRepository(BackupRepository backupRepository) {
        try {
            if (!backupRepository.isFederatedRepositoryMember()) {
                return backupRepository;
            }

            final BackupRepository federatedRepository = gr.get(BackupRepository.class, backupRepository.getFederatedRepositoryId());
            // A member whose parent no longer exists, or any failure, yields the repository
            // itself.
            return federatedRepository != null ? federatedRepository : backupRepository;
        } catch (Throwable t) {
            alerter.error(t);
            return backupRepository;
        }
    }

    /**
     * Finds the actual {@link BackupRepository} from provided {@link BackupObject} and {@link Savepoint} vid.
     * In case {@link BackupRepository} is a {@code FEDERATED_REPOSITORY}, {@code savepointVid} must not be null (unless we don't know).
     *
     * @param backupObject
     * @param savepointVid not null if it is known.
     * @throws com.company.product.services.backup.object.BackupObjectServiceException
     */
    public BackupRepository getActualBackupRepository(final BackupObject backupObject, final String savepointVid) throws BackupObjectServiceException {
        try {
            Savepoint savepoint = null;
            if (savepointVid != null) {
                // Only the id part of the vid is used. An unknown id passes a null savepoint on,
                // which triggers the last-savepoint fallback.
                Pair<String, Long> spInfo = InventoryTypeService.fromVid(savepointVid);
                savepoint = gr.get(Savepoint.class, spInfo.getTwo());
            }

            return getActualBackupRepository(backupObject, savepoint);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * This method returns all {@link BackupRepository} that are members of a federated repository
     *
     * @param federatedRepository - {@link BackupRepository} can be a federated repository or a federated repository member
     * @throws RepositoryServiceException
     */
    public List<BackupRepository> getAllFederatedRepositoryMember(
            final BackupRepository federatedRepository) throws RepositoryServiceException {
        try {
            // An FI parent gets its own id as federatedRepositoryId when it is created or imported
            // (see update). Querying by a parent's id therefore returns the parent itself along
            // with its members, ordered by id.
            return gr.getMultipleByAttribute(BackupRepository.class, Restriction.asc("id"), new Object[]{"federatedRepositoryId", federatedRepository.getId()});
        } catch (final Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    /**
     * Returns list of BackupRepository id of all federated repository members
     *
     * @param federatedRepositoryId
     * @throws RepositoryServiceException
     */
    public List<Long> getFederatedRepositoryMemberIds(final Long federatedRepositoryId) throws RepositoryServiceException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    return (T) backupRepositoryDao.getFederatedRepositoryMemberIds(federatedRepositoryId);
                }
            });
        } catch (final Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public boolean isIncrementalWithFullBackup(Long backupRepositoryId) throws RepositoryServiceException {
        try {
            BackupRepository.DATA_STORAGE_TYPE type = backupRepositoryDao.getBackupRepositoryDataStorageType(backupRepositoryId);
            // A null type gives false.
            return type == BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS;
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    /**
     * Finds the transporter host of the backup repository holding the most of the given savepoints.
     *
     * @param savepointIds - list of savepointIds
     * @return the transporter host
     * @throws RepositoryServiceException
     */
    @Transactional(readOnly = true)
    public String getTransporterHostOfBackupRepositoryWithMostSavepointInList(List<Long> savepointIds)
            throws RepositoryServiceException {
        try {
            return backupRepositoryDao.getTransporterHostOfBackupRepositoryWithMostSavepointInList(savepointIds);
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    /**
     * Updates the whole set of backup repository specific attribute in new transaction.
     *
     * @param request The request containing modification information
     * @throws RepositoryServiceException
     */
    public void updateRepositoryAttributes(final UpdateRepositoryAttributeRequest request) throws RepositoryServiceException {
        try {
            gr.writeInNew(() -> {
                boolean hasChanges = false;
                // Null request values are written too, so null clears an attribute. Unlike
                // updateRepositoryState, no field is left untouched by a null.
                final BackupRepository br = gr.reattach(request.getBackupRepository());

                // Transfer request parameters into local variables
                final Integer s3UploadChunkSize = request.getS3UploadChunkSizeInMb();
                final Integer s3DownloadChunkSize = request.getS3DownloadChunkSizeInKb();
                final Integer s3MinRetryDelay = request.getS3MinRetryDelayInSecond();
                final Integer s3MaxRetryCount = request.getS3MaxRetryCount();
                final Integer s3CopyRangeSize = request.getS3CopyRangeSizeInMb();
                final Integer s3ReadParallelism = request.getS3ReadParallelism();
                final Integer s3ReadChunkSizeInMb = request.getS3ReadChunkSizeInMb();
                final Integer s3ReadAheadSizeInMb = request.getS3ReadAheadSizeInMb();
                final Boolean s3UseCaCertificate = request.getS3UseCaCertificate();

                // Set upload chunk size
                if (!Objects.equals(s3UploadChunkSize, br.getS3UploadChunkSizeInMb())) {
                    br.setS3UploadChunkSizeInMb(s3UploadChunkSize);
                    hasChanges = true;
                }

                // Set download chunk size
                if (!Objects.equals(s3DownloadChunkSize, br.getS3DownloadChunkSizeInKb())) {
                    br.setS3DownloadChunkSizeInKb(s3DownloadChunkSize);
                    hasChanges = true;
                }

                // Set min retry delay
                if (!Objects.equals(s3MinRetryDelay, br.getS3MinRetryDelayInSecond())) {
                    br.setS3MinRetryDelayInSecond(s3MinRetryDelay);
                    hasChanges = true;
                }

                // Set max retry count
                if (!Objects.equals(s3MaxRetryCount, br.getS3MaxRetryCount())) {
                    br.setS3MaxRetryCount(s3MaxRetryCount);
                    hasChanges = true;
                }

                // Set copy range size
                if (!Objects.equals(s3CopyRangeSize, br.getS3CopyRangeSizeInMb())) {
                    br.setS3CopyRangeSizeInMb(s3CopyRangeSize);
                    hasChanges = true;
                }

                // Set read parallelism
                if (!Objects.equals(s3ReadParallelism, br.getS3ReadParallelism())) {
                    br.setS3ReadParallelism(s3ReadParallelism);
                    hasChanges = true;
                }

                // Set read chunk size
                if (!Objects.equals(s3ReadChunkSizeInMb, br.getS3ReadChunkSizeInMb())) {
                    br.setS3ReadChunkSizeInMb(s3ReadChunkSizeInMb);
                    hasChanges = true;
                }

                // Set read ahead size
                if (!Objects.equals(s3ReadAheadSizeInMb, br.getS3ReadAheadSizeInMb())) {
                    br.setS3ReadAheadSizeInMb(s3ReadAheadSizeInMb);
                    hasChanges = true;
                }

                // Set use CA certificate
                if (!Objects.equals(s3UseCaCertificate, br.getS3UseCaCertificate())) {
                    br.setS3UseCaCertificate(s3UseCaCertificate);
                    hasChanges = true;
                }

                // The flush happens only when at least one value differs.
                if (hasChanges) {
                    gr.saveAndFlush(br);
                }
            });
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    /**
     * Updates S3 vendor and its target, persisted only when they changed.
     *
     * @param br
     * @param vendor
     * @param target
     * @throws RepositoryServiceException
     */
    public void updateS3Vendor(BackupRepository br, BackupRepository.S3_VENDOR vendor, String target)
            throws RepositoryServiceException {
        try {
            gr.writeInNew(() -> {
                BackupRepository stored = gr.reattach(br);
                // The vendor is an enum compared by identity. Nothing is written when both vendor
                // and target already match.
                if (stored.getS3Vendor() != vendor || !Objects.equals(stored.getS3VendorTarget(), target)) {
                    stored.setS3Vendor(vendor).setS3VendorTarget(target);
                    gr.saveAndFlush(stored);
                }
            });
            // The caller's instance is updated after the write, so it matches the stored values.
            br.setS3Vendor(vendor).setS3VendorTarget(target);
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }

    /**
     * Returns the number of backup repositories that are cloud repositories, excluding
     * federated repository members.
     *
     * @return the total number of backup repositories that are cloud repositories, excluding
     * federated repository members
     * @throws RepositoryServiceException
     */
    public int countCloudBackupRepositories() throws RepositoryServiceException {
        try {
            // A null federatedRepositoryId leaves out both members and FI parents. A null
            // masterTenantVid leaves out repositories assigned from a master tenant.
            Filter filter = Filter.create(create("federatedRepositoryId", FilterCriterion.TYPE.NULL));
            filter.add(create("masterTenantVid", FilterCriterion.TYPE.NULL));

            // Candidates are loaded, and the cloud type check runs in memory.
            List<BackupRepository> candidates = gr.getList(BackupRepository.class, filter).getList();
            int count = 0;
            for (BackupRepository br : candidates) {
                if (TYPE.isCloudRepository(br.getType())) {
                    ++count;
                }
            }
            return count;
        } catch (Throwable t) {
            throw new RepositoryServiceException(t);
        }
    }
}
