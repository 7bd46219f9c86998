package com.company.product.services.job.run.processing.service.transporterDetection;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.model.TransporterMapping;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex125;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex126;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex127;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex29;
import com.company.product.services.job.run.processing.service.transporterDetection.call.DetectTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterFitnessResult;
import com.company.product.services.job.run.processing.service.transporterDetection.events.ManualTransporterCannotBeUsedAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.ManualTransporterCannotConnectToFixedTransporterAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.ManualTransporterCannotConnectToHostAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.ManualTransporterNotAvailableAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.ManualTransporterNotAvailableWithReplacementAlarm;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.AssignTransporterJobLoadRequest;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Shared steps for picking transporters: checking a manually chosen target transporter, assigning
 * load while its transporters are locked, and reading manually configured transporters from job
 * options.
 */
public abstract class AbstractTransporterSelectionService implements TransporterSelectionService {
	@Autowired
	@Qualifier("AlerterJobs")
	protected Alerter alerter;
	@Autowired
	protected GenericResolver gr;
	@Autowired
	protected TransporterService transporterService;
	@Autowired
	protected JobService jobService;

	/**
	 * Returns true when the target transporter can be used. Each failing check raises exactly one
	 * alarm, chosen by replacement mode: primary-only gets EventJoex29, manual-with-replacement
	 * gets its own event, and any other mode gets the manual-transporter alarm. Checks run in
	 * order: liveness, reach to the target host, then a link to the source side.
	 */
	protected boolean validateTargetTransporter(TransporterHost transporterHost, @N TransporterHost replacementTransporterHost,
			CommonConstants.REPLACEMENT_TRANSPORTER_MODE replacementTransporterMode, Job job, @N SiteRecoveryAction siteRecoveryAction,
			EventConstants.ACTIVITY activity, Identifiable targetHost, Identifiable sourceVm,
			Map<Long, TransporterFitnessResult> transporterToSourceHost,
			Map<Long, TransporterFitnessResult> transporterToTargetHost,
			Map<Long, List<TransporterFitnessResult>> transporterToTransporter, boolean sTransporterFixed,
			TransporterHost sTransporterHost, SourceObjectInfo srcInfo, CommonConstants.HvType hvType) {
		// An auto powered off host skips every check below and falls through to return true.
		if (isAutoPoweredOff(transporterHost)) {
			// Do not check transporter access when his host is in auto powered off state
		} else if (!isTransporterAlive(transporterHost, null)) {
			if (useOnlyPrimaryTransporter(replacementTransporterMode)) {
				JobTypeDescriptor descriptor = describe(activity, hvType, InventoryTypeService.toVid(sourceVm));
				alarmTransporterNotAvailable(job, transporterHost, sourceVm, descriptor,
						new EventJoex29(job, siteRecoveryAction, transporterHost, sourceVm, descriptor));
			} else if (manualSelectReplacementTransporter(replacementTransporterMode))
				alarm(new ManualTransporterNotAvailableWithReplacementAlarm(job, siteRecoveryAction, transporterHost,
						replacementTransporterHost));
			else
				alarm(new ManualTransporterNotAvailableAlarm(job, siteRecoveryAction, transporterHost));
			return false;
		} else if (!canAccessHost(transporterHost, transporterToTargetHost.values())) {
			if (useOnlyPrimaryTransporter(replacementTransporterMode))
				alarm(new EventJoex29(job, siteRecoveryAction, transporterHost, sourceVm,
						describe(activity, hvType, InventoryTypeService.toVid(sourceVm))));
			else if (manualSelectReplacementTransporter(replacementTransporterMode))
				alarm(new EventJoex125(job, siteRecoveryAction, transporterHost, replacementTransporterHost, targetHost, srcInfo,
						describe(activity, hvType, srcInfo.getVid())));
			else
				alarm(new ManualTransporterCannotConnectToHostAlarm(job, siteRecoveryAction, transporterHost, targetHost, srcInfo,
						describe(activity, hvType)));
			return false;
		} else if (sTransporterFixed) {
			if (canAccessTransporter(sTransporterHost, transporterHost, transporterToTransporter))
				return true;
			if (useOnlyPrimaryTransporter(replacementTransporterMode))
				alarm(new EventJoex29(job, siteRecoveryAction, transporterHost, sourceVm,
						describe(activity, hvType, InventoryTypeService.toVid(sourceVm))));
			else if (manualSelectReplacementTransporter(replacementTransporterMode))
				alarm(new EventJoex126(job, siteRecoveryAction, transporterHost, replacementTransporterHost, sTransporterHost, srcInfo,
						describe(activity, hvType, srcInfo.getVid())));
			else
				alarm(new ManualTransporterCannotConnectToFixedTransporterAlarm(job, siteRecoveryAction, transporterHost,
						sTransporterHost, srcInfo, describe(activity, hvType)));
			return false;
		} else {
			// Without a fixed source, a link in either direction to any transporter that reaches
			// the source host is enough.
			if (canAccessTransporters(transporterToSourceHost, transporterToTransporter, transporterHost))
				return true;
			// The transporter reaches the source host itself, so it needs no peer link.
			if (transporterToSourceHost.containsKey(transporterHost.getId()))
				return true;
			if (useOnlyPrimaryTransporter(replacementTransporterMode))
				alarm(new EventJoex29(job, siteRecoveryAction, transporterHost, sourceVm,
						describe(activity, hvType, InventoryTypeService.toVid(sourceVm))));
			else if (manualSelectReplacementTransporter(replacementTransporterMode))
				alarm(new EventJoex127(job, siteRecoveryAction, transporterHost, replacementTransporterHost, srcInfo,
						describe(activity, hvType, srcInfo.getVid())));
			else
				alarm(new ManualTransporterCannotBeUsedAlarm(job, siteRecoveryAction, transporterHost, srcInfo,
						describe(activity, hvType)));
			return false;
		}
		return true;
	}

	/**
	 * Locks the source, target and proxy transporters before assigning load. Every non-success
	 * path releases the locks. On success the locks go into the response, and the caller must
	 * release them.
	 */
	protected SelectAndLockTransportersResponse assignTransporterLoad(Job job, JobOptions options, Identifiable sourceObject,
			StopListener stopHandler, LoadResult transporterLoadResult, boolean lockSourceTransporter, boolean lockTargetTransporter,
			Integer diskCount, TransporterHost sTransporterHost, TransporterHost tTransporterHost) {
		List<LockContainer> lockContainers = null;
		try {
			TransporterHost proxyTransporterHost = jobService.getProxyTransporter(options);
			lockContainers = lockTransporters(sTransporterHost, tTransporterHost, proxyTransporterHost, job);
			// Reattached after locking, so the hosts are read while the locks are held.
			sTransporterHost = gr.reattach(sTransporterHost);
			tTransporterHost = gr.reattach(tTransporterHost);
			proxyTransporterHost = gr.reattach(proxyTransporterHost);

			Map<Long, LoadDetailsRequestHolder> loadMap = createTransporterLoadMap(lockSourceTransporter, lockTargetTransporter, diskCount,
					sTransporterHost, tTransporterHost, proxyTransporterHost);
			AssignTransporterLoadResponse loadResponse = transporterService.assignTransporterJobLoad(new AssignTransporterJobLoadRequest(
					transporterLoadResult, loadMap, job.isRecoveryJob(), this::releaseLoadBalancingLock));
			AssignTransporterLoadResponse.RESULT loadResponseResult = loadResponse.getResult();
			// STOPPED and CANCELLED give a stopped response. REQUEST_EXPIRED and any other result
			// give fail(false, result name). Only the logged key differs.
			if (loadResponseResult != AssignTransporterLoadResponse.RESULT.SATISFIED) {
				if (loadResponseResult == AssignTransporterLoadResponse.RESULT.STOPPED
						|| loadResponseResult == AssignTransporterLoadResponse.RESULT.CANCELLED) {
					alerter.l7warn(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.load.stopped");
					unlock(lockContainers);
					return (SelectAndLockTransportersResponse) new SelectAndLockTransportersResponse().stopped();
				}
				if (loadResponseResult == AssignTransporterLoadResponse.RESULT.REQUEST_EXPIRED) {
					alerter.l7warn(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.load.expired");
					unlock(lockContainers);
					return SelectAndLockTransportersResponse.fail(false, loadResponseResult + "");
				}
				alerter.l7warn(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.load.fail");
				unlock(lockContainers);
				return SelectAndLockTransportersResponse.fail(false, loadResponseResult + "");
			}

			// Power state is handled only after the load is granted.
			handleTransporterPowerState(sTransporterHost, tTransporterHost, sourceObject, false);

			// Reattached again so the returned hosts and logged names reflect any change made by
			// the power-state step.
			sTransporterHost = gr.reattach(sTransporterHost);
			tTransporterHost = gr.reattach(tTransporterHost);
			alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.detected", sTransporterHost.getName(),
					tTransporterHost.getName());

			return SelectAndLockTransportersResponse.success(sTransporterHost, tTransporterHost, loadResponse.getAllocatedLoad(),
					lockContainers);
		} catch (Throwable t) {
			alerter.error(t);
			unlock(lockContainers);
			// The first argument is true only when the exception came before any locks were
			// obtained, that is, from getting the proxy or from locking.
			return SelectAndLockTransportersResponse.fail(lockContainers == null, t);
		}
	}

	/**
	 * Runs deferred transporter detection at most once per shared detection response. Returns null
	 * when the caller should go on, either because detection is not deferred or because it
	 * succeeded. Any non-null result is final.
	 */
	private SelectAndLockTransportersResponse initializeDeferredResponse(Job job, SelectAndLockTransportersRequest request)
			throws TransporterSelectionException {
		TransporterDetectionResponse jobDetectionResponse = request.getTransporterDetectionResponse();
		if (request.getTransporterDetectionResponse() == null) {
			alerter.l7warn("notification.joex18.text");
			return SelectAndLockTransportersResponse.fail(false);
		} else {
			//noinspection SynchronizationOnLocalVariableOrMethodParameter
			synchronized (request.getTransporterDetectionResponse()) {
				if (jobDetectionResponse.isDeferredResponse()) {
					SourceObjectInfo srcInfo = request.getSrcInfo();
					alerter.l7warn(Options.prefixedBy(job, srcInfo), "services.transporter.selection.vm.ahdoc.start");
					List<? extends SourceObject> sourceObjects;
					try {
						sourceObjects = request.getSourceObjects();
					} catch (Throwable t) {
						alerter.error(t);
						// Source objects that cannot be read give fail(true), unlike the
						// fail(false) results below.
						return SelectAndLockTransportersResponse.fail(true);
					}
					DetectTransportersRequest detectionRequest = (DetectTransportersRequest) new DetectTransportersRequest().setJob(job)
							.setSiteRecoveryAction(request.getSiteRecoveryAction()).setSourceObjects(sourceObjects)
							.setHvType(request.getHvType()).setActivity(request.getActivity()).setStopListener(request.getStopListener());
					TransporterDetectionResponse detectionResponse = detectTransporters(detectionRequest);
					// The detection result is stored on the shared response before the stop and
					// availability checks, so it is kept even when stopped or empty.
					jobDetectionResponse.initializeDeferred(detectionResponse);
					if (detectionResponse.isStopped()) {
						alerter.l7warn(Options.prefixedBy(job, srcInfo), "services.transporter.selection.vm.load.stopped");
						return (SelectAndLockTransportersResponse) new SelectAndLockTransportersResponse().stopped();
					}
					if (!detectionResponse.hasAvailableTransporters()) {
						alerter.l7warn(Options.prefixedBy(job, srcInfo), "services.transporter.selection.vm.load.fail");
						return SelectAndLockTransportersResponse.fail(false);
					}
				}
			}

			return null;
		}
	}

	protected boolean canAccessTransporter(TransporterHost sourceTransporterHost, TransporterHost targetTransporterHost,
			Map<Long, List<TransporterFitnessResult>> transporterToTransporter) {
		TransporterFitnessResult peerTfr = getTransporterLinkFitness(sourceTransporterHost, targetTransporterHost, transporterToTransporter);
		return (peerTfr != null);
	}

	/**
	 * Looks for a link between two transporters in either direction: first in the source's peer
	 * list, then in the target's. Returns null when there is no link.
	 */
	private TransporterFitnessResult getTransporterLinkFitness(TransporterHost sourceTransporterHost,
			TransporterHost targetTransporterHost, Map<Long, List<TransporterFitnessResult>> transporterToTransporter) {
		// The same transporter on both sides is always linked. It gets a result with fitness 0 on
		// its own host.
		if (sourceTransporterHost.getId().equals(targetTransporterHost.getId()))
			return new TransporterFitnessResult(targetTransporterHost, 0, targetTransporterHost.getHost());

		List<TransporterFitnessResult> accesiblePeers = transporterToTransporter.get(sourceTransporterHost.getId());
		if (accesiblePeers != null)
			for (TransporterFitnessResult tfr : accesiblePeers) {
				if (tfr.getTransporterHost().getId().equals(targetTransporterHost.getId()))
					return tfr;
			}

		accesiblePeers = transporterToTransporter.get(targetTransporterHost.getId());
		if (accesiblePeers != null)
			for (TransporterFitnessResult tfr : accesiblePeers) {
				if (tfr.getTransporterHost().getId().equals(sourceTransporterHost.getId()))
					return tfr;
			}

		return null;
	}

	/**
	 * Checks if {@code transporterHost} is connecting to {@code candidateTransporters}
	 * 
	 * @param candidateTransporters
	 * @param transporterToTransporter
	 * @param transporterHost
	 * @return the answer to the question - if {@code transporterHost} is connecting to {@code candidateTransporters}
	 */
	protected boolean canAccessTransporters(Map<Long, TransporterFitnessResult> candidateTransporters,
			Map<Long, List<TransporterFitnessResult>> transporterToTransporter, TransporterHost transporterHost) {

		// An empty or null candidate map gives false, even if the transporter has peers.
		if (candidateTransporters == null || candidateTransporters.isEmpty())
			return false;

		// check if current transporter is connecting to the candidates
		List<TransporterFitnessResult> peers = transporterToTransporter.get(transporterHost.getId());
		if (peers != null && !peers.isEmpty())
			for (TransporterFitnessResult tfr : peers)
				if (candidateTransporters.containsKey(tfr.getTransporterHost().getId()))
					return true;

		// check if candidates are connecting to the current transporter
		for (Long id : transporterToTransporter.keySet()) {
			if (id.equals(transporterHost.getId()))
				continue;
			for (TransporterFitnessResult tfr : transporterToTransporter.get(id))
				if (candidateTransporters.containsKey(id) && transporterHost.getId().equals(tfr.getTransporterHost().getId()))
					return true;
		}

		return false;
	}

	/**
	 * Checks if {@code transporterHost} is connecting to any host inside {@code transporterToHost}
	 * 
	 * @param transporterHost
	 *            - the transporterHost being checked
	 * @param transporterToHost
	 *            - the hosts to be checked
	 * @return the answer to the question - if {@code transporterHost} is connecting to any host inside {@code transporterToHost}
	 */
	private boolean canAccessHost(TransporterHost transporterHost, Collection<TransporterFitnessResult> transporterToHost) {
		for (TransporterFitnessResult tfr : transporterToHost)
			if (tfr.getTransporterHost().getId().equals(transporterHost.getId()))
				return true;

		return false;
	}

	/**
	 * An auto powered off transporter counts as alive without asking the service. Any exception is
	 * logged and counts as not alive.
	 */
	protected boolean isTransporterAlive(TransporterHost transporterHost, TransporterHost proxyTransporter) {
		try {
			Boolean result = isAutoPoweredOff(transporterHost) ? true
					: transporterService.isTransporterAvailable(transporterHost, proxyTransporter);
			return result;
		} catch (Throwable t) {
			alerter.error(t);
			return false;
		}
	}

	/**
	 * ALL uses the single job-wide source or target transporter. CUSTOM takes the first candidate,
	 * in array order, that has a mapping of the right kind, so the candidate order decides ahead
	 * of the mapping order. An empty candidate array and any other type give null.
	 */
	protected TransporterHost getManuallyConfiguredTransporter(JobOptions options, Identifiable[] candidates, boolean isSource)
			throws Exception {
		TransporterHost transporterHost = null;
		switch (options.getTransporterType()) {
		case ALL:
			transporterHost = isSource ? getSourceTransporterHost(options) : getTargetTransporterHost(options);
			break;
		case CUSTOM:
			if (candidates.length > 0) {
				List<TransporterMapping> customMapping = getTransporterMappings(options);
				for (Identifiable candidate : candidates) {
					for (TransporterMapping mapping : customMapping) {
						if (isSource == mapping.isSourceKind() && hasMappingFor(mapping, candidate)) {
							transporterHost = mapping.getTransporterHost();
							// Leaves only the mapping loop; the check below stops the candidate
							// loop.
							break;
						}
					}

					if (transporterHost != null)
						break;
				}
			}
			break;
		default:
			break;
		}
		return transporterHost;
	}

	/**
	 * Hosts already passed in are kept, and only null ones are read from options. When
	 * isTargetTransporterSame is set, the target always becomes the source, even when the source
	 * is null, and the passed target is ignored.
	 */
	protected Pair<TransporterHost, TransporterHost> getManuallyConfiguredTransporters(Job job, JobOptions options,
			SourceObjectInfo srcInfo, TransporterHost sTransporterHost, TransporterHost tTransporterHost, boolean isTargetTransporterSame,
			Identifiable[] sourceLuObjects, Identifiable[] targetLuObjects) throws Exception {

		if (sTransporterHost == null) {
			sTransporterHost = getManuallyConfiguredTransporter(options, sourceLuObjects, true);
			if (sTransporterHost != null)
				alerter.l7info(Options.prefixedBy(job, srcInfo), "services.transporter.selection.vm.source.manual", sTransporterHost.getName());
		}

		if (isTargetTransporterSame) {
			tTransporterHost = sTransporterHost;
		} else {
			if (tTransporterHost == null) {
				tTransporterHost = getManuallyConfiguredTransporter(options, targetLuObjects, false);
				if (tTransporterHost != null)
					alerter.l7info(Options.prefixedBy(job, srcInfo), "services.transporter.selection.vm.target.manual",
							tTransporterHost.getName());
			}
		}
		return new ImmutablePair<>(sTransporterHost, tTransporterHost);
	}

	/**
	 * Reattaches the options inside a read so the lazy association is loaded before the read ends.
	 * The other host getters below follow the same pattern.
	 */
	private TransporterHost getSourceTransporterHost(JobOptions options) throws Exception {
		return (TransporterHost) gr.readAndReturn(new ExecuteAndReturnClosure() {

			@Override
			public <T> T execute() throws Exception {
				JobOptions innerJobOptions = gr.reattach(options);
				return gr.reattach(innerJobOptions.getSourceTransporterHost());
			}
		});
	}

	private TransporterHost getSourceReplacementTransporterHost(JobOptions options) throws Exception {
		return (TransporterHost) gr.readAndReturn(new ExecuteAndReturnClosure() {

			@Override
			public <T> T execute() throws Exception {
				JobOptions innerJobOptions = gr.reattach(options);
				return gr.reattach(innerJobOptions.getSourceReplacementTransporterHost());
			}
		});
	}

	protected TransporterHost getTargetTransporterHost(JobOptions options) throws Exception {
		return (TransporterHost) gr.readAndReturn(new ExecuteAndReturnClosure() {

			@Override
			public <T> T execute() throws Exception {
				JobOptions innerJobOptions = gr.reattach(options);
				return gr.reattach(innerJobOptions.getTargetTransporterHost());
			}
		});
	}

	private TransporterHost getTargetReplacementTransporterHost(JobOptions options) throws Exception {
		return (TransporterHost) gr.readAndReturn(new ExecuteAndReturnClosure() {

			@Override
			public <T> T execute() throws Exception {
				JobOptions innerJobOptions = gr.reattach(options);
				return gr.reattach(innerJobOptions.getTargetReplacementTransporterHost());
			}
		});
	}

	protected List<TransporterMapping> getTransporterMappings(JobOptions options) throws Exception {
		return (List<TransporterMapping>) gr.readAndReturn(new ExecuteAndReturnClosure() {
			@Override
			public <T> T execute() throws Exception {
				JobOptions innerJobOptions = gr.reattach(options);
				List<TransporterMapping> transporterMappings = (List<TransporterMapping>) innerJobOptions.getTransporterMapping();
				// touch the lazy collection so it is loaded inside the read
				transporterMappings.size();
				return (T) transporterMappings;
			}
		});
	}

	/**
	 * Same lookup order as the CUSTOM branch of getManuallyConfiguredTransporter, but returns the
	 * mapping itself. Gives null when no candidates are given or nothing matches.
	 */
	public TransporterMapping getCustomTransporterMapping(JobOptions options, boolean isSource, Identifiable... sourceLuObjects)
			throws Exception {
		return (TransporterMapping) gr.readAndReturn(new ExecuteAndReturnClosure() {

			@Override
			public <T> T execute() throws Exception {
				if (sourceLuObjects.length > 0) {
					List<TransporterMapping> customMapping = getTransporterMappings(options);
					for (Identifiable sourceLuObject : sourceLuObjects) {
						for (TransporterMapping mapping : customMapping) {
							if (isSource != mapping.isSourceKind() || !hasMappingFor(mapping, sourceLuObject))
								continue;
							return (T) mapping;
						}
					}
				}
				return null;
			}
		});
	}

	/**
	 * Removes duplicates by transporter id; for a repeated id, the last host seen wins. The result
	 * order follows the HashMap, not the input.
	 */
	protected List<TransporterHost> extractUniqueTransporterHosts(Collection<TransporterFitnessResult> list) {
		Map<Long, TransporterHost> transporterList = new HashMap<>(2);
		for (TransporterFitnessResult tfr : list)
			transporterList.put(tfr.getTransporterHost().getId(), tfr.getTransporterHost());
		return new ArrayList<>(transporterList.values());
	}
}
