/*
 * Produces directory listings for a file-level recovery session. It decides for each path whether
 * to list an opened application database or filesystem content. It builds the root listing that
 * pairs each mounted partition with a drive letter, a mount point or a generated title taken from
 * the file-system structure state, and it opens or reuses application database sessions. Both root
 * listings are computed under the context lock and handed to completeListOperation with the
 * operation and a key. Application sessions are registered in the context before they are opened
 * and marked ACTIVE only after a successful open, which is what makes listItems route later calls
 * for that path to the database listing.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.flr.call.FlrListResult;
import com.company.product.api.plugin.features.flr.call.FlrOpenApplicationSessionRequest;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.flr.call.FlrOpenResult;
import com.company.product.api.plugin.features.flr.model.FlrDisk;
import com.company.product.api.plugin.features.flr.model.FlrDisk.DISK_TYPE;
import com.company.product.api.plugin.features.flr.model.FlrFolder;
import com.company.product.api.plugin.features.flr.model.FlrPartition;
import com.company.product.api.plugin.features.fss.model.FileSystemStructureState;
import com.company.product.api.plugin.features.fss.model.FileSystemStructureState.Volume;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.features.olr.call.OlrOpenRequest;
import com.company.product.api.plugin.features.olr.call.OlrOpenResult;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.FlrConstants.LIST_FILTER;
import com.company.product.services.flr.FlrConstants.LIST_RESULT;
import com.company.product.services.flr.FlrConstants.RECOVERY_VIEW_TYPE;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.model.FlrSessionContext;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.model.OlrSessionInfo;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import static com.company.product.services.flr.FlrConstants.EMPTY_LIST;

/**
 * Spring component that fills the abstract list operation's hooks for FLR contexts, sessions and
 * list results.
 */
@Component
public class FlrListOperation extends AbstractListOperation<FlrSessionContext, FlrSession, FlrListResult> {

    /**
     * The database branch needs all three conditions: the context supports OLR, a session is
     * registered for this path, and that session is ACTIVE. A missing session or a context without
     * OLR support falls back to filesystem listing of the same path.
     */
    @Override
    protected void listItems(String path, FlrSessionContext sessionContext,
                             ItemRecoveryOperation operation, Integer start, Integer limit,
                             LIST_FILTER listFilter, RECOVERY_VIEW_TYPE viewType) throws ItemRecoveryServiceException, GenericException {
        boolean olrSupport = sessionContext.isOlrSupport();
        OlrSessionInfo sessionInfo = sessionContext.getOlrSessionInfo(path);
        // A session that is registered but not yet ACTIVE, because it is still opening, is listed
        // as filesystem content instead.
        if (olrSupport && sessionInfo != null && sessionInfo.getState().equals(OlrSessionInfo.STATE.ACTIVE)) {
            listApplicationDatabase(path, sessionInfo, sessionContext, operation, start,
                    limit, listFilter);
        } else {
            listFilesystem(path, sessionContext, operation, viewType);
        }
    }

    /**
     * Builds the top-level listing of a filesystem view. The hard-drives-and-partitions view gets
     * the raw disks. Any other view gets one entry per partition, named by drive letter, mount
     * point or a generated no-letter title, plus a "/" folder for a Linux root partition.
     */
    @Override
    protected void listRootFilesystem(String path, FlrSessionContext context,
                                      ItemRecoveryOperation operation, RECOVERY_VIEW_TYPE viewType) {
        // The whole resolution runs under the context lock because it reads and may replace the
        // context's partUuid map and writes drive-letter mappings into the shared resolver.
        synchronized (context.getLOCK()) {
            FlrOpenResult result = (FlrOpenResult) findOpenOperationResult(context, FlrOpenRequest.class);
            // Appending the view type's string form keeps listings of the same path under
            // different view types on separate keys; a null view type keeps the bare path.
            String cacheKey = viewType == null ? path : path + viewType;
            // With no open result or no disks the operation is still completed, with an empty OK
            // listing, rather than left unanswered.
            if (result == null || result.getDisks() == null) {
                FlrSessionListResult listResult = new FlrSessionListResult(FlrConstants.EMPTY_LIST, path, context.isOlrSupport(),
                        false, LIST_RESULT.OK, null, null, EMPTY_LIST.length);
                completeListOperation(context, operation, cacheKey, listResult);
                return;
            }
            FlrDisk[] disks = result.getDisks();
            // This view returns the disks themselves and skips all partition-to-volume matching
            // below.
            if (viewType == RECOVERY_VIEW_TYPE.HARD_DRIVES_PARTITIONS) {
                FlrSessionListResult listResult = new FlrSessionListResult(disks, path, context.isOlrSupport(),
                        false, LIST_RESULT.OK, null, null,
                        disks.length);
                completeListOperation(context, operation, cacheKey, listResult);
                return;
            }

            final FileSystemStructureState fss = context.getFileSystemStructureState();
            Map<String, String> partUuidMap = context.getPartUuidMap();
            Map<String, String> uuidMap = context.getUuidMap();
            // A null structure state gives an empty volume list, so the synthesis step below,
            // which requires volumes, does nothing in that case.
            List<FileSystemStructureState.Volume> volumes = fss == null ? Collections.emptyList() : fss.getVolumes();
            boolean isWindows = fss == null || fss.isWindows();

            // With both uuid maps empty, build a synthetic partUuidMap from the disks' mappings and FSS volumes.
            if (isWindows && (partUuidMap == null || partUuidMap.isEmpty()) && (uuidMap == null || uuidMap.isEmpty())
                    && !volumes.isEmpty()) {
                // Only a non-empty result replaces the context map, so later listings on this
                // context find it populated and skip both this step and the mount-folder branch;
                // an empty result leaves that branch in charge.
                Map<String, String> synthesized = buildPartUuidMapFromFssMapping(disks, volumes);
                if (!synthesized.isEmpty()) {
                    partUuidMap = synthesized;
                    context.setPartUuidMap(partUuidMap);
                    alerter.info("FLR partUuid map was empty (transporter blkid unavailable); synthesized "
                            + partUuidMap.size() + " entries from FSS disk mappings.");
                }
            }

            FilesystemObjectNameResolver resolver = context.getResolver();
            // Numbers generated no-letter titles across all disks of one listing, starting at 1;
            // every no-letter path passes it post-incremented, including those that produce the
            // title inside RtsUtils.
            int noLetterCounter = 1;
            List<RestorableItem> list = new ArrayList<>();
            // Keys of this mapping are used below as original uuids and values as their mapped
            // counterparts: lookups search the values and return the key.
            Map<String, String> mapping = RtsUtils.collectMapping(disks);
            for (Map.Entry<String, String> entry : mapping.entrySet()) {
                alerter.l7info("services.rts.init.session.result.fss.mapping.info", entry.getKey(), entry.getValue());
            }

            /*
             * Use mount folders parsing in case FSS package was not created on transporter
             * and we have no mapping to uuid.
             *
             * This branch is also taken when fss is null, since isWindows is then true.
             */
            if (isWindows && (partUuidMap == null || partUuidMap.isEmpty()) && (uuidMap == null || uuidMap.isEmpty())) {
                // Every partition of every disk is listed in this branch, whether or not it has a
                // mount path; the loop below only decides the name each one shows.
                for (FlrDisk disk : disks) {
                    if (disk.getPartitions() != null && disk.getPartitions().length > 0) {
                        list.addAll(Arrays.asList(disk.getPartitions()));
                    }
                }
                for (RestorableItem item : list) {
                    // The cast holds because the list has received only FlrPartition elements at
                    // this point.
                    FlrPartition partition = (FlrPartition) item;
                    String diskPartName = resolver.getDiskPartNameByMountPath(partition.getMountPath());
                    String driveLetter = partition.getDriveLetter();
                    String mountPath = partition.getMountPath();
                    if (driveLetter != null && !driveLetter.isEmpty()) {
                        RtsUtils.saveMappingResult(resolver, driveLetter, diskPartName);
                        alerter.l7info("services.rts.init.session.result.fss.mapping", driveLetter, diskPartName);
                    } else {
                        // mountPath format is like: {a0acedb3-edcd-453c-b40f-25324980844e} - this is a folder!!!
                        if (mountPath != null && mountPath.contains("{") && mountPath.contains("}")) {
                            // Takes the text between the first "{" and the first "}" and
                            // lowercases it before the reverse mapping lookup, e.g. "{ABC}" gives
                            // "abc".
                            String uuid = mountPath.substring(mountPath.indexOf("{") + 1, mountPath.indexOf("}"))
                                    .toLowerCase();
                            // The mounted uuid is translated back through the disks' mapping;
                            // getVolumeByUuid returns null for a null result, which leads to a
                            // generated title.
                            String originalUuid = RtsUtils.findOriginalUuidFromMapping(uuid, mapping);
                            Volume volume = getVolumeByUuid(volumes, originalUuid);
                            // A missing volume or one without a drive letter gets a generated
                            // title. In both cases the partition is renamed, so the listing shows
                            // the same name the resolver records.
                            if (volume == null || volume.getDriveLetter() == null || volume.getDriveLetter().isEmpty()) {
                                driveLetter = RtsUtils.generateNoLetterTitle(true, noLetterCounter++);
                                alerter.l7info("services.rts.init.session.result.fss.mapping", driveLetter, diskPartName);
                                partition.setDriveLetter(driveLetter);
                                RtsUtils.saveMappingResult(resolver, driveLetter, diskPartName);
                            } else {
                                driveLetter = volume.getDriveLetter();
                                RtsUtils.saveMappingResult(resolver, driveLetter, diskPartName);
                                partition.setDriveLetter(driveLetter);
                                alerter.l7info("services.rts.init.session.result.fss.mapping", driveLetter, diskPartName);
                            }
                        } else { // mountPath holds no {uuid}
                            // Partitions mounted under neither a letter nor a {uuid} folder draw
                            // from the same numbering sequence as the unmatched-uuid case.
                            driveLetter = RtsUtils.generateNoLetterTitle(true, noLetterCounter++);
                            partition.setDriveLetter(driveLetter);
                            RtsUtils.saveMappingResult(resolver, driveLetter, diskPartName);
                            alerter.l7info("services.rts.init.session.result.fss.mapping", driveLetter, diskPartName);
                        }
                    }
                }
            } else {
                // Whether a Linux partition was resolved to "/" and listed as a root folder.
                boolean linuxRootAnchored = false;
                // Non-root Linux partitions are held here until the loop ends, when it is known
                // whether a root folder was listed.
                List<RestorableItem> deferredNonRootItems = new ArrayList<>();

                for (FlrDisk disk : disks) {
                    // Disks without partitions contribute nothing, and below, partitions without a
                    // mount path are dropped too, unlike the parsing branch above, which lists
                    // every partition.
                    if (disk.getPartitions() == null) continue;
                    FlrPartition[] partitions = disk.getPartitions();
                    for (FlrPartition partition : partitions) {

                        if (partition.getMountPath() == null || partition.getMountPath().isEmpty()) {
                            continue;
                        }
                        String devicePath = partition.getDevicePath();
                        String originaluuid = null;

                        // Any disk type other than PHY takes this path and ends in continue, so
                        // the uuid map lookups further down apply only to physical disks.
                        if (disk.getType() != DISK_TYPE.PHY) { //LVM partition
                            // example: devicePath = /dev/disk/by-id/dm-uuid-LVM-6Zi9-dNxR-2VNy-VC0V-qXDS-tFit-2IUWtD-RVJU-9SuC-1qNO-t5uD-rIq4
                            // match the mapping against devicePath both with and without "-"
                            String devicePathReplaced = devicePath.replaceAll("-", "");
                            for (Map.Entry<String, String> entry : mapping.entrySet()) {
                                // The first mapping whose value appears in the device path, with
                                // or without hyphens, wins and its key becomes the original uuid;
                                // e.g. value "abcd" matches a path ending "ab-cd" only through the
                                // hyphen-free copy.
                                if (devicePath.contains(entry.getValue()) || devicePathReplaced.contains(entry.getValue())) {
                                    originaluuid = entry.getKey();
                                    break;
                                }
                            }
                            if (originaluuid == null) {
                                // Unmatched partitions on these disks get a generated name, and
                                // the loop moves to the next partition.
                                RtsUtils.generateNoLetter(partition, isWindows, noLetterCounter++, resolver, list);
                                continue;
                            }
                            // to match UUID part we should take unique volume name from devicePath
                            String lastPart = devicePath.substring(devicePath.lastIndexOf("-") + 1);
                            Volume volume = RtsUtils.findLvmVolume(volumes, originaluuid, lastPart);
                            if (volume == null) {
                                RtsUtils.generateNoLetter(partition, isWindows, noLetterCounter++, resolver, list);
                                continue;
                            }

                            String diskPartName = resolver.getDiskPartNameByMountPath(partition.getMountPath());
                            String driveLetter = volume.getMountPoint(); //for linux here we have mountPoint that is directly connected to mappingId
                            // On Linux a boot volume without a mount point is treated as root.
                            if ((driveLetter == null || driveLetter.isEmpty()) && !isWindows && volume.isBoot()) {
                                driveLetter = "/";
                            }
                            // Records that the partition was already added under a generated
                            // title, so it is not also deferred.
                            boolean usedNoLetter = false;
                            if (driveLetter == null || driveLetter.isEmpty()) {
                                driveLetter = RtsUtils.generateNoLetterTitle(isWindows, noLetterCounter++);
                                list.add(partition);
                                usedNoLetter = true;
                            }
                            // The name is written to the partition and recorded in the resolver
                            // whether it came from the volume, from the boot rule or from the
                            // generator.
                            partition.setDriveLetter(driveLetter);
                            RtsUtils.saveMappingResult(resolver, driveLetter, diskPartName);
                            alerter.l7info("services.rts.init.session.result.fss.mapping", driveLetter, diskPartName);
                            if ("/".equals(driveLetter)) {
                                // List the root partition as a "/" folder holding its files.
                                FlrFolder rootFolder = new FlrFolder("/", partition.getSize(), 0L, partition.getFiles());
                                list.add(rootFolder);
                                linuxRootAnchored = true;
                            } else if (!isWindows && !usedNoLetter) {
                                deferredNonRootItems.add(partition);
                            }
                            continue;
                        }

                        // Physical partitions are looked up in both context maps by device path;
                        // either map may be null or may lack the entry.
                        String partUuid = partUuidMap == null ? null : partUuidMap.get(devicePath);
                        String uuid = uuidMap == null ? null : uuidMap.get(devicePath);

                        // With neither uuid known no volume lookup is possible, so the partition
                        // gets a generated name.
                        if ((uuid == null || uuid.isEmpty()) && (partUuid == null || partUuid.isEmpty())) {
                            String driveLetter = RtsUtils.generateNoLetter(partition, isWindows, noLetterCounter++, resolver, list);
                            alerter.l7info("services.rts.init.session.result.fss.mapping", driveLetter,
                                    resolver.getDiskPartNameByMountPath(partition.getMountPath()));
                            continue;
                        }
                        // Each known uuid is translated back through the disks' mapping; null
                        // means the mapping has no entry for it.
                        originaluuid = RtsUtils.getOriginalUuidFromMapping(mapping, uuid);
                        String originalPartUuid = RtsUtils.getOriginalUuidFromMapping(mapping, partUuid);
                        Volume volume;
                        // If neither uuid translates, the filesystem uuid is matched exactly
                        // against volume uuids. Otherwise fuzzy matching is tried with the
                        // filesystem uuid first and the partition uuid only as a fallback.
                        if (originaluuid == null && originalPartUuid == null) {
                            volume = getVolumeByUuid(volumes, uuid);
                        } else {
                            volume = ObjectUtils.firstNonNull(getVolume(volumes, uuid, originaluuid), getVolume(volumes, partUuid, originalPartUuid));
                        }

                        if (volume != null) {
                            // Windows names the entry by drive letter and Linux by mount point.
                            String driveLetter = isWindows ? volume.getDriveLetter() : volume.getMountPoint(); //for linux here we have mountPoint that is directly connected to mappingId
                            // A mount point of exactly "/", or a Linux boot volume with no mount
                            // point, becomes the root folder and sets the anchor flag.
                            if (((driveLetter == null || driveLetter.isEmpty()) && !isWindows && volume.isBoot()) ||
                                    (driveLetter!= null && driveLetter.equals("/"))) {
                                driveLetter = "/";
                                // List the root partition as a "/" folder holding its files.
                                FlrFolder rootFolder = new FlrFolder("/", partition.getSize(), 0L, partition.getFiles());
                                list.add(rootFolder);
                                linuxRootAnchored = true;
                            }
                            // Windows partitions with a letter are listed at once. Linux
                            // partitions other than "/" are deferred, and a "/" partition is
                            // represented only by the folder added above.
                            if (driveLetter != null && !driveLetter.isEmpty()) {
                                if (isWindows) {
                                    list.add(partition);
                                } else if (!"/".equals(driveLetter)) {
                                    // Non-root Linux partitions are only listed when no root folder was found.
                                    deferredNonRootItems.add(partition);
                                }
                            } else {
                                // Empty or No Letter
                                driveLetter = RtsUtils.generateNoLetterTitle(isWindows, noLetterCounter++);
                                alerter.l7info("services.rts.init.session.result.fss.empty.found", devicePath,
                                        partUuid, uuid);
                                // A resolved volume without a name is still listed, under a
                                // generated title, in both OS modes.
                                list.add(partition);
                            }
                            // These steps run for every resolved volume, so the partition carries
                            // the final name, generated or not, that the resolver records.
                            String diskPartName = resolver.getDiskPartNameByMountPath(partition.getMountPath());
                            partition.setDriveLetter(driveLetter);
                            RtsUtils.saveMappingResult(resolver, driveLetter, diskPartName);
                            alerter.l7info("services.rts.init.session.result.fss.mapping", driveLetter, diskPartName);
                        } else {
                            // No volume matched either uuid, so the partition falls back to a
                            // generated name and the miss is logged with the device path and both
                            // uuids.
                            String driveLetter = RtsUtils.generateNoLetter(partition, isWindows, noLetterCounter++, resolver, list);
                            alerter.l7info("services.rts.init.session.result.fss.no.mapping", devicePath, partUuid, uuid);
                            alerter.l7info("services.rts.init.session.result.fss.mapping", driveLetter,
                                    resolver.getDiskPartNameByMountPath(partition.getMountPath()));
                        }

                    }
                }
                // If no Linux partition resolved to "/", list the deferred partitions directly.
                if (!isWindows && !linuxRootAnchored) {
                    // When a root folder exists, mounted non-root Linux partitions stay out of
                    // this top-level list; partitions with generated names were added earlier and
                    // remain either way.
                    list.addAll(deferredNonRootItems);
                }
            }
            // Completed under the key built at the start, while still holding the lock.
            RestorableItem[] array = list.toArray(new RestorableItem[0]);
            FlrSessionListResult listResult = new FlrSessionListResult(array, path, context.isOlrSupport(), false,
                    LIST_RESULT.OK, null, null,
                    array.length);
            completeListOperation(context, operation, cacheKey, listResult);
        }
    }

    /**
     * Exact, case-sensitive match on the volume uuid that returns the first match in list order. A
     * null or empty uuid, or no match, gives null.
     */
    private Volume getVolumeByUuid(List<Volume> volumes, String uuid) {
        if (uuid == null || uuid.isEmpty()) {
            return null;
        }
        for (Volume volume : volumes) {
            if (volume.getUuid() != null && volume.getUuid().equals(uuid)) {
                return volume;
            }
        }
        return null;
    }

    /**
     * Fuzzy lookup for an original uuid of more than two characters. One candidate is returned
     * outright. Among several, a numeric second hyphen-separated segment of the mapped uuid picks
     * one by 1-based position; failing that, the first candidate whose uuid contains the mapped
     * uuid is used.
     */
    private Volume getVolume(List<Volume> volumes, String uuid, String originalUuid) {
        if (originalUuid == null || originalUuid.length() <= 2) {
            return null;
        }
        List<Volume> candidates = getCandidates(volumes, originalUuid);
        if (candidates.size() == 1) {
            return candidates.getFirst();
        } else if (candidates.size() > 1) {
            // Example: mapped uuid "x-2-y" gives segment "2" and index 1, the second candidate. A
            // non-numeric segment leaves index -1, and index 4 with three candidates is out of
            // range; both fall through to the containment scan.
            if (uuid.contains("-")) {
                String secondPart = uuid.split("-").length > 1 ? uuid.split("-")[1] : null;
                if (secondPart != null) {
                    int index = -1;
                    try {
                        index = Integer.parseInt(secondPart) - 1;
                    } catch (NumberFormatException ignored) {
                    }
                    if (index >= 0 && index < candidates.size()) {
                        return candidates.get(index);
                    }
                }
            }
            // Candidates keep the volume list order, so the earliest containing match wins.
            for (Volume volume : candidates) {
                if (volume.getUuid() != null && volume.getUuid().contains(uuid)) {
                    return volume;
                }
            }
        }
        return null;
    }

    /**
     * Collects volumes in list order; a volume whose partition uuid and uuid both match is still
     * added once.
     */
    private List<Volume> getCandidates(List<Volume> volumes, String originalUuid) {
        List<Volume> result = new ArrayList<>();
        for (Volume volume : volumes) {
            if (containsEqualsOrDiffersByOneChar(volume.getPartitionUuid(), originalUuid) || containsEqualsOrDiffersByOneChar(volume.getUuid(), originalUuid)) {
                result.add(volume);
            }
        }
        return result;
    }

    /**
     * Fuzzy uuid comparison, true when s1 contains s2 or when both have equal length and differ in
     * at most one position. Examples: "abcd" vs "abce" is true, "abcd" vs "abxy" is false, "xabcd"
     * vs "abcd" is true by containment, and "abc" vs "abcd" is false because only s1 is searched.
     * Null on either side gives false.
     */
    public static boolean containsEqualsOrDiffersByOneChar(String s1, String s2) {
        if (s1 == null || s2 == null) {
            return false;
        }
        if (s1.contains(s2)) {
            return true;
        }
        if (s1.length() != s2.length()) {
            return false;
        }
        int diff = 0;
        for (int i = 0; i < s1.length(); i++) {
            if (s1.charAt(i) != s2.charAt(i)) {
                diff++;
                // Stops at the second mismatch without scanning the rest.
                if (diff > 1) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds a synthetic partUuidMap (device path -> mapped partition uuid) from the disks' mappings
     * and the FSS volumes. Partitions are paired with FSS volumes of the same disk by their trailing
     * partition number.
     *
     * Returns an empty map when nothing can be inferred.
     */
    private static Map<String, String> buildPartUuidMapFromFssMapping(FlrDisk[] disks, List<Volume> volumes) {
        // Example: partition "/dev/sdb2" on a disk whose mappings hold some volume's partition
        // uuid is paired with that FSS disk's volume whose path ends in "2". It is mapped to the
        // disk mapping's value for that volume's partition uuid.
        Map<String, String> result = new HashMap<>();
        if (disks == null || volumes == null || volumes.isEmpty()) {
            return result;
        }
        // Volumes without a disk id are left out of the groups and so never supply a pairing.
        Map<String, List<Volume>> volumesByDiskId = volumes.stream()
                .filter(v -> v.getDiskId() != null && !v.getDiskId().isEmpty())
                .collect(Collectors.groupingBy(Volume::getDiskId));
        for (FlrDisk disk : disks) {
            Map<String, String> diskMappings = disk.getMappings();
            if (diskMappings == null || diskMappings.isEmpty() || disk.getPartitions() == null) {
                continue;
            }
            String fssDiskId = null;
            // The FSS disk is identified by the first volume whose partition uuid is a key of this
            // disk's mappings. A disk with no such volume, or whose volume has a null disk id, is
            // skipped.
            for (Volume v : volumes) {
                if (v.getPartitionUuid() != null && diskMappings.containsKey(v.getPartitionUuid())) {
                    fssDiskId = v.getDiskId();
                    break;
                }
            }
            if (fssDiskId == null) {
                continue;
            }
            List<Volume> diskVolumes = volumesByDiskId.getOrDefault(fssDiskId, Collections.emptyList());
            for (FlrPartition partition : disk.getPartitions()) {
                String devicePath = partition.getDevicePath();
                if (devicePath == null) {
                    continue;
                }
                // Partition numbers are compared as strings, so "2" and "02" do not pair.
                String partNum = trailingDigits(devicePath);
                if (partNum == null) {
                    continue;
                }
                for (Volume vol : diskVolumes) {
                    if (vol.getPartitionUuid() == null || vol.getPartitionUuid().isEmpty()) {
                        continue;
                    }
                    // Only the first volume with the same trailing number is considered; if its
                    // partition uuid has no non-empty mapped value, the partition stays unmapped
                    // instead of trying later volumes.
                    if (partNum.equals(trailingDigits(vol.getPath()))) {
                        String mounted = diskMappings.get(vol.getPartitionUuid());
                        if (mounted != null && !mounted.isEmpty()) {
                            result.put(devicePath, mounted);
                        }
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the run of digits at the end of the path, or null for a null or empty path or one
     * ending in a non-digit; e.g. "/dev/sda12" gives "12" and "/dev/sda" gives null.
     */
    private static String trailingDigits(String path) {
        if (path == null) {
            return null;
        }
        int end = path.length();
        int idx = end - 1;
        while (idx >= 0 && Character.isDigit(path.charAt(idx))) {
            idx--;
        }
        return idx < end - 1 ? path.substring(idx + 1) : null;
    }

    /**
     * Lists the databases held by the open result, under the lock and keyed by the bare path with
     * no view type; a missing result or database array yields an empty OK listing.
     */
    @Override
    protected void listRootApplicationDatabase(String path, FlrSessionContext sessionContext,
                                               ItemRecoveryOperation operation) {
        synchronized (sessionContext.getLOCK()) {
            FlrOpenResult result = (FlrOpenResult) findOpenOperationResult(sessionContext, FlrOpenRequest.class);
            Object[] databases = result != null && result.getDatabases() != null ? result.getDatabases()
                    : EMPTY_LIST;
            // The cast needs the stored array's runtime type to be a RestorableItem array.
            FlrSessionListResult listResult = new FlrSessionListResult((RestorableItem[]) databases, path,
                    sessionContext.isOlrSupport(), false, LIST_RESULT.OK, null,
                    null, databases.length);
            completeListOperation(sessionContext, operation, path, listResult);
        }
    }

    /**
     * Registration check, closing of other sessions and creation all happen under the lock. The
     * open call runs outside it, so other lock holders on the context are not blocked meanwhile.
     * Failures release the session only if it is still the one registered for the path.
     */
    @Override
    protected void openApplicationDatabase(String path, FlrSessionContext sessionContext,
                                           ItemRecoveryOperation operation) throws GenericException {
        OlrSession olrSession;
        synchronized (sessionContext.getLOCK()) {
            // A registered session for this path short-circuits whatever its state: nothing is
            // created or closed, and the operation is completed from the earlier open result.
            if (sessionContext.getOlrSessionInfo(path) != null) {
                alerter.l7info("services.olr.creating.session.exist", sessionContext.getUuid(), path);
                FlrSessionListResult listResult = findOlrOpenOperationResult(sessionContext, path);
                completeListOperation(sessionContext, operation, path, listResult);
                return;
            }

            // Opening a different database first closes every registered session and drops its
            // result by path, so the new session is the only one registered when this block ends.
            Collection<OlrSessionInfo> oldOlrSessions = sessionContext.getOlrSessions().values();
            for (OlrSessionInfo olrSessionInfo : oldOlrSessions) {
                alerter.l7info("services.olr.closing.session", sessionContext.getUuid(), olrSessionInfo.getPath());
                olrSessionInfo.getSession().close();
                removeResultFromCache(sessionContext, olrSessionInfo.getPath());
            }
            sessionContext.getOlrSessions().clear();

            alerter.l7info("services.olr.opening.session", sessionContext.getUuid(), path);
            // Registering before the lock is released lets concurrent requests for the same path
            // take the reuse branch above instead of creating a second session. The session
            // becomes ACTIVE only after a successful open further down.
            olrSession = sessionContext.getSession().createOlrSession(new FlrOpenApplicationSessionRequest(path));
            OlrSessionInfo sessionInfo = new OlrSessionInfo(sessionContext.getApplicationType(), path, olrSession);
            sessionContext.getOlrSessions().put(path, sessionInfo);
        }
        OlrOpenRequest request = new OlrOpenRequest();
        operation.setRequest(request).setStarted();

        OlrOpenResult result;
        try {
            result = olrSession.open(request);
        } catch (Exception e) {
            // Any exception from open releases the just-registered session before propagating, so
            // a later request for this path can create a fresh one.
            releaseOlrSession(sessionContext, path, olrSession);
            throw e;
        }
        FlrConstants.LIST_RESULT listCallResult = FlrConstants.LIST_RESULT.OK;
        if (result.getError() != null) {
            // Version and format errors, STOPPED and OTHER map to list results and may still
            // produce a listing; any other error value releases the session and is reported as an
            // unsupported feature.
            switch (result.getError()) {
                case INCORRECT_VERSION:
                    listCallResult = FlrConstants.LIST_RESULT.INCORRECT_VERSION;
                    break;
                case INCORRECT_FORMAT:
                    listCallResult = FlrConstants.LIST_RESULT.INCORRECT_FORMAT;
                    break;
                case STOPPED:
                case OTHER:
                    listCallResult = FlrConstants.LIST_RESULT.GENERIC_ERROR;
                    break;
                default:
                    releaseOlrSession(sessionContext, path, olrSession);
                    throw new FeatureNotSupportedException();
            }
        }
        itemRecoveryResolverService.sortListResult(sessionContext.getApplicationType(), result.getItems());
        // A null item array becomes an empty listing with count 0.
        FlrSessionListResult listResult = new FlrSessionListResult(result.getItems() == null
                ? (RestorableItem[]) EMPTY_LIST : result.getItems(),
                path,
                sessionContext.isOlrSupport(),
                true,
                listCallResult,
                null,
                null,
                result.getItems() == null ? 0 : result.getItems().length);
        // Only an error with no items fails the operation and drops the session. An error that
        // still returned items, or OK with no items, completes normally and keeps the session.
        if (listCallResult != LIST_RESULT.OK && result.getItems() == null) {
            releaseOlrSession(sessionContext, path, olrSession);
            operation.setFailed();
        } else {
            completeListOperation(sessionContext, operation, path, listResult);
            // ACTIVE is set under the lock and only if a session is still registered for the path,
            // since another call may have cleared the map while open ran unlocked.
            synchronized (sessionContext.getLOCK()) {
                OlrSessionInfo openedInfo = sessionContext.getOlrSessionInfo(path);
                if (openedInfo != null) {
                    openedInfo.setState(OlrSessionInfo.STATE.ACTIVE);
                }
            }
            alerter.l7info("services.olr.opened.session", sessionContext.getUuid(), path);
        }
    }

    /**
     * Removes and closes the session only while it is still the instance registered for the path.
     * If another call already cleared or replaced it, nothing happens here, so a newer session is
     * not removed and a session closed by the clearing loop is not closed again.
     */
    private void releaseOlrSession(FlrSessionContext sessionContext, String path, OlrSession olrSession) throws GenericException {
        synchronized (sessionContext.getLOCK()) {
            OlrSessionInfo info = sessionContext.getOlrSessions().get(path);
            if (info == null || info.getSession() != olrSession) {
                return;
            }
            sessionContext.getOlrSessions().remove(path);
        }
        // Closing happens after the lock is released.
        olrSession.close();
    }

    /**
     * Exposes the list result's files by cast, which needs their runtime type to be a
     * RestorableItem array.
     */
    @Override
    protected RestorableItem[] getRestorableItems(FlrListResult result) {
        return (RestorableItem[]) result.getFiles();
    }

}
