/*
 * Runs the data copy for one Nutanix VM during a replica failover job. It rejects jobs and source
 * objects of other types, builds the plugin job request inside a closure through the recovery-VM
 * service, and passes it with the hypervisor's plugin job service to the shared data-copy call.
 * Afterwards it analyzes the target VM when the copy succeeded or was stopped. Any throwable is
 * turned into a failed response with a retry flag instead of propagating.
 */
package com.company.product.hypervisors.nutanix.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.job.run.action.dataCopy.NutanixRecoveryVmService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobActionException;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new instance for each lookup, so the autowired and
 * inherited fields are not shared between lookups.
 */
@Component("NutanixRecoveryVmDataCopy")
@Scope("prototype")
public class RecoveryVmDataCopy extends AbstractDataCopyNutanix {

	@Autowired
	private JobService jobService;

	@Autowired
	private NutanixRecoveryVmService recoveryVmService;

	/**
	 * Only replica failover jobs are accepted; run checks this first.
	 */
	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILOVER);

	/**
	 * Only Nutanix VM source objects are accepted.
	 */
	private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(NutanixConstants.TYPE.NUTANIX_VM);

	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
		try {
			JobObjectRunContext jobObjectRunContext = request.getContext();
			JobRunContext jobRunContext = request.getParentContext();

			Job job = jobObjectRunContext.getJob();
			// A rejection thrown here is still inside the try, so it ends up in the catch below as
			// a failed response.
			assertSupportedJob(job, SUPPORTED_JOB_TYPE);

			// The cast assumes the source object is a JobObject; any other type raises
			// ClassCastException, which the catch turns into a failed response that can be
			// retried, because it is not a JobActionException.
			JobObject jobObject = (JobObject) jobObjectRunContext.getSourceObject();
			assertSupportedSourceType(jobObject, SUPPORTED_JO_TYPE);

			JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
			// The start time of the whole job run, not of this object, is handed to the plugin
			// call.
			DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();
            HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
			SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
			// Picks the plugin job service that matches the source's hypervisor type; the same
			// service goes into the data-copy request.
			var pluginJobService = holder.getJobService(srcInfo.getHvType());

			// The stop listener is obtained outside the closure and captured by it, so the plugin
			// request carries it.
			JobStopListener jobStopListener = getPluginStopListener();

			// The closure builds every input for the plugin request, and its generic result is
			// cast without a check to ExecuteJobRequest.
			ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {
					BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
					JobOptions jobOptions = job.getJobOptions();
					VirtualMachine sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
					// The target VM name comes from the job type, the job's naming type, the
					// source VM name and the target name stored on the job object.
					String targetVmName = jobOperationUtilityService
							.createTargetObjectName(job.getType(), jobOptions.getNamingType(), sourceItem.getName(), jobObject.getTargetName());

					VirtualMachine replicationSourceItem = null;
					// A replication source VM is looked up only in ALWAYS network mapping mode.
					// Replication jobs whose targets include this object's source VID are
					// collected, and a source is resolved only when exactly one job matches; zero
					// or two matches leave it null.
					if (JobOptions.NETWORK_MAPPING_MODE.ALWAYS.equals(jobOptions.getNetworkMappingMode())) {
						var sourceJobs = jobService.collectJobsByTargetVidList(new String[]{jobObject.getSourceVid()}, Job.TYPE.REPLICATION);
						if (sourceJobs.size() == 1) {
							String sourceVid = jobService.getSourceVidFromTargetVid(sourceJobs.get(0), jobObject.getSourceVid());
							replicationSourceItem = InventoryUtils.getExisting(gr, sourceVid);
						}
					}

					// Progress is reported under the source and target VM names to the job
					// object's run listener.
					JobProgressListenerImpl jobProgressListener = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(),
							targetVmName, accountInfo, request.getJobObjectRunListener());
					JobCustomStateListenerImpl customStateListener = new JobCustomStateListenerImpl(alerter, runAsService, gr,
							jobObject, accountInfo);
					// Passes the job object's savepoint VID and the replication source, which may
					// be null, along with the listeners.
					return (T) recoveryVmService.preparePluginCall(
							activity,
							executionStartTime,
							jobExecution,
							jobObject,
							sourceItem,
							jobObject.getSavepointVid(),
							targetVmName,
							replicationSourceItem,
							false,
							jobProgressListener,
                            customStateListener,
                            jobStopListener);
				}
			});

			RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest()
					.setSrcInfo(srcInfo)
					.setPluginRequest(pluginJobRequest)
					.setPluginJobService(pluginJobService)
					.setContext(jobObjectRunContext);
			// This call performs the actual copy; the response is then converted into the action
			// response.
			RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);

			RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
			// A failed copy skips the analysis, while a stopped copy still runs it and passes the
			// stopped flag along.
			if (response.isOk() || response.isStopped()) {
				// analyze the target object once the data copy succeeded or was stopped
				recoveryVmService.analyzeTargetObject(runDataCopyResponse, jobObject, srcInfo, response.isStopped());
			}
			return response;
		} catch (Throwable t) {
			alerter.error(t);
			// Retry is allowed for any throwable other than JobActionException; a
			// JobActionException decides for itself through isCanRetry. For example, a
			// NullPointerException gives canRetry true.
			return RunJobObjectActionResponse.failed(t).setCanRetry(!(t instanceof JobActionException) || ((JobActionException) t).isCanRetry());
		}
	}

	@Override
	public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
		// A fixed run weight of 100, whatever the context, against a post-run weight of 2.
		return 100;
	}

	@Override
	public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
		return 2;
	}

}
