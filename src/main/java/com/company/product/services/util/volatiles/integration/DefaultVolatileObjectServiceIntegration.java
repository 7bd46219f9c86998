/*
 * Cleans up leftovers of interrupted work: backup objects, savepoints, member repositories,
 * agents, mounted targets and pending transporter requests, picking a handler from the object type
 * string stored on each volatile object. Several handlers read their details from the object's
 * JSON data and return without action when it is missing. Uncommitted savepoints are first checked
 * against the repository through reconcile and classify, and they are destroyed only when the
 * savepoint is found to be stale. All handlers share the injected services and the inherited gson,
 * alerter and alerterDump. Failures are wrapped in VolatileObjectServiceException, except
 * mounted-target cleanup, which only logs them.
 */
package com.company.product.services.util.volatiles.integration;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.itemrestore.call.CreateRestoreFromBackupSessionRequest;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.call.DestroyBackupSavepointsRequest;
import com.company.product.api.plugin.features.repository.call.GetBackupObjectResponse;
import com.company.product.api.plugin.features.repository.call.ReleaseBackupRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryResponse;
import com.company.product.api.plugin.features.repository.call.SavepointDestroyInfo;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.misc.EndpointInfo;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.constants.ResourceConstants;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.services.agent.AgentService;
import com.company.product.services.agent.AgentServiceException;
import com.company.product.services.agent.volatiles.AgentVolatileObjectInfo;
import com.company.product.services.agent.volatiles.MountedTargetsVolatileObjectInfo;
import com.company.product.services.agent.volatiles.PendingTransporterRequestVolatileObjectInfo;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.RemoveBackupObjectRequest;
import com.company.product.services.backup.core.call.RemoveBackupRepositoryRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsRequest;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.TransporterHostServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.integration.call.RemoveIntegrationVolatileObjectRequest;
import com.company.product.services.util.volatiles.model.VolatileObject;
import com.company.product.utils.encryption.EncryptionException;
import com.nakivo.nbr.controller.backup.virtualmount.VirtualMountSessionImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class DefaultVolatileObjectServiceIntegration extends AbstractVolatileObjectServiceIntegration {

    /**
     * Each constant names a kind of object that remove() handles. The stored objectType must match
     * a constant name exactly, because it is parsed with valueOf, and any other string fails with
     * IllegalArgumentException before any cleanup runs.
     */
    public static enum OBJECT_TYPE {
        BACKUP_OBJECT, AGENT, MOUNTED_TARGETS, PENDING_TRANSPORTER_REQUEST, UNCOMMITTED_SAVEPOINT, SAVEPOINT, UNRELEASE_SAVEPOINT, FI_JOB_BACKUP_REPOSITORY
    }

    @Autowired
    private BackupService backupService;
    /**
     * One of three agent services picked by removeAgent: Windows when the saved info says Windows,
     * AIX for an AIX OS type, and Linux for every other host.
     */
    @Autowired
    @Qualifier("WindowsAgentService")
    private AgentService windowsAgentService;
    @Autowired
    @Qualifier("LinuxAgentService")
    private AgentService linuxAgentService;
    @Autowired
    @Qualifier("AixAgentService")
    private AgentService aixAgentService;
    /**
     * Several handlers use this to create a new universal plugin instance on each call, each with
     * its own PluginLogServiceImpl built from alerter and alerterDump.
     */
    @Autowired
    protected PluginService pluginService;
    @Autowired
    private TransporterHostService transporterHostService;
    @Autowired
    private BackupObjectService backupObjectService;

    @Override
    public void remove(RemoveIntegrationVolatileObjectRequest request) throws VolatileObjectServiceException {
        final VolatileObject vo = request.getVolatileObject();
        final String objectType = vo.getObjectType();
        // For BACKUP_OBJECT, SAVEPOINT and FI_JOB_BACKUP_REPOSITORY the objectId is converted with
        // Long.valueOf and used as the entity id. The other kinds read what they need from the
        // JSON data instead.
        final OBJECT_TYPE type = OBJECT_TYPE.valueOf(objectType);
        switch(type) {
            case BACKUP_OBJECT:
                removeBackupObject(vo.getName(), Long.valueOf(vo.getObjectId()));
                break;
            case AGENT:
                removeAgent(vo);
                break;
            case MOUNTED_TARGETS:
                removeMountedTargets(vo);
                break;
            case PENDING_TRANSPORTER_REQUEST:
                runPendingTransporterRequest(vo);
                break;
            case UNCOMMITTED_SAVEPOINT:
                removeUncommittedSavepoint(vo);
                break;
            case SAVEPOINT:
                removeSavepoint(vo.getName(), Long.valueOf(vo.getObjectId()));
                break;
            case UNRELEASE_SAVEPOINT:
                releaseBackup(vo);
                break;
            case FI_JOB_BACKUP_REPOSITORY:
                removeFiJobBackupRepository(vo.getName(), Long.valueOf(vo.getObjectId()));
                break;
            default:
                throw new FeatureNotSupportedException();
        }
    }

    @Override
    public boolean isParentOf(Identifiable parent, VolatileObject vo) {
        // No parent is reported for any of these objects.
        return false;
    }

    @Override
    public RECONCILIATION reconcile(VolatileObject vo) throws VolatileObjectServiceException {
        // Only uncommitted savepoints are checked against repository state. Every other kind gets
        // UNSUPPORTED without its data being read.
        if (OBJECT_TYPE.valueOf(vo.getObjectType()) != OBJECT_TYPE.UNCOMMITTED_SAVEPOINT)
            return RECONCILIATION.UNSUPPORTED;
        try {
            // Missing data, or data that decodes to null, gives NO_TARGET because there is nothing
            // to look for.
            final UncommittedSavepointVolatileObjectInfo info = vo.getData() == null ? null : gson.fromJson(vo.getData(), UncommittedSavepointVolatileObjectInfo.class);
            if (info == null)
                return RECONCILIATION.NO_TARGET;
            final BackupRepository br = gr.get(BackupRepository.class, info.getStorageId());
            // A null result for the storage id also gives NO_TARGET, since without a repository
            // there is no savepoint to keep or destroy.
            if (br == null)
                return RECONCILIATION.NO_TARGET;
            final PluginBackupRepository pbr = PluginDtoHelperService.toPluginType(gr, br, false);
            final UniversalPlugin plugin = (UniversalPlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL, new PluginLogServiceImpl(alerter, alerterDump));
            // classify decides from the backup object fetched by its UUID. Any exception on the
            // way, including a failed plugin cast, is wrapped in VolatileObjectServiceException.
            final GetBackupObjectResponse response = plugin.getBackupRepositoryService().getBackupObject(pbr, info.getBackupUuid(), true);
            return classify(response, info.getSavepointUuid());
        } catch (Throwable e) {
            throw new VolatileObjectServiceException(e);
        }
    }

    /**
     * A missing or failed response gives UNDECIDED. A successful one with no backup object or no
     * savepoint list gives NO_TARGET, and so does a list with no savepoint whose UUID equals
     * savepointUuid. savepointUuid must not be null once the loop runs, because equals is called
     * on it.
     */
    static RECONCILIATION classify(GetBackupObjectResponse response, String savepointUuid) {
        if (response != null && response.isSuccess()) {
            final AbstractPluginBackupObject bo = response.getBackupObject();
            if (bo != null && bo.getSavepoints() != null) {
                for (AbstractPluginSavepoint savepoint : bo.getSavepoints()) {
                    if (savepointUuid.equals(savepoint.getUuid())) {
                        final RepositoryConstants.SAVEPOINT_QUALITY quality = savepoint.getQuality();
                        // When a quality is set it decides on its own: INCOMPLETE gives
                        // STALE_TARGET and any other quality gives KEEP_TARGET. For example, a
                        // match with quality INCOMPLETE and type UNKNOWN is stale, while a match
                        // with another quality and type UNKNOWN is kept.
                        if (quality != null) {
                            return (quality == RepositoryConstants.SAVEPOINT_QUALITY.INCOMPLETE)
                                    ? RECONCILIATION.STALE_TARGET
                                    : RECONCILIATION.KEEP_TARGET;
                        } else {
                            // With no quality, the type decides: UNKNOWN gives STALE_TARGET and
                            // any other type gives KEEP_TARGET.
                            return savepoint.getType() == RepositoryConstants.SAVEPOINT_TYPE.UNKNOWN
                                    ? RECONCILIATION.STALE_TARGET
                                    : RECONCILIATION.KEEP_TARGET;
                        }
                    }
                }
                return RECONCILIATION.NO_TARGET;
            }
            return RECONCILIATION.NO_TARGET;
        }
        return RECONCILIATION.UNDECIDED;
    }

    private void removeBackupObject(String voName, Long boId) throws VolatileObjectServiceException {
        try {
            final BackupObject bo = gr.get(BackupObject.class, boId);
            // A backup object that no longer exists gets only a warning, and remove() returns
            // normally.
            if (bo == null) {
                alerter.l7warn("services.volatile.no.item", ResourceConstants.TYPE.BACKUP_OBJECT, voName);
                return;
            }
            // Removal runs synchronously with destroy set, so this call returns only after
            // backupService has finished. Only BackupServiceException is wrapped; other runtime
            // exceptions pass through unchanged.
            final RemoveBackupObjectRequest request = new RemoveBackupObjectRequest(BackupObject.REMOVE_ACTION.VOLATILE_OBJECT)
                    .setBo(bo)
                    .setDestroy(true);
            request.setAsync(false);
            backupService.removeBackupObject(request);
        } catch (BackupServiceException e) {
            throw new VolatileObjectServiceException(e);
        }
    }

    private void removeSavepoint(String voName, Long savepointId) throws VolatileObjectServiceException {
        try {
            final Savepoint savepoint = gr.get(Savepoint.class, savepointId);
            // A missing savepoint leaves bo null, so the single null check below covers both cases
            // and guarantees savepoint is non-null when its check state is read.
            final BackupObject bo = savepoint == null ? null : gr.get(BackupObject.class, savepoint.getBackupObjectSavepointId());
            if (bo == null) {
                alerter.l7warn("services.volatile.no.item", ResourceConstants.TYPE.BACKUP_OBJECT, voName);
                return;
            }
            // Only savepoints whose check state marks them as orphaned or pending migration are
            // removed. Any other state counts as in use, so the savepoint is kept and a warning is
            // logged.
            if (!savepoint.getCheckState().isOrphanSavepoint() && !savepoint.getCheckState().isMigratingPendingSavepoint()) {
                alerter.l7warn("services.volatile.savepoint.used", voName, savepoint.getCheckState());
                return;
            }
            // The removal call takes a list, so the one savepoint is wrapped in a one-element list
            // and removed synchronously against its backup object.
            final List<Savepoint> removeSavepointList = new ArrayList<>(1);
            removeSavepointList.add(savepoint);
            final RemoveSavepointsRequest request = new RemoveSavepointsRequest(BackupObject.REMOVE_ACTION.VOLATILE_OBJECT)
                    .setBo(bo)
                    .setSpList(removeSavepointList);
            request.setAsync(false);
            backupService.removeBackupObjectSavepoints(request);
        } catch (BackupServiceException e) {
            throw new VolatileObjectServiceException(e);
        }
    }

    private void removeFiJobBackupRepository(String voName, Long repoId) throws VolatileObjectServiceException {
        try {
            final BackupRepository babyRepository = gr.get(BackupRepository.class, repoId);
            // A repository that no longer exists gets a warning and is skipped rather than treated
            // as a failure.
            if (babyRepository == null) {
                alerter.l7warn("services.volatile.no.item", ResourceConstants.TYPE.BACKUP_REPOSITORY, voName);
                return;
            }

            // A repository that is not a FI job repository member, or that still has related
            // backup objects, is kept with a warning.
            if (shouldIgnoreRemoveFiJobRepository(babyRepository)) {
                alerter.l7warn("services.volatile.used.ignore", voName, ResourceConstants.TYPE.BACKUP_REPOSITORY);
                return;
            }

            final RemoveBackupRepositoryRequest request = new RemoveBackupRepositoryRequest()
                    .setBackupRepository(babyRepository)
                    .setDestroy(true);
            request.setAsync(false);
            // The repository is destroyed synchronously. Any Throwable from the check or the
            // removal is wrapped in VolatileObjectServiceException.
            backupService.remove(request);
        } catch (Throwable e) {
            throw new VolatileObjectServiceException(e);
        }
    }

    /**
     * Returns true, meaning skip, for any repository that is not a FI job repository member.
     * Otherwise it returns true when the parent repository given by getFederatedRepositoryId still
     * relates backup objects to this member, so only an empty list allows removal.
     */
    private boolean shouldIgnoreRemoveFiJobRepository(BackupRepository br) throws Exception {
        if (!br.isFiJobRepositoryMember()) {
            return true;
        }
        final List<BackupObject> backupObjects = backupObjectService.getBackupObjectRelatedToRepositoryMember(
                gr.get(BackupRepository.class, br.getFederatedRepositoryId()), br);
        return !backupObjects.isEmpty();
    }

    private void removeUncommittedSavepoint(VolatileObject vo) throws VolatileObjectServiceException {
        // KEEP_TARGET and NO_TARGET end with an info message, and only STALE_TARGET goes on to
        // destroy. UNDECIDED and UNSUPPORTED throw, so nothing is destroyed when the repository
        // answer is missing or failed.
        switch (reconcile(vo)) {
            case KEEP_TARGET:
                alerter.l7info("services.volatile.reconcile.committed", vo.getName());
                return;
            case NO_TARGET:
                alerter.l7info("services.volatile.reconcile.absent", vo.getName());
                return;
            case STALE_TARGET:
                break;
            default:
                throw new VolatileObjectServiceException(Lang.get("services.volatile.reconcile.undecided", vo.getName()));
        }

        try {
            // The data and repository are read again after reconcile. A repository missing at this
            // point gets a warning and is skipped.
            final UncommittedSavepointVolatileObjectInfo info = vo.getData() == null ? null : gson.fromJson(vo.getData(), UncommittedSavepointVolatileObjectInfo.class);
            if (info == null)
                return;
            final BackupRepository br = gr.get(BackupRepository.class, info.getStorageId());
            if (br == null) {
                alerter.l7warn("services.volatile.no.parent");
                return;
            }
            final PluginBackupRepository pbr = PluginDtoHelperService.toPluginType(gr, br, false);
            // The stored source type is converted to the plugin enum so it can be passed to
            // destroyBackupSavepoints along with the request.
            final AbstractPluginBackupObject.SOURCE_TYPE sourceType = DtoHelperService.convertTo(AbstractPluginBackupObject.SOURCE_TYPE.class, info.getBackupObjectSourceType());
            final String boUuid = info.getBackupUuid();
            final String savepointUuid = info.getSavepointUuid();
            final PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
            final UniversalPlugin plugin = (UniversalPlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL, pluginLogService);

            // Only the one savepoint UUID is destroyed, with state NEUTRAL. A response that is not
            // successful raises VolatileObjectServiceException carrying the response text.
            final SavepointDestroyInfo savepointDestroyInfo =
                    new SavepointDestroyInfo(
                            savepointUuid,
                            RepositoryConstants.SAVEPOINT_STATE.NEUTRAL
                    );

            final DestroyBackupSavepointsRequest destroyRequest = new DestroyBackupSavepointsRequest(
                    pbr, null, null, boUuid, Collections.singletonList(savepointDestroyInfo)
            );

            final RepositoryResponse response = plugin.getBackupRepositoryService().destroyBackupSavepoints(destroyRequest, sourceType);
            if (!response.isSuccess()) {
                throw new VolatileObjectServiceException(String.valueOf(response));
            }
        } catch (Throwable e) {
            throw new VolatileObjectServiceException(e);
        }
    }

    private void releaseBackup(VolatileObject vo) throws VolatileObjectServiceException {
        try {
            // Missing data means there is nothing to release, so the method returns quietly.
            // Otherwise the savepoint named by the backup and savepoint UUIDs is released in the
            // stored repository, and the start is logged first with both UUIDs.
            final ReleaseBackupVolatileObjectInfo info = vo.getData() == null ? null : gson.fromJson(vo.getData(), ReleaseBackupVolatileObjectInfo.class);
            if (info == null)
                return;
            final BackupRepository br = gr.get(BackupRepository.class, info.getStorageId());
            final PluginBackupRepository pbr = PluginDtoHelperService.toPluginType(gr, br, false);
            final String boUuid = info.getBackupUuid();
            final String savepointUuid = info.getSavepointUuid();
            final PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
            final UniversalPlugin plugin = (UniversalPlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL, pluginLogService);
            final ReleaseBackupRequest request = new ReleaseBackupRequest(pbr, null, null, boUuid, savepointUuid);
            alerter.info(Lang.get("services.volatile.release.backup.start", boUuid, savepointUuid));
            final RepositoryResponse response = plugin.getBackupRepositoryService().releaseBackup(request);
            // An unsuccessful response becomes VolatileObjectServiceException with the response
            // text, and every other failure is wrapped as well.
            if (!response.isSuccess()) {
                throw new VolatileObjectServiceException(String.valueOf(response));
            }
        } catch (Throwable e) {
            throw new VolatileObjectServiceException(e);
        }
    }

    private void removeAgent(VolatileObject vo) throws VolatileObjectServiceException {
        final AgentVolatileObjectInfo info = vo.getData() == null ? null : gson.fromJson(vo.getData(), AgentVolatileObjectInfo.class);
        if (info == null)
            return;
        TransporterHostProxyInfoDto hostProxyInfoDto = null;
        // A proxy is used only when the object records a proxy transporter vid and a transporter
        // host exists for the id taken from it. Otherwise the agent is reached without a proxy.
        if(vo.getProxyTransporterVid() != null) {
            TransporterHost proxyInfo = null;
            proxyInfo = gr.get(TransporterHost.class, InventoryTypeService.getIdFromVid(vo.getProxyTransporterVid()));
            hostProxyInfoDto = proxyInfo != null ? proxyInfo.toTransporterHostProxyInfoDto() : null;
        }
        final HostInfo hostInfo;
        try {
            // The OS type stays UNKNOWN here, because the cleanup service is chosen below from the
            // saved info. An EncryptionException raised while building the host info is wrapped.
            hostInfo = new HostInfo()
                    .setHost(info.getHost())
                    .setSshPort(info.getSshPort())
                    .setOsType(HostInfo.OS_TYPE.UNKNOWN)
                    .setUsername(info.getUsername())
                    .setPassword(info.getPassword())
                    .setPrivateKey(info.getSshPrivateKey())
                    .setFingerprint(info.getFingerprint())
                    .setKey(info.getKey());
        } catch (EncryptionException e) {
            throw new VolatileObjectServiceException(e);
        }
        hostInfo.setTransporterHostProxyInfoDto(hostProxyInfoDto);
        try {
            // The Windows flag is checked first, so it wins even when the OS type says AIX. Only a
            // non-Windows AIX host goes to the AIX service, and every other host, including one
            // with no OS type, goes to Linux.
            if (info.isWindows())
                windowsAgentService.cleanup(hostInfo);
            else if (PhysicalConstants.OS_TYPE.AIX.equals(info.getOsType())) {
                aixAgentService.cleanup(hostInfo);
            }
            else
                linuxAgentService.cleanup(hostInfo);
        } catch (AgentServiceException e) {
            throw new VolatileObjectServiceException(e);
        }
    }

    private void removeMountedTargets(VolatileObject vo) throws VolatileObjectServiceException {
        final MountedTargetsVolatileObjectInfo info = vo.getData() == null ? null : gson.fromJson(vo.getData(), MountedTargetsVolatileObjectInfo.class);
        if (info == null)
            return;

        try {
            // A new virtual mount session is created for the saved repository, backup, savepoint
            // and destination. It is given the recorded portal and target values before close() is
            // called.
            final CreateRestoreFromBackupSessionRequest request = new CreateRestoreFromBackupSessionRequest(
                    info.getRepository(), info.getBackupUuid(), info.getSavepointUuid(), info.getDestination().getInfo());
            final PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
            final UniversalPlugin plugin = (UniversalPlugin)pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL, pluginLogService);
            final VirtualMountSessionImpl session = (VirtualMountSessionImpl) plugin.getBackupRepositoryService()
                    .createVirtualMountSession(request);
            session.setPortal(info.getPortal());
            session.setPortals(info.getPortals());
            session.setTargetsMounted(info.getTargetsMounted());
            session.setTargetsPrepared(info.getTargetsPrepared());
            session.close();
        } catch (Throwable t) {
            // Failures here are only logged, so remove() returns normally even when the session
            // could not be closed.
            alerter.error(t);
        }
    }

    private void runPendingTransporterRequest(VolatileObject vo) throws VolatileObjectServiceException {
        final PendingTransporterRequestVolatileObjectInfo info = vo.getData() == null ? null : gson.fromJson(vo.getData(), PendingTransporterRequestVolatileObjectInfo.class);
        if (info == null)
            return;

        TransporterHost transporterHost = null;
        try {
            // A failed lookup is only logged and treated like a missing host. If no transporter
            // host exists for the saved host and port, the request is dropped without any error.
            transporterHost = transporterHostService.getByHostAndPort(info.getTransporterHostInfo().getHost(), info.getTransporterHostInfo().getPort());
        } catch (TransporterHostServiceException e) {
            alerter.error(e);
        }

        if (transporterHost == null)
            return;

        try {
            final TransporterHostInfo transporterHostInfo = PluginDtoHelperService.toPluginType(gr, transporterHost);
            final PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
            final UniversalPlugin plugin = (UniversalPlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL, pluginLogService);
            // The saved request is replayed on that transporter through a new universal plugin,
            // and any failure is wrapped in VolatileObjectServiceException.
            plugin.getTransporterService().runPendingTransporterRequest(transporterHostInfo, info.getRequest());
        } catch (Throwable t) {
            throw new VolatileObjectServiceException(t);
        }
    }

    @Override
    protected SupportsVolatileObjectProcessing getService(Plugin plugin) {
        // Every kind is handled here through the injected services, so asking for a plugin-side
        // service is always rejected.
        throw new FeatureNotSupportedException();
    }

    @Override
    protected EndpointInfo constructEndpointInfo(VolatileObject vo, VolatileObjectInfo objectInfo) {
        // No endpoint info is built for these object kinds, so callers receive null.
        return null;
    }
}
