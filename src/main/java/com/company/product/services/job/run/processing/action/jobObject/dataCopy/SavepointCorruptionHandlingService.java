/*
 * Reacts to a data copy response that reports a corrupted or missing last savepoint by clearing
 * the source object's custom state and saving it, so that a retry can rediscover from scratch.
 * Both detect methods return false for stopped runs. They act only when the plugin reason matches
 * and retry is requested, and true means the state was cleared. The backup path builds an
 * EventError102 alarm inside a read closure, clears and saves the state, and then raises the
 * alarm. Any exception goes to the alerter and yields false.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy;

import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError102;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.ObjectUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class SavepointCorruptionHandlingService {


	@Autowired
	protected GenericResolver gr;

	@Autowired
	@Qualifier("AlerterJobs")
	protected Alerter alerter;

	@Autowired
	protected EventRenderingService eventRenderingService;


	/**
	 * Returns true only when the state was both saved and alarmed. For example, a FAILED response
	 * with LAST_SAVEPOINT_CORRUPTED and retry true gives true, while the same reason with retry
	 * false returns false without touching storage.
	 */
	public boolean detectBackup(final SourceObject sourceObject, final RunDataCopyResponse runDataCopyResponse, final EventConstants.ACTIVITY activity) {
		if (JobObjectRunStrategy.ACTION_RESULT.STOPPED.equals(runDataCopyResponse.getResult())) {
			return false;
		}
		if (runDataCopyResponse.hasPluginReason(ExtendedCallResult.REASON.LAST_SAVEPOINT_CORRUPTED) && runDataCopyResponse.getRetry()) {
			try {
				SourceObject so = gr.reattach(sourceObject);

				// Built before the wipe, so a failure while resolving descriptions leaves the
				// stored state untouched and the method returns false.
				EventError102 alarm = constructAlarm(activity, so);

				// wipe out all persistent data to allow full re-discovery from scratch
				so.setCustomState(null);
				gr.save(so);

				// Raised only after the save returned, so a save failure skips the alarm.
				alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, alarm);

				return true;
			} catch (Exception e) {
				alerter.error(e);
			}
		}
		return false;
	}


	/**
	 * Target-side counterpart for LAST_SAVEPOINT_MISSING that raises no alarm. Objects without a
	 * target vid are ignored. It catches Throwable rather than Exception, so errors are also
	 * reported and turned into false.
	 */
	public boolean detectVm(final SourceObject sourceObject, final RunDataCopyResponse runDataCopyResponse) {
		if (JobObjectRunStrategy.ACTION_RESULT.STOPPED.equals(runDataCopyResponse.getResult())) {
			return false;
		}
		if (sourceObject.getTargetVid() == null) { // only interested in target side
			return false;
		}
		if (runDataCopyResponse.hasPluginReason(ExtendedCallResult.REASON.LAST_SAVEPOINT_MISSING) && runDataCopyResponse.getRetry()) {
			try {
				initiateMappingRun(sourceObject);
				return true;
			} catch (Throwable t) {
				alerter.error(t);
			}
		}
		return false;
	}


	/**
	 * Mutates and saves the instance returned by gr.reattach, not the caller's object.
	 */
	private void initiateMappingRun(final SourceObject sourceObject) {
		SourceObject so = gr.reattach(sourceObject);
		// wipe out all persistent data to allow full re-discovery from scratch
		so.setCustomState(null);
		gr.save(so);
	}


	/**
	 * Reattaches again inside gr.readAndReturn and resolves the source and target inventory items
	 * by vid. The alarm's subject is the target item when it resolves to non-null, otherwise the
	 * source item. The description always uses the source item's vid and the job's hv type.
	 */
	private EventError102 constructAlarm(final EventConstants.ACTIVITY activity, final SourceObject sourceObject) throws Exception {
		return gr.readAndReturn(new ExecuteAndReturnClosure() {
			@Override
			public <T> T execute() throws Exception {
				SourceObject so = gr.reattach(sourceObject);

				// grab objects' descriptions
				Identifiable sourceItem = InventoryUtils.get(gr, so.getSourceVid());
				Identifiable targetItem = InventoryUtils.get(gr, so.getTargetVid());
				Job job = sourceObject.getJob();

				return (T) new EventError102(job, ObjectUtils.firstNonNull(targetItem, sourceItem),
						eventRenderingService.describe(activity, job.getHvType(), InventoryTypeService.toVid(sourceItem)));
			}
		});
	}
}
