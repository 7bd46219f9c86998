/*
 * Creates the storage folders on the target Hyper-V host for one job object before its data is
 * written there. The run first checks the job type, then resolves the target host and its
 * discovery item. It then creates the object's own storage path, if one is set, followed by the
 * target path of each virtual-disk component mapping that is not skipped. After each path is
 * created, its inventory ID is saved as both the target and the current ID. Every path request
 * goes through the one proxy chosen by getCreatePathProxy. The first failure ends the run with an
 * alarm. A connectivity failure through a proxy is marked retryable, and every other failure is
 * marked not retryable.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject;

import com.company.product.hypervisors.hyperv.discovery.core.HypervDiscoveryService;
import com.company.product.hypervisors.hyperv.discovery.core.call.CreatePathRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.CreatePathResponse;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.job.run.action.jobObject.events.EventJoex46;
import com.company.product.hypervisors.hyperv.transporter.core.HypervTransporterHostService;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.transporter.core.event.EventNovpn2;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Create the target storage paths of a job object on its target Hyper-V host.
 */
@Component(CreateTargetPaths.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class CreateTargetPaths extends AbstractJobObjectAction implements SupportsMainJoRun {
	
	public static final String BEAN_NAME = "HypervCreateTargetPaths";

	@Autowired
	private HypervDiscoveryService hypervDiscoveryService;
	@Autowired
	private HypervTransporterHostService hypervTransporterHostService;
	
	/**
	 * These five job types are the only ones accepted. Any other type fails the assertion in run
	 * and is reported as a non-retryable failure.
	 */
	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
			Job.TYPE.REPLICATION,
			Job.TYPE.RECOVERY_VMS, 
			Job.TYPE.REPLICA_FAILBACK, 
			Job.TYPE.FLASH_BOOT, Job.TYPE.RECOVERY_VMS_FROM_TAPE);
	
	@Override
	public RunJobObjectActionResponse run(final RunJobObjectActionRequest request) {
		try {
			JobObjectRunContext jobObjectRunContext = request.getContext();
			Job job = jobObjectRunContext.getJob();
			assertSupportedJob(job, SUPPORTED_JOB_TYPE);
			assertSupportedRecoveryTapeBackupToVmJob(job);
			// The source object is reattached here because its storage IDs are set and saved
			// further down.
			SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());

			final HypervHost host = InventoryUtils.get(gr, sourceObject.getTargetLuVid());
			HypervDiscoveryItem di = gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {
					HypervDiscoveryItem di = gr.reattach(host).getDiscoveryItem();
					// The unchecked cast lets the anonymous closure return the discovery item as
					// whatever type the caller expects.
					return (T)gr.reattach(di);
				}
			});

			// decide which proxy creates the paths
			TransporterHost createPathProxy = getCreatePathProxy(jobObjectRunContext, di, host);

			// create target path for sourceObject.
			if (sourceObject.getTargetStoragePath() != null) {
				// The path is normalized before the request, and the returned path is converted
				// into the inventory ID that gets stored.
				String targetPath = HypervUtils.normalizePath(sourceObject.getTargetStoragePath());
				try {
					CreatePathRequest createPathRequest = new CreatePathRequest(di, host, targetPath, createPathProxy);
					CreatePathResponse response = hypervDiscoveryService.createPath(createPathRequest);
					String storageVid = InventoryTypeService.toVid(response.getPath());
					// The same ID is stored as both the target and the current storage ID.
					sourceObject.setTargetStorageVid(storageVid).setTargetStorageCurrentVid(storageVid);
					gr.save(sourceObject);
				} catch (Throwable t){
					alerter.error(t);
					
					// issue alarm on Transporter not available
					if (createPathProxy != null && HypervUtils.isTransporterConnectivityFailure(t)) {
						alarm(new EventNovpn2(job, jobObjectRunContext.getSrcInfo(), createPathProxy, describe(job), new Throwable(Lang.get("notification.error119.text.reason", new Object[] {}))));
						return RunJobObjectActionResponse.failed(t).setCanRetry(true);
					}

					// emit an alarm
					EventJoex46 event = new EventJoex46(job, jobObjectRunContext.getSrcInfo(), targetPath, describe(job));
					alarm(event);
					// Any other path failure raises an alarm that names the path and fails the
					// object without retry.
					return RunJobObjectActionResponse.failed(t).setCanRetry(false);
				}
			}

			// create target path for each component mapping
			for (ComponentMapping cm : sourceObject.getComponentMappings()) {
				// Only mappings that are not skipped and whose source is a virtual disk get a
				// target path. All other mappings are left unchanged.
				if (!cm.isSkipped() && InventoryTypeService.isVirtualDisk(cm.getSourceVid())) {
					String targetPath = HypervUtils.normalizePath(cm.getTarget());
					try {
						CreatePathRequest createPathRequest = new CreatePathRequest(di, host, targetPath, createPathProxy);
						CreatePathResponse response = hypervDiscoveryService.createPath(createPathRequest);
						String storageVid = InventoryTypeService.toVid(response.getPath());
						cm.setTargetVid(storageVid).setTargetCurrentVid(storageVid);
						gr.save(cm);
					} catch (Throwable t){
						alerter.error(t);
						
						// issue alarm on Transporter not available
						if (createPathProxy != null && HypervUtils.isTransporterConnectivityFailure(t)) {
							alarm(new EventNovpn2(job, jobObjectRunContext.getSrcInfo(), createPathProxy, describe(job), new Throwable(Lang.get("notification.error119.text.reason", new Object[] {}))));
							// Returning on the first failure means later mappings are never
							// attempted. Paths and IDs saved before the failure stay in place.
							return RunJobObjectActionResponse.failed(t).setCanRetry(true);
						}
						
						// emit an alarm
						EventJoex46 event = new EventJoex46(job, jobObjectRunContext.getSrcInfo(), targetPath, describe(job));
						alarm(event);
						return RunJobObjectActionResponse.failed(t).setCanRetry(false);
					}
				}
			}
			// The stop flag is checked only once every path has been created, so a stop request
			// does not interrupt a run partway through.
			if(isStopped()) {
				return RunJobObjectActionResponse.stopped();
			}
			return RunJobObjectActionResponse.succeeded();
		} catch (Throwable t) {
			alerter.error(t);
			// Errors outside path creation, such as a failed job type assertion or a failed host
			// lookup, are reported as not retryable.
			return RunJobObjectActionResponse.failed(t).setCanRetry(false);
		}
	}

	/**
	 * Get a proxy to be used for the path creation. First check if transporter is explicitly selected else
	 * check if there is an active direct-connect Transporter on the host and then fall back to the proxy
	 * of the discovery item.
	 *
	 * @return the proxy
	 */
	private TransporterHost getCreatePathProxy(JobObjectRunContext jobObjectRunContext, HypervDiscoveryItem di, HypervHost host) throws Exception {
		// Tries three sources in order. The first is the target transporter picked earlier in the
		// run and stored in the action state. The second is an active direct-connect transporter
		// on the host. The last is the proxy of the discovery item.
		SelectAndLockTransportersResponse tlResult = jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);
		TransporterHost selectedTransporterProxy = tlResult == null? null : HypervUtils.getProxyTransporterFromSelectedTransporter(gr, tlResult.getTargetTransporter());
		if (selectedTransporterProxy != null) {
			return selectedTransporterProxy;
		} else {
			TransporterHost thost = hypervTransporterHostService.getActiveDirectConnectTransporterOnHost(host);
			if (thost != null) {
				return thost;
			}
			return HypervUtils.getProxyTransporter(gr, di);
		}
	}

}
