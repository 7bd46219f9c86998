package com.company.product.services.job.run.processing.action.jobObject.dataCopy.call;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;

/**
 * One data copy call: the plugin request to execute, the plugin job service to execute it with,
 * and the source and run context it is made for. The run context is null for copies made outside
 * a job object run.
 */
public class RunDataCopyRequest {
    private SourceObjectInfo srcInfo;
    private ExecuteJobRequest pluginRequest;
    private JobService pluginJobService;
    private JobObjectRunContext context;

    public SourceObjectInfo getSrcInfo() {
        return srcInfo;
    }

    public RunDataCopyRequest setSrcInfo(SourceObjectInfo srcInfo) {
        this.srcInfo = srcInfo;
        return this;
    }

    public ExecuteJobRequest getPluginRequest() {
        return pluginRequest;
    }

    public RunDataCopyRequest setPluginRequest(ExecuteJobRequest pluginRequest) {
        this.pluginRequest = pluginRequest;
        return this;
    }

    public JobService getPluginJobService() {
        return pluginJobService;
    }

    public RunDataCopyRequest setPluginJobService(JobService pluginJobService) {
        this.pluginJobService = pluginJobService;
        return this;
    }

    public JobObjectRunContext getContext() {
        return context;
    }

    public RunDataCopyRequest setContext(JobObjectRunContext context) {
        this.context = context;
        return this;
    }

    /**
     * The run context of the job, or null when the copy has no job object run context.
     */
    public JobRunContext getParentContext() {
        return context == null ? null : context.getParentContext();
    }

    @Override
    public String toString() {
        return "RunDataCopyRequest [source=" + srcInfo + "]";
    }
}
