package com.company.product.hypervisors.vme.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.hypervisors.vme.discovery.core.model.VmeDiscoveryItem;
import com.company.product.hypervisors.vme.discovery.core.model.VmeHost;
import com.company.product.hypervisors.vme.plugin.VmePluginDtoHelperService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError131;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError132;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;

import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractDataCopyVme
		extends AbstractDataCopy
{
	@Autowired
	protected VmePluginDtoHelperService vmePluginDtoHelperService;

	/**
	 * Skips the base failure notification for failures rooted in an unsatisfiable job setting
	 * (an unknown target VM name, an unusable NIC-to-network mapping), which no retry can fix.
	 */
	@Override
	public void notifyActionFailure(JobObjectRunContext jobObjectRunContext, Throwable t) {
		// These failures get no failure notification at all. Every other throwable goes to the
		// base handler.
		if (isUnsatisfiableJobSetting(t)) {
            return;
        }
		super.notifyActionFailure(jobObjectRunContext, t);
	}

	/**
	 * Disallows retrying a preparation failure on the same unsatisfiable job-setting failures,
	 * mirroring {@link #notifyActionFailure}.
	 */
	protected boolean canRetryPreparationFailure(Throwable t) {
		// Must stay consistent with notifyActionFailure. Both rely on the same check.
		return (!isUnsatisfiableJobSetting(t));
	}

	/**
	 * Failures rooted in an unsatisfiable job setting that no retry attempt can fix
	 */
	private static boolean isUnsatisfiableJobSetting(Throwable t) {
		// This is an exact type check on the throwable itself, so a wrapped instance of these
		// exceptions does not match.
		return ((t instanceof UnsupportedTargetVmNameException) || (t instanceof UnsupportedNetworkMappingException));
	}

	/**
	 * Any non-null value stands for a connected NIC.
	 */
	protected static boolean hasConnectedNic(Map<String, String> virtualNicMapToNetwork) {
		// A null map, an empty map, and a map whose values are all null each give false. For
		// example, {"a": null, "b": "x"} gives true.
		return ((virtualNicMapToNetwork != null) && virtualNicMapToNetwork.values().stream().anyMatch(Objects::nonNull));
	}

	/**
	 * Raises the manager-specific connection error alarm when the plugin reports a lost or failed
	 * hypervisor connection.
	 *
	 * @return the manager-specific message to embed into the job object error, or {@code null} if the
	 *         failure is not manager-connection related.
	 */
	protected String raiseManagerConnectionAlarm(JobObjectRunContext jobObjectRunContext, JobObject jobObject, RunDataCopyResponse response) {
		boolean lost = response.hasPluginReason(ExtendedCallResult.REASON.HYPERVISOR_CONNECTION_LOST);
		// Only these two plugin reasons produce an alarm and a message. When both are present,
		// "lost" wins.
		if (!lost && !response.hasPluginReason(ExtendedCallResult.REASON.HYPERVISOR_CONNECTION_ERROR)) {
            return null;
        }
		String managerName = Lang.get("name.vme.manager");
		try {
			Job job = jobObjectRunContext.getJob();
			String sourceVid = jobObject.getSourceVid();
            // A one-element array carries the name out of the anonymous closure, whose captured
            // locals must be effectively final.
            String[] itemName = new String[1];
			AbstractJobEvent event = gr.readAndReturn(new ExecuteAndReturnClosure() {
				{
					Objects.requireNonNull(AbstractDataCopyVme.this);
				}

				@Override
				public <T> T execute() throws Exception {
					// Falls back to the run context's source object when the inventory has no
					// entry for the source VID.
					Identifiable source = (Identifiable) InventoryUtils.get(gr, sourceVid);
					if (source == null) {
                        source = jobObjectRunContext.getSourceObject();
                    }
					VmeDiscoveryItem manager = getManagerItem(jobObject);
                    itemName[0] = manager.getName();
					// A lost connection raises EventError131, and any other connection error
					// raises EventError132.
					return (lost ? (T) new EventError131(job, source, manager, describe(job)) : (T) new EventError132(job, source, manager, describe(job)));
				}
			});
            if (itemName[0] != null) {
                managerName = itemName[0];
            }
			// The alarm is raised only if the closure completed. Any exception skips it, but the
			// message is still returned.
			alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
		} catch (Throwable t) {
			alerter.error(t);
		}
		// The message key follows the same lost-versus-error choice as the event.
		return Lang.get(lost ? "vme.job.manager.connection.lost" : "vme.job.manager.unavailable", managerName);
	}

	/**
	 * Returns the VME manager of the job object's target host.
	 */
	protected VmeDiscoveryItem getManagerItem(JobObject jobObject) throws Exception {
		// The target must resolve to a VmeHost. Any other type fails the cast and the exception
		// reaches the caller.
		VmeHost targetLu = (VmeHost) InventoryUtils.getExisting(gr, jobObject.getTargetLuVid());
		return targetLu.getDiscoveryItem();
	}

	/**
	 * Disables retrying the data copy when the differential mode response asks not to retry
	 * after the run.
	 */
	protected void prohibitRetryOnDifferentialError(JobObjectRunContext jobObjectRunContext, RunDataCopyResponse response) {
		GetDifferentialModeResponse differentialModeResponse =
				jobObjectRunContext.getActionState(GetDifferentialModeResponse.class);
		// A missing differential mode state leaves the response's retry flag untouched.
		if ((differentialModeResponse != null) && differentialModeResponse.isDoNotRetryAfterRun()) {
			alerter.l7info("vme.services.jobrunner.jo.action.data.copy.cbt.fail");
			response.setRetry(false);
		}
	}
}
