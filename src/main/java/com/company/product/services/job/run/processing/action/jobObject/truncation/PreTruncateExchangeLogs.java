package com.company.product.services.job.run.processing.action.jobObject.truncation;

import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Before the data copy, places in the guest the script of a full VSS backup session of the system
 * volume. Run by TruncateExchangeLogs after the copy, its completed full backup makes the Exchange
 * writer truncate the logs that the backup holds.
 */
@Component(PreTruncateExchangeLogs.BEAN_NAME)
@Scope("prototype")
public class PreTruncateExchangeLogs extends AbstractTruncateLogs {

    public static final String BEAN_NAME = "PreTruncateExchangeLogs";

    static final String SCRIPT_PATH = "vendor_exchange/truncatelogs.dsh";

    private static final String SCRIPT = "SET CONTEXT VOLATILE\r\nSET VERBOSE ON\r\nBEGIN BACKUP\r\nADD VOLUME C: ALIAS SYSTEM\r\nCREATE\r\nEND BACKUP\r\n";

    @Override
    protected boolean isEnabled(SourceObject sourceObject) {
        return isExchangeTruncationEnabled(sourceObject);
    }

    @Override
    protected ExecuteCommandResponse runInGuest(JobObjectRunContext context, HostInfo hostInfo) throws Exception {
        agentService.uploadStream(hostInfo, SCRIPT_PATH, new ByteArrayInputStream(SCRIPT.getBytes(StandardCharsets.US_ASCII)), getStopListener());
        context.addActionState(new ExchangeLogTruncationState(SCRIPT_PATH));
        return ExecuteCommandResponse.success(0);
    }
}
