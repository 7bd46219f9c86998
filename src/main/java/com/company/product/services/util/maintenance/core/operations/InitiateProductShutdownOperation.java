/*
 * Shuts the product down in a fixed order: it marks the scan server as shutting down, stops
 * inbound listeners, operations, jobs and activities, and then closes the scan server agent
 * sessions. Steps that touch tenants run once per enabled local tenant when multitenancy mode is
 * on, and once as the master system otherwise. Most steps report their own failures to the alerter
 * and carry on. Anything that escapes the stop sequence is rethrown as a
 * MaintenanceServiceException.
 */
package com.company.product.services.util.maintenance.core.operations;

import com.company.product.bootstrap.Bootstrap;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.authentication.runas.closures.ClosureRunner;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.closure.ExecuteClosure;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.msp.msp.core.MspConnectionService;
import com.company.product.services.msp.msp.core.call.MSPConnectionRequest;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.ransomware.scanserver.ScanServerServiceConstants;
import com.company.product.services.ransomware.scanserver.core.ScanServerService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.MaintenanceServiceException;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.call.StopAllResponse;

import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class InitiateProductShutdownOperation {
	
	@Autowired
	private JobExecutionService jobExecutionService;
	
	@Autowired
	private MultitenancyInfoService multitenancyInfoService;
	
	@Autowired
	protected OperationService operationService;
	
	@Autowired
	private MspConnectionService mspConnectionService;
	
	@Autowired
	private ActivityService activityService;

	/**
	 * Resolved lazily through the provider, so the scan server steps skip their work when no such
	 * bean is available.
	 */
	@Autowired
	private ObjectProvider<ScanServerService> scanServerService;

	/**
	 * Receives the errors that the individual shutdown steps catch and do not rethrow.
	 */
	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;
	
	private final static int TIMEOUT_WAIT_ACTIVITIES_SHUTDOWN = 1000; //1sec
	
	private final static int TIMEOUT_WAIT_JOBS_SHUTDOWN = 10000; //10seg
	

	/**
	 * Marking comes first and runs outside the try, but it catches its own errors, so a scan
	 * server failure does not block the stop sequence.
	 */
	public void run() throws MaintenanceServiceException {
		markScanServerShutdown();
		try { 
			stopRunningProcesses();
		} catch(Throwable t){
			throw new MaintenanceServiceException(t);
		} finally {
			// Sits in finally, so agent sessions are closed even when a stop step throws.
			closeKeptScanServerAgents();
		}
	}
	
	/**
	 * Steps run strictly in this order, each after the previous one has returned. Only an
	 * exception that a step does not handle itself stops the later steps.
	 */
	void stopRunningProcesses() throws Exception {
		stopListeningPorts();
		stopAllOperations();
		stopAllJobs();
		stopAllActivities();
	}

	//Scan server handling is skipped in multitenancy mode
	void markScanServerShutdown() {
		if(MultitenancyInfoService.isMultitenancyModeEnabled()) return;
		try {
			ScanServerService service = scanServerService == null ? null : scanServerService.getIfAvailable();
			if(service != null) service.markShuttingDown();
		} catch(Throwable t) {
			alerter.error(t);
		}
	}

	void closeKeptScanServerAgents() {
		if(MultitenancyInfoService.isMultitenancyModeEnabled()) return;
		try {
			ScanServerService service = scanServerService == null ? null : scanServerService.getIfAvailable();
			// The closing call runs as the master system and is given the shared shutdown deadline
			// constant.
			if(service != null) runAsMasterSystem(() -> service.closeAgentSessionsOnShutdown(ScanServerServiceConstants.SHUTDOWN_CLOSE_DEADLINE_MS));
		} catch(Throwable t) {
			alerter.error(t);
		}
	}
	
	/**
	 * Wraps the closure in the master system identity through ClosureRunner's no-exception runner.
	 */
	void runAsMasterSystem(ExecuteClosure closure) {
		ClosureRunner.runAsMasterSystemNoException(closure);
	}

	
	private void stopListeningPorts() {
		// A failure to stop Catalina is only alerted, so MSP shutdown and the later steps still
		// run.
		try { Bootstrap.getCatalina().stop(); } catch(Throwable t) { alerter.error(t); };
		
		//Stop MSP
		if(MultitenancyInfoService.isMultitenancyModeEnabled()) {
			// The MSP connection is shut down here only in multitenancy mode, as the master
			// system, using the OTHERS installment type.
			try { new RunAsClosure() {
				@Override
				public <T> T execute() throws Exception {
					mspConnectionService.shutdown(MSPConnectionRequest.MSPInstallmentType.OTHERS);
					return null;
				}
			}.runAsMasterSystem(); } catch(Throwable t) { alerter.error(t); };
		}
	}
	
	private void stopAllOperations() throws Exception {
		if(MultitenancyInfoService.isMultitenancyModeEnabled()) {
			Map<String, TenantInfo> enabledTenants = multitenancyInfoService.getEnabledLocalTenants();
			for(String tid : enabledTenants.keySet()) {
				// A tenant id returned by the enabled-tenant map is still skipped when the static
				// check reports it as not enabled.
				if(!MultitenancyInfoService.isEnabled(tid)) continue;
				new RunAsClosure() {
					@Override
					public <T> T execute() throws Exception {
						// Operations get the one-second wait, while jobs get the ten-second one.
						// The Boolean result is discarded by the caller.
						StopAllResponse response = operationService.stopAll(TIMEOUT_WAIT_ACTIVITIES_SHUTDOWN);
						return (T) Boolean.valueOf(response.success());
					}
				}.runAsSystemNoException(tid);
			}
		}else {
			new RunAsClosure() {
				@Override
				public <T> T execute() throws Exception {
					StopAllResponse response = operationService.stopAll(TIMEOUT_WAIT_ACTIVITIES_SHUTDOWN);
					return (T) Boolean.valueOf(response.success());
				}
			}.runAsMasterSystemNoException();
		}
	}
	
	private void stopAllJobs() {
		// Jobs are stopped in a single call, without a per-tenant or run-as wrapper, and carry the
		// product-shutdown reason and a localized message key.
		jobExecutionService.stopAll(TIMEOUT_WAIT_JOBS_SHUTDOWN, JobRunTask.STOP_REASON.PRODUCT_SHUTDOWN, Lang.toKey("services.maintenance.product.shutdown.reason"));
	}
	
	private void stopAllActivities() throws Exception {
		if(MultitenancyInfoService.isMultitenancyModeEnabled()) {
			Map<String, TenantInfo> enabledTenants = multitenancyInfoService.getEnabledLocalTenants();
			for(String tid : enabledTenants.keySet()) {
				// Uses the same per-tenant filtering as stopAllOperations, so the same set of
				// tenants has both its operations and its activities stopped.
				if(!MultitenancyInfoService.isEnabled(tid)) continue;
				new RunAsClosure() {
					@Override
					public <T> T execute() throws Exception {
						boolean resp = activityService.stopAllActivities();
						return (T) Boolean.valueOf(resp);
					}
				}.runAsSystemNoException(tid);
			}
		}else {
			new RunAsClosure() {
				@Override
				public <T> T execute() throws Exception {
					boolean resp = activityService.stopAllActivities();
					return (T) Boolean.valueOf(resp);
				}
			}.runAsMasterSystemNoException();
		}
	}

}
