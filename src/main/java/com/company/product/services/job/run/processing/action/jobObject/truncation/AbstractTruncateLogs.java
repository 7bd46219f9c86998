package com.company.product.services.job.run.processing.action.jobObject.truncation;

import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.services.agent.AgentService;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.vss.AgentHolder;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base of the application log truncation steps of a backup job object. They run inside the guest
 * through the agent that PrepareSourceVm installed (its AgentHolder), and only for source objects
 * whose truncation is enabled. A truncation that cannot run does not fail the backup that was made:
 * the step is skipped with the reason.
 */
public abstract class AbstractTruncateLogs extends AbstractJobObjectAction implements SupportsMainJoRun {

    @Autowired
    @Qualifier("WindowsAgentService")
    protected AgentService agentService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        JobObjectRunContext context = request.getContext();
        try {
            SourceObject sourceObject = gr.reattach(context.getSourceObject());
            if (!isEnabled(sourceObject)) {
                return RunJobObjectActionResponse.skipped();
            }
            AgentHolder agentHolder = context.getActionState(AgentHolder.class);
            if (!AgentHolder.isInstalled(agentHolder)) {
                return RunJobObjectActionResponse.skipped(Lang.get("services.jobrunner.jo.action.log.truncation.no.agent"));
            }
            ExecuteCommandResponse response = runInGuest(context, agentHolder.getHostInfo());
            if (response.isStopped()) {
                return RunJobObjectActionResponse.stopped();
            }
            if (!response.isOk()) {
                return RunJobObjectActionResponse.skipped(Lang.get("services.jobrunner.jo.action.log.truncation.failed", response.getExitCode()));
            }
            alerter.l7info("services.jobrunner.jo.action.log.truncation.done", getClass().getSimpleName(), sourceObject.getName());
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.skipped(t);
        }
    }

    /**
     * Whether the source object asks for this truncation; a null flag counts as off.
     */
    protected abstract boolean isEnabled(SourceObject sourceObject);

    protected abstract ExecuteCommandResponse runInGuest(JobObjectRunContext context, HostInfo hostInfo) throws Exception;

    protected static boolean isExchangeTruncationEnabled(SourceObject sourceObject) {
        return Boolean.TRUE.equals(sourceObject.getExchangeLogTruncationEnabled());
    }
}
