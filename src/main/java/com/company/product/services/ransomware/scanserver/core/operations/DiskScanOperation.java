/*
 * Runs an antivirus scan of backup disks on a Windows or Linux agent host and turns the outcome
 * into a ScanDiskResponse. run resolves the agent session, the agent service for the host's OS and
 * the integration for the antivirus. It then probes the disk state, enters a before-scan hook
 * scope and runs the scan command, stopping a scanner that may still be running. Next it maps the
 * agent response and exit code to a verdict, checks the disks again and, in finally, leaves the
 * hook scope. The hook guard field is shared by all runs of this bean, so hooks for one antivirus
 * and host are coordinated across jobs; stopScan can also be called on its own.
 */
package com.company.product.services.ransomware.scanserver.core.operations;

import static com.company.product.utils.RenderingUtils.prettySeconds;

import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse.DELIVERY;
import com.company.product.constants.CommonConstants;
import com.company.product.services.agent.AgentService;
import com.company.product.services.agent.requests.AgentExecuteCommandRequest;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.ransomware.scanserver.ScanServerPaths;
import com.company.product.services.ransomware.scanserver.core.ScanServerServiceException;
import com.company.product.services.ransomware.scanserver.core.call.ScanDiskRequest;
import com.company.product.services.ransomware.scanserver.core.call.ScanDiskResponse;
import com.company.product.services.ransomware.scanserver.core.call.ScanDiskResponse.SCAN_RESULT_TYPE;
import com.company.product.services.ransomware.scanserver.core.dto.AntivirusExitCodeInfo;
import com.company.product.services.ransomware.scanserver.core.dto.AntivirusInfo;
import com.company.product.services.ransomware.scanserver.core.integration.AntivirusScanIntegration;
import com.company.product.services.ransomware.scanserver.core.integration.windows.windowsdefender.WindowsDefenderScanOutput;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class DiskScanOperation {

	/**
	 * Receives the start, command, finish, failure, hook and disk-check messages, all logged with
	 * the request UUID as first argument.
	 */
	@Qualifier("AlerterRansomwareDetection")
	private final Alerter alerter;
	/**
	 * The two agent services are picked per call from AgentSessionContext.isWindows(), in run and
	 * again in stopScan.
	 */
	@Qualifier("WindowsAgentService")
	private final AgentService windowsAgentService;
	@Qualifier("LinuxAgentService")
	private final AgentService linuxAgentService;
	/**
	 * Holds the AgentSessionContext under the "ITEM_RECOVERY_SERVICE" key and the request's agent
	 * session; run and stopScan both read the host and OS from it.
	 */
	private final EphemeralDataService ephemeralDataService;
	private final IntegrationLocatorService integrationLocatorService;

	/**
	 * Compared with AntivirusExitCodeInfo.getType() in handleExitCode to pick one of two entries
	 * that share an exit code.
	 */
	private static final String ANTIVIRUS_INFECTED_TYPE = "Infected";
	private static final String ANTIVIRUS_ERROR_TYPE = "Error";

	/**
	 * Used both to single out the ambiguous Windows Defender and Sophos exit codes and to build a
	 * synthetic Windows Defender exit code from the parsed output.
	 */
	private static final Integer INFECTED_EXIT_CODE = 2;
	private static final Integer SUCCESS_EXIT_CODE = 0;
	// Timeout for the hook, disk state and stop commands.
	private static final Integer HOOK_COMMAND_TIMEOUT_HOURS = 1;

	/**
	 * Spring components are singletons by default, so this one guard is shared by all concurrent
	 * run calls, which is what lets a hook scope span several jobs on the same antivirus and host.
	 */
	private final ScanHookGuard hookGuard = new ScanHookGuard();

	@SuppressWarnings("PMD.CognitiveComplexity")
	public ScanDiskResponse run(ScanDiskRequest request) {

		// Taken before any agent call, so every logged duration, including the early return and
		// the failure path, counts from here.
		final DateTime startDate = DatetimeUtils.getCurrentDatetime();
		final AntivirusInfo antivirusInfo = request.getAntivirusInfo();
		final String avName = antivirusInfo.getName();
		final String commandLineParameters = antivirusInfo.getCommandLineParameters();
		final String executableFilePath = antivirusInfo.getExecutableFilePath();

		ScanDiskResponse response = new ScanDiskResponse()
				.setBackupName(request.getBackupName())
				.setAvName(avName)
				.setJobObjectVid(request.getJobObjectVid())
				.setDisks(request.getDisks());

		// Read outside the try block, so a failure to resolve the session or host propagates to
		// the caller instead of becoming an error response.
		AgentSessionContext context = ephemeralDataService.get("ITEM_RECOVERY_SERVICE", request.getAgentSession());
		HostInfo hostInfo = context.getHostInfo();
		boolean isWindows = context.isWindows();
		final String agentSession = request.getAgentSession();
		ExecuteCommandResponse avScanResponse = null;
		String scanLog = null;
		StringBuilder disksInformation = null;

		AgentService agentService = isWindows ? windowsAgentService : linuxAgentService;

		// The integration is chosen by mapping the antivirus name to an ANTIVIRUS_TYPE; the same
		// lookup is repeated by stopScan, handleExitCode and the malware helpers.
		AntivirusScanIntegration integration = integrationLocatorService.getIntegrations(AntivirusScanIntegration.class)
				.get(CommonConstants.ANTIVIRUS_TYPE.getAntivirusTypeByAntivirusName(avName));

		// The disk map's keys are the names handed to the scan, stop and disk-state commands; its
		// values only group them for the log.
		List<String> diskNames = new ArrayList<>(request.getDisks().keySet());

		// With no HostInfo the key is built with a null host.
		String hookKey = ScanHookGuard.keyOf(avName, hostInfo == null ? null : hostInfo.getHost());
		// Stays false until enter succeeds; finally calls leave only when it is true, so a failure
		// before or during entry never releases a scope this job does not hold.
		boolean beforeHookRun = false;

		try {
			alerter.l7info("services.scanserver.scan.disks.start", new Object[]{ request.getUuid(), request.toString()});

			// Buffers the scan output in memory; it becomes scanLog and is parsed by
			// handleResponse.
			ByteArrayOutputStream scanStream = new ByteArrayOutputStream();

			StringBuilder command = integration.buildScanCommand(hostInfo, executableFilePath,
					commandLineParameters, diskNames, request.getScanId());

			alerter.l7info("services.scanserver.scan.disks.command.line",
					new Object[]{request.getUuid(), command.toString()});

			// Capture the disk state before the scan, to compare it with the state after the scan.
			String diskStateBefore = readDiskStateBeforeScan(request, integration, hostInfo, agentService, diskNames);

			// Enter the hook scope keyed by antivirus and host; the before-scan hook
			// either runs here or is shared with the other jobs of the scope.
			Optional<String> beforeCommand = integration.buildBeforeScanCommand(hostInfo);
			// enter gets the job's stop listener, a task that runs the before hook, and a callback
			// told how many other jobs share the scope; its boolean decides whether the scan runs
			// at all.
			beforeHookRun = hookGuard.enter(hookKey, request.getStopListener(),
					() -> runOptionalHookCommand(beforeCommand, "services.scanserver.scan.disks.before.hook.failed",
							request.getUuid(), avName, hostInfo, agentService, request.getStopListener()),
					others -> logSharedHook(beforeCommand, "services.scanserver.scan.disks.before.hook.shared",
							request.getUuid(), avName, hostInfo, others));

			if (!beforeHookRun) {
				// The hook scope was not entered.
				alerter.l7info("services.scanserver.scan.disks.failed",
						new Object[]{ request.getUuid(), null, avName, agentSession,
								prettySeconds(Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds()),
								"", null});
				// No scan ran, so the response carries no exit code or scan log, only the stopped
				// reason.
				response.setType(SCAN_RESULT_TYPE.ERROR)
						.setFailed(true)
						.setReason(Lang.get("services.scanserver.job.was.stopped"));
				return response;
			}

			// The scan is bounded by the request's own timeout, while hook, disk-state and stop
			// commands use HOOK_COMMAND_TIMEOUT_HOURS.
			avScanResponse = agentService.runCommand(buildAgentExecuteCommandRequest(
					hostInfo,
					command.toString(),
					scanStream,
					request.getStopListener(),
					request.getScanTimeout())
					.setReturnOnStop(true)
					// The Windows Defender scan command runs without delayed expansion.
					.setDisableDelayedExpansion("Windows Defender".equalsIgnoreCase(avName)));

			// Captured before stopScan and the disk check, so the finish log's duration covers the
			// scan command alone.
			DateTime finishDate = DatetimeUtils.getCurrentDatetime();
			// stopScan is called here with the full request because it resolves the session, host
			// and integration again from it.
			if (isScannerLeftRunning(request, avScanResponse)) {
				stopScan(request);
			}
			// Built only after the scan, so a failure earlier leaves it null and the catch block
			// logs an empty string instead.
			disksInformation = buildDiskInformationForLog(request.getDisks(), isWindows, hostInfo);
			scanLog = scanStream.toString();
			handleResponse(response, request.getUuid(), avScanResponse, antivirusInfo, avName, scanLog, hostInfo.getHost());
			// A stopped job keeps the verdict set by handleResponse but its reason is replaced,
			// and no disk check runs.
			if (request.getStopListener().isStopped()) {
				response.setReason(Lang.get("services.scanserver.job.was.stopped"));
			} else if (diskStateBefore != null && response.getType() == SCAN_RESULT_TYPE.SUCCESS) {
				// Only a successful scan is checked for lost disks.
				verifyDiskStateAfterScan(response, request, integration, hostInfo, agentService, diskNames,
						diskStateBefore);
			}

			alerter.l7info("services.scanserver.scan.disks.finish",
					new Object[]{ request.getUuid(), avScanResponse.getExitCode(), avName, agentSession,
							prettySeconds(Seconds.secondsBetween(startDate, finishDate).getSeconds()),
							disksInformation.toString(), scanLog });

			return response;

		} catch(Throwable t) {
			// Any of avScanResponse, disksInformation and scanLog may still be null here,
			// depending on the step that threw.
			alerter.l7info("services.scanserver.scan.disks.failed",
					new Object[]{ request.getUuid(), avScanResponse != null ? avScanResponse.getExitCode() : null, avName,
							agentSession,
							prettySeconds(Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds()),
							disksInformation != null ? disksInformation.toString() : "", scanLog });
			// The reason is the stopped message when the job was stopped, otherwise the
			// exception's message, such as the disk-state error from readDiskStateBeforeScan.
			response.setType(SCAN_RESULT_TYPE.ERROR)
					.setScanLog(scanLog)
					.setFailed(true)
					.setReason(request.getStopListener().isStopped()
							? Lang.get("services.scanserver.job.was.stopped")
							: t.getMessage());
			if (request.getStopListener().isStopped()) {
				// Stop the antivirus scan that may still run on the host.
				stopScan(request);
			}
			return response;
		} finally {
			// Leave the hook scope; the after-scan hook either runs here or is
			// deferred to the other jobs of the scope.
			Optional<String> afterCommand = integration.buildAfterScanCommand(hostInfo);
			// The after hook passes no stop listener, so it is not handed the job's stop state,
			// and leave runs on every exit path once enter has succeeded, including returns and
			// caught failures.
			if (beforeHookRun && !hookGuard.leave(hookKey,
					() -> runOptionalHookCommand(afterCommand, "services.scanserver.scan.disks.after.hook.failed",
							request.getUuid(), avName, hostInfo, agentService, null),
					others -> logSharedHook(afterCommand, "services.scanserver.scan.disks.after.hook.deferred",
							request.getUuid(), avName, hostInfo, others))) {
				// The after-scan hook was not confirmed: warn without changing the scan verdict.
				response.setPostScanWarning(Lang.get("services.scanserver.scan.disks.after.hook.warning",
						avName, hostInfo.getHost()));
			}
		}
	}

	/**
	 * Runs an optional hook command (before-/after-scan), discarding its output.
	 * Failures are logged, never propagated.
	 *
	 * @return true when there is no command, or the command ran and the agent
	 * reported a successful execution
	 */
	private boolean runOptionalHookCommand(Optional<String> hookCommand, String i18nFailureKey, String requestUuid,
			String avName, HostInfo hostInfo, AgentService agentService, StopListener stopListener) {
		// No hook command counts as success, so integrations without hooks always enter and leave
		// the scope cleanly.
		if (!hookCommand.isPresent()) {
			return true;
		}
		String command = hookCommand.get();
		try {
			// Hook output is discarded; only isOk() of the agent response decides the result.
			ExecuteCommandResponse hookResponse = agentService.runCommand(buildAgentExecuteCommandRequest(
					hostInfo, command, OutputStream.nullOutputStream(), stopListener, HOOK_COMMAND_TIMEOUT_HOURS));
			// A null response and a not-OK response are both reported with describeFailure, so the
			// log tells them apart.
			if (hookResponse == null || !hookResponse.isOk()) {
				alerter.l7warn(i18nFailureKey, new Object[]{ requestUuid, avName, command, describeFailure(hookResponse) });
				return false;
			}
			return true;
		} catch(Throwable t) {
			// Exceptions are turned into false as well, so the hook guard only ever sees a
			// boolean.
			alerter.l7warn(i18nFailureKey, new Object[]{ requestUuid, avName, command, t.getMessage() });
			return false;
		}
	}

	/**
	 * Logs that a hook is shared with the given number of other jobs.
	 * Silent when there is no hook command.
	 */
	private void logSharedHook(Optional<String> hookCommand, String i18nKey, String requestUuid, String avName,
			HostInfo hostInfo, int others) {
		// others is the count reported by the hook guard, logged next to the host, which is null
		// when HostInfo is missing.
		if (hookCommand.isPresent()) {
			alerter.l7info(i18nKey, new Object[]{ requestUuid, avName,
					hostInfo == null ? null : hostInfo.getHost(), others });
		}
	}

	/**
	 * Yields "no response", "connection lost", or for example "exit code 3" when the agent
	 * returned exit code 3 without a lost connection.
	 */
	private static String describeFailure(ExecuteCommandResponse response) {
		if (response == null) {
			return "no response";
		}
		return response.isConnectionLost() ? "connection lost" : "exit code " + response.getExitCode();
	}

	/**
	 * Reads the disk state before the scan. Returns null when the integration has
	 * no disk state command, and fails when the probe output is not usable.
	 */
	private String readDiskStateBeforeScan(ScanDiskRequest request, AntivirusScanIntegration integration,
			HostInfo hostInfo, AgentService agentService, List<String> diskNames) throws ScanServerServiceException {
		// Passing null as the previous state asks for the first probe; the after-scan check passes
		// the output captured here instead.
		Optional<String> command = integration.buildDiskStateCommand(hostInfo, diskNames, null);
		if (!command.isPresent()) {
			return null;
		}
		String output = runDiskStateCommand(request, hostInfo, agentService, command.get());
		// The output may be null when the command was not OK, and the integration's verdict then
		// decides the outcome.
		AntivirusScanIntegration.DiskStateVerdict verdict = integration.verifyDiskStateProbe(diskNames, output);
		alerter.l7info("services.scanserver.scan.disks.disk.check",
				new Object[]{ request.getUuid(), "before the scan", verdict, output });
		// Any verdict other than OK, lost disks included, is reported as an unknown disk state,
		// because there is nothing yet to compare.
		if (verdict != AntivirusScanIntegration.DiskStateVerdict.OK) {
			throw new ScanServerServiceException(
					Lang.get("services.scanserver.scan.disks.disk.state.unknown", hostInfo.getHost()));
		}
		return output;
	}

	/**
	 * Checks after the scan that the host still sees the scanned disks. A lost
	 * disk or a disk state that cannot be read fails the scan.
	 */
	private void verifyDiskStateAfterScan(ScanDiskResponse response, ScanDiskRequest request,
			AntivirusScanIntegration integration, HostInfo hostInfo, AgentService agentService,
			List<String> diskNames, String diskStateBefore) {
		// Stays null when the command is absent or fails, and verifyDiskState is still asked for a
		// verdict with that null output.
		String output = null;
		try {
			Optional<String> command = integration.buildDiskStateCommand(hostInfo, diskNames, diskStateBefore);
			if (command.isPresent()) {
				output = runDiskStateCommand(request, hostInfo, agentService, command.get());
			}
		} catch(Throwable t) {
			// Failures to run the probe are only logged; the verdict below still decides whether
			// the scan fails.
			alerter.l7warn("services.scanserver.scan.disks.disk.check",
					new Object[]{ request.getUuid(), "after the scan",
							AntivirusScanIntegration.DiskStateVerdict.UNKNOWN, t.getMessage() });
		}
		AntivirusScanIntegration.DiskStateVerdict verdict =
				integration.verifyDiskState(diskNames, diskStateBefore, output);
		alerter.l7info("services.scanserver.scan.disks.disk.check",
				new Object[]{ request.getUuid(), "after the scan", verdict, output });
		if (verdict == AntivirusScanIntegration.DiskStateVerdict.OK) {
			return;
		}
		// Only this step downgrades a successful scan: UNKNOWN gives the unknown-state reason and
		// any other non-OK verdict gives the disk-lost reason.
		response.setType(SCAN_RESULT_TYPE.ERROR)
				.setFailed(true)
				.setReason(Lang.get(verdict == AntivirusScanIntegration.DiskStateVerdict.UNKNOWN
						? "services.scanserver.scan.disks.disk.state.unknown"
						: "services.scanserver.scan.disks.disk.lost", hostInfo.getHost()));
	}

	private String runDiskStateCommand(ScanDiskRequest request, HostInfo hostInfo, AgentService agentService,
			String command) throws ScanServerServiceException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try {
			ExecuteCommandResponse commandResponse = agentService.runCommand(buildAgentExecuteCommandRequest(
					hostInfo, command, stream, request.getStopListener(), HOOK_COMMAND_TIMEOUT_HOURS));
			// Output is returned only for an OK response; otherwise null, leaving the judgement to
			// the integration's verdict methods.
			return commandResponse != null && commandResponse.isOk() ? stream.toString() : null;
		} catch (Exception e) {
			// Wrapping into ScanServerServiceException lets readDiskStateBeforeScan declare one
			// checked exception.
			throw new ScanServerServiceException(e.getMessage(), e);
		}
	}

	/**
	 * Whether the scan may still be running on the host: the job was stopped, the
	 * wait timed out, the exit code is -1000, or the connection was lost after the
	 * command was delivered.
	 */
	private static boolean isScannerLeftRunning(ScanDiskRequest request, ExecuteCommandResponse response) {
		// Each condition alone is enough; a lost connection counts unless delivery is
		// NOT_DELIVERED, so any other delivery state is treated as possibly running.
		return request.getStopListener().isStopped()
				|| response.isWaitTimedOut()
				|| Integer.valueOf(-1000).equals(response.getExitCode())
				|| (response.isConnectionLost()
						&& DELIVERY.NOT_DELIVERED != response.getDelivery());
	}

	/**
	 * Stops a running antivirus scan with the integration's stop command, if it
	 * has one. Failures are logged, never propagated.
	 */
	public void stopScan(ScanDiskRequest request) {
		// Everything is resolved again from the request so the method also works without the state
		// held by run.
		AntivirusInfo antivirusInfo = request.getAntivirusInfo();
		String avName = antivirusInfo == null ? null : antivirusInfo.getName();
		String host = null;
		try {
			if (antivirusInfo == null) {
				alerter.l7warn("services.scanserver.scan.disks.stop.failed",
						new Object[]{ request.getUuid(), null, null, "no antivirus information on the request" });
				return;
			}
			AgentSessionContext context = ephemeralDataService.get("ITEM_RECOVERY_SERVICE", request.getAgentSession());
			if (context == null || context.getHostInfo() == null) {
				alerter.l7warn("services.scanserver.scan.disks.stop.failed",
						new Object[]{ request.getUuid(), avName, null,
								"agent session " + request.getAgentSession() + " not found" });
				return;
			}
			HostInfo hostInfo = context.getHostInfo();
			host = hostInfo.getHost();
			AgentService agentService = context.isWindows() ? windowsAgentService : linuxAgentService;
			AntivirusScanIntegration integration = integrationLocatorService
					.getIntegrations(AntivirusScanIntegration.class)
					.get(CommonConstants.ANTIVIRUS_TYPE.getAntivirusTypeByAntivirusName(avName));
			// The stop command is built from the same executable, parameters, disk names and scan
			// id as the scan command, so the integration can target that scan.
			Optional<String> command = integration.buildStopScanCommand(
					hostInfo,
					antivirusInfo.getExecutableFilePath(),
					antivirusInfo.getCommandLineParameters(),
					new ArrayList<>(request.getDisks().keySet()),
					request.getScanId());
			if (!command.isPresent()) {
				return;
			}
			alerter.l7info("services.scanserver.scan.disks.stop",
					new Object[]{ request.getUuid(), avName, host, command.get() });
			// No stop listener is passed, so the job's stop state is not handed to the stop
			// command.
			ExecuteCommandResponse response = agentService.runCommand(buildAgentExecuteCommandRequest(
					hostInfo, command.get(), OutputStream.nullOutputStream(), null, HOOK_COMMAND_TIMEOUT_HOURS));
			// Here failure is judged with isFailed(), while hook and disk-state commands check
			// isOk().
			if (response == null || response.isFailed()) {
				alerter.l7warn("services.scanserver.scan.disks.stop.failed",
						new Object[]{ request.getUuid(), avName, host,
								"exit code " + (response == null ? null : response.getExitCode()) });
			}
		} catch(Throwable t) {
			alerter.l7warn("services.scanserver.scan.disks.stop.failed",
					new Object[]{ request.getUuid(), avName, host, t.getMessage() });
		}
	}

	/**
	 * Every agent command in this class goes through here with shell detection reuse enabled; only
	 * the timeout, output stream and stop listener vary per call.
	 */
	private AgentExecuteCommandRequest buildAgentExecuteCommandRequest(
			HostInfo hostInfo,
			String scriptPath,
			OutputStream outputStream,
			StopListener stopListener,
			Integer timeout){
		return new AgentExecuteCommandRequest()
				.setHostInfo(hostInfo)
				.setScriptPath(scriptPath)
				.setOutputStream(outputStream)
				.setStopListener(stopListener)
				.setTimeout(timeout)
				.setReuseShellDetection(true);
	}

	private void handleResponse(
			ScanDiskResponse response,
			String requestUuid,
			ExecuteCommandResponse avScanResponse,
			AntivirusInfo antivirusInfo,
			String avName,
			String scanLog,
			String host) {

		// A lost connection or a wait timeout fails the scan, unless it was stopped.
		if (!avScanResponse.isOk()
				&& !avScanResponse.isStopped()
				&& (avScanResponse.isConnectionLost() || avScanResponse.isWaitTimedOut())) {
			response.setType(SCAN_RESULT_TYPE.ERROR)
					.setScanLog(scanLog)
					.setFailed(true)
					.setReason(avScanResponse.isConnectionLost()
							? Lang.get("services.scanserver.scan.disks.connection.lost", host)
							: Lang.get("services.scanserver.scan.disks.timed.out"));
			return;
		}

		// The raw agent exit code is used unless the Windows Defender branch below replaces it.
		int exitCode = avScanResponse.getExitCode();
		boolean isFailed = !avScanResponse.isOk();
		// A Sophos scan that ends OK is still marked failed when its log shows an infection.
		if (avScanResponse.isOk() && "Sophos Endpoint".equalsIgnoreCase(avName) &&
				scanLog != null && isMalwareDetected(scanLog, avName)) {
			isFailed = true;
		}

		// Windows Defender: the verdict and the exit code are derived from the parsed scan output.
		if ("Windows Defender".equalsIgnoreCase(avName) && scanLog != null
				&& (avScanResponse.isOk() || avScanResponse.isResultReported())) {
			var output = WindowsDefenderScanOutput.parse(
					new ArrayList<>(response.getDisks().keySet()), scanLog, getInfectedFiles(scanLog, avName));
			alerter.l7info("services.scanserver.scan.disks.defender.result",
					new Object[]{ requestUuid, output.describe() });
			// The parsed log replaces the raw output, so the malware check and the stored scan log
			// both use it.
			scanLog = output.getLog();
			isFailed = isMalwareDetected(scanLog, avName) || output.hasIncompleteVolume();
			// Example: malware found or an incomplete volume gives exit code 2; otherwise 0, which
			// is then mapped through the antivirus's exit-code table.
			exitCode = isFailed ? INFECTED_EXIT_CODE : SUCCESS_EXIT_CODE;
		}

		response.setScanLog(scanLog).setFailed(isFailed);

		handleExitCode(response, antivirusInfo, avName, exitCode, scanLog);
	}

	private StringBuilder buildDiskInformationForLog(
			Map<String, String> disks,
			boolean isWindows,
			HostInfo hostInfo){
		StringBuilder stringBuilder = new StringBuilder();
		// Groups the keys by value; for example {"a":"X","b":"X"} becomes {"X":["a","b"]} and
		// yields one log line for group "X".
		Map<String, List<String>> map = reverseDisksMap(disks);

		for (Map.Entry<String, List<String>> entry : map.entrySet()) {
			List<String> diskToScan = entry.getValue();
			stringBuilder.append(Lang.get("services.scanserver.scan.disks.disk.name.detail",
					entry.getKey(),
					String.join(", ", isWindows ? entry.getValue() : getScanPathForLinux(hostInfo, diskToScan))));
		}

		return stringBuilder;
	}

	private List<String> getScanPathForLinux(HostInfo hostInfo, List<String> disksToScan){
		final String prefix = ScanServerPaths.agentFolder(hostInfo);
		return disksToScan.stream()
				.map(disk -> prefix+"/"+disk)
				.collect(Collectors.toList());
	}


	/**
	 * groupingBy collects into a HashMap by default, so the order of groups in the log is not
	 * fixed.
	 */
	private Map<String, List<String>> reverseDisksMap(Map<String, String> disks) {
		return disks
				.entrySet()
				.stream()
				.collect(Collectors.groupingBy(Entry::getValue, Collectors.mapping(Entry::getKey, Collectors.toList())));
	}

	@SuppressWarnings("PMD.CognitiveComplexity")
	private void handleExitCode(
			ScanDiskResponse response,
			AntivirusInfo antivirusInfo,
			String avName,
			int exitCode,
			String scanLog) {

		String type = null;
		// The loop does not break, so when several entries match the exit code the last one
		// applied sets the reason and type.
		for (AntivirusExitCodeInfo exitCodeInfo : antivirusInfo.getExitCodes()) {
			String exitCodeType = exitCodeInfo.getType();
			String description = exitCodeInfo.getDescription();
			Integer value = exitCodeInfo.getValue();

			if (value == exitCode) {

				// Windows Defender exit 2 and Sophos exit 0 can mean infected or error; the log
				// decides once, and only entries whose type equals that choice are applied.
				if (("Windows Defender".equalsIgnoreCase(avName) && exitCode == INFECTED_EXIT_CODE) ||
						("Sophos Endpoint".equalsIgnoreCase(avName) && exitCode == SUCCESS_EXIT_CODE)) {
					if (type == null) {
						// Type wasn't found yet, check if malware was found
						type = isMalwareDetected(scanLog, avName) ? ANTIVIRUS_INFECTED_TYPE : ANTIVIRUS_ERROR_TYPE;
					}

					if (!exitCodeType.equals(type)) {
						continue;
					}
				}

				response.setReason(description);
				// Types must name a SCAN_RESULT_TYPE constant ignoring case, for example
				// "Infected" gives INFECTED; any other type makes valueOf throw, which run's catch
				// turns into an error response.
				response.setType(SCAN_RESULT_TYPE.valueOf(exitCodeType.toUpperCase()));
			}
		}
		// No matching entry leaves type and reason null, and the fallback marks the scan as an
		// error with the configured message or a localized one naming the exit code.
		if(response.getType() == null || response.getReason() == null){
			// if reason was not found, set "unrecognized exit code message" as a reason.
			String reason = antivirusInfo.getUnrecognizedExitCodeMessage();
			if(reason == null){
				reason = Lang.get("services.scanserver.scan.disks.finish.exit.code.not.found", exitCode);
			}
			response.setType(SCAN_RESULT_TYPE.ERROR)
					.setReason(reason);
		}
		// On error, prefer the reason the integration finds in the scan log.
		if (response.getType() == SCAN_RESULT_TYPE.ERROR && scanLog != null && !scanLog.isEmpty()) {
			// The log is split at both CRLF and LF here, and a reason found by the integration
			// replaces the table's description.
			integrationLocatorService.getIntegrations(AntivirusScanIntegration.class)
					.get(CommonConstants.ANTIVIRUS_TYPE.getAntivirusTypeByAntivirusName(avName))
					.getErrorReason(scanLog.split("\\r?\\n"))
					.ifPresent(response::setReason);
		}
	}

	/**
	 * Splits the log at CRLF only and lets the integration decide whether any line shows an
	 * infection.
	 */
	private boolean isMalwareDetected (final String scanLog, final String avName) {
		return integrationLocatorService.getIntegrations(AntivirusScanIntegration.class)
				.get(CommonConstants.ANTIVIRUS_TYPE.getAntivirusTypeByAntivirusName(avName))
				.hasInfection(scanLog.split("\r\n"));
	}

	/**
	 * Gives the parsed Windows Defender output the set of infected files, taken from the same
	 * CRLF-split lines.
	 */
	private Set<String> getInfectedFiles(final String scanLog, final String avName) {
		return integrationLocatorService.getIntegrations(AntivirusScanIntegration.class)
				.get(CommonConstants.ANTIVIRUS_TYPE.getAntivirusTypeByAntivirusName(avName))
				.getInfectedFiles(scanLog.split("\r\n"));
	}

}
