package com.company.product.services.job.run.processing.action.siteRecovery;

import com.company.product.services.agent.AgentServiceConstants;
import com.company.product.services.agent.AgentServiceException;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.service.vss.AgentHolder;
import com.company.product.services.job.run.processing.service.vss.PrepareSourceVmService;
import com.company.product.services.job.run.processing.service.vss.call.InstallAgentResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.Utils;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Prepares the source VM of a site recovery item for application-aware processing: installs the
 * agent in it and leaves an {@link AgentHolder} in the item's context, which the data copy reads.
 * An agent that cannot be installed does not fail the item; the holder then carries the reason or
 * the power state, and the copy runs without quiescing. The post run removes the agent.
 */
public class PrepareSourceVm extends AbstractActionItemRunAction
        implements SupportsMainSiteRecoveryActionItemRun, SupportsPostSiteRecoveryActionItemRun {

    @Autowired
    private PrepareSourceVmService prepareSourceVmService;

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        RunSiteRecoveryActionItemContext context = request.getActionItemContext();
        SourceObject actionObject = request.getSiteRecoveryObject();
        try {
            if (prepareSourceVmService.shouldSkipAgentInstallation(actionObject, isNativeVssSupported(actionObject),
                    isNativeScriptExecutionSupported(actionObject), false)) {
                return RunSiteRecoveryActionItemResponse.skipped();
            }
            // a VM that is not running cannot take the agent
            AgentHolder prematureAgentHolder = prepareSourceVmService.checkVmPowerState(actionObject);
            if (prematureAgentHolder != null) {
                context.addActionState(prematureAgentHolder);
                return RunSiteRecoveryActionItemResponse.succeeded();
            }
            InstallAgentResponse response = prepareSourceVmService.installAgent(actionObject,
                    () -> request.getJobRunContext() != null && request.getJobRunContext().isStopped(), false);
            if (response.getHostInfo() == null) {
                context.addActionState(new AgentHolder(String.valueOf(response.getFailureReason())));
                return RunSiteRecoveryActionItemResponse.skipped();
            }
            context.addActionState(new AgentHolder(response.getHostInfo()));
        } catch (AgentServiceException ex) {
            AgentServiceConstants.REASON reason = ex.getReason();
            String reasonMessage = Objects.isNull(reason)
                    ? Lang.get("services.jobrunner.jo.action.os.install.agent.connection.timeout")
                    : reason.getDescription(ex.getUsername(), null);
            context.addActionState(new AgentHolder(reasonMessage));
            alerter.error(ex);
        } catch (Throwable t) {
            context.addActionState(new AgentHolder(Utils.getMessage(t)));
            alerter.error(t);
        }
        return RunSiteRecoveryActionItemResponse.succeeded();
    }

    /**
     * Removes the agent installed by the main run; skipped when none was installed.
     */
    @Override
    public RunSiteRecoveryActionItemResponse postRun(RunSiteRecoveryActionItemRequest request) {
        AgentHolder holder = request.getActionItemContext().getActionState(AgentHolder.class);
        if (!AgentHolder.isInstalled(holder)) {
            return RunSiteRecoveryActionItemResponse.skipped();
        }
        try {
            prepareSourceVmService.cleanupAgentInstall(request.getSiteRecoveryObject(), holder);
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * Overridden where the hypervisor quiesces the VM itself.
     */
    protected boolean isNativeVssSupported(SourceObject sourceObject) {
        return false;
    }

    /**
     * Overridden where the hypervisor runs scripts in the VM itself.
     */
    protected boolean isNativeScriptExecutionSupported(SourceObject sourceObject) {
        return false;
    }
}
