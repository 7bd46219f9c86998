package com.company.product.services.job.run.processing.action.job.manageJobTransporterLoad;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepState;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.RegisterJobRunRequest;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.transporter.core.dto.RequestDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Registers, before the objects of the job run, one transporter load request for each source
 * object of the run's execution steps, kept as {@link ManageTransporterLoadState} for the object
 * actions that take and give back their load; the post run drops every request of the run.
 */
@Component(ManageJobTransporterLoad.BEAN_NAME)
@Scope("prototype")
public class ManageJobTransporterLoad extends AbstractJobAction implements SupportsMainRun, SupportsPostRun {

    public static final String BEAN_NAME = "ManageJobTransporterLoad";

    @Autowired
    private TransporterService transporterService;

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getContext();
            ExecutionStepState executionSteps = jobRunContext.getActionState(ExecutionStepState.class);
            List<String> sourceVids = executionSteps == null ? new ArrayList<>() : new ArrayList<>(executionSteps.getJobObjectToStep().keySet());
            jobRunContext.addActionState(registerLoad(jobRunContext.getJob(), sourceVids));
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    /**
     * Registers one load request of the job for each source object vid; shared with the site
     * recovery forms of this action.
     */
    public ManageTransporterLoadState registerLoad(Job job, List<String> sourceVids) throws Exception {
        List<RequestDescription> descriptions = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                List<RequestDescription> result = new ArrayList<>(sourceVids.size());
                for (String sourceVid : sourceVids) {
                    SourceObject sourceObject = (SourceObject) InventoryUtils.getExisting(gr, sourceVid);
                    result.add(new RequestDescription(sourceObject.getName(), sourceObject.getId()).setVid(sourceVid));
                }
                return (T) result;
            }
        });
        List<LoadResult> loads = transporterService.registerJobRun(new RegisterJobRunRequest(job, descriptions)).getList();
        Map<String, LoadResult> sourceObjectToLoad = new HashMap<>();
        for (int i = 0; i < sourceVids.size(); i++) {
            sourceObjectToLoad.put(sourceVids.get(i), loads.get(i));
        }
        return new ManageTransporterLoadState(sourceObjectToLoad);
    }

    /**
     * Drops every load request of the job run.
     */
    public void unregisterLoad(Job job) {
        transporterService.unregisterJobRun(job);
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 1;
    }

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        try {
            unregisterLoad(request.getContext().getJob());
            request.getContext().removeActionState(ManageTransporterLoadState.class);
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return 1;
    }
}
