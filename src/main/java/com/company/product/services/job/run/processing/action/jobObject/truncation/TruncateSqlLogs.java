package com.company.product.services.job.run.processing.action.jobObject.truncation;

import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * After the data copy, truncates the transaction logs of the SQL Server databases in the guest that
 * use the full recovery model.
 */
@Component(TruncateSqlLogs.BEAN_NAME)
@Scope("prototype")
public class TruncateSqlLogs extends AbstractTruncateLogs {

    public static final String BEAN_NAME = "TruncateSqlLogs";

    private static final String QUERY = "EXEC sp_MSforeachdb 'IF DATABASEPROPERTYEX(''?'', ''Recovery'') = ''FULL'' BACKUP LOG [?] TO DISK = ''NUL''' ";

    @Override
    protected boolean isEnabled(SourceObject sourceObject) {
        return Boolean.TRUE.equals(sourceObject.getSqlLogTruncationEnabled());
    }

    @Override
    protected ExecuteCommandResponse runInGuest(JobObjectRunContext context, HostInfo hostInfo) throws Exception {
        return agentService.runBinary(hostInfo, "sqlcmd.exe", new String[]{"-E", "-b", "-Q", QUERY}, getStopListener());
    }
}
