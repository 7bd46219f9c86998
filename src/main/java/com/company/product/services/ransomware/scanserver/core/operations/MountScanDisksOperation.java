/*
 * Mounts a backup's disks on a scan agent so they can be checked for malware, decides which
 * mounted disks to scan, and closes the mount session afterwards. A caller runs processMountDisks,
 * which opens a disk mount session, picks the disks and mounts them against an agent session. It
 * then passes the response to getDisksToScan and finally calls closeDiskMountSession. Mounts for
 * the same agent session run one at a time through a shared, reference-counted lock map. Disk
 * selection for non-deep scans runs a directory-change command on the agent to find the volume
 * that holds an operating system.
 */
package com.company.product.services.ransomware.scanserver.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.services.recovery.call.MountDisksRequestDto;
import com.company.product.api.services.recovery.call.PrepareDisksResponse;
import com.company.product.api.services.recovery.dto.OpenSessionResultDto;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.agent.AgentService;
import com.company.product.services.agent.AgentServiceException;
import com.company.product.services.agent.requests.AgentExecuteCommandRequest;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.flr.core.call.OpenResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.ransomware.scanserver.ScanServerPaths;
import com.company.product.services.ransomware.scanserver.core.ScanServerServiceException;
import com.company.product.services.ransomware.scanserver.core.call.MountDiskRequest;
import com.company.product.services.ransomware.scanserver.core.call.MountDiskResponse;
import com.company.product.services.ransomware.util.RansomwareUtils;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.call.DiskMountResponse;
import com.company.product.services.rts.rts.core.call.VirtualMountRequest;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.DiskMountSessionContext;
import com.company.product.services.rts.rts.core.operations.DiskMountListResultOperation;
import com.company.product.services.rts.rts.core.operations.DiskMountRecoveryOperation;
import com.company.product.services.rts.rts.core.operations.DiskMountSessionCloseOperation;
import com.company.product.services.rts.rts.core.operations.DiskMountSessionOpenOperation;
import com.company.product.services.savepoint.core.SavepointService;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("MountScanDisksOperation")
public class MountScanDisksOperation extends AbstractScanServerOperation {

    @Autowired
    private DiskMountRecoveryOperation diskMountRecoveryOperation;

    @Autowired
    @Qualifier("WindowsAgentService")
    private AgentService windowsAgentService;

    @Autowired
    @Qualifier("LinuxAgentService")
    private AgentService linuxAgentService;

    @Autowired
    private DiskMountSessionOpenOperation diskMountSessionOpenOperation;

    @Autowired
    private DiskMountSessionCloseOperation diskMountSessionCloseOperation;

    @Autowired
    private DiskMountListResultOperation diskMountListResultOperation;

    @Autowired
    private SavepointService savepointService;

    /**
     * Each tryLock attempt waits this many milliseconds, so a stop request is noticed within about
     * five seconds.
     */
    private static final long MOUNT_LOCK_POLL_TIME = 5000;
    /**
     * Keyed by agent session uuid; an entry lives only while at least one processMountDisks call
     * for that session holds or waits for it.
     */
    private final ConcurrentHashMap<String, MountLock> diskLocks = new ConcurrentHashMap<>();
    /**
     * Group 2 is the rest of the log line after the phrase, because '.' does not match a line
     * break, so "Starting processing volume X" yields "X".
     */
    private static final String PATTERN_GET_MOUNT_PATH = "(Starting processing volume)\\s(.+)";
    /**
     * Both drive letter patterns capture one capital letter in group 2, e.g. "DriveLetter is not
     * empty: E" gives "E".
     */
    private static final String PATTERN_GET_DRIVE_LETTER1 = "(DriveLetter is not empty:\\s)([A-Z])";
    private static final String PATTERN_GET_DRIVE_LETTER2 = "(Assigning new DriveLetter\\s)([A-Z])";
    /**
     * Linux fallback directory probed when a volume has no Program Files folder.
     */
    private static final String DRIVE_ROOT_PATH_LINUX  = "root";
    private static final String PROGRAM_FILES = "Program Files";

    // Per agent session lock, reference counted so the map entry is dropped when no one uses it
    private static class MountLock {
        private final ReentrantLock lock;
        private final AtomicInteger users;

        private MountLock() {
            this.lock = new ReentrantLock();
            this.users = new AtomicInteger();
        }
    }

    /**
     * Opens a disk mount session for the savepoint of the given backup object and returns its
     * session uuid and operation id; the operation id is what getSelectedDisks later uses to list
     * the session's disks.
     */
    public OpenSessionResultDto createDiskMountSession(BackupObject backupObject, String vid, String fileUid) throws Exception {
        // The savepoint is looked up before the type check, so a lookup failure surfaces before an
        // unsupported type does.
        Long savepointId = savepointService.getSavepoint(backupObject, vid).getId();
        TypeInfo infoFromVid = InventoryTypeService.getTypeInfoFromVid(fileUid);

        // Only backup or VM sources are accepted; the type name taken from fileUid must also match
        // a ResourceConstants.TYPE constant, or valueOf throws.
        if (!InventoryTypeService.isBackup(fileUid) && !InventoryTypeService.isVm(fileUid)) {
            throw new FeatureNotSupportedException("unsupported source type " + fileUid);
        }

        // Flagged as a malware scan session and requested without async, so run returns only once
        // the open operation has answered.
        VirtualMountRequest virtualMountRequest = new VirtualMountRequest()
                .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, backupObject.getHvType()))
                .setType(ResourceConstants.TYPE.valueOf(infoFromVid.getTypeName()))
                .setId(InventoryTypeService.getIdFromVid(fileUid))
                .setSpId(savepointId)
                .setMalwareScanSession(true)
                .setAsync(false);

        OpenResponse response = diskMountSessionOpenOperation.run(virtualMountRequest);
        return new OpenSessionResultDto(response.getSessionUuid(), response.getOperationId());
    }

    /**
     * Never throws: every failure, including a stop request, is turned into a failed response
     * whose reason is the message or a localized stop text.
     */
    public MountDiskResponse processMountDisks(MountDiskRequest request) {
        String agentSessionUuid = request.getAgentSessionUuid();
        StopListener stopListener = request.getStopListener();
        // Retained before locking and released in finally, so the map entry cannot be removed
        // while this thread is waiting for or holding the lock.
        MountLock mountLock = retainMountLock(agentSessionUuid);
        boolean locked = false;

        MountDiskResponse response = new MountDiskResponse();
        try {
            // Blocks until this agent session is free or the listener reports a stop; in the stop
            // case nothing is mounted and locked stays false.
            locked = lockForMount(mountLock, stopListener);
            if (!locked) {
                return response.setFailed(true).setReason(Lang.get("services.ransomware.scan.stop.reason"));
            }
            // Checked again after the possibly long wait, since the stop may arrive just as the
            // lock is acquired.
            RansomwareUtils.assertNotStopped(stopListener);

            alerter.l7info("services.ransomware.scan.mount.disk.process", request.getUuid(), request.toString());
            OpenSessionResultDto createDiskMountSessionResponse = createDiskMountSession(
                    request.getBackupObject(), request.getSavepointVid(), request.getSourceVid());

            String diskMountSessionUuid = createDiskMountSessionResponse.getSessionUuid();
            // Set before the disks are mounted, so a failed response can still carry the session
            // uuid the caller needs to close.
            response.setDiskMountSessionUuid(diskMountSessionUuid);

            String[] selectedDisks = request.getSelectedDisks();
            // When the request names no disks, they are listed from the session that was just
            // opened.
            if (selectedDisks == null) {
                selectedDisks = getSelectedDisks(request.getSkipDiskIndex(), diskMountSessionUuid, createDiskMountSessionResponse.getOperationId() );
            }

            RansomwareUtils.assertNotStopped(stopListener);
            DiskMountResponse mountResponse = mountDisks(agentSessionUuid, diskMountSessionUuid, selectedDisks);
            // A null mount response leaves the response in its default state.
            if (mountResponse != null) {
                response
                        .setFailed(mountResponse.isFailed())
                        .setReason(mountResponse.getReason())
                        .setLog(mountResponse.getLog())
                        .setVolumes(mountResponse.getVolumes());
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that InterruptedException cleared, so callers further up
            // can still see the interruption.
            Thread.currentThread().interrupt();
            alerter.error(e);
            return response.setFailed(true).setReason(e.getMessage());
        } catch (Throwable t) {
            alerter.error(t);
            return response.setFailed(true).setReason(t.getMessage());
        } finally {
            // Unlock only when tryLock succeeded; unlocking a ReentrantLock not held by this
            // thread would throw.
            if (locked) {
                mountLock.lock.unlock();
            }
            releaseMountLock(agentSessionUuid);
        }

        return response;
    }

    /**
     * Loops on timed tryLock calls rather than lock() so that the stop listener is checked between
     * attempts; a null listener means the wait never ends except by acquiring the lock or by
     * interruption.
     */
    private boolean lockForMount(MountLock mountLock, StopListener stopListener) throws InterruptedException{
        while (true) {
            if (stopListener != null && stopListener.isStopped()) {
                return false;
            }
            if (mountLock.lock.tryLock(MOUNT_LOCK_POLL_TIME, TimeUnit.MILLISECONDS)) {
                return true;
            }
        }
    }

    private MountLock retainMountLock(String agentSessionUuid) {
        // compute runs atomically per key, so the create-or-reuse step and the count increment
        // cannot interleave with a concurrent release.
        return diskLocks.compute(agentSessionUuid, (uuid, mountLock) -> {
            MountLock result = mountLock != null ? mountLock : new MountLock();
            result.users.incrementAndGet();
            return result;
        });
    }

    private void releaseMountLock(String agentSessionUuid) {
        // Returning null from computeIfPresent removes the entry; e.g. two users give count 2, the
        // first release leaves 1 and keeps the lock, the second reaches 0 and drops it.
        diskLocks.computeIfPresent(agentSessionUuid, (uuid, mountLock) ->
                mountLock.users.decrementAndGet() <= 0 ? null : mountLock);
    }

    /**
     * Mounts the chosen disks of the disk mount session on the agent session, synchronously, and
     * asks that every partition be confirmed as mounted.
     */
    private DiskMountResponse mountDisks(String agentSession, String diskMountSession, String[] selectedDisks)
            throws RtsItemRecoveryServiceException {
        MountDisksRequestDto mountDisksRequest = new MountDisksRequestDto()
                .setAgentSession(agentSession)
                .setDiskMountSession(diskMountSession)
                .setSelectedDisks(selectedDisks)
                .setAsync(false)
                .setSkipNotify(true)
                .setSkipHandleResponse(true)
                .setCheckAllPartitionsMounted(true);

        return diskMountRecoveryOperation.run(mountDisksRequest);
    }

    /**
     * Lists the session's disks and returns their uuids in list order.
     */
    private String[] getSelectedDisks(Integer skipDiskIndex, String sessionUuid, String operationId) throws RtsItemRecoveryServiceException {
        PrepareDisksResponse prepareDisksResponse = diskMountListResultOperation.run(sessionUuid,  operationId);
        VirtualMountDisk[] virtualMountDisks = (VirtualMountDisk[]) prepareDisksResponse.getObjects();
        // With no index, every disk uuid is returned.
        if ( skipDiskIndex == null) {
            return Arrays.stream(virtualMountDisks).map(VirtualMountDisk::getUuid).toArray(String[]::new);
        } else {
            // The array keeps the full disk count; the slot at skipDiskIndex stays null, e.g.
            // three disks with index 1 give [uuid0, null, uuid2].
            int length = virtualMountDisks.length;
            String[] selectedDisks = new String[length];
            for (int i = 0; i < length; i++) {
                if (i != skipDiskIndex){
                    selectedDisks[i] = virtualMountDisks[i].getUuid();
                }
            }
            return selectedDisks;
        }
    }

    /**
     * Maps each disk to scan, keyed by drive letter on Windows or by volume on Linux, to the disk
     * name from getDiskNameByMountPath; the mount session context is read from ephemeral data
     * under the response's disk mount session uuid.
     */
    public Map<String, String> getDisksToScan (String agentSessionUuid, MountDiskResponse response, CommonConstants.ANTIVIRUS_SCAN_TYPE scanType)
            throws AgentServiceException {
        // A null or failed mount response yields an empty map without contacting the agent.
        if (response != null && !response.isFailed()) {
            AgentSessionContext agentSessionContext = getAgentSessionContext(agentSessionUuid);
            DiskMountSessionContext context = (DiskMountSessionContext) ephemeralDataService.get("ITEM_RECOVERY_SERVICE",
                    response.getDiskMountSessionUuid());
            FilesystemObjectNameResolver resolver = context.getResolver();
            HostInfo hostInfo = agentSessionContext.getHostInfo();
            // Windows agents are handled by parsing the mount log, other agents by the volume list
            // carried in the response.
            return agentSessionContext.isWindows() ?
                    getDiskScanForWindows(hostInfo, response.getLog(), scanType, resolver)
                    : getDiskScanForLinux(hostInfo, response.getVolumes(), scanType, resolver);
        }
        return new HashMap<>();
    }

    // Unless the scan is deep, only the disk holding the operating system is scanned
    private Map<String, String> getDiskScanForWindows(HostInfo hostInfo, String mountLog, CommonConstants.ANTIVIRUS_SCAN_TYPE scanType,
                                         FilesystemObjectNameResolver resolver) throws AgentServiceException {
        // Holds at most one entry, since only the first processed volume in the log is read.
        Map<String, String> mountedDisks = getMountedDisksInformation(mountLog, resolver);
        if (!mountedDisks.isEmpty() && !scanType.equals(CommonConstants.ANTIVIRUS_SCAN_TYPE.DEEP)) {
            for (Map.Entry<String, String> entry : mountedDisks.entrySet()) {        
                StringBuilder command = new StringBuilder();
                command.append(" cd \"");
                command.append(entry.getKey());
                command.append(":\\");
                command.append(PROGRAM_FILES);
                command.append("\"");
                // For drive E the command is cd "E:\Program Files"; success on the agent marks
                // that drive as the system disk and stops the search.
                if(isOsSystem(hostInfo, command.toString(), true)){
                    return new HashMap<String, String>() {{      
                            put(entry.getKey(), entry.getValue());
                    }};
                }
            }
            // No drive had a Program Files folder, so nothing is scanned.
            return new HashMap<>();
        } 
        return mountedDisks;
        
    }

    /**
     * For non-deep scans, returns only the first volume that has a Program Files or root folder
     * under the agent folder; deep scans, or an empty volume list, map every volume listed.
     */
    private Map<String, String> getDiskScanForLinux(HostInfo hostInfo, List<String> volumes, CommonConstants.ANTIVIRUS_SCAN_TYPE scanType,
                                                    FilesystemObjectNameResolver resolver) throws AgentServiceException {
        if (!volumes.isEmpty() && !scanType.equals(CommonConstants.ANTIVIRUS_SCAN_TYPE.DEEP)) {
            // Volumes are probed relative to this agent folder path.
            String prefix = ScanServerPaths.agentFolder(hostInfo);
            for (String volume : volumes) {
                StringBuilder command = new StringBuilder();
                command
                        .append(" cd \"")
                        .append(prefix)
                        .append("/")
                        .append(volume)
                        .append("/")
                        .append(PROGRAM_FILES)
                        .append("\"")
                        .append(" || ")
                        .append(" cd \"")
                        .append(prefix)
                        .append("/")
                        .append(volume)
                        .append("/")
                        .append(DRIVE_ROOT_PATH_LINUX)
                        .append("\"");
                // The command succeeds if either directory exists, because the second cd runs only
                // when the first fails.
                if(isOsSystem(hostInfo, command.toString(), false)){
                    return new HashMap<String, String>() {{
                        put(volume, getDiskNameByMountPath(resolver, volume));
                    }};
                }
            }
            return null;
        } else {
            Map<String, String> map = new HashMap<>();
            for (String volume : volumes) {
                map.put(volume, getDiskNameByMountPath(resolver, volume));
            }
            return map;
        }
    }

    /**
     * Runs the command on the Windows or Linux agent service and reports whether it succeeded; the
     * output is gathered into an in-memory stream that is not read afterwards.
     */
    private boolean isOsSystem(HostInfo hostInfo, String command, boolean isWindows) throws AgentServiceException{
        AgentService agentService = isWindows ? windowsAgentService : linuxAgentService;
        AgentExecuteCommandRequest request = new AgentExecuteCommandRequest()
                .setHostInfo(hostInfo)
                .setScriptPath(command)
                .setOutputStream(new ByteArrayOutputStream())
                .setStopListener(null)
                .setTimeout(null)
                .setReuseShellDetection(true);

        ExecuteCommandResponse executeCommandResponse = agentService.runCommand(request);
        // A null response counts as failure, just like a response that is not ok.
        return executeCommandResponse != null && executeCommandResponse.isOk();
                    }


    /**
     * Reads the mount path and drive letter from the mount log and maps the letter to its disk
     * name; an empty map means no volume line or no letter was found.
     */
    private Map<String, String> getMountedDisksInformation(String mountLog, FilesystemObjectNameResolver resolver){
        Map<String, String> disks = new HashMap<>();
        Pattern patternGetMountPath = Pattern.compile(PATTERN_GET_MOUNT_PATH);
        Matcher matcherGetMountPath = patternGetMountPath.matcher(mountLog);
        // Only the first match is used, so a log covering several volumes contributes just one
        // drive.
        if(matcherGetMountPath.find()) {
            String mountPath = matcherGetMountPath.group(2);
            String driveLetter = null;
            Pattern patternGetDriveLetter1 = Pattern.compile(PATTERN_GET_DRIVE_LETTER1);
            Matcher matcherGetDriveLetter = patternGetDriveLetter1.matcher(mountLog);
            if(matcherGetDriveLetter.find()) {
                driveLetter = matcherGetDriveLetter.group(2);
            }
            // The assigned-letter pattern is a fallback used only when the log has no existing
            // non-empty drive letter.
            if (driveLetter == null) {
                Pattern patternGetDriveLetter2 = Pattern.compile(PATTERN_GET_DRIVE_LETTER2);
                matcherGetDriveLetter = patternGetDriveLetter2.matcher(mountLog);
                if(matcherGetDriveLetter.find()) {
                    driveLetter = matcherGetDriveLetter.group(2);
                }
            }
            if(driveLetter != null){
                // The letter and path are trimmed, so spaces around the captured text do not end
                // up in the key or in the resolved name.
                disks.put(driveLetter.trim(), getDiskNameByMountPath(resolver, mountPath.trim()));
            }
        }
        return disks;
    }

    /**
     * Closes the disk mount session identified by sessionUuid; force and isAsync are passed on to
     * the close operation unchanged.
     */
    public void closeDiskMountSession(String sessionUuid, boolean force, boolean isAsync) throws ScanServerServiceException {
        try {
            CloseRequest request = (CloseRequest) new CloseRequest()
                    .setSessionUuid(sessionUuid)
                    .setForce(force)
                    .setAsync(isAsync);
            diskMountSessionCloseOperation.closeSession(request);
        } catch (Throwable t) {
            // Any failure, including unchecked exceptions and errors, reaches the caller wrapped
            // as a ScanServerServiceException.
            throw new ScanServerServiceException(t);
        }
    }

}
