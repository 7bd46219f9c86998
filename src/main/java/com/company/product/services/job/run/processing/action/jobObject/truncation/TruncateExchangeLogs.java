package com.company.product.services.job.run.processing.action.jobObject.truncation;

import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * After the data copy, runs the full VSS backup session that PreTruncateExchangeLogs placed in the
 * guest, so that Exchange truncates its logs.
 */
@Component(TruncateExchangeLogs.BEAN_NAME)
@Scope("prototype")
public class TruncateExchangeLogs extends AbstractTruncateLogs {

    public static final String BEAN_NAME = "TruncateExchangeLogs";

    @Override
    protected boolean isEnabled(SourceObject sourceObject) {
        return isExchangeTruncationEnabled(sourceObject);
    }

    @Override
    protected ExecuteCommandResponse runInGuest(JobObjectRunContext context, HostInfo hostInfo) throws Exception {
        ExchangeLogTruncationState state = context.getActionState(ExchangeLogTruncationState.class);
        if (state == null) {
            throw new IllegalStateException(Lang.get("services.jobrunner.jo.action.log.truncation.not.prepared"));
        }
        context.removeActionState(ExchangeLogTruncationState.class);
        return agentService.runBinary(hostInfo, "diskshadow.exe", new String[]{"/s", state.getScriptPath()}, getStopListener());
    }
}
