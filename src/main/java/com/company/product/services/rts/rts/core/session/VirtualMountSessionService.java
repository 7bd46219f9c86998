package com.company.product.services.rts.rts.core.session;

import com.company.product.api.plugin.features.itemrestore.call.CreateRestoreFromBackupSessionRequest;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.virtualmount.VirtualMountSession;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenRequest;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenResult;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.session.CommonSessionService;
import com.company.product.services.flr.core.session.CommonSessionServiceUtils;
import com.company.product.services.flr.core.session.SessionLoggingUtils;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.Utils;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Opens and closes the virtual mount of a savepoint on the host of a recovery agent session: the
 * savepoint and transporter are locked, the backup disks are mounted on the agent host, and the
 * open result is kept in the operation that RtsUtils reads the mappings from.
 */
@Component
public class VirtualMountSessionService extends CommonSessionService {

    private static final LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("RTS session service");

    @Autowired
    protected SessionLoggingUtils sessionLoggingUtils;

    /**
     * Moves the virtual mount context from OPENING to ACTIVE on success and to CLOSED on any
     * failure; a failure releases whatever was locked and is rethrown.
     */
    public void openVirtualMountSession(AgentSessionContext agentContext, ItemRecoveryOperation operation,
                                        ItemProgressListener progressListener) throws RtsItemRecoveryServiceException {
        final VirtualMountSessionContext context = agentContext.getVirtualMountSessionContext();
        VirtualMountSession session = null;
        try {
            synchronized (context.getLOCK()) {
                operation.setStarted();
                context.setState(AbstractSessionContext.RECOVERY_SESSION_STATE.OPENING);
            }
            BackupObject bo = gr.get(BackupObject.class, context.getTargetId());
            Savepoint sp = gr.get(Savepoint.class, context.getSpId());
            if (bo == null) {
                throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.no.target.object"));
            }
            if (sp == null) {
                throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.no.target.sp"));
            }
            backupService.assertSourceReady(bo, sp);
            BackupRepository br = backupRepositoryService.getActualBackupRepository(bo, sp);
            lockResources(context, br.getTransporterHost().getId(),
                    agentContext.isMountToProxyTransporter() ? agentContext.getProxyTransporterHost() : null,
                    bo, sp, DEFAULT_LOCK_OWNER);

            alerter.l7info("services.rts.opening.backup.session",
                    context.getUuid(), bo.getName(), sp.getUuid(), br.getName(), br.getUuid(), br.getTransporterHost().getHost(), agentContext.getIpAddress());
            session = getPluginRepositoryService().createVirtualMountSession(new CreateRestoreFromBackupSessionRequest(
                    PluginDtoHelperService.toPluginType(gr, br, false), bo.getUuid(), sp.getUuid(), null));
            // The disks are mounted where the recovery scripts run: the proxy transporter when the
            // session mounts to one, else the agent host.
            TransporterHostInfo destination = agentContext.isMountToProxyTransporter()
                    ? PluginDtoHelperService.toPluginType(agentContext.getProxyTransporterHost())
                    : RtsUtils.createTransporterHostInfo(agentContext.getHostInfo());
            session.setDestination(destination);

            VirtualMountOpenRequest request = new VirtualMountOpenRequest(
                    progressListener, UUID.randomUUID().toString(), null, context.getBackupEncryptionInfo())
                    .setConsiderAppScan(context.getAppScan())
                    .setApplicationType(CommonSessionServiceUtils.convertApplicationType(agentContext.getApplicationType()));
            synchronized (context.getLOCK()) {
                operation.setRequest(request);
            }
            VirtualMountOpenResult result = session.mount(request);
            if (result == null || result.getDisks() == null || result.getDisks().length == 0) {
                throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.disks.not.mount"));
            }
            context.setResolver(sessionLoggingUtils.logVirtualMountResult(result));
            synchronized (context.getLOCK()) {
                context.setVirtualMountSession(session).setState(AbstractSessionContext.RECOVERY_SESSION_STATE.ACTIVE);
                operation.setResult(result).setSucceeded().setFound(result.getDisks().length);
            }
        } catch (Throwable t) {
            alerter.error(t);
            synchronized (context.getLOCK()) {
                context.setState(AbstractSessionContext.RECOVERY_SESSION_STATE.CLOSED);
                operation.setFailed().setReason(Utils.getDescription(t));
            }
            if (session != null) {
                try {
                    session.close();
                } catch (Throwable closeFailure) {
                    alerter.error(closeFailure);
                }
            }
            unlockResources(context);
            throw t instanceof RtsItemRecoveryServiceException ? (RtsItemRecoveryServiceException) t
                    : new RtsItemRecoveryServiceException(t);
        }
    }

    /**
     * Unmounts the disks and releases the locks of the virtual mount of the agent session. Locks
     * are released even when the unmount fails.
     */
    public void closeVirtualMountSession(AgentSessionContext agentContext) throws RtsItemRecoveryServiceException {
        final VirtualMountSessionContext context = agentContext.getVirtualMountSessionContext();
        if (context == null) {
            return;
        }
        try {
            if (context.getVirtualMountSession() != null) {
                context.getVirtualMountSession().close();
                context.setVirtualMountSession(null);
            }
        } catch (Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        } finally {
            context.setState(AbstractSessionContext.RECOVERY_SESSION_STATE.CLOSED);
            unlockResources(context);
        }
    }
}
