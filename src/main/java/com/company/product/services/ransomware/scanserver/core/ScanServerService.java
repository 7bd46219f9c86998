/*
 * Exposes the whole ScanServer feature through one Spring bean: each public method makes exactly
 * one call to one of thirteen injected operation beans, passing its arguments unchanged and
 * returning that bean's result, with declared exceptions passing straight through. The facade
 * keeps no state of its own beyond those references, so any shared state and any order of calls a
 * scan needs are handled by the operation beans, not here. Section headings group methods by bean,
 * but several methods are routed to a different bean than their heading names, so the delegate
 * call, not the heading, shows where a change belongs.
 */
package com.company.product.services.ransomware.scanserver.core;

import com.company.product.api.plugin.features.ransomware.model.RansomwareScanLog;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.api.services.recovery.call.MountDisksRequestDto;
import com.company.product.api.services.recovery.dto.OpenSessionResultDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.agent.AgentServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.progress.ExecutionStoppedException;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError351;
import com.company.product.services.ransomware.scanserver.core.call.CreateSavepointRansomwareInfoRequest;
import com.company.product.services.ransomware.scanserver.core.call.ExecuteDiskScanResponse;
import com.company.product.services.ransomware.scanserver.core.call.MountDiskRequest;
import com.company.product.services.ransomware.scanserver.core.call.MountDiskResponse;
import com.company.product.services.ransomware.scanserver.core.call.RegisterScanServerResponse;
import com.company.product.services.ransomware.scanserver.core.call.SaveScanServerRequest;
import com.company.product.services.ransomware.scanserver.core.call.ScanDiskRequest;
import com.company.product.services.ransomware.scanserver.core.call.ScanDiskResponse;
import com.company.product.services.ransomware.scanserver.core.call.TestAntivirusAvailableRequest;
import com.company.product.services.ransomware.scanserver.core.call.TestAntivirusAvailableResponse;
import com.company.product.services.ransomware.scanserver.core.call.UnRegisterScanServerRequest;
import com.company.product.services.ransomware.scanserver.core.dto.AntivirusInfo;
import com.company.product.services.ransomware.scanserver.core.dto.ScanServerHolderDetail;
import com.company.product.services.ransomware.scanserver.core.dto.ScanServerSessionDetail;
import com.company.product.services.ransomware.scanserver.core.model.ScanServer;
import com.company.product.services.ransomware.scanserver.core.operations.AcquireScanServerAgentOperation;
import com.company.product.services.ransomware.scanserver.core.operations.CloseScanServerAgentOperation;
import com.company.product.services.ransomware.scanserver.core.operations.CreateScanServerAgentOperation;
import com.company.product.services.ransomware.scanserver.core.operations.DetectBestScanServerOperation;
import com.company.product.services.ransomware.scanserver.core.operations.HandleScanResultOperation;
import com.company.product.services.ransomware.scanserver.core.operations.ManageScanServerOperation;
import com.company.product.services.ransomware.scanserver.core.operations.MountScanDisksOperation;
import com.company.product.services.ransomware.scanserver.core.operations.ProcessScanDisksOperation;
import com.company.product.services.ransomware.scanserver.core.operations.RegisterScanServerOperation;
import com.company.product.services.ransomware.scanserver.core.operations.ScanLogOperation;
import com.company.product.services.ransomware.scanserver.core.operations.ScanServerAgentLifecycleOperation;
import com.company.product.services.ransomware.scanserver.core.operations.ScanServerHolderRegistry;
import com.company.product.services.ransomware.scanserver.core.operations.TestScanServerOperation;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.call.CreateAgentRequest;
import com.company.product.services.rts.rts.core.call.CreateAgentResponse;
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Facade over the per-concern operation components that implement ScanServer
 * business logic. Callers retain a single Spring service reference; the
 * decomposition into {@code *Operation} beans ({@link MountScanDisksOperation},
 * {@link RegisterScanServerOperation}, {@link ScanLogOperation}, etc.) lives
 * behind this facade.
 */
@Service
public class ScanServerService {

	/** Functional callback supplied by callers that creates an agent session. */
	@FunctionalInterface
	public interface AgentSessionCreator {
		/**
		 * This is passed through acquireAgentSession to acquireOperation; because create may throw
		 * any Exception, acquireAgentSession also declares the broad throws Exception, and its
		 * callers must handle the general type.
		 */
		String create() throws Exception;
	}

	/**
	 * Spring injects these fields after construction, so the facade works only once the container
	 * has wired it; an instance made with new has all thirteen references null, and every method
	 * then fails with a NullPointerException.
	 */
	@Autowired private AcquireScanServerAgentOperation acquireOperation;
	@Autowired private CloseScanServerAgentOperation closeOperation;
	@Autowired private CreateScanServerAgentOperation createAgentOperation;
	@Autowired private DetectBestScanServerOperation detectBestOperation;
	@Autowired private ScanServerHolderRegistry holderRegistry;
	@Autowired private ScanServerAgentLifecycleOperation lifecycleOperation;
	@Autowired private ManageScanServerOperation manageOperation;
	@Autowired private MountScanDisksOperation mountOperation;
	@Autowired private RegisterScanServerOperation registerOperation;
	@Autowired private ProcessScanDisksOperation scanDisksOperation;
	@Autowired private ScanLogOperation scanLogOperation;
	@Autowired private HandleScanResultOperation scanResultOperation;
	@Autowired private TestScanServerOperation testOperation;

	// === RegisterScanServerOperation ===

	/** Register a scanning session for the savepoints with the ScanServer. */
	public RegisterScanServerResponse registerScanServerWithRetries(Long scanServerId, String scanSessionUuid,
																	List<Savepoint> savepoints, StopListener stopListener)
			throws ScanServerServiceException
	{
		// Any retrying and any checks of stopListener happen inside registerOperation; the facade
		// adds no retry, timeout or exception wrapping of its own.
		return registerOperation.registerScanServerWithRetries(scanServerId, scanSessionUuid, savepoints, stopListener);
	}

	/** Unregister the scanning session. */
	public void unregisterScanServer(UnRegisterScanServerRequest request) {
		registerOperation.unregisterScanServer(request);
	}

	// === ScanServerHolderRegistry ===

	public ScanServerHolderDetail getScanServerHolderDetail(Long scanServerId) {
		// All registry methods here call the same injected holderRegistry instance, so reads such
		// as this one and writes such as onSessionStartScanning or updateScanServerHolderDetail
		// reach the same object.
		return holderRegistry.getScanServerHolderDetail(scanServerId);
	}

	public ScanServerSessionDetail getScanServerSessionDetail(Long scanServerId, String sessionUuid) {
		return holderRegistry.getScanServerSessionDetail(scanServerId, sessionUuid);
	}

	/**
	 * This uses the same holderRegistry as onSessionCompleteScanning and as
	 * getSavepointIdsInScanningQueue, which sits further down under the ScanLogOperation heading.
	 */
	public void onSessionStartScanning(Long scanServerId, String sessionUuid, Savepoint savepoint) {
		holderRegistry.onSessionStartScanning(scanServerId, sessionUuid, savepoint);
	}

	public void onSessionCompleteScanning(Long scanServerId, String sessionUuid, Savepoint savepoint) {
		holderRegistry.onSessionCompleteScanning(scanServerId, sessionUuid, savepoint);
	}

	public void updateScanServerHolderDetail(Long scanServerId, String agentSessionUuid, ScanServerHolderDetail.AGENT_STATE agentState) {
		holderRegistry.updateScanServerHolderDetail(scanServerId, agentSessionUuid, agentState);
	}

	public String getExistingAgentSessionUuidByScanServerId(Long scanServerId) {
		return holderRegistry.getExistingAgentSessionUuidByScanServerId(scanServerId);
	}

	// === AcquireScanServerAgentOperation ===

	/** Acquire an agent session, creating one through the given creator when needed. */
	public String acquireAgentSession(Long scanServerId, CreateAgentRequest createAgentRequest, AgentSessionCreator creator) throws Exception {
		// markCloseOnRelease below goes to the same acquireOperation instance, so both methods act
		// through one bean for a given scanServerId.
		return acquireOperation.acquireAgentSession(scanServerId, createAgentRequest, creator);
	}

	public void markCloseOnRelease(Long scanServerId) {
		acquireOperation.markCloseOnRelease(scanServerId);
	}

	// === ScanServerAgentLifecycleOperation ===

	/** Close idle agent sessions. */
	public void closeIdleAgentSessions() {
		lifecycleOperation.closeIdleAgentSessions();
	}

	public void scheduleIdleAgentCleanup() {
		lifecycleOperation.scheduleIdleAgentCleanup();
	}

	/**
	 * An AgentServiceException from lifecycleOperation reaches the caller unchanged.
	 */
	public boolean evictIdleAgents(String host, boolean agentPresent, StopListener stopListener) throws AgentServiceException {
		return lifecycleOperation.evictIdleAgents(host, agentPresent, stopListener);
	}

	public void markShuttingDown() {
		lifecycleOperation.markShuttingDown();
	}

	/**
	 * budgetMillis is a primitive long and is passed as is; how it limits the closing work is
	 * decided by lifecycleOperation.
	 */
	public void closeAgentSessionsOnShutdown(long budgetMillis) {
		lifecycleOperation.closeAgentSessionsOnShutdown(budgetMillis);
	}

	// === ManageScanServerOperation ===

	public ScanServer getScanServer(Long id) throws ScanServerServiceException {
		return manageOperation.getScanServer(id);
	}

	public Long save(SaveScanServerRequest request) throws ScanServerServiceException {
		return manageOperation.save(request);
	}

	public OperationCheckResponse canRemove(ScanServer scanServer) throws ScanServerServiceException {
		return manageOperation.canRemove(scanServer);
	}

	public void remove(ScanServer scanServer) throws ScanServerServiceException {
		manageOperation.remove(scanServer);
	}

	public List<ScanServer> getScanServersByCredentialId(Long credentialId) throws ScanServerServiceException {
		return manageOperation.getScanServersByCredentialId(credentialId);
	}

	// === TestScanServerOperation ===

	public TestAntivirusAvailableResponse testAntivirusAvailable(TestAntivirusAvailableRequest request) throws ScanServerServiceException {
		return testOperation.testAntivirusAvailable(request);
	}

	/**
	 * Check whether the existing ScanServer credential is changed.
	 */
	public boolean isCredentialChanged(String agentSessionUuid, CredentialDto currentCredential) throws ScanServerServiceException  {
		// This is served by manageOperation, even though it sits under the TestScanServerOperation
		// heading, and it takes an agent session UUID rather than a scan server id.
		return manageOperation.isCredentialChanged(agentSessionUuid, currentCredential);
	}

	public List<TestAntivirusAvailableResponse> testMalwareDetectionSettings(List<TestAntivirusAvailableRequest> testRequests) throws ScanServerServiceException {
		return testOperation.testMalwareDetectionSettings(testRequests);
	}

	public TestAntivirusAvailableRequest createTestAntivirusAvailableRequest(String sourceVid, String savepointVid, Long scanServerId, String connectedIpAddress, boolean needCorrectPlatform) throws ScanServerServiceException {
		// needCorrectPlatform is passed through unchanged. The returned request has the type that
		// testAntivirusAvailable takes, and testMalwareDetectionSettings takes a list of them.
		return testOperation.createTestAntivirusAvailableRequest(sourceVid, savepointVid, scanServerId, connectedIpAddress, needCorrectPlatform);
	}

	// === CreateScanServerAgentOperation ===

	public CreateAgentResponse createAgentSession(CreateAgentRequest createAgentRequest) throws RtsItemRecoveryServiceException {
		// Unlike most methods here, this one declares RtsItemRecoveryServiceException rather than
		// ScanServerServiceException, matching what it passes on from createAgentOperation.
		return createAgentOperation.createAgentSession(createAgentRequest);
	}

	/**
	 * Its CreateAgentRequest result is the argument type that both createAgentSession and
	 * acquireAgentSession take.
	 */
	public CreateAgentRequest createAgentRequest(String sourceVid, String savepointVid, Long scanServerId, String connectedIpAddress) throws ScanServerServiceException {
		return createAgentOperation.createAgentRequest(sourceVid, savepointVid, scanServerId, connectedIpAddress);
	}

	// === ProcessScanDisksOperation ===

	public ExecuteDiskScanResponse processScanDisks(MountDisksRequestDto mountDisksRequestDto, ItemRecoveryOperation operation) {
		// No checked exception is declared, so only unchecked exceptions can escape from
		// scanDisksOperation here.
		return scanDisksOperation.processScanDisks(mountDisksRequestDto, operation);
	}

	public AntivirusInfo getAntivirusInfo(String agentSessionUuid) throws ScanServerServiceException {
		return scanDisksOperation.getAntivirusInfo(agentSessionUuid);
	}

	public boolean waitForAvailableWorkload(long scanServerId, long scanSessionTimeout, StopListener stopListener, String requestUuid) {
		// This goes to registerOperation, not to scanDisksOperation as its heading suggests.
		// scanServerId and scanSessionTimeout are primitive long, so a null Long from a caller
		// fails with a NullPointerException on unboxing before the delegate runs.
		return registerOperation.waitForAvailableWorkload(scanServerId, scanSessionTimeout, stopListener, requestUuid);
	}

	public void waitingAllScanTaskDone(String requestUuid, List<ScanDiskRequest> scanDiskRequests,
									   List<ScanDiskResponse> scanDiskResponses, Long scanSessionTimeout,
									   StopListener stopListener) {
		// The two lists are handed over as the same references, so any change scanDisksOperation
		// makes to scanDiskResponses is visible to the caller. scanSessionTimeout is a boxed Long
		// here, unlike in waitForAvailableWorkload, so a null value reaches the delegate.
		scanDisksOperation.waitingAllScanTaskDone(requestUuid, scanDiskRequests, scanDiskResponses, scanSessionTimeout, stopListener);
	}

	public void stopPendingScans(String requestUuid, List<ScanDiskRequest> scanDiskRequests,
								 List<ScanDiskResponse> scanDiskResponses) {
		// This takes the same requestUuid and list pair as waitingAllScanTaskDone and passes them
		// on as the same references.
		scanDisksOperation.stopPendingScans(requestUuid, scanDiskRequests, scanDiskResponses);
	}

	public void signalScanResponseAdded(String requestUuid) {
		// Signalling and awaitScanResponse both run through the single scanDisksOperation
		// instance, so a signal and a wait meet in that bean.
		scanDisksOperation.signalScanResponseAdded(requestUuid);
	}

	public void awaitScanResponse(Object monitor, long timeoutMs, BooleanSupplier done)
			throws InterruptedException {
		// monitor is any object the caller chooses, and done is a BooleanSupplier the delegate can
		// check. An InterruptedException from the wait is rethrown unchanged, so callers must
		// handle it or restore the interrupt.
		scanDisksOperation.awaitScanResponse(monitor, timeoutMs, done);
	}

	public long currentTimeMillis() {
		// Time is read from scanDisksOperation rather than from System.currentTimeMillis directly,
		// so callers of this facade follow whatever clock that bean uses.
		return scanDisksOperation.currentTimeMillis();
	}

	public void sleep(long millis) throws InterruptedException {
		// Sleeping goes through scanDisksOperation rather than Thread.sleep, and an
		// InterruptedException propagates unchanged.
		scanDisksOperation.sleep(millis);
	}

	public Event generateEventError351(Long jobId, EventError351.FAILED_REASON failedReason, Long scanServerId, String backupName) {
		// The built Event is returned to the caller, and this method does nothing else with it.
		return scanDisksOperation.generateEventError351(jobId, failedReason, scanServerId, backupName);
	}

	// === MountScanDisksOperation ===

	public OpenSessionResultDto createDiskMountSession(BackupObject backupObject, String savepointVid, String sourceVid) throws Exception {
		// The broad throws Exception comes from mountOperation's signature, so callers must catch
		// the general type.
		return mountOperation.createDiskMountSession(backupObject, savepointVid, sourceVid);
	}

	public VirtualMachine detectSourceVm(Long savepointId) {
		return mountOperation.detectSourceVm(savepointId);
	}

	public Set<String> getInfectedDisksName(Map<String, String> disksToScan, String scanLog, String avName) {
		// This is routed to scanResultOperation although it is listed under
		// MountScanDisksOperation. disksToScan has the Map<String, String> type that
		// getDisksToScan returns, and it is combined with the scan log text and the antivirus
		// name.
		return scanResultOperation.getInfectedDisksName(disksToScan, scanLog, avName);
	}

	public MountDiskResponse processMountDisks(MountDiskRequest mountDiskRequest) {
		return mountOperation.processMountDisks(mountDiskRequest);
	}

	// === ScanLogOperation ===

	public RansomwareScanLog createScanLog(Long scanServerId, ScanDiskResponse scanDiskResponse, boolean ignoreInfectedFiles) {
		// ignoreInfectedFiles is passed through unchanged; no checked exception is declared.
		return scanLogOperation.createScanLog(scanServerId, scanDiskResponse, ignoreInfectedFiles);
	}

	public String getScanServerNameById(Long scanServerId) {
		// This goes to manageOperation and, unlike getScanServer, declares no checked exception.
		return manageOperation.getScanServerNameById(scanServerId);
	}

	public Map<String, String> getDisksToScan(String agentSessionUuid, MountDiskResponse mountDiskResponse, CommonConstants.ANTIVIRUS_SCAN_TYPE antivirusScanType) throws AgentServiceException {
		// mountDiskResponse has the type that processMountDisks returns, and both methods go to
		// the same mountOperation.
		return mountOperation.getDisksToScan(agentSessionUuid, mountDiskResponse, antivirusScanType);
	}

	public void closeAgentSession(String sessionUuid, boolean force, boolean isAsync, Long scanServerId) throws ScanServerServiceException {
		// This goes to closeOperation and, unlike closeDiskMountSession below, also takes
		// scanServerId; force and isAsync pass through unchanged.
		closeOperation.closeAgentSession(sessionUuid, force, isAsync, scanServerId);
	}

	public void closeDiskMountSession(String sessionUuid, boolean force, boolean isAsync) throws ScanServerServiceException {
		mountOperation.closeDiskMountSession(sessionUuid, force, isAsync);
	}

	public ScanServer detectBestScanServer(List<Long> savepointIds, StopListener stopListener) throws ScanServerServiceException, ExecutionStoppedException {
		// Besides ScanServerServiceException, this can propagate ExecutionStoppedException, the
		// only method here that declares it.
		return detectBestOperation.detectBestScanServer(savepointIds, stopListener);
	}

	public List<Long> getSavepointIdsInScanningQueue() {
		// This reads from the same holderRegistry that onSessionStartScanning and
		// onSessionCompleteScanning update.
		return holderRegistry.getSavepointIdsInScanningQueue();
	}

	public ScanDiskResponse scanDisk(ScanDiskRequest scanDiskRequest) {
		return scanDisksOperation.scanDisk(scanDiskRequest);
	}

	public void createSavepointRansomwareInfo(CreateSavepointRansomwareInfoRequest request) throws SavepointServiceException {
		// This is routed to scanResultOperation and declares SavepointServiceException rather than
		// ScanServerServiceException.
		scanResultOperation.createSavepointRansomwareInfo(request);
	}

	public boolean isWindowsScanServer(Long scanServerId) throws ScanServerServiceException {
		return manageOperation.isWindowsScanServer(scanServerId);
	}
}
