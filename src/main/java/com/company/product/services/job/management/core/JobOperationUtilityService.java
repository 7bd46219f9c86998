/*
 * Checks whether a job may write to a target repository, and builds deferred cleanup work for
 * jobs: removing target backups or VMs, cleaning plugin-side custom state, and cleaning orphan
 * replication journals. Target checks look the target up by VID and ask the platform's
 * job-management integration which data storage types it accepts. They throw
 * FeatureNotSupportedException for a rejected target or for a member of a federated repository.
 * Removal methods gather target VIDs inside a read closure, drop the VIDs that other jobs still
 * depend on, and return a TaskClosure that callers run or queue later; a null closure means there
 * is nothing to do. Custom state cleanup picks a plugin per platform, caches one JobService per
 * plugin type for each run, and sends one CleanupJobRequest per object, logging and skipping
 * failures.
 */
package com.company.product.services.job.management.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.SupportsJobExecution;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.CleanupJobRequest;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.FiJobRepositoryService;
import com.company.product.services.backup.core.call.RemoveBackupObjectRequest;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.DestroyVirtualMachineRequest;
import com.company.product.services.hypervisor.core.exception.HypervisorVmIsRunningException;
import com.company.product.services.hypervisor.core.integration.HypervisorDiscoveryIntegration;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.operations.GetDependentJobsOperation;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobSessionListenerImpl;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class JobOperationUtilityService {

    @Autowired private HypervisorDiscoveryService hypervisorDiscoveryService;
    @Autowired private GetDependentJobsOperation getDependentJobsOperation;
    /**
     * Job alerter used for error and info logging; together with the dump alerter below it builds
     * the PluginLogServiceImpl handed to plugin instances.
     */
    @Autowired @Qualifier(value = "AlerterJobs") protected Alerter alerter;
    @Autowired @Qualifier(value = "AlerterDump") private Alerter alerterDump;
    /**
     * Resolver used for inventory lookups by VID, for reattaching detached entities, and for read
     * and write transaction closures.
     */
    @Autowired protected GenericResolver gr;
    @Autowired private PluginService pluginService;
    @Autowired private IntegrationLocatorService integrationLocatorService;
    @Autowired private TaskExecutorService taskExecutorService;
    @Autowired @Qualifier(value = "SettingsService") private SettingsService settingsService;
    @Autowired private RealtimeReplicationJobService realtimeReplicationJobService;
    @Autowired protected RunAsService runAsService;
    @Autowired private FiJobRepositoryService fiJobRepositoryService;

    /**
     * A null job is accepted without any check; otherwise the job's own platform and job type
     * decide.
     */
    public void assertTargetStorageSupported(Job job, String targetStorageVid) {
        if (job != null) {
            assertTargetStorageSupported(job.getHvType(), job.getType(), targetStorageVid);
        }
    }

    /**
     * Backup copy jobs of a backup object are checked against the copy target rules of the source's platform.
     */
    public void assertTargetStorageSupported(Job job, Identifiable sourceItem, String targetStorageVid) {
        // Only a BACKUP_COPY job whose source is a backup object takes the copy path, where the
        // platform and source type come from the backup object. A null job or any other source
        // falls through to the overload below, which ignores a null job.
        if (job != null && Job.TYPE.BACKUP_COPY == job.getType() && sourceItem instanceof BackupObject) {
            // Throws when the copy target is rejected; the federated check still runs when the
            // copy check passes.
            refuseUnsupportedTargetStorage(findUnsupportedCopyTargetStorage((BackupObject) sourceItem, targetStorageVid));
            assertFederatedTargetAllowed(job.getType(), targetStorageVid);
        } else {
            assertTargetStorageSupported(job, targetStorageVid);
        }
    }

    public void assertTargetStorageSupported(CommonConstants.HvType hvType, Job.TYPE jobType, String targetStorageVid) {
        // The storage type check runs before the federation check, so an unsupported type is
        // reported before a federated-member error.
        refuseUnsupportedTargetStorage(findUnsupportedTargetStorage(hvType, jobType, targetStorageVid));
        assertFederatedTargetAllowed(jobType, targetStorageVid);
    }

    private static void refuseUnsupportedTargetStorage(BackupRepository repository) {
        // Null means the target was accepted or no check applied; a non-null value is the rejected
        // repository, named in the message with its storage type.
        if (repository != null) {
            throw new FeatureNotSupportedException(Lang.get("services.job.target.storage.type.not.supported",
                    repository.getName(), repository.getDataStorageType()));
        }
    }

    /**
     * Refuses a target repository that is a member of a federated repository, and a federated repository
     * as the target of a backup recovery from tape.
     */
    void assertFederatedTargetAllowed(Job.TYPE jobType, String targetStorageVid) {
        // A null target means no target was chosen, so nothing is refused.
        if (targetStorageVid == null) {
            return;
        }
        final Identifiable target = (Identifiable) InventoryUtils.get(gr, targetStorageVid);
        // Targets that are not repositories are not checked; this includes a null lookup result,
        // since instanceof is false for null.
        if (!(target instanceof BackupRepository)) {
            return;
        }
        final BackupRepository repository = (BackupRepository) target;
        // The member check applies to every job type, not only to tape recovery.
        final BackupRepository federatedRepository = findFederatedRepositoryOfMember(repository);
        if (federatedRepository != null) {
            throw new FeatureNotSupportedException(Lang.get("services.job.target.storage.federated.member",
                    repository.getName(), federatedRepository.getName()));
        }
        // Only tape backup recovery refuses a federated repository itself; other job types may
        // target one.
        if (Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE == jobType && BackupRepository.TYPE.FEDERATED == repository.getType()) {
            throw new FeatureNotSupportedException(Lang.get("services.job.target.storage.federated.tape.recovery",
                    repository.getName()));
        }
    }

    /**
     * Returns the federated repository the given repository is a member of, or null.
     */
    BackupRepository findFederatedRepositoryOfMember(BackupRepository repository) {
        final Long federatedRepositoryId = repository.getFederatedRepositoryId();
        // Short-circuit order matters: the federated id is read only when the repository reports
        // membership. A repository whose federated id equals its own id is not treated as a
        // member.
        if (!repository.isFederatedRepositoryMember() || federatedRepositoryId.equals(repository.getId())) {
            return null;
        }
        final BackupRepository federatedRepository = gr.get(BackupRepository.class, federatedRepositoryId);
        // The flag counts only if the referenced repository still resolves and has FEDERATED type;
        // otherwise membership is ignored and null is returned.
        return (federatedRepository != null && BackupRepository.TYPE.FEDERATED == federatedRepository.getType())
                ? federatedRepository : null;
    }

    public BackupRepository findUnsupportedTargetStorage(CommonConstants.HvType hvType, Job.TYPE jobType, String targetStorageVid) {
        // Any missing input disables the check: null is returned and the caller refuses nothing.
        if (hvType == null || jobType == null || targetStorageVid == null) {
            return null;
        }
        final Identifiable target = (Identifiable) InventoryUtils.get(gr, targetStorageVid);
        // The accepted storage types for this job type come from the job-management integration
        // registered for the platform.
        final JobManagementIntegration integration = integrationLocatorService.getIntegrations(JobManagementIntegration.class).get(hvType);
        // The cast is reached only for a repository, because isTargetStorageTypeSupported returns
        // true for any non-repository target.
        return isTargetStorageTypeSupported(target, integration.getSupportedTargetStorageTypes(jobType)) ? null : (BackupRepository) target;
    }

    /**
     * Backup copy jobs of a backup object use the copy target rules; other jobs delegate to the base method.
     */
    public BackupRepository findUnsupportedTargetStorage(Job job, Identifiable sourceItem, String targetStorageVid) {
        // No job means no rule to apply, so nothing is refused.
        if (job == null) {
            return null;
        }
        if (Job.TYPE.BACKUP_COPY == job.getType() && sourceItem instanceof BackupObject) {
            return findUnsupportedCopyTargetStorage((BackupObject) sourceItem, targetStorageVid);
        }
        // Any other job, or a backup copy whose source is not a backup object, uses the job's own
        // platform and type.
        return findUnsupportedTargetStorage(job.getHvType(), job.getType(), targetStorageVid);
    }

    private BackupRepository findUnsupportedCopyTargetStorage(BackupObject sourceBackupObject, String targetStorageVid) {
        // The platform is taken from the source backup object, not from the copy job.
        final CommonConstants.HvType hvType = sourceBackupObject.getHvType();
        final IntegrationHolder<JobManagementIntegration> integrations =
                integrationLocatorService.getIntegrations(JobManagementIntegration.class);
        // With no integration registered for that platform, or with a missing platform or target,
        // nothing is refused.
        if (hvType == null || targetStorageVid == null || !integrations.exists(hvType)) {
            return null;
        }
        final Identifiable target = (Identifiable) InventoryUtils.get(gr, targetStorageVid);
        // Accepted types depend on the backup object's source type rather than on a job type.
        final List<BackupRepository.DATA_STORAGE_TYPE> supported = integrations.get(hvType)
                .getSupportedCopyTargetStorageTypes(sourceBackupObject.getSourceType());
        return isTargetStorageTypeSupported(target, supported) ? null : (BackupRepository) target;
    }

    /**
     * Targets that are not repositories are accepted. A forever incremental job repository is only accepted
     * when the supported types contain FOREVER_INCREMENTAL.
     */
    static boolean isTargetStorageTypeSupported(Object target, List<BackupRepository.DATA_STORAGE_TYPE> supported) {
        if (!(target instanceof BackupRepository)) {
            return true;
        }
        final BackupRepository repository = (BackupRepository) target;
        // Example: a forever incremental job repository is refused when FOREVER_INCREMENTAL is
        // missing from the list, even if its own storage type is listed.
        if (repository.isFiJobRepository() && !supported.contains(BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL)) {
            return false;
        }
        // Otherwise the repository's own data storage type must be listed; with an empty list
        // every repository is refused.
        return supported.contains(repository.getDataStorageType());
    }

    /**
     * Reads the job's direct target VIDs on a reattached job inside a read closure. It then
     * deletes the real-time replication journal and removes empty repositories through
     * fiJobRepositoryService, and only then builds the task. Those two steps run right away, not
     * when the returned task runs.
     */
    public TaskClosure createRemovalTaskForJobTargets(Job job, BackupObject.REMOVE_ACTION removeAction) throws JobServiceException {
        try {
            final List<String> vidList = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    // Children are excluded here, so only each job object's own target VID is a
                    // candidate.
                    return (T) collectVidList(gr.reattach(job), false);
                }
            });
            realtimeReplicationJobService.deleteJournal(job);
            fiJobRepositoryService.removeEmptyBabyRepositories(job);
            return createRemovalTaskForJobTargets(job, vidList, removeAction);
        } catch (Throwable t) {
            // Any failure, including a non-VID target from collectVidList, reaches the caller as
            // JobServiceException.
            throw new JobServiceException(t);
        }
    }

    /**
     * Creates a removal task for the given target VIDs; VIDs other jobs still depend on are removed from the list first.
     */
    public TaskClosure createRemovalTaskForJobTargets(Job job, List<String> explicitTargets, BackupObject.REMOVE_ACTION removeAction) throws JobServiceException {
        // filterVidList changes the caller's list in place, so the list must be modifiable and
        // afterwards holds only unblocked VIDs.
        filterVidList(job, explicitTargets);
        // Null when every VID is blocked; createRemovalTaskFor can also return null when none of
        // the VIDs still resolve.
        return explicitTargets.isEmpty() ? null :
                createRemovalTaskFor(job.getType(), explicitTargets, job.getTargetStorageType(), removeAction);
    }

    public RealtimeReplicationJobService.OrphanJournalCleanupTarget captureOrphanJournalCleanupTarget(
            Job job, SourceObject sourceObject) {
        // Captures the orphan journal target now, so cleanup can run later from the captured value
        // alone.
        return realtimeReplicationJobService.captureOrphanJournalCleanupTarget(job, sourceObject);
    }

    public TaskClosure createOrphanJournalCleanupTask(
            List<RealtimeReplicationJobService.OrphanJournalCleanupTarget> targets) {
        // A null or empty target list yields no task.
        if (targets == null || targets.isEmpty()) {
            return null;
        }
        // The closure ignores its factory argument and hands the captured list to the replication
        // service when it runs.
        return factory -> realtimeReplicationJobService.executeOrphanJournalCleanup(targets);
    }

    /**
     * Collects objects with custom state inside a read closure; plugin cleanup happens only when
     * the returned task runs.
     */
    public TaskClosure createRemovalTaskForJobCustomStates(Job job) throws JobServiceException {
        try {
            List<SourceObject> jobObjectsHaveCustomState = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return (T) collectJobObjectsHaveCustomState(gr.reattach(job));
                }
            });
            return createRemovalTaskForJobCustomStates(job, jobObjectsHaveCustomState);
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * Synchronous variant: runs plugin cleanup now and clears stored custom state only on objects
     * whose cleanup succeeded. Unlike the task variant, it does not skip objects that have a
     * removal timestamp.
     */
    public void cleanupCustomStates(final Job job) throws JobServiceException {
        try {
            final Job localJob = gr.reattach(job);
            List<SourceObject> jobObjectsHaveCustomState = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return (T) collectJobObjectsHaveCustomState(localJob);
                }
            });
            // Holders are built outside the read closure, on the job objects returned by it.
            final List<CustomStateHolder> customStateHolders = new ArrayList<>(jobObjectsHaveCustomState.size());
            jobObjectsHaveCustomState.forEach(jobObject -> {
                addCustomStateHolder(localJob, customStateHolders, jobObject);
            });
            final List<CustomStateHolder> cleanedHolders = cleanupCustomStates(localJob.getType(), customStateHolders, job.getTargetStorageType());
            // Clearing happens in one write transaction after all plugin calls, so an object whose
            // cleanup failed keeps its state for a later attempt.
            gr.write(() -> {
                cleanedHolders.forEach(holder -> {
                    SourceObject jobObject = holder.getSourceObject();
                    jobObject.setCustomState(null);
                    gr.save(jobObject);
                });
            });
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    public TaskClosure createRemovalTaskForJobCustomStates(Job job, List<SourceObject> explicitJobObjects) {
        // An empty list gives null without reading the job.
        return explicitJobObjects.isEmpty() ? null : createCustomStatesRemovalTaskFor(job, explicitJobObjects);
    }

    public TaskClosure createRemovalTaskForJobCustomStates(Job.TYPE jobType, CommonConstants.HvType hvType, List<? extends SourceObject> explicitSourceObjects, Job.TARGET_STORAGE_TYPE targetStorageType) {
        // Used for site recovery actions, where one platform is given for all objects instead of
        // being resolved per object.
        return explicitSourceObjects.isEmpty() ? null : createCustomStatesRemovalTaskFor(jobType, hvType, explicitSourceObjects, targetStorageType);
    }

    /**
     * Gathers top-level job objects with non-null custom state and, under each of them, the
     * children that also have custom state. A child with state under a parent without state is not
     * collected. All matching parents come first in the list, then the children parent by parent.
     */
    private List<SourceObject> collectJobObjectsHaveCustomState(Job job) throws JobServiceException {
        try {
            List<SourceObject> sourceObjects = new ArrayList<>();
            List<SourceObject> jobObjects = job.getObjects().stream()
                    .filter(jo -> jo.getCustomState() != null).collect(Collectors.toList());
            if (!jobObjects.isEmpty()) {
                sourceObjects.addAll(jobObjects);
                for (SourceObject so : jobObjects) {
                    if (so.getChildren() != null && !so.getChildren().isEmpty()) {
                        List<SourceObject> children = so.getChildren().stream()
                                .filter(child -> child.getCustomState() != null).collect(Collectors.toList());
                        if (!children.isEmpty()) {
                            sourceObjects.addAll(children);
                        }
                    }
                }
            }
            return sourceObjects;
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    /**
     * Snapshot of what one cleanup call needs: the source VID, the state bytes read when the
     * holder was built, the platform that picks the plugin, and the object itself for the session
     * listener and for clearing afterwards. Lombok generates chained setters that return the
     * holder.
     */
    @Data
    @Accessors(chain = true)
    private static final class CustomStateHolder {
        private String sourceVid;
        private byte[] customState;
        private CommonConstants.HvType hvType;
        private SourceObject sourceObject;
    }

    /**
     * Objects with a removal timestamp are skipped. Holders are built now, so the state bytes and
     * platform are fixed when the task is created, while the job's target storage type is read
     * only when the task runs.
     */
    private TaskClosure createCustomStatesRemovalTaskFor(Job job, List<SourceObject> sourceObjects) {
        if (sourceObjects.isEmpty()) {
            return null;
        }
        final List<CustomStateHolder> customStateHolders = new ArrayList<>(sourceObjects.size());
        for (SourceObject sourceObject : sourceObjects) {
            if (sourceObject.getRemoveBoDatetime() != null) {
                continue;
            }
            addCustomStateHolder(job, customStateHolders, sourceObject);
        }
        if (customStateHolders.isEmpty()) {
            return null;
        }
        final Job.TYPE jobType = job.getType();
        // The job type is copied before the lambda, but job.getTargetStorageType() is called
        // inside it at run time.
        return factory -> cleanupCustomStates(jobType, customStateHolders, job.getTargetStorageType());
    }

    /**
     * The platform defaults to the job's. When the source VID names a backup and that backup
     * object resolves, the backup's platform is used instead, so a copy job cleans up through the
     * plugin of the backed-up platform.
     */
    private void addCustomStateHolder(Job job, List<CustomStateHolder> customStateHolders, SourceObject sourceObject) {
        CommonConstants.HvType hvType = job.getHvType();
        if (InventoryTypeService.isBackup(sourceObject.getSourceVid())) {
            final BackupObject bo = (BackupObject) InventoryUtils.get(gr, sourceObject.getSourceVid());
            if (bo != null) {
                hvType = bo.getHvType();
            }
        }
        CustomStateHolder customStateHolder = new CustomStateHolder();
        customStateHolder.setSourceVid(sourceObject.getSourceVid())
                .setCustomState(sourceObject.getCustomState())
                .setHvType(hvType).setSourceObject(sourceObject);
        customStateHolders.add(customStateHolder);
    }

    /**
     * Returns the holders whose plugin cleanup call finished without PluginServiceException or
     * GenericException. Holders whose plugin does not support job execution are neither cleaned
     * nor returned.
     */
    private List<CustomStateHolder> cleanupCustomStates(
            final Job.TYPE jobType, final List<CustomStateHolder> customStateHolders,
            Job.TARGET_STORAGE_TYPE targetStorageType) {
        PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
        // JobService cache per plugin type, for this call only; a plugin without job execution
        // leaves no entry, so it is instantiated again for each later holder of that type.
        Map<PluginConstants.PLUGIN_TYPE, JobService> pluginTypeJobServiceMap = new HashMap<>(4);
        List<CustomStateHolder> cleanedHolders = new ArrayList<>(customStateHolders.size());
        for (CustomStateHolder customStateHolder : customStateHolders) {
            try {
                PluginConstants.PLUGIN_TYPE pluginType = PluginDtoHelperService.toPluginType(customStateHolder.getHvType());
                JobService jobService = pluginTypeJobServiceMap.get(pluginType);
                if (jobService == null) {
                    Plugin plugin = pluginService.createPluginInstance(pluginType, pluginLogService);
                    if (plugin instanceof SupportsJobExecution) {
                        jobService = ((SupportsJobExecution) plugin).getJobService();
                        pluginTypeJobServiceMap.put(pluginType, jobService);
                    }
                }
                if (jobService == null) {
                    continue;
                }
                // The plugin job type depends on both the job type and the target storage type.
                PluginConstants.JOB_TYPE pluginJobType = PluginDtoHelperService.toPluginType(jobType, targetStorageType);
                HostInfo hostInfo = null;
                // A failed host lookup is logged and cleanup continues with null host info.
                try {
                    HypervisorDiscoveryIntegration integration = integrationLocatorService
                            .getIntegrations(HypervisorDiscoveryIntegration.class)
                            .get(customStateHolder.getHvType());
                    hostInfo = integration.getHostInfoByVid(customStateHolder.getSourceVid());
                } catch (Exception e) {
                    alerter.error(e);
                }
                AbstractPluginBackupObject.SOURCE_TYPE sourceType = null;
                // The source type is resolved only for backup copy, from the existing source
                // backup object, by enum name; in every other case it stays null.
                if (PluginConstants.JOB_TYPE.BACKUP_COPY.equals(pluginJobType)) {
                    Identifiable sourceItem = (Identifiable) InventoryUtils.getExisting(gr, customStateHolder.getSourceVid());
                    if (sourceItem instanceof BackupObject && ((BackupObject) sourceItem).getSourceType() != null) {
                        sourceType = AbstractPluginBackupObject.SOURCE_TYPE.valueOf(
                                ((BackupObject) sourceItem).getSourceType().name());
                    }
                }
                // Each request gets a session listener tied to the source object and running under
                // the system account.
                final BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
                JobSessionListenerImpl jobSessionListener = new JobSessionListenerImpl(alerter, runAsService, gr,
                        customStateHolder.getSourceObject(), accountInfo);
                CleanupJobRequest request = new CleanupJobRequest(pluginJobType, sourceType, customStateHolder.getCustomState(), hostInfo);
                request.setJobSessionListener(jobSessionListener);
                jobService.cleanup(request);
                cleanedHolders.add(customStateHolder);
            } catch (PluginServiceException | GenericException e) {
                alerter.error(e);
            }
        }
        return cleanedHolders;
    }

    /**
     * Every object uses the single platform given. The task reports nothing back and does not
     * clear stored custom state, and no removal-timestamp filter is applied.
     */
    private TaskClosure createCustomStatesRemovalTaskFor(Job.TYPE jobType, CommonConstants.HvType hvType, List<? extends SourceObject> sourceObjects, Job.TARGET_STORAGE_TYPE targetStorageType) {
        if (sourceObjects.isEmpty()) {
            return null;
        }
        // Each object is paired with its state bytes when the task is built, so the request sends
        // the state read at that moment.
        List<Pair<SourceObject, byte[]>> customStates = new ArrayList<>(sourceObjects.size());
        for (SourceObject sourceObject : sourceObjects) {
            customStates.add(new ImmutablePair(sourceObject, sourceObject.getCustomState()));
        }
        // Plugin instances and the JobService cache are created on each run of the task, not when
        // it is built.
        return factory -> {
            PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
            Map<PluginConstants.PLUGIN_TYPE, JobService> pluginTypeJobServiceMap = new HashMap<>(4);
            for (Pair<SourceObject, byte[]> customState : customStates) {
                try {
                    PluginConstants.PLUGIN_TYPE pluginType = PluginDtoHelperService.toPluginType(hvType);
                    JobService jobService = pluginTypeJobServiceMap.get(pluginType);
                    if (jobService == null) {
                        Plugin plugin = pluginService.createPluginInstance(pluginType, pluginLogService);
                        if (plugin instanceof SupportsJobExecution) {
                            jobService = ((SupportsJobExecution) plugin).getJobService();
                            pluginTypeJobServiceMap.put(pluginType, jobService);
                        }
                    }
                    // A plugin without job execution support is skipped for this entry without
                    // logging.
                    if (jobService == null) {
                        continue;
                    }
                    PluginConstants.JOB_TYPE pluginJobType = PluginDtoHelperService.toPluginType(jobType, targetStorageType);
                    HostInfo hostInfo = null;
                    try {
                        HypervisorDiscoveryIntegration integration = integrationLocatorService
                                .getIntegrations(HypervisorDiscoveryIntegration.class)
                                .get(hvType);
                        hostInfo = integration.getHostInfoByVid(customState.getOne().getSourceVid());
                    } catch (Exception e) {
                        alerter.error(e);
                    }
                    AbstractPluginBackupObject.SOURCE_TYPE sourceType = null;
                    if (PluginConstants.JOB_TYPE.BACKUP_COPY.equals(pluginJobType)) {
                        Identifiable sourceItem = (Identifiable) InventoryUtils.getExisting(gr, customState.getOne().getSourceVid());
                        if (sourceItem instanceof BackupObject && ((BackupObject) sourceItem).getSourceType() != null) {
                            sourceType = AbstractPluginBackupObject.SOURCE_TYPE.valueOf(
                                    ((BackupObject) sourceItem).getSourceType().name());
                        }
                    }
                    // Same request shape as the holder path: plugin job type, source type only for
                    // backup copy, state bytes, and host info that may be null.
                    CleanupJobRequest request = new CleanupJobRequest(pluginJobType, sourceType, customState.getTwo(), hostInfo);
                    final BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
                    JobSessionListenerImpl jobSessionListener = new JobSessionListenerImpl(alerter, runAsService, gr,
                            customState.getOne(), accountInfo);
                    request.setJobSessionListener(jobSessionListener);
                    jobService.cleanup(request);
                } catch (PluginServiceException | GenericException e) {
                    alerter.error(e);
                }
            }
        };
    }

    public void cleanupCustomState(Job job, SourceObject sourceObject) {
        // Nothing is queued for an object without custom state.
        if (sourceObject.getCustomState() == null) {
            return;
        }
        // The task path skips the object if it has a removal timestamp, in which case nothing is
        // queued.
        final TaskClosure removeCustomStateTask = createRemovalTaskForJobCustomStates(job, CollectionUtils.arl(sourceObject));
        if (removeCustomStateTask != null) {
            final String taskName = Lang.get("services.job.task.jo.custom.state.removal", job.getName());
            // Queued under the system account with a job-named task title, so it runs later and
            // this method returns at once.
            taskExecutorService.queue(taskName, BasicAccountInfo.createSystem(), removeCustomStateTask);
        }
    }

    /**
     * Blocking counterpart for one object: reattaches both entities, runs plugin cleanup now, and
     * clears stored state only when cleanup succeeded. Returns quietly when the object has no
     * state or has a removal timestamp, and throws when cleanup did not succeed, leaving the state
     * in place.
     */
    public void cleanupCustomStateSync(Job job, SourceObject sourceObject) throws JobServiceException {
        try {
            final Job localJob = gr.reattach(job);
            List<CustomStateHolder> customStateHolders = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    SourceObject localSourceObject = gr.reattach(sourceObject);
                    List<CustomStateHolder> holders = new ArrayList<>(1);
                    if (localSourceObject.getCustomState() != null && localSourceObject.getRemoveBoDatetime() == null) {
                        addCustomStateHolder(localJob, holders, localSourceObject);
                    }
                    return (T) holders;
                }
            });
            if (customStateHolders.isEmpty()) {
                return;
            }
            final List<CustomStateHolder> cleanedHolders = cleanupCustomStates(localJob.getType(), customStateHolders, localJob.getTargetStorageType());
            // Empty means the single holder failed, or its plugin does not support job execution.
            if (cleanedHolders.isEmpty()) {
                throw new JobServiceException(Lang.get("services.job.custom.state.cleanup.failed", sourceObject.getSourceVid()));
            }
            gr.write(() -> {
                // Reattached again inside the write transaction before the state is cleared and
                // saved.
                SourceObject localSourceObject = gr.reattach(sourceObject);
                localSourceObject.setCustomState(null);
                gr.save(localSourceObject);
            });
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    public void cleanupCustomState(SiteRecoveryAction action, SourceObject actionObject) {
        // Reattached first so the custom state check reads current data.
        actionObject = gr.reattach(actionObject);
        if (actionObject.getCustomState() == null) {
            return;
        }
        cleanupCustomState(action, CollectionUtils.arl(actionObject));
    }

    public void cleanupCustomState(SiteRecoveryAction action, List<? extends SourceObject> actionObjects) {
        // The job is reattached only to read its target storage type; REPLICATION is always passed
        // as the job type, with the action's platform.
        final Job job = gr.reattach(action.getJob());
        final TaskClosure removeCustomStateTask = createRemovalTaskForJobCustomStates(
                Job.TYPE.REPLICATION, action.getHvType(), actionObjects, job.getTargetStorageType());
        if (removeCustomStateTask != null) {
            final String taskName = Lang.get("services.job.task.ao.custom.state.removal", action.getName(), job.getName());
            taskExecutorService.queue(taskName, BasicAccountInfo.createSystem(), removeCustomStateTask);
        }
    }

    /**
     * Returns target VIDs in order, each object's child targets first when includedChild is set,
     * then the object's own target. Null or empty targets are skipped, and a non-empty value that
     * is not a valid VID throws. Example: children "A" and "" with own target "B" give [A, B];
     * duplicates are kept.
     */
    public List<String> collectVidList(Job job, boolean includedChild) throws JobServiceException {
        try {
            final List<String> candidateVidSet = new ArrayList<>();
            for (JobObject jo : job.getObjects()) {
                if (includedChild && jo.getChildren() != null && !jo.getChildren().isEmpty()) {
                    for (ChildJobObject childJobObject : jo.getChildren()) {
                        final String childTargetVid = childJobObject.getTargetVid();
                        if (ValidationUtils.isValidVid(childTargetVid)) {
                            candidateVidSet.add(childTargetVid);
                        } else if (!StringUtils.isEmpty(childTargetVid)) {
                            throw new FeatureNotSupportedException("Non-empty non-VID is not supported: " + childTargetVid);
                        }
                    }
                }
                final String targetVid = jo.getTargetVid();
                if (ValidationUtils.isValidVid(targetVid)) {
                    candidateVidSet.add(targetVid);
                } else if (!StringUtils.isEmpty(targetVid)) {
                    throw new FeatureNotSupportedException("Non-empty non-VID is not supported: " + targetVid);
                }
            }
            return candidateVidSet;
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    private void filterVidList(Job job, List<String> vidList) throws JobServiceException {
        try {
            // Dependencies are looked up across all jobs except this one.
            final GetDependentJobsRequest request = new GetDependentJobsRequest().setVidList(vidList).setExcludeJob(job).setFilter(Job.FILTER_TYPE.ALL);
            final GetDependentJobsResponse response = getDependentJobsOperation.run(request);
            // Every blocking VID is removed from the caller's list in place.
            vidList.removeAll(response.getBlockingVidList());
            // One info line lists skipped VIDs, blocking jobs and remaining VIDs, written even
            // when nothing was blocked.
            alerter.l7info(Options.prefixedBy(job), "services.job.remove.will.skip",
                    RenderingUtils.prettyEmpty(StringUtils.join(response.getBlockingVidList(), ",")),
                    RenderingUtils.prettyEmpty(StringUtils.join(response.getBlockingJobs(), ",")),
                    RenderingUtils.prettyEmpty(StringUtils.join(vidList, ",")));
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    private TaskClosure createRemovalTaskFor(Job.TYPE jobType, Collection<String> vidList, Job.TARGET_STORAGE_TYPE targetStorageType, BackupObject.REMOVE_ACTION removeAction) {
        // VIDs that no longer resolve are dropped, and the set also drops duplicate items.
        final Set<Identifiable> candidateList = new HashSet<>(10);
        for (String vid : vidList) {
            Object targetItem = InventoryUtils.get(gr, vid);
            if (targetItem != null) {
                candidateList.add((Identifiable) targetItem);
            }
        }
        if (candidateList.isEmpty()) {
            return null;
        }
        TaskClosure taskClosure = null;
        // The job type decides whether targets are removed as backup objects or destroyed as VMs.
        switch (jobType) {
            case BACKUP:
            case BACKUP_COPY:
            case RECOVERY_BACKUPS_FROM_TAPE:
            case FILE_LEVEL:
                taskClosure = createBackupRemoveTask(candidateList, removeAction);
                break;
            case RECOVERY_VMS_FROM_TAPE:
                // With a DISK target storage type the targets are removed as backup objects; any
                // other target storage type destroys them as VMs.
                if (Job.TARGET_STORAGE_TYPE.DISK == targetStorageType) {
                    taskClosure = createBackupRemoveTask(candidateList, removeAction);
                } else {
                    taskClosure = createVmRemoveTask(candidateList);
                }
                break;
            case RECOVERY_VMS:
            case REPLICATION:
            case REPLICA_FAILOVER:
            case REPLICA_FAILBACK:
            case REAL_TIME_REPLICATION:
            case REAL_TIME_REPLICA_FAILOVER:
                taskClosure = createVmRemoveTask(candidateList);
                break;
            case FLASH_BOOT:
                // The set is never empty here, so flash boot always throws.
                if (!candidateList.isEmpty()) {
                    throw new FeatureNotSupportedException("cannot remove target VMs for job type " + jobType);
                }
                break;
            default:
                // Any job type not listed above throws rather than guessing a removal method.
                throw new FeatureNotSupportedException("cannot remove target items for job type " + jobType);
        }
        return taskClosure;
    }

    /**
     * Casts each candidate to BackupObject and asks for destructive, synchronous removal that
     * creates a volatile object on failure and ignores ransomware exclusion items. A failure on
     * one backup is logged and the loop moves on to the next.
     */
    private TaskClosure createBackupRemoveTask(Collection<Identifiable> candidates, BackupObject.REMOVE_ACTION removeAction) {
        return candidates.isEmpty() ? null : factory -> {
            // BackupService is taken from the factory when the task runs, not when it is built.
            final BackupService bean = factory.getBean(BackupService.class);
            for (Identifiable item : candidates) {
                RemoveBackupObjectRequest request = new RemoveBackupObjectRequest(removeAction).setBo((BackupObject) item).setDestroy(true);
                request.setCreateVolatileObjectOnFailure(true);
                request.setAsync(false);//synchronous
                request.setIgnoreRansomwareExclusionItems(true);
                try {
                    bean.removeBackupObject(request);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        };
    }

    private TaskClosure createVmRemoveTask(Collection<Identifiable> candidates) {
        // Each candidate is cast to SourceItem and destroyed. Hypervisor errors and running-VM
        // errors are logged per item; any other exception stops the loop.
        return candidates.isEmpty() ? null : factory -> {
            for (Identifiable item : candidates) {
                try {
                    DestroyVirtualMachineRequest request = new DestroyVirtualMachineRequest((SourceItem) item);
                    request.setCreateVolatileObjectOnFailure(true);
                    hypervisorDiscoveryService.destroyVirtualMachine(request);
                } catch (HypervisorDiscoveryServiceException | HypervisorVmIsRunningException e) {
                    alerter.error(e);
                }
            }
        };
    }

    /**
     * A null naming type or ASIS keeps the source name. APPEND_AFTER appends a suffix setting
     * chosen by job type, and every other naming type returns customName unchanged. Example:
     * source "web01" with a replica suffix "_replica" gives "web01_replica".
     */
    public String createTargetObjectName(Job.TYPE jobType, JobOptions.NAMING_TYPE namingType, String sourceName, String customName) {
        String targetObjectName;
        if (namingType == null) {
            targetObjectName = sourceName;
        } else {
            switch (namingType) {
                case ASIS:
                    targetObjectName = sourceName;
                    break;
                case APPEND_AFTER:
                    String suffix;
                    switch (jobType) {
                        case RECOVERY_VMS_FROM_TAPE:
                        case RECOVERY_VMS:
                        case FLASH_BOOT: {
                            // The suffix setting is read inside a run-as closure for the master
                            // system account.
                            suffix = (String) new RunAsClosure() {
                                @Override
                                public <T> T execute() throws Exception {
                                    return (T) settingsService.getValue("system.job.recovered.vm.suffix");
                                }
                            }.runAsMasterSystemNoException();
                        }
                        break;
                        case REPLICATION:
                        case REAL_TIME_REPLICATION: {
                            suffix = (String) new RunAsClosure() {
                                @Override
                                public <T> T execute() throws Exception {
                                    return (T) settingsService.getValue("system.job.replica.vm.suffix");
                                }
                            }.runAsMasterSystemNoException();
                        }
                        break;
                        default:
                            // APPEND_AFTER for any other job type, for example BACKUP, throws.
                            throw new FeatureNotSupportedException("unsupported job type for target VM name generation: " + jobType);
                    }
                    // A null suffix setting leaves the source name unchanged.
                    targetObjectName = sourceName + (suffix == null ? "" : suffix);
                    break;
                default:
                    targetObjectName = customName;
            }
        }
        return targetObjectName;
    }

}
