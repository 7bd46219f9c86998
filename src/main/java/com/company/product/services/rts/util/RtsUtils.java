/*
 * Static helpers for an item-recovery session on virtually mounted disks. They translate virtual
 * paths between disk/partition ids, display names and drive letters through a
 * FilesystemObjectNameResolver, and map those paths to mount locations on the agent or proxy
 * transporter host. They also upload, run and clean up recovery scripts on Windows hosts, either
 * over SMB or through a transporter. Mount lookups go through findOpenOperationResult, which scans
 * the session's operations under its lock for a succeeded open request. Script work has an order:
 * checkRunningScript claims the context's running-script flag, uploads and runs follow, and the
 * remove methods release the flag. Further helpers reorder two-character groups of ids and recover
 * original ids from disk mappings.
 */
package com.company.product.services.rts.util;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.features.flr.model.FlrDisk;
import com.company.product.api.plugin.features.flr.model.FlrPartition;
import com.company.product.api.plugin.features.fss.model.FileSystemStructureState;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandRequest;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenRequest;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenResult;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFile;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountPartition;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.api.services.recovery.data.CommonException;
import com.company.product.api.services.recovery.data.ExceptionCode;
import com.company.product.api.services.recovery.dto.OperationStatusDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.agent.AgentService;
import com.company.product.services.agent.AgentServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.exceptions.ItemNoLongerExistsException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.deploy.smb.call.request.CreateFileRequest;
import com.company.product.services.deploy.smb.call.request.CreateFolderRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFolderRequest;
import com.company.product.services.deploy.smb.call.request.DownloadFileRequest;
import com.company.product.services.deploy.smb.call.request.UploadFileRequest;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.services.SmbDeploymentService;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceException;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceImpl;
import com.company.product.services.deploy.smb.session.SmbUtils;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.model.OperationStatus;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.rts.rts.core.FilesystemObjectNameResolverImpl;
import com.company.product.services.rts.rts.core.RtsItemRecoveryService;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.collections4.map.HashedMap;

/**
 * Stateless holder of static helpers; the private constructor blocks instantiation, and the only
 * non-constant static is the shared SMB deployment service.
 */
public final class RtsUtils {

    /**
     * Kind of item a virtual path names, decided only by how many '/'-separated segments it has
     * (see getItemType): one segment after the leading slash is a disk, two a partition, more a
     * file.
     */
    public enum ITEM_TYPE {
        DISK,

        PARTITION,

        FILE
    }

    public static final String BOM = "\uFEFF";
    /**
     * Name of the empty file createStopFile(hostInfo, smbFolder) creates in the SMB script folder.
     */
    public static final String STOP_SIGNAL = "stop.signal";

    private static final String SLASH_SEPARATOR = "/";
    private static final String BACKSLASH_SEPARATOR = "\\";
    /**
     * Current-directory fragments; clearFragments removes them but keeps one trailing separator,
     * so 'a/./b' becomes 'a/b'.
     */
    private static final String THIS_DIRECTORY_SLASH_PATH = "/./";
    private static final String THIS_DIRECTORY_BACKSLASH_PATH = "\\.\\";

    private static final String MSG_UNKNOWN_NAME_OF_DOWNLOADING_FILE = "Unknown name of downloading file!";
    /**
     * Base folders that getAgentFolderPath puts in front of mount paths on non-Windows hosts;
     * which one applies depends on how the session mounts.
     */
    private static final String AGENT_FOLDER = "/opt/acmeapp/agent";
    private static final String TRANSPORTER_FOLDER = "/opt/acmeapp/transporter";
    /**
     * When a script with this name (compared case-insensitively) is uploaded,
     * uploadScriptsWindowsViaTransporter runs it straight away through the Windows agent.
     */
    public static final String MOVE_UOR_SCRIPTING_FILES_BAT = "moveuorscriptingfiles.bat";
    private static final String CMD_EXE = "cmd.exe";
    /**
     * Both commands are passed to cmd.exe with '/C' by removeScriptsWindowsViaTransporter, folder
     * removal first and file deletion second; a failure of either is only logged.
     */
    private static final String REMOVE_RTS_FOLDER_CMD = "rmdir /s /q C:\\acmeapp_uor";
    private static final String DELETE_RTS_FILES_CMD = "del moveuorscriptingfiles.bat sendstopsignal.bat";
    /**
     * One deployment service instance shared by every SMB folder, upload, download and stop-file
     * helper in this class.
     */
    private static final SmbDeploymentService DEPLOYMENT_SERVICE = new SmbDeploymentServiceImpl();
    /**
     * Sleep between attempts of checkRunningScript to claim the per-host script flag.
     */
    private static final long SCRIPT_WAIT_POLL_INTERVAL_MS = 250L;

    private RtsUtils(){
    }

    /**
     * Fetches the recovery service's status for the operation and copies id, state, reason,
     * progress and found into a DTO, with the state translated to the API enum by
     * DtoHelperService. Returns null when the service has no status, so callers must handle a
     * missing operation.
     */
    public static OperationStatusDto getOperationState(RtsItemRecoveryService recoveryService, String sessionUuid, String operationId)
            throws RtsItemRecoveryServiceException {
        final OperationStatus status = recoveryService.getOperationState(sessionUuid, operationId);
        if (Objects.isNull(status)) {
            return null;
        }

        return new OperationStatusDto().setId(status.getOperationId())
                .setState(DtoHelperService.convertTo(ApiConstants.RECOVERY_OPERATION_STATE.class, status.getState()))
                .setReason(status.getReason()).setProgress(status.getProgress()).setFound(status.getFound());
    }

    /**
     * Rewrites a path between the file-system-tree view and the hard-drive view using the
     * resolver. With uuidToName it resolves '/diskId/partitionId/rest' to names, then swaps a
     * known disk-partition prefix for its drive letter. Otherwise it treats the first segment, or
     * the longest matching mount prefix for '//' paths, as a drive letter and replaces it with the
     * disk-partition name. Paths it cannot resolve come back unchanged, and the
     * HARD_DRIVES_PARTITIONS view is returned as is.
     */
    public static String convertFileSystemTreeToHardDrives(final String path, FilesystemObjectNameResolver resolver,
        boolean uuidToName, FlrConstants.RECOVERY_VIEW_TYPE viewType) {
        String clarifiedPath = path;

        if (viewType == FlrConstants.RECOVERY_VIEW_TYPE.HARD_DRIVES_PARTITIONS) {
            return clarifiedPath;
        }
        // Slash positions are found defensively: a search only runs if a character follows the
        // previous slash, so '/d' gives -1 for the second and third index and the disk segment
        // runs to the end.
        if (uuidToName) {
            final int last = clarifiedPath.length() - 1;
            final int indexOfFirstSlash = clarifiedPath.indexOf(SLASH_SEPARATOR);
            final int indexOfSecondSlash = (indexOfFirstSlash >= 0) && (indexOfFirstSlash + 1 <= last)
                ? clarifiedPath.indexOf(SLASH_SEPARATOR, indexOfFirstSlash + 1) : -1;
            final int indexOfThirdSlash = (indexOfSecondSlash >= 0) && (indexOfSecondSlash + 1 <= last)
                ? clarifiedPath.indexOf(SLASH_SEPARATOR, indexOfSecondSlash + 1) : -1;
            // Only absolute paths are resolved; a path without a leading slash falls through and
            // is returned unchanged.
            if (indexOfFirstSlash == 0) {
                String partition = null;
                String remain = "";
                // Example: '/d1/p1/docs/a.txt' has slashes at 0, 3 and 6, so the disk id is 'd1',
                // the partition id 'p1' and the remainder 'docs/a.txt'.
                final String diskGuid = clarifiedPath.substring(indexOfFirstSlash + 1,
                    indexOfSecondSlash > 0 ? indexOfSecondSlash : last + 1);
                String disk = resolver.diskToName(diskGuid);
                // An unknown disk id stops the whole conversion, leaving the path as received.
                if (disk == null) {
                    return clarifiedPath;
                }

                if (indexOfSecondSlash > 0) {
                    final String partitionName = clarifiedPath.substring(indexOfSecondSlash + 1,
                        indexOfThirdSlash > 0 ? indexOfThirdSlash : last + 1);
                    // Partitions on the logical-volume pseudo-disk need the LVM lookups that only
                    // FilesystemObjectNameResolverImpl offers. That disk is recognised when the
                    // localized 'services.rts.lvm' text equals either the id or the resolved name;
                    // other resolvers go straight to the generic partition lookup below.
                    if (Lang.get("services.rts.lvm").equals(diskGuid)
                        || Lang.get("services.rts.lvm").equals(disk)) {
                        if (resolver instanceof FilesystemObjectNameResolverImpl) {
                            partition = uuidToName
                                ? ((FilesystemObjectNameResolverImpl) resolver).lvmPartitionToName(partitionName) :
                                ((FilesystemObjectNameResolverImpl) resolver).lvmPartitionFromName(diskGuid,
                                    partitionName);
                        }
                    }
                    // Also the fallback when the LVM lookup found nothing.
                    if (partition == null) {
                        partition = uuidToName
                            ? resolver.partitionToName(partitionName) : resolver.partitionFromName(diskGuid,
                            partitionName);
                    }
                }

                if ((indexOfThirdSlash > 0) && (indexOfThirdSlash < last)) {
                    remain = clarifiedPath.substring(indexOfThirdSlash + 1);
                }

                // A disk whose partition could not be resolved collapses to '/disk', and any
                // remainder is dropped.
                if (partition == null) {
                    clarifiedPath = SLASH_SEPARATOR + disk;
                } else {
                    clarifiedPath = SLASH_SEPARATOR + disk + SLASH_SEPARATOR + partition + (remain.isEmpty()
                        ? "" : (SLASH_SEPARATOR + remain));
                    // Each drive-letter entry whose disk-partition name starts the path is swapped
                    // for its drive letter; String.replace rewrites every occurrence of that name,
                    // not only the prefix.
                    for (Map.Entry<String, String> entry : resolver.getDriveLetterToDiskPartNameMap().entrySet()) {
                        if (clarifiedPath.startsWith(entry.getValue())) {
                            clarifiedPath = clarifiedPath.replace(entry.getValue(), entry.getKey());
                        }
                    }
                }
            }
        } else {
            // Name-to-id direction: a path starting with '//' addresses a mount prefix rather than
            // a drive-letter segment.
            if (clarifiedPath.startsWith(SLASH_SEPARATOR + SLASH_SEPARATOR)) {
                // Bare '//' is looked up as the root mount '/'.
                if (clarifiedPath.equals(SLASH_SEPARATOR + SLASH_SEPARATOR)) {
                    clarifiedPath = resolver.getDiskPartNameByDriveLetter(SLASH_SEPARATOR);
                } else {
                    Map<String, String> deviceToDiskPartNameMap = resolver.getDriveLetterToDiskPartNameMap();

                    String oldClarifiedPath = clarifiedPath;
                    // Every '//' is collapsed, so '//home/user' becomes '/home/user' before prefix
                    // matching.
                    clarifiedPath = clarifiedPath.replace(SLASH_SEPARATOR + SLASH_SEPARATOR, SLASH_SEPARATOR);

                    String maxKey = "";
                    String remain = "";
                    // Picks the longest drive-letter key that prefixes the path: with keys '/' and
                    // '/home', the path '/home/user' matches '/home' and leaves the remainder
                    // 'user'.
                    for (Map.Entry<String, String> entry : deviceToDiskPartNameMap.entrySet()) {
                        if (clarifiedPath.startsWith(entry.getKey()) && entry.getKey().length() > maxKey.length()) {
                            maxKey = entry.getKey();
                        }
                    }
                    // If no key matches, or the key has no disk-partition name, the original '//'
                    // form is returned, not the collapsed one.
                    if (maxKey.isEmpty()) {
                        return oldClarifiedPath;
                    }

                    String value = resolver.getDiskPartNameByDriveLetter(maxKey);
                    if (value == null) {
                        return oldClarifiedPath;
                    }

                    // One leading slash is removed from the remainder before joining, so the
                    // result is 'name/user' rather than 'name//user'.
                    if (clarifiedPath.length() > maxKey.length()) {
                        remain = clarifiedPath.substring(maxKey.length());
                        if (remain.startsWith(SLASH_SEPARATOR)) {
                            remain = remain.substring(SLASH_SEPARATOR.length());
                        }
                        clarifiedPath = value + SLASH_SEPARATOR + remain;
                    } else {
                        clarifiedPath = value;
                    }
                }
            } else {
                // Single-slash or relative path: the first segment is the drive letter, so
                // '/C:/dir' gives key 'C:' and remainder 'dir'; with no slash at all, the whole
                // string is the key.
                final int last = clarifiedPath.length() - 1;
                final int indexOfFirstSlash = clarifiedPath.indexOf(SLASH_SEPARATOR);
                final int indexOfSecondSlash = (indexOfFirstSlash >= 0) && (indexOfFirstSlash + 1 <= last)
                    ? clarifiedPath.indexOf(SLASH_SEPARATOR, indexOfFirstSlash + 1) : -1;
                String remain = "";
                if ((indexOfSecondSlash > 0) && (indexOfSecondSlash < last)) {
                    remain = clarifiedPath.substring(indexOfSecondSlash + 1);
                }
                final String diskName = clarifiedPath.substring(indexOfFirstSlash + 1, indexOfSecondSlash > 0 ?
                    indexOfSecondSlash : last + 1);

                clarifiedPath = remain.isEmpty() ? resolver.getDiskPartNameByDriveLetter(diskName) : resolver
                    .getDiskPartNameByDriveLetter(diskName) + SLASH_SEPARATOR + remain;
            }
        }

        return clarifiedPath;
    }

    /**
     * Translates a virtual path between id form and display-name form. With uuidToName true,
     * '/diskId/partitionId/rest' is mapped to names; with false, names are mapped back to ids
     * through diskFromName and partitionFromName. null, empty and '/' are returned as given, and a
     * null viewType skips the tree conversion step.
     */
    public static String convertPath(final String path, FilesystemObjectNameResolver resolver,
                                     boolean uuidToName, FlrConstants.RECOVERY_VIEW_TYPE viewType) {
        if ((path == null) || path.isEmpty() || path.equals(SLASH_SEPARATOR)) {
            return path;
        }
        String clarifiedPath = path;
        // The tree view is first normalised to the hard-drive form, and the result then goes
        // through the same disk/partition parsing below.
        if (viewType == FlrConstants.RECOVERY_VIEW_TYPE.FILE_SYSTEM_TREE) {
            clarifiedPath = convertFileSystemTreeToHardDrives(path, resolver, uuidToName, viewType);
        }
        final int last = clarifiedPath.length() - 1;
        final int indexOfFirstSlash = clarifiedPath.indexOf(SLASH_SEPARATOR);
        final int indexOfSecondSlash = (indexOfFirstSlash >= 0) && (indexOfFirstSlash + 1 <= last)
            ? clarifiedPath.indexOf(SLASH_SEPARATOR, indexOfFirstSlash + 1) : -1;
        final int indexOfThirdSlash = (indexOfSecondSlash >= 0) && (indexOfSecondSlash + 1 <= last)
            ? clarifiedPath.indexOf(SLASH_SEPARATOR, indexOfSecondSlash + 1) : -1;
        if (indexOfFirstSlash == 0) {
            String partition = null;
            String remain = "";
            final String diskName = clarifiedPath.substring(indexOfFirstSlash + 1,
                    indexOfSecondSlash > 0 ? indexOfSecondSlash : last + 1);
            // An unresolvable disk returns the path as it stood after the tree step.
            String disk = uuidToName ? resolver.diskToName(diskName) : resolver.diskFromName(diskName);
            if (disk == null) {
                return clarifiedPath;
            }
            if (indexOfSecondSlash > 0) {
                final String partitionName = clarifiedPath.substring(indexOfSecondSlash + 1,
                        indexOfThirdSlash > 0 ? indexOfThirdSlash : last + 1);
                // When mapping back, LVM partitions need the disk id as well as the name, so
                // diskName is passed to lvmPartitionFromName.
                if (Lang.get("services.rts.lvm").equals(diskName)
                        || Lang.get("services.rts.lvm").equals(disk)) {
                    if (resolver instanceof FilesystemObjectNameResolverImpl) {
                        partition = uuidToName
                                ? ((FilesystemObjectNameResolverImpl) resolver).lvmPartitionToName(partitionName) :
                                ((FilesystemObjectNameResolverImpl) resolver).lvmPartitionFromName(diskName,
                                        partitionName);
                    }
                }
                if (partition == null) {
                    partition = uuidToName
                            ? resolver.partitionToName(partitionName) : resolver.partitionFromName(diskName,
                            partitionName);
                }
            }
            if ((indexOfThirdSlash > 0) && (indexOfThirdSlash < last)) {
                remain = clarifiedPath.substring(indexOfThirdSlash + 1);
            }
            if (partition == null) {
                clarifiedPath = SLASH_SEPARATOR + disk;
            } else {
                clarifiedPath = SLASH_SEPARATOR + disk + SLASH_SEPARATOR + partition + (remain.isEmpty() ? "" :
                        (SLASH_SEPARATOR + remain));
            }
        }
        // A leading '///' is reduced to '//', which keeps the double-slash mount form; the replace
        // touches every '///' in the path.
        if (clarifiedPath.startsWith(SLASH_SEPARATOR + SLASH_SEPARATOR + SLASH_SEPARATOR)) {
            clarifiedPath = clarifiedPath.replace(SLASH_SEPARATOR + SLASH_SEPARATOR + SLASH_SEPARATOR,
                    SLASH_SEPARATOR + SLASH_SEPARATOR);
        }
        return clarifiedPath;
    }

    /**
     * Classifies by splitting on '/'. Java drops trailing empty strings but keeps the leading one,
     * so '/d' is DISK, '/d/p/' is PARTITION and '/d/p/f' is FILE, while '/' and '' give null and
     * 'd/p' counts as DISK. A null path throws.
     */
    public static ITEM_TYPE getItemType(final String path) {
        return getItemType(path.split(SLASH_SEPARATOR));
    }

    /**
     * Zero or one segment means no disk was named.
     */
    private static ITEM_TYPE getItemType(final String[] paths) {
        switch (paths.length) {
        case 0:
        case 1:
            return null;
        case 2:
            return ITEM_TYPE.DISK;
        case 3:
            return ITEM_TYPE.PARTITION;
        default:
            return ITEM_TYPE.FILE;
        }
    }

    /**
     * Lists the mount path of every mounted partition of the disk named by '/diskId', each with a
     * trailing slash; partitions with an empty mount path are skipped and non-Windows paths get
     * the agent folder prefix. Non-disk paths, a missing open result or an unknown disk id yield
     * an empty list.
     */
    public static List<String> convertDisk(final AgentSessionContext context, final String path) {
        final VirtualMountOpenResult openResult = findOpenOperationResult(context.getVirtualMountSessionContext());
        final String[] paths = path.split(SLASH_SEPARATOR);

        if (getItemType(paths) != ITEM_TYPE.DISK) {
            return Collections.emptyList();
        }

        String diskGuid = paths[1];
        final List<String> partitions = new ArrayList<>();
        // Windows flag of the machine that does the mount: the proxy transporter's when mounting
        // there, otherwise the host's own.
        boolean isWindows = context.isMountToProxyTransporter() ?
            context.isProxyTransporterWindows() : context.isWindows();
        if (Objects.nonNull(openResult)) {
            for (VirtualMountDisk disk : openResult.getDisks()) {
                if (disk.getUuid().equals(diskGuid)) {
                    for (VirtualMountPartition partition : disk.getPartitions()) {
                        String mountPath = partition.getMountPath();
                        if (!"".equals(mountPath)) {
                            String folder = isWindows ? "" : getAgentFolderPath(context) + SLASH_SEPARATOR;
                            partitions.add(folder + mountPath + SLASH_SEPARATOR);
                        }
                    }
                    return partitions;
                }
            }
        }

        return partitions;
    }

    /**
     * Maps '/diskId/partitionId' to the partition's mount directory with a trailing slash,
     * prefixed by the agent folder off Windows, and returns null for any other item type. An
     * unknown partition gives an empty mount path, so the result is just the folder prefix and
     * slashes.
     */
    public static String convertPartition(final AgentSessionContext context, final String path) {
        final String[] paths = path.split(SLASH_SEPARATOR);

        if (getItemType(paths) != ITEM_TYPE.PARTITION) {
            return null;
        }

        final String mountPath = getMountPath(context, paths[1], paths[2]);
        boolean isWindows = context.isMountToProxyTransporter() ?
            context.isProxyTransporterWindows() : context.isWindows();
        return (isWindows ? mountPath : getAgentFolderPath(context) + SLASH_SEPARATOR + mountPath) + SLASH_SEPARATOR;
    }

    /**
     * Removes every '/./' while keeping one slash: '/./a' becomes '/a' and 'a/././b' becomes
     * 'a/b'.
     */
    public static String clearThisDirectorySlashPath(final String path) {
        return clearDirectoryFragments(path, THIS_DIRECTORY_SLASH_PATH);
    }

    private static String clearDirectoryFragments(final String path, final String thisDirectorySlashPath) {
        return clearFragments(path,thisDirectorySlashPath,1);
    }

    /**
     * Strips repeated leading copies of startFragment. When remainingTailLength is smaller than
     * the fragment, that many trailing characters of each copy stay in place. With tail 0, '///a'
     * and '/' give 'a'; a null path is returned as null.
     */
    public static String clearStartFragments(final String path, final String startFragment, int remainingTailLength) {
        String clarifiedPath = path;
        if (Objects.nonNull(clarifiedPath)) {
            int pathFragmentLength = startFragment.length();
            if (remainingTailLength < pathFragmentLength) {
                pathFragmentLength -= remainingTailLength;
            }
            while (clarifiedPath.startsWith(startFragment)) {
                clarifiedPath = clarifiedPath.substring(pathFragmentLength);
            }
        }

        return clarifiedPath;
    }

    /**
     * Removes every occurrence of fragment anywhere in the path, each time keeping its last
     * remainingTailLength characters, and loops until none is left. Example with '/./' and tail 1:
     * 'a/././b' becomes 'a/./b' on the first pass and 'a/b' on the second.
     */
    public static String clearFragments(final String path, final String fragment, int remainingTailLength) {
        String clarifiedPath = path;
        if (Objects.nonNull(clarifiedPath)) {
            int pathFragmentLength = fragment.length();
            if (remainingTailLength < pathFragmentLength) {
                pathFragmentLength -= remainingTailLength;
            }
            int indexOf = -1;
            while ( (indexOf = clarifiedPath.indexOf(fragment)) >= 0) {
                if (indexOf == 0){
                    //only remove first part
                    clarifiedPath = clarifiedPath.substring(pathFragmentLength);
                }else {
                    //remove all substrings excluding tail
                    clarifiedPath = clarifiedPath.substring(0, indexOf) + clarifiedPath.substring(indexOf + pathFragmentLength);
                }
            }
        }

        return clarifiedPath;
    }

    public static String clearStartFragments(final String path, final String startPathFragment) {
        return clearStartFragments(path, startPathFragment, 0);
    }

    /**
     * Removes '/./' fragments first and then '\.\' fragments, each time keeping one separator.
     */
    public static String clearAllThisDirectorySlashPath(final String path) {
        return clearThisDirectoryBackslashPath(clearThisDirectorySlashPath(path));
    }

    /**
     * Normalises a disk id for comparison by dropping current-directory fragments, then all
     * leading slashes, then all leading backslashes. Example: '\\.\disk' loses its '\.\' fragment
     * to become '\\disk', and the leading backslashes are then stripped, leaving 'disk'.
     */
    public static String clearDirectoryServiceSymbols(final String path) {
        return clearStartFragments(clearStartFragments(clearAllThisDirectorySlashPath(path),SLASH_SEPARATOR), BACKSLASH_SEPARATOR);
    }

    public static String clearThisDirectoryBackslashPath(final String path) {
        return clearDirectoryFragments(path, THIS_DIRECTORY_BACKSLASH_PATH);
    }

    /**
     * Turns a virtual file path '/diskId/partitionId/rest' into an absolute path on the mounting
     * host. Example: '//d1/p1/dir/f' is normalised to '/d1/p1/dir/f' and keeps '/dir/f'. The
     * result is mount + '/dir/f' on Windows, or agentFolder + '/' + mount + '/dir/f' elsewhere.
     * Disk and partition paths return null.
     */
    public static String convertPath(final AgentSessionContext context, String path) {
        path = clearThisDirectorySlashPath(path);
        path = SLASH_SEPARATOR + clearStartFragments(path, SLASH_SEPARATOR);

        final String[] paths = path.split(SLASH_SEPARATOR);

        if (getItemType(paths) != ITEM_TYPE.FILE) {
            return null;
        }

        final String diskGuid = paths[1];
        final String partitionGuid = paths[2];
        final String mountPath = getMountPath(context, diskGuid, partitionGuid);
        // drop "/disk/partition", the remainder keeps its leading slash
        path = path.substring(diskGuid.length() + partitionGuid.length() + 2);
        boolean isWindows = context.isMountToProxyTransporter() ?
            context.isProxyTransporterWindows() : context.isWindows();
        return isWindows ? mountPath + path
            : getAgentFolderPath(context) + SLASH_SEPARATOR + mountPath + path;
    }

    /**
     * Counts the distinct mount paths touched by the selection: a disk adds all its partitions, a
     * partition its own mount path, and a file the mount path of its partition. Trailing slashes
     * are trimmed before insertion, so 'X/' and 'X' count once. If nothing was collected,
     * including for a null or empty list, every mounted partition is counted instead.
     */
    public static int countSelectedVolumes(AgentSessionContext context, List<String> paths) {
        Set<String> mountPaths = new HashSet<>();
        if (paths != null) {
            for (String filePath : paths) {
                if (filePath != null && !filePath.isEmpty()) {
                    ITEM_TYPE type = getItemType(filePath);

                    if (type == null) {
                        continue;
                    }

                    switch (type) {
                        case DISK:
                            for (String diskPartition : convertDisk(context, filePath)) {
                                addMountPath(mountPaths, diskPartition);
                            }
                            break;
                        case PARTITION:
                            String[] parts = filePath.split(SLASH_SEPARATOR);
                            addMountPath(mountPaths, getMountPath(context, parts[1], parts[2]));
                            break;
                        case FILE:
                            // File paths are normalised and then classified again, because
                            // dropping '/./' can shorten them: '/./d/p' first counts as FILE, but
                            // it becomes the partition path '/d/p' and is then skipped.
                            String normalized = SLASH_SEPARATOR + RtsUtils.clearStartFragments(
                                    RtsUtils.clearThisDirectorySlashPath(filePath), SLASH_SEPARATOR);
                            String[] composition = normalized.split(SLASH_SEPARATOR);
                            if (RtsUtils.getItemType(composition) == ITEM_TYPE.FILE) {
                                addMountPath(mountPaths, getMountPath(context, composition[1], composition[2]));
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // Fallback for when the selection resolved to nothing.
        if (mountPaths.isEmpty()) {
            for (String mountPath : getMountedPartitions(context)) {
                addMountPath(mountPaths, mountPath);
            }
        }
        return mountPaths.size();
    }

    /**
     * Trims all trailing slashes and ignores null and empty results, so '/' alone is dropped.
     */
    private static void addMountPath(Set<String> mountPaths, String mountPath) {
        if (mountPath == null) {
            return;
        }
        while (mountPath.endsWith(RtsUtils.SLASH_SEPARATOR)) {
            mountPath = mountPath.substring(0, mountPath.length() - 1);
        }
        if (!mountPath.isEmpty()) {
            mountPaths.add(mountPath);
        }
    }

    // to windows file system
    public static String convertFileSystemPath(String path) {
        // Drops the leading slash, turns slashes into backslashes, then folds double backslashes:
        // '/C:/dir//f' becomes 'C:\dir\f'. '/' and paths without a leading slash are returned
        // unchanged.
        if (path.startsWith(SLASH_SEPARATOR) && (path.length() > 1)) {
            path = path.substring(1).replace(SLASH_SEPARATOR, BACKSLASH_SEPARATOR).replace(BACKSLASH_SEPARATOR + BACKSLASH_SEPARATOR, BACKSLASH_SEPARATOR);
        }

        return path;
    }

    /**
     * Resource lookup needs forward slashes, so backslashes are converted, and a null path becomes
     * ''.
     */
    private static String convert2URIPath(String folderPath) {
        return folderPath == null ? "" : folderPath.replace("\\", "/");
    }

    /**
     * Returns the result of the first succeeded VirtualMountOpenRequest among the session's
     * operations, or null if none succeeded. The scan runs under the lock from getLOCK(). When
     * several opens succeeded, which one wins depends on the operations map's iteration order.
     */
    public static VirtualMountOpenResult findOpenOperationResult(final VirtualMountSessionContext context) {
        synchronized (context.getLOCK()) {
            for (ItemRecoveryOperation operation : context.getOperations().values()) {
                if (operation.getRequest() instanceof VirtualMountOpenRequest && operation.isSucceeded()) {
                    return (VirtualMountOpenResult)operation.getResult();
                }
            }
        }

        return null;
    }

    /**
     * Builds pairs of original and mounted disk ids from the open result, skipping disks whose two
     * ids match ignoring case. When the agent session uses disk mappings, the first disk with a
     * non-empty mapping has that map returned directly, and any pairs gathered so far are
     * discarded. With no open result the map is empty.
     */
    public static Map<String, String> getDiskMapping(final VirtualMountSessionContext context) {
        VirtualMountOpenResult openResult = findOpenOperationResult(context);
        final Map<String, String> result = new HashedMap<>(1);
        if (Objects.nonNull(openResult)){
            for (VirtualMountDisk disk : openResult.getDisks()) {
                if (context.getAgentSessionContext().isUseDiskMappings() && MapUtils.isNotEmpty(disk.getMappings())) {
                   return disk.getMappings();
                }
                String diskId = disk.getDiskId();
                String mountedDiskId = disk.getMountedDiskId();
                if (diskId != null && mountedDiskId != null && !diskId.equalsIgnoreCase(mountedDiskId)) {
                    result.put(diskId, mountedDiskId);
                }
            }
        }
        return result;
    }

    /**
     * Maps each partition's mount path to its volume path where both are set and differ ignoring
     * case; a later partition with the same mount path overwrites an earlier one.
     */
    public static Map<String, String> getVolumeMapping(final VirtualMountSessionContext context) {
        VirtualMountOpenResult openResult = findOpenOperationResult(context);
        final Map<String, String> result = new HashedMap<>(1);
        if (Objects.nonNull(openResult)){
            for (VirtualMountDisk disk : openResult.getDisks()) {
                for (VirtualMountPartition partition : disk.getPartitions()) {
                    String mountPath = partition.getMountPath();
                    String volumePath = partition.getVolumePath();
                    if (mountPath != null && volumePath != null && !mountPath.equalsIgnoreCase(volumePath)) {
                        result.put(mountPath, volumePath);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Maps every mount path to its device for partitions that have both; later duplicates
     * overwrite earlier ones.
     */
    public static Map<String, String> getMountedPartitionsMapping(final VirtualMountSessionContext context) {
        VirtualMountOpenResult openResult = findOpenOperationResult(context);
        final Map<String, String> result = new HashedMap<>(1);
        if (Objects.nonNull(openResult)) {
            for (VirtualMountDisk disk : openResult.getDisks()) {
                for (VirtualMountPartition partition : disk.getPartitions()) {
                    String mountPath = partition.getMountPath();
                    String device = partition.getDevice();
                    if (mountPath != null && device != null) {
                        result.put(mountPath, device);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Builds transporter connection info from SMB host info. Host, key and fingerprint come from
     * hostInfo, the port defaults to 9445 when hostInfo has none, and the other arguments are
     * fixed. Proxy settings are copied over only when hostInfo carries a proxy DTO.
     */
    public static TransporterHostInfo createTransporterHostInfo(final HostInfo hostInfo) {
        final TransporterHostInfo transporterHostInfo = new TransporterHostInfo(
                "name",
                hostInfo.getHost(),
                hostInfo.getPort() != null ? hostInfo.getPort() : 9445,
                9448,
                10000,
                0,
                null,
                null,
                TransporterConstants.LOGGING_LEVEL.AUTO,
                hostInfo.getKey(),
                hostInfo.getFingerprint(),
                null,
                false,
                null,
                null,
                null,
                false,
                null,
                false
        );

        if (hostInfo.getTransporterHostProxyInfoDto() != null) {
            final TransporterHostProxyInfoDto proxyTransporter = hostInfo.getTransporterHostProxyInfoDto();
            transporterHostInfo.setTransporterHostProxyInfo(new TransporterHostProxyInfo(
                    proxyTransporter.getProxyHost(),
                    proxyTransporter.getProxyPort(),
                    proxyTransporter.getKey(),
                    proxyTransporter.getFingerprint(),
                    proxyTransporter.getUuid(),
                    proxyTransporter.isActiveDirectConnect(),
                    proxyTransporter.getInternalPort(),
                    proxyTransporter.isSupportsBottleneckDetection()
            ));
        }

        return transporterHostInfo;
    }

    public static String convertUsername(String username) {
        if (username != null && username.contains("\\")) {
            String domain = username.substring(0, username.indexOf("\\"));
            String name = username.substring(username.indexOf("\\") + 1);
            return name + "@" + domain;
        } else {
            return username;
        }
    }

    /**
     * Collects every non-null mount path, empty ones included, from all disks of the open result;
     * returns an empty list when the session has no successful open.
     */
    public static List<String> getMountedPartitions(final AgentSessionContext context) {
        final List<String> result = new ArrayList<>(1);
        VirtualMountOpenResult openResult = findOpenOperationResult(context.getVirtualMountSessionContext());
        if (Objects.nonNull(openResult)){
            for (VirtualMountDisk disk : openResult.getDisks()) {
                for (VirtualMountPartition partition : disk.getPartitions()) {
                    if (partition.getMountPath() != null) {
                        result.add(partition.getMountPath());
                    }
                }
            }
        }

        return result;
    }

    /**
     * Reverses the order of two-character groups while keeping each group's characters: 'a1b2c3'
     * becomes 'c3b2a1'. Each pair is reversed first and the whole string at the end, which
     * restores the character order inside each group. A trailing odd character is dropped, so
     * 'abc' gives 'ab'.
     */
    public static String reverseDiskId(String diskId) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i <= diskId.length()-2; i += 2) {
            result.append(new StringBuilder(diskId.substring(i, i + 2)).reverse());
        }

        return result.reverse().toString();
    }

    /**
     * Claims the session's running-script flag, polling every 250 ms until no other script runs on
     * the host; the flag is checked and set under the context lock, so two callers cannot both
     * claim it. The first wait logs a start alert, and a finish alert follows once the flag is
     * claimed. An interrupt is remembered and restored after the loop; restoring it earlier would
     * make every later sleep throw at once and spin.
     */
    public static void checkRunningScript(final AgentSessionContext context, final Alerter alerter) {
        // Alerts name the SMB host when host info exists, otherwise the context's IP address.
        String clarifiedIPOrHostName = context.getHostInfo() == null ? context.getIpAddress() : context.getHostInfo().getHost();

        boolean sentInfo = false;
        boolean clarifiedThreadInterruptedStatus = false;
        for (;;) {
            synchronized (context.getLOCK()) {
                if (!context.isRunningScript()) {
                    context.setRunningScript(true);
                    break;
                }
            }
            if (!sentInfo) {
                sentInfo = true;
                alerter.l7info("services.rts.script.waiting.start", clarifiedIPOrHostName);
            }
            try {
                Thread.sleep(SCRIPT_WAIT_POLL_INTERVAL_MS);
            } catch (final InterruptedException ignore) {
                clarifiedThreadInterruptedStatus = true;
            }
        }

        if (sentInfo) {
            alerter.l7info("services.rts.script.waiting.finish", clarifiedIPOrHostName);
        }
        if (clarifiedThreadInterruptedStatus) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Looks up the partition's mount path with an exact disk id match first. Only if that yields
     * nothing does it retry with service symbols stripped from both ids, so '\\.\disk' and 'disk'
     * can match.
     */
    private static String getMountPath(final AgentSessionContext context,
                                       final String diskGuid,
                                       final String partitionGuid) {

        String mountPath = getMountPath(context, diskGuid, false, partitionGuid);
        if (Objects.isNull(mountPath) || mountPath.isEmpty()) {
            mountPath = getMountPath(context, diskGuid, true, partitionGuid);
        }

        return mountPath;
    }

    /**
     * Scans the disks of the open result for the first id match and searches only that disk's
     * partitions; if the partition id is absent there, the search ends rather than trying later
     * disks. Returns '' when nothing matches, otherwise the partition's own mount path, which may
     * itself be null.
     */
    private static String getMountPath(final AgentSessionContext context,
                                       String diskGuid,
                                       boolean withoutServiceSymbolsDiskGuidComparison,
                                       final String partitionGuid) {

        if (withoutServiceSymbolsDiskGuidComparison){
            diskGuid = clearDirectoryServiceSymbols(diskGuid);
        }
        final VirtualMountOpenResult openResult = findOpenOperationResult(context.getVirtualMountSessionContext());
        String mountPath = "";
        if (Objects.nonNull(openResult)){
            disksLoop:
            for (VirtualMountDisk disk : openResult.getDisks()) {
                String thisDiskUuid = disk.getUuid();
                if (withoutServiceSymbolsDiskGuidComparison){
                    thisDiskUuid = clearDirectoryServiceSymbols(thisDiskUuid);
                }
                if (thisDiskUuid.equals(diskGuid)) {
                    for (VirtualMountPartition partition : disk.getPartitions()) {
                        if (partition.getUuid().equals(partitionGuid)) {
                            mountPath = partition.getMountPath();
                            // The labelled break leaves both loops once the partition is found.
                            break disksLoop;
                        }
                    }
                    // Stops at the first matching disk even when its partitions did not contain
                    // the id.
                    break;
                }
            }
        }
        return mountPath;
    }

    /**
     * Chooses the base folder for non-Windows mount paths. A proxy mount uses the proxy's
     * configured folder, or the default transporter folder if none is set. A transporter id, a
     * credential username and a non-VMAGENT transporter host select the transporter folder, and
     * anything else the agent folder. The null checks come first, so the transporter host is only
     * read when both are set.
     */
    private static String getAgentFolderPath(final AgentSessionContext context) {
        if (context.isMountToProxyTransporter()) {
            String proxyFolder = context.getProxyTransporterFolder();
            return  proxyFolder != null ? proxyFolder : TRANSPORTER_FOLDER;
        } else if (context.getTransporterVid() != null && context.getCredential().getUsername() != null
                && !context.getTransporterHost().getType().equals(TransporterHost.TYPE.VMAGENT)) {
            return TRANSPORTER_FOLDER;
        } else {
            return AGENT_FOLDER;
        }
    }

    /**
     * Mount paths of the session's open result, or an empty list when there is none.
     */
    public static List<String> getMountPaths(final VirtualMountSessionContext context) {
        VirtualMountOpenResult openResult = findOpenOperationResult(context);
        VirtualMountDisk[] disks = new VirtualMountDisk[0];

        if (Objects.nonNull(openResult)){
            disks = openResult.getDisks();
        }

        return getMountPaths(disks);
    }

    /**
     * Non-empty mount paths of all partitions, in disk and partition order, with duplicates kept.
     */
    public static List<String> getMountPaths(final VirtualMountDisk[] disks) {
        final List<String> volumes = new ArrayList<>();

        for (VirtualMountDisk disk : disks) {
            for (VirtualMountPartition partition : disk.getPartitions()) {
                String path = partition.getMountPath();
                if (! StringUtils.isEmpty(path)) {
                    volumes.add(path);
                }
            }
        }

        return volumes;
    }

    /**
     * Converts a display-name path back to id form (uuidToName false); the null view type skips
     * the tree conversion.
     */
    private static String getVirtualFilePath(final String relativeFilePath,
                                             final VirtualMountSessionContext virtualMountSessionContext) {
        return RtsUtils.convertPath(relativeFilePath, virtualMountSessionContext.getResolver(),
                                    false, null);
    }

    /**
     * Turns a display path into an absolute host path: names become ids, then ids become the mount
     * location. Returns null when the path does not name a file.
     */
    public static String getAbsoluteFilePath(final String relativeFilePath,
                                             final AgentSessionContext agentSessionContext) {
        return RtsUtils.convertPath(agentSessionContext,
                getVirtualFilePath(relativeFilePath, agentSessionContext.getVirtualMountSessionContext()));
    }

    /**
     * Applies getAbsoluteFilePath to each path in order; entries may be null for paths that are
     * not files.
     */
    public static List<String> getAbsoluteFilePaths(final List<String> virtualFilePaths,
                                                    final AgentSessionContext agentSessionContext) {
        return virtualFilePaths.stream()
                .map(p -> RtsUtils.getAbsoluteFilePath(p, agentSessionContext))
                .collect(Collectors.toList());
    }

    /**
     * Turns a credential DTO into a plugin credential. Only PASSWORD is supported; other types
     * throw FeatureNotSupportedException. When the DTO carries the fixed placeholder password
     * instead of a real one, username and password are loaded from the stored credential with the
     * DTO's id.
     */
    public static Credential getCredential(final GenericResolver gr, final CredentialDto credentialDto)
        throws FeatureNotSupportedException {
        switch (credentialDto.getType()) {
        case PASSWORD: {
            if ("$FAKE_PASSWORD$".equals(credentialDto.getPassword())) {
                final com.company.product.services.credential.core.model.Credential credential =
                    gr.get(com.company.product.services.credential.core.model.Credential.class, credentialDto.getId());
                return new Credential(null, credential.getUsername(), credential.getPassword());
            }
            return new Credential(null, credentialDto.getUsername(), credentialDto.getPassword());
        }
        default:
            throw new FeatureNotSupportedException(
                "not supported credentials type " + credentialDto.getType());
        }
    }

    /**
     * Resolves the credential and appends two script parameters: the username, then the Base64
     * form of the password. The password bytes come from the platform default charset, so
     * non-ASCII passwords encode according to that setting.
     */
    public static void addCredentials(GenericResolver gr, RecoveryScript recoveryScript, CredentialDto credentialDto)
            throws FeatureNotSupportedException {
        Credential credential = RtsUtils.getCredential(gr, credentialDto);

        recoveryScript.addParameter(credential.getUsername());

        final String password = credential.getPassword();
        // the password is passed Base64-encoded
        final byte[] bytesEncoded = Base64.encodeBase64(password.getBytes());
        recoveryScript.addParameter(new String(bytesEncoded));
    }

    /**
     * Gives the display-name path of the first database file the open result reports, built as
     * path + '/' + name, or '' when none is reported.
     */
    public static String getRelativeDatabasePath(final VirtualMountSessionContext virtualMountSessionContext) {

        final VirtualMountFile[] databases = getDatabases(virtualMountSessionContext);

        if (databases.length == 0) {
            return "";
        }

        final VirtualMountFile virtualMountFile = databases[0];

        return RtsUtils.getRelativeFilePath(virtualMountFile.getPath()
                + SLASH_SEPARATOR + virtualMountFile.getName(), virtualMountSessionContext);
    }

    /**
     * Converts an id path to display names (uuidToName true) without the tree step.
     */
    public static String getRelativeFilePath(final String virtualFilePath,
                                             final VirtualMountSessionContext virtualMountSessionContext) {
        return RtsUtils.convertPath(virtualFilePath, virtualMountSessionContext.getResolver(),
                true, null);
    }

    /**
     * Never returns null: a missing open result or database list gives an empty array.
     */
    private static VirtualMountFile[] getDatabases(final VirtualMountSessionContext virtualMountSessionContext) {
        final VirtualMountOpenResult virtualMountOpenResult = RtsUtils.findOpenOperationResult(virtualMountSessionContext);
        final VirtualMountFile[] databases =
            virtualMountOpenResult == null ? null : virtualMountOpenResult.getDatabases();
        return databases == null ? new VirtualMountFile[0] : databases;
    }

    /**
     * Runs the script on the Windows host through the agent, then downloads its protocol and
     * response files from the SMB folder and returns them with the command response. Download
     * problems are only logged and leave those strings null. A non-executable script throws before
     * anything runs; any failure during the run is logged and wrapped in a CommonException with
     * the PowerShell code.
     */
    public static ExecuteScriptResponse executeScript(final AgentService agent,
                                                      final HostInfo hostInfo,
                                                      final RecoveryScript script,
                                                      final String smbFolder,
                                                      final Alerter alerter) {
        if ( ! script.isExecute()) {
            throw new CommonException(ExceptionCode.DEFAULT, "Not executable script");
        }

        try {
            alerter.l7info("services.rts.file.script.processing1", script.toString(true));
            ExecuteCommandResponse command = agent.runCommand(hostInfo, script.getCommandLine(), script.getParametersForScript(), null);
            String protocol = getWindowsLog(hostInfo, script.getProtocolFileName(), smbFolder, alerter);
            String response = getWindowsLog(hostInfo, script.getResponseFileName(), smbFolder, alerter);

            return new ExecuteScriptResponse(protocol, response, command);
        } catch (final Throwable th) {
            alerter.error(th);
            throw new CommonException(ExceptionCode.DEFAULT_POWER_SHELL, th);
        }
    }

    /**
     * Runs the script on the session's transporter host and captures its output in memory. That
     * output becomes the protocol, and the response part is ''. A non-executable script is
     * rejected first; every later failure, including a missing transporter, is logged and wrapped
     * as in executeScript.
     */
    public static ExecuteScriptResponse executeScriptViaTransporter (TenantLocal<TransporterService> pluginTransporterService,
                                                                     RecoveryScript script,
                                                                     Alerter alerter,
                                                                     AgentSessionContext context,
                                                                     GenericResolver gr) {
        if (!script.isExecute()) {
            throw new CommonException(ExceptionCode.DEFAULT, "Not executable script");
        }

        try {
            alerter.l7info("services.rts.file.script.processing1", script.toString(true));
            ByteArrayOutputStream scriptOutput = new ByteArrayOutputStream();
            TransporterHost th = InventoryUtils.getExisting(gr, context.getTransporterVid());
            ExecuteCommandResponse response = executeCommandWithoutCredential(pluginTransporterService, th,
                script.getCommandLine(), script.getParametersForScript(), scriptOutput);
            // Decoded with the platform default charset.
            String protocol = scriptOutput.toString();
            alerter.l7info("services.rts.file.script.via.transporter.finish", script.getCommandLine(), protocol);

            return new ExecuteScriptResponse(protocol, "", response);
        }catch (final Throwable t) {
            alerter.error(t);
            throw new CommonException(ExceptionCode.DEFAULT_POWER_SHELL, t);
        }
    }

    /**
     * Sends a command to the transporter through the tenant-local transporter service; the request
     * carries a null username and password, taken from a password-type credential built only for
     * that purpose.
     */
    private static ExecuteCommandResponse executeCommandWithoutCredential (TenantLocal<TransporterService> pluginTransporterService,
          TransporterHost th, String scriptPath, String[] args, OutputStream outputStream) throws GenericException {
        com.company.product.services.credential.core.model.Credential credential =
            new com.company.product.services.credential.core.model.Credential()
                .setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                .setUsername(null)
                .setPassword(null);

        ExecuteCommandRequest request = new ExecuteCommandRequest(
            PluginDtoHelperService.toPluginType(th),
            credential.getUsername(), credential.getPassword(), scriptPath, args, outputStream, null);
        return pluginTransporterService.get().executeCommand(request);
    }

    /**
     * Looks up the session's transporter; if the item has vanished, that is logged and null is
     * returned instead of an exception.
     */
    private static TransporterHost getTransporterFromContext (GenericResolver gr,
                                                              AgentSessionContext context,
                                                              Alerter alerter) {
        TransporterHost th = null;
        try {
            th = InventoryUtils.getExisting(gr, context.getTransporterVid());
        } catch (final ItemNoLongerExistsException e) {
            alerter.error(e);
        }
        return th;
    }

    /**
     * For callers without a request file; uploads only the scripts.
     */
    @Deprecated
    public static void uploadScriptsWindows(final AgentSessionContext context,
                                            final List<RecoveryScript> scripts,
                                            final String smbFolder) {
       uploadScriptsWindows(context, scripts, smbFolder, null);
    }

    /**
     * Creates the SMB folder and uploads each script's bundled resource under its own name there.
     * If a request is given, its JSON is then uploaded as UTF-8 under the request's file name. Any
     * failure is wrapped as FAILED_UPLOAD, and files uploaded before it stay on the host.
     */
    public static void uploadScriptsWindows(final AgentSessionContext context,
                                            final List<RecoveryScript> scripts,
                                            final String smbFolder,
                                            final ScriptRequest request) {
        try {
            final HostInfo hostInfo = context.getHostInfo();
            final String smbPath = SmbUtils.createSmbPath(hostInfo, smbFolder);
            DEPLOYMENT_SERVICE.createFolder(new CreateFolderRequest(hostInfo, smbPath));
            for (RecoveryScript script : scripts) {
                String path = smbPath + script.getName();
                InputStream is = StreamUtils.getResourceAsStream(convert2URIPath(script.getFile().getPath()));
                DEPLOYMENT_SERVICE.uploadFile(new UploadFileRequest(hostInfo, path, is));
            }

            if (Objects.nonNull(request)) {
                String json = request.toJson();
                final InputStream is = new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
                DEPLOYMENT_SERVICE.uploadFile(new UploadFileRequest(hostInfo, smbPath + request.getFileName(), is));
            }
        } catch (final Throwable th) {
            throw new CommonException(ExceptionCode.FAILED_UPLOAD, th);
        }
    }

    /**
     * Uploads the scripts and the optional request JSON to the transporter host through the
     * discovery service with an empty credential. If the set contains the move script, it is then
     * run through the Windows agent on the session host, and a failure of that run is only logged.
     * A failed transporter lookup happens before the try block and propagates unwrapped; upload
     * failures are wrapped as FAILED_UPLOAD.
     */
    public static void uploadScriptsWindowsViaTransporter (final AgentService windowsAgentService,
                                                           final TransporterDiscoveryService transporterDiscoveryService,
                                                           final GenericResolver gr,
                                                           final AgentSessionContext context,
                                                           final List<RecoveryScript> scripts,
                                                           final ScriptRequest request,
                                                           final Alerter alerter) throws Exception {
        TransporterHost th = InventoryUtils.getExisting(gr, context.getTransporterVid());
        com.company.product.services.credential.core.model.Credential credential =
            new com.company.product.services.credential.core.model.Credential()
                .setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                .setUsername(null)
                .setPassword(null);
        try {
            for (final RecoveryScript script : scripts) {
                String scriptName = script.getName();
                InputStream is = StreamUtils.getResourceAsStream(convert2URIPath(script.getFile().getPath()));
                transporterDiscoveryService.uploadFile(th, credential, is, scriptName, null);
            }

            if (Objects.nonNull(request)) {
                final String json = request.toJson();
                final InputStream is = new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
                transporterDiscoveryService.uploadFile(th, credential, is, request.getFileName(), null);
            }

            // Checked after the uploads, so the move script is already on the host when it is
            // invoked by its relative path.
            if (scripts.stream().anyMatch(script -> script.getName().equalsIgnoreCase(MOVE_UOR_SCRIPTING_FILES_BAT))) {
                alerter.l7info("services.rts.file.script.processing1", MOVE_UOR_SCRIPTING_FILES_BAT);
                try {
                    ExecuteCommandResponse response = windowsAgentService.runCommand(context.getHostInfo(),
                        ".\\moveuorscriptingfiles.bat", new String[0], null);
                    alerter.l7info("services.rts.file.script.finish", MOVE_UOR_SCRIPTING_FILES_BAT, response.toString());
                } catch (AgentServiceException e) {
                    alerter.l7error("services.rts.file.script.finish", MOVE_UOR_SCRIPTING_FILES_BAT,
                        e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
                }
            }
        } catch (final Throwable t) {
            throw new CommonException(ExceptionCode.FAILED_UPLOAD, t);
        }

    }

    /**
     * Deletes the SMB script folder, logging any error, and then always clears the running-script
     * flag so hosts waiting in checkRunningScript can proceed.
     */
    public static void removeScriptsWindows(final AgentSessionContext context,
                                            final String smbFolder, final Alerter alerter) {
        final HostInfo hostInfo = context.getHostInfo();
        final String smbPath = SmbUtils.createSmbPath(hostInfo, smbFolder);
        try {

            DEPLOYMENT_SERVICE.deleteFolder(new DeleteFolderRequest(hostInfo, smbPath));
        }catch (final Throwable th) {
           alerter.error(th);
        }

        context.setRunningScript(false);
    }

    /**
     * Cleans up on the transporter host by running the two cleanup commands through cmd.exe; each
     * failure is logged and does not stop the next command. The running-script flag is cleared on
     * every normal exit, including when the transporter cannot be found.
     */
    public static void removeScriptsWindowsViaTransporter (TenantLocal<TransporterService> pluginTransporterService,
                                                           final AgentSessionContext context,
                                                           final GenericResolver gr,
                                                           final Alerter alerter) {

        TransporterHost th = getTransporterFromContext(gr, context, alerter);
        if (th == null) {
            alerter.l7error(Lang.get("services.inventory.cannot.find", context.getTransporterVid()));
            context.setRunningScript(false);
            return;
        }

        String[] commands = {REMOVE_RTS_FOLDER_CMD, DELETE_RTS_FILES_CMD};
        for (String command : commands) {
            String[] args = {"/C", command};
            try {
                // Command output goes into a throwaway stream and is discarded.
                ExecuteCommandResponse response = executeCommandWithoutCredential(pluginTransporterService, th,
                    CMD_EXE, args, new ByteArrayOutputStream());
                alerter.l7info("services.rts.file.script.finish", command, response.toString());
            } catch (GenericException e) {
                alerter.l7error("services.rts.file.script.finish", command,
                    e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
            }
        }
        context.setRunningScript(false);
    }

    /**
     * Creates an empty file named STOP_SIGNAL in the host's SMB script folder; errors propagate to
     * the caller.
     */
    public static void createStopFile(final HostInfo hostInfo,
                                      final String smbFolder) throws Throwable {

        createStopFile(hostInfo, smbFolder, STOP_SIGNAL);
    }

    private static void createStopFile(final HostInfo hostInfo,
                                       final String smbFolder,
                                       final String stopFileName) throws Throwable {
        final String smbPath = SmbUtils.createSmbPath(hostInfo, smbFolder);
        String file = smbPath + stopFileName;
        DEPLOYMENT_SERVICE.createEmptyFile(new CreateFileRequest(hostInfo, file));
    }

    /**
     * Shared download path: builds an SMB request for folder + fileName and hands it to the
     * handler. With rethrowException, an empty name or any failure becomes a RuntimeException.
     * Without it, failures are logged and an empty name is skipped silently, and both cases return
     * null.
     */
    private static <T> T getWindowsFilePattern(final HostInfo hostInfo,
                                               final String fileName,
                                               final String smbFolder,
                                               final Alerter alerter,
                                               final boolean rethrowException,
                                               final Function<DownloadFileRequest, T> fileDownloadHandler) {
        T fileDownloadResult = null;
        if (! StringUtils.isEmpty(fileName)) {

            try {
                final String smbPath = SmbUtils.createSmbPath(hostInfo, smbFolder);
                DownloadFileRequest request = new DownloadFileRequest(hostInfo, new String[]{smbPath + fileName});
                fileDownloadResult = fileDownloadHandler.apply(request);
            }catch (final Throwable t) {
                if (rethrowException) {
                    throw new RuntimeException(t);
                }
                alerter.error(t);
            }
        }else if(rethrowException) {
            throw new RuntimeException(MSG_UNKNOWN_NAME_OF_DOWNLOADING_FILE);
        }

        return fileDownloadResult;
    }

    /**
     * Streams the file into the handler and returns its result; failures and an empty name are
     * thrown as RuntimeException.
     */
    public static <T> T getWindowsFileByHandler(final HostInfo hostInfo,
                                                final String fileName,
                                                final String smbFolder,
                                                final Alerter alerter,
                                                final Function<InputStream, T> fileDownloadHandler) {

        return getWindowsFilePattern(hostInfo, fileName, smbFolder, alerter, true,
                downloadFileRequest -> downloadFileByHandler(downloadFileRequest, fileDownloadHandler));
    }

    /**
     * Wraps the checked SMB exception so the call fits a Function.
     */
    private static <T> T downloadFileByHandler(final DownloadFileRequest downloadFileRequest,
                                               final Function<InputStream, T> fileDownloadHandler) {
        try {
            return DEPLOYMENT_SERVICE.downloadFileByHandler(downloadFileRequest, fileDownloadHandler);
        } catch (final SmbDeploymentServiceException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lenient download that returns the whole file as bytes, or null when the name is empty or the
     * download fails.
     */
    public static byte[] getWindowsFile(final HostInfo hostInfo,
                                        final String fileName,
                                        final String smbFolder,
                                        final Alerter alerter) {
        return getWindowsFilePattern(hostInfo, fileName, smbFolder, alerter, false, RtsUtils::downloadFileAsByteArray);
    }

    /**
     * Same checked-exception wrapping as downloadFileByHandler.
     */
    private static byte[] downloadFileAsByteArray(final DownloadFileRequest downloadFileRequest) {
        try {
            return DEPLOYMENT_SERVICE.downloadFileAsByteArray(downloadFileRequest);
        } catch (final SmbDeploymentServiceException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies the file into outputStream and returns the deployment service's Integer result;
     * failures are thrown.
     */
    public static Integer getWindowsFileToOutputStream(final HostInfo hostInfo,
                                                       final String fileName,
                                                       final OutputStream outputStream,
                                                       final String smbFolder,
                                                       final Alerter alerter) {

        return getWindowsFilePattern(hostInfo, fileName, smbFolder, alerter, true,
                downloadFileRequest -> downloadFileToOutputStream(downloadFileRequest, outputStream));
    }

    private static Integer downloadFileToOutputStream(final DownloadFileRequest downloadFileRequest,
                                                      final OutputStream outputStream) {
        try {
            return DEPLOYMENT_SERVICE.downloadFileToOutputStream(downloadFileRequest, outputStream);
        } catch (final SmbDeploymentServiceException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Downloads a log file leniently, decodes it as UTF-8 and also writes the text to the alerter.
     * Returns null when nothing was downloaded.
     */
    private static String getWindowsLog(final HostInfo hostInfo,
                                        final String fileName,
                                        final String smbFolder,
                                        final Alerter alerter) {
        String stringContent = null;
        final byte[] byteContent = getWindowsFile(hostInfo, fileName, smbFolder, alerter);

        if (Objects.nonNull(byteContent)) {
            stringContent = new String(byteContent, StandardCharsets.UTF_8);
            alerter.l7info(stringContent);
        }

        return stringContent;
    }

    /**
     * Finds the original id for a mounted id. It first looks for the key whose value equals uuid
     * exactly. Otherwise it looks for a key whose byte-reversed value is a prefix of uuid and
     * returns that key reversed. The fallback has no break, so the last matching entry in
     * iteration order wins; a null uuid gives null.
     */
    public static String getOriginalUuidFromMapping(Map<String, String> mapping, String uuid) {
        if (uuid == null) {
            return null;
        }
        String originaluuid = null;
        for( Map.Entry<String, String> entry : mapping.entrySet()) {
            if(entry.getValue().equals(uuid)) {
                originaluuid = entry.getKey();
                break;
            }
        }
        if (originaluuid == null) {
            for (Map.Entry<String, String> entry : mapping.entrySet()) {
                String value = reverseUuid(entry.getValue());
                if(uuid.startsWith(value)) {
                    originaluuid = reverseUuid(entry.getKey());
                }
            }
        }
        return originaluuid;
    }

    /**
     * Reverses the two-character groups within each dash-separated part and lower-cases the
     * result: '0A1B2C3D-4E5F' becomes '3d2c1b0a-5f4e'. The number and order of parts are kept.
     */
    public static String reverseUuid(String uuid) {
        StringBuffer result = new StringBuffer();
            String[] parts = uuid.split("-");
            result.append(reverseString(parts[0]));
            if (parts.length > 1) {
                for (int i = 1; i < parts.length; i++) {
                    result.append("-" + reverseString(parts[i]));
                }
            }

            return result.toString().toLowerCase();
    }

    /**
     * Reverses the order of two-character chunks, keeping each chunk intact, and lower-cases the
     * result: 'ABCDEF' gives 'efcdab'. An odd trailing character forms its own chunk and moves to
     * the front, so 'ABC' gives 'cab'; reverseDiskId drops that character instead.
     */
    public static String reverseString(String value) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < value.length(); i += 2) {
            int end = Math.min(i + 2, value.length());
            String chunk = value.substring(i, end);
            result.insert(0, chunk);
        }
        return result.toString().toLowerCase();
    }

    /**
     * Text before the first dash, lower-cased, or the whole string when there is no dash.
     */
    public static String getFirstPartOfUuid(String uuid) {
        if (uuid == null) {
            return null;
        }

        String[] parts = uuid.split("-");

        return parts[0].toLowerCase();
    }

    /**
     * Last dash-separated part, with its case kept, unlike getFirstPartOfUuid.
     */
    public static String getLastPartOfUuid(String uuid) {
        if (uuid == null) {
            return null;
        }

        String[] parts = uuid.split("-");
        return parts[parts.length - 1];
    }

    /**
     * MessageFormat formats the counter with the default locale's number grouping, so 1234 may
     * render as '1,234'.
     */
    public static String generateNoLetterTitle(boolean isWindows, int noLetterCounter) {
        return isWindows
                ? MessageFormat.format("(No letter {0})", noLetterCounter)
                : MessageFormat.format("(Unmounted {0})", noLetterCounter);
    }

    /**
     * Labels a partition that has no drive letter and stores the label as its drive letter. It
     * records label-to-disk-part-name in the resolver unless the label is already mapped, then
     * appends the partition to list. The raw cast lets an FlrPartition be added to a
     * RestorableItem list. The counter is not advanced here; the caller must do that.
     */
    public static String generateNoLetter(FlrPartition partition, boolean isWindowsBackup, int noLetterCounter, FilesystemObjectNameResolver resolver, List<RestorableItem> list) {
        final String driveLetter = generateNoLetterTitle(isWindowsBackup, noLetterCounter);
        final String diskPartName = resolver.getDiskPartNameByMountPath(partition.getMountPath());
        partition.setDriveLetter(driveLetter);
        saveMappingResult(resolver, driveLetter, diskPartName);
        ((List) list).add(partition);

        return driveLetter;
    }

    /**
     * Same labelling for a mounted partition, but the counter is post-incremented and the next
     * value returned: with 3, the label is '(No letter 3)' on Windows and 4 is returned.
     */
    public static int generateNoLetter(VirtualMountPartition partition, boolean isWindowsBackup, int noLetterCounter, FilesystemObjectNameResolver resolver, List<RestorableItem> list) {
        final String driveLetter = generateNoLetterTitle(isWindowsBackup, noLetterCounter++);
        final String diskPartName = resolver.getDiskPartNameByMountPath(partition.getMountPath());
        partition.setDriveLetter(driveLetter);
        saveMappingResult(resolver, driveLetter, diskPartName);
        ((List) list).add(partition);

        return noLetterCounter;
    }

    /**
     * The first mapping for a drive letter wins; a letter whose current lookup is non-null is left
     * as is.
     */
    public static void saveMappingResult(FilesystemObjectNameResolver resolver, String driveLetter, String diskPartName) {
        if (resolver.getDiskPartNameByDriveLetter(driveLetter) != null) {
            return;
        }
        resolver.putDriveLetterToDiskPartName(driveLetter, diskPartName);
    }

    /**
     * Merges every disk's mappings into one map; a key present on several disks keeps the value
     * from the last one.
     */
    public static Map<String, String> collectMapping(FlrDisk[] disks) {
        Map<String, String> mapping = new HashMap<>();
        for (final FlrDisk disk : disks) {
            if (disk.getMappings() != null) {
                mapping.putAll(disk.getMappings());
            }
        }
        return mapping;
    }

    /**
     * Returns the first volume whose path, with dashes removed, contains both originalUuid and
     * lastPart, or null for an empty or null lastPart or no match. Because the path has no dashes,
     * an originalUuid containing a dash can never match.
     */
    public static FileSystemStructureState.Volume findLvmVolume(List<FileSystemStructureState.Volume> volumes, String originalUuid, String lastPart) {
        if (lastPart == null || lastPart.isEmpty()) {
            return null;
        }

        for (FileSystemStructureState.Volume volume : volumes) {
            String devicePathReplaced = volume.getPath().replaceAll("-", "");

            if (devicePathReplaced.contains(originalUuid) && devicePathReplaced.contains(lastPart)) {
                return volume;
            }
        }
        return null;
    }

    /**
     * Rebuilds an original id from a mapped one by testing each entry in iteration order and
     * stopping at the first hit. Check one replaces the lower-cased value inside uuid with the
     * lower-cased key. Check two replaces the value's reversed form with the key's reversed form.
     * Check three returns the key's last part when uuid contains the value's reversed first part.
     * uuid itself is not lower-cased, so upper-case letters in it prevent matches.
     */
    public static String findOriginalUuidFromMapping(String uuid, Map<String, String> mapping) {
        if (uuid == null || uuid.isEmpty()) {
            return null;
        }

        String originalUuid = null;
        for (Map.Entry<String, String> entry : mapping.entrySet()) {
            String value = entry.getValue().toLowerCase();
            String reversedValue = reverseUuid(value);
            String firstPart = getFirstPartOfUuid(value);
            String reversedFirstPart = reverseUuid(firstPart);

                if (uuid.contains(value)) {
                    originalUuid = uuid.replace(value, entry.getKey().toLowerCase());
                    break;
                }

                if (uuid.contains(reversedValue)) {
                    originalUuid = uuid.replace(reversedValue, reverseUuid(entry.getKey()));
                    break;
                }
                //first part of uuid
                if (uuid.contains(reversedFirstPart)) {
                    // Example: value '11223344-5566' has first part '11223344', reversed
                    // '44332211'; a uuid containing that text, with key 'abcd-ef01', yields
                    // 'ef01'.
                    originalUuid = getLastPartOfUuid(entry.getKey().toLowerCase());
                    break;
                }

            }
        // A result of two characters or fewer, such as a short last key part from the third check,
        // is treated as no match.
        return (originalUuid != null && originalUuid.length() > 2) ? originalUuid : null;
    }
}
