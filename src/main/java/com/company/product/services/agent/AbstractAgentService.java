/*
 * Shared base for agent services: it clears the volatile-object record kept for an agent session
 * and turns failed remote command results into AgentServiceException reasons. Removal is reported
 * first, and if that throws, the record is marked obsolete instead. handleResponseFailure checks
 * the output text for sudo problems before falling back to checkExitCode. checkServiceExitCode
 * maps a separate, wider set of service exit codes. Both exit-code checks return quietly on 0.
 */
package com.company.product.services.agent;

import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.MarkObsoleteRequest;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractAgentService {

    @Autowired
    @Qualifier("AlerterFlr")
    protected Alerter alerter;

    @Autowired
    @Qualifier("AlerterDump")
    protected Alerter alerterDump;

    @Autowired
    protected VolatileObjectService volatileObjectService;

    @Autowired
    protected PluginService pluginService;

    protected TransporterService transporterService;

    /**
     * These are matched as substrings of the lowercased command output, so each must stay all
     * lowercase or it can never match.
     */
    private static final String SSH_USER_IS_NOT_SUDOER = "is not in the sudoers file";
    private static final String SSH_USER_IS_NOT_ALLOWED = "is not allowed to execute";
    private static final String SSH_SUDO_NOT_INSTALLED = "sudo: command not found";

    /**
     * Reports the agent object as removed, keyed by the session UUID with hypervisor type NONE.
     * Any throwable, including one raised while building the request, makes it fall back to
     * marking the object obsolete and then logs the original error. The failure from reportRemoval
     * itself is not rethrown.
     */
    protected void removeAgentVolatileObject(final AgentSessionContext context) {
        try {
            final ReportObjectRemovedRequest request =
                    new ReportObjectRemovedRequest().setHvType(CommonConstants.HvType.NONE)
                            .setIntegrationObjectType(ResourceConstants.TYPE.AGENT.toString())
                            .setObjectType(ResourceConstants.TYPE.AGENT)
                            .setObjectIdentifier(context.getUuid());
            this.volatileObjectService.reportRemoval(request);
        } catch (final Throwable th) {
            this.markAgentVolatileObjectObsolete(context);
            this.alerter.error(th);
        }
    }

    /**
     * Wraps the session's stored volatile object in a one-element list. A
     * VolatileObjectServiceException is only logged; other exceptions reach the caller.
     */
    protected void markAgentVolatileObjectObsolete(final AgentSessionContext context) {
        final MarkObsoleteRequest request = new MarkObsoleteRequest()
                .setObjects(Collections.singletonList(context.getAgentVolatileObject()));

        try {
            this.volatileObjectService.markObsolete(request);
        } catch (final VolatileObjectServiceException ex) {
            this.alerter.error(ex);
        }
    }

    /**
     * Maps a service script exit code to a reason: 0 returns, and 4–11, 14, 16 and 17 each throw
     * their own reason. Any other code, for example 12 or 15, throws GENERIC.
     */
    protected void checkServiceExitCode(final Integer exitCode) throws AgentServiceException {

        switch (exitCode) {
            case 0:
                return;
            case 4:
                throw new AgentServiceException(AgentServiceConstants.REASON.FIREWALLD_ENABLED);
            case 5:
                throw new AgentServiceException(AgentServiceConstants.REASON.PAM_REQUIRED);
            case 6:
                throw new AgentServiceException(AgentServiceConstants.REASON.PARTED_NOT_INSTALLED);
            case 7:
                throw new AgentServiceException(AgentServiceConstants.REASON.PARTED_PERM_REQUIRED);
            case 8:
                throw new AgentServiceException(AgentServiceConstants.REASON.FDISK_NOT_INSTALLED);
            case 9:
                throw new AgentServiceException(AgentServiceConstants.REASON.FDISK_PERM_REQUIRED);
            case 10:
                throw new AgentServiceException(AgentServiceConstants.REASON.ISCSI_NOT_INSTALLED);
            case 11:
                throw new AgentServiceException(AgentServiceConstants.REASON.ISCSI_NOT_RUN);
            case 14:
                throw new AgentServiceException(AgentServiceConstants.REASON.SELINUX_ENABLED);
            case 16:
                throw new AgentServiceException(AgentServiceConstants.REASON.ISCSID_PERM_REQUIRED);
            case 17:
                throw new AgentServiceException(AgentServiceConstants.REASON.ISCSIADM_PERM_REQUIRED);
            default:
                throw new AgentServiceException(AgentServiceConstants.REASON.GENERIC);
        }
    }

    /**
     * With no output text the exit code decides. Otherwise the sudo messages take priority, so
     * output containing "is not in the sudoers file" gives USER_NOT_SUDO whatever the exit code.
     * If no message matches and the exit code is 0, the method returns without throwing.
     */
    protected void handleResponseFailure(final ExecuteResponse response) throws AgentServiceException {
        try {
            final String result = response.getResult();
            if (null == result) {
                this.checkExitCode(response.getExitCode());
            } else {
                if (result.toLowerCase().contains(AbstractAgentService.SSH_USER_IS_NOT_SUDOER)) {
                    throw new AgentServiceException(AgentServiceConstants.REASON.USER_NOT_SUDO);
                } else if (result.toLowerCase().contains(AbstractAgentService.SSH_USER_IS_NOT_ALLOWED)) {
                    throw new AgentServiceException(AgentServiceConstants.REASON.USER_NOT_SUDO);
                } else if (result.toLowerCase().contains(AbstractAgentService.SSH_SUDO_NOT_INSTALLED)) {
                    throw new AgentServiceException(AgentServiceConstants.REASON.SUDO_NOT_INSTALLED);
                } else {
                    this.checkExitCode(response.getExitCode());
                }
            }
        } catch (final AgentServiceException e) {
            throw e;
        } catch (final Throwable t) {
            throw new AgentServiceException(t);
        }
    }

    /**
     * The mapping used for command responses: only 13 has its own reason, INVALID_CREDENTIAL, and
     * every other non-zero code throws GENERIC.
     */
    protected void checkExitCode(final Integer exitCode) throws AgentServiceException {
        switch (exitCode) {
            case 0:
                return;
            case 13:
                throw new AgentServiceException(AgentServiceConstants.REASON.INVALID_CREDENTIAL);
            default:
                throw new AgentServiceException(AgentServiceConstants.REASON.GENERIC);
        }
    }
}
