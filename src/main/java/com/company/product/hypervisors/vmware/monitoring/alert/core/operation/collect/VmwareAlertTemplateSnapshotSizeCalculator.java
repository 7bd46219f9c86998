/*
 * Works out how much datastore space a VM's snapshots use, from the extended file layout that
 * vSphere reports. It finds the latest snapshot by creation time across the whole snapshot tree
 * and matches it to its layout entry by managed object reference value. It then adds up the sizes
 * of that snapshot's data file, its memory file if there is one, and, for each of its disks, the
 * files of the last chain link of the matching live disk. All sizes come from one key-to-size map
 * built once per call. The result is 0 when there are no snapshots, and empty when the feature is
 * off, layout data is missing or unmatched, or anything throws.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core.operation.collect;

import com.vmware.vim25.VirtualMachineFileLayoutEx;
import com.vmware.vim25.VirtualMachineFileLayoutExDiskLayout;
import com.vmware.vim25.VirtualMachineFileLayoutExDiskUnit;
import com.vmware.vim25.VirtualMachineFileLayoutExFileInfo;
import com.vmware.vim25.VirtualMachineFileLayoutExSnapshotLayout;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * Computes the space consumed by snapshots from VMware LayoutEx data.
 */
@Component
class VmwareAlertTemplateSnapshotSizeCalculator {
    // System-property toggle. Default: enabled.
    private static final String TOGGLE_PROPERTY =
            "com.company.product.monitoring.alert.snapshotSize.useLayoutEx";

    /** @return Optional.empty() when LayoutEx data is unavailable or disabled. */
    Optional<Long> compute(VirtualMachine vm) {
        // The property is read on every call, so changing it at runtime takes effect on the next
        // computation.
        if (!isEnabled()) return Optional.empty();
        if (vm == null) return Optional.empty();
        try {
            VirtualMachineSnapshotInfo snapshot = vm.getSnapshot();
            if (snapshot == null
                    || snapshot.getRootSnapshotList() == null
                    || snapshot.getRootSnapshotList().length == 0) {
                // Having no snapshots is a known answer of zero bytes, unlike missing layout data,
                // which gives an unknown (empty) result.
                return Optional.of(0L);
            }

            VirtualMachineFileLayoutEx layoutEx = vm.getLayoutEx();
            if (layoutEx == null) return Optional.empty();
            VirtualMachineFileLayoutExSnapshotLayout[] snapshotLayouts =
                    layoutEx.getSnapshot();
            VirtualMachineFileLayoutExFileInfo[] files = layoutEx.getFile();
            // Empty snapshot or file arrays mean sizes cannot be resolved, so the result is
            // unknown rather than zero.
            if (snapshotLayouts.length == 0 || files.length == 0) {
                return Optional.empty();
            }

            // Find the snapshot tree node with the latest createTime.
            VirtualMachineSnapshotTree latestSnapshotNode =
                    findLatestSnapshotNode(snapshot.getRootSnapshotList());
            if (latestSnapshotNode == null
                    || latestSnapshotNode.getSnapshot() == null) {
                return Optional.empty();
            }
            // The reference's string value is the only link between the snapshot tree and the
            // layout's snapshot entries.
            String latestSnapshotMor = latestSnapshotNode.getSnapshot().getValue();

            VirtualMachineFileLayoutExSnapshotLayout latestLayout =
                    findSnapshotLayout(snapshotLayouts, latestSnapshotMor);
            if (latestLayout == null) return Optional.empty();

            // Build a quick key->size index over fileLayoutEx.file[].
            Map<Integer, Long> fileSizes = indexFileSizes(files);

            // Running byte total. File keys not found in the index add nothing, so a partly
            // described layout gives a smaller but still present result.
            long total = 0L;

            // dataKey is the snapshot's own data file.
            int dataKey = latestLayout.getDataKey();
            Long dataSize = fileSizes.get(dataKey);
            if (dataSize != null) total += dataSize;

            // memoryKey only when a memory snapshot exists.
            Integer memoryKey = latestLayout.getMemoryKey();
            // A null or negative memory key is taken as "no memory file", so only a key of 0 or
            // more is looked up.
            if (memoryKey != null && memoryKey >= 0) {
                Long memorySize = fileSizes.get(memoryKey);
                if (memorySize != null) total += memorySize;
            }

            // For each disk of the latest snapshot, find the matching live disk
            // and add the sizes of the files of the last link in its chain.
            VirtualMachineFileLayoutExDiskLayout[] snapshotDisks =
                    latestLayout.getDisk();
            VirtualMachineFileLayoutExDiskLayout[] liveDisks = layoutEx.getDisk();
            if (snapshotDisks != null
                    && snapshotDisks.length > 0
                    && liveDisks != null
                    && liveDisks.length > 0) {

                Map<Integer, VirtualMachineFileLayoutExDiskLayout> liveByKey =
                        indexDisksByKey(liveDisks);

                for (VirtualMachineFileLayoutExDiskLayout snapDisk : snapshotDisks) {
                    VirtualMachineFileLayoutExDiskLayout liveDisk =
                            liveByKey.get(snapDisk.getKey());
                    if (liveDisk == null) continue;
                    VirtualMachineFileLayoutExDiskUnit[] liveChain = liveDisk.getChain();
                    if (liveChain == null || liveChain.length == 0) continue;
                    // Look up each file key of the last chain entry in the
                    // global file index.
                    VirtualMachineFileLayoutExDiskUnit lastLink =
                            liveChain[liveChain.length - 1];
                    int[] fileKeys = lastLink.getFileKey();
                    if (fileKeys == null) continue;
                    for (int fk : fileKeys) {
                        Long size = fileSizes.get(fk);
                        if (size != null) total += size;
                    }
                }
            }

            // Returns present even if every lookup missed, in which case the total stays 0.
            return Optional.of(total);
        } catch (Exception e) {
            // Any failure yields an empty result.
            return Optional.empty();
        }
    }

    /**
     * An unset or empty property means enabled. Otherwise Boolean.parseBoolean decides, so only
     * "true" in any letter case enables it, and a value such as "yes" or "1" disables it.
     */
    private static boolean isEnabled() {
        String value = System.getProperty(TOGGLE_PROPERTY);
        if (value == null || value.isEmpty()) {
            return true;                  // default-on
        }
        return Boolean.parseBoolean(value);
    }

    /**
     * Builds a disk-key lookup map; if two disks share a key, the later one overwrites the
     * earlier.
     */
    private static Map<Integer, VirtualMachineFileLayoutExDiskLayout> indexDisksByKey(
            VirtualMachineFileLayoutExDiskLayout[] disks) {
        Map<Integer, VirtualMachineFileLayoutExDiskLayout> out = new HashMap<>();
        for (VirtualMachineFileLayoutExDiskLayout disk : disks) {
            out.put(disk.getKey(), disk);
        }
        return out;
    }

    /**
     * Presized to twice the file count to avoid rehashing; duplicate file keys keep the last size
     * seen.
     */
    private static Map<Integer, Long> indexFileSizes(
            VirtualMachineFileLayoutExFileInfo[] files) {
        Map<Integer, Long> out = new HashMap<>(files.length * 2);
        for (VirtualMachineFileLayoutExFileInfo file : files) {
            out.put(file.getKey(), file.getSize());
        }
        return out;
    }

    /**
     * Linear scan that skips entries without a key and returns the first whose key value equals
     * the snapshot reference, or null if none does.
     */
    private static VirtualMachineFileLayoutExSnapshotLayout findSnapshotLayout(
            VirtualMachineFileLayoutExSnapshotLayout[] layouts, String snapshotMor) {
        for (VirtualMachineFileLayoutExSnapshotLayout layout : layouts) {
            if (layout.getKey() == null) continue;
            if (snapshotMor.equals(layout.getKey().getValue())) return layout;
        }
        return null;
    }

    /**
     * Compares the latest node of each root tree. The strict comparison keeps the earlier root on
     * equal times; roots is non-empty here because the caller has already returned on an empty
     * list.
     */
    private static VirtualMachineSnapshotTree findLatestSnapshotNode(
            VirtualMachineSnapshotTree[] roots) {
        VirtualMachineSnapshotTree best = null;
        long bestMillis = Long.MIN_VALUE;
        for (VirtualMachineSnapshotTree root : roots) {
            VirtualMachineSnapshotTree candidate = walkForLatest(root);
            long millis = candidate.getCreateTime().toGregorianCalendar().getTimeInMillis();
            if (millis > bestMillis) {
                bestMillis = millis;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Depth-first search that returns the node itself when it has no children. Because the
     * comparison is strict, a tie keeps the parent or the earlier child.
     */
    private static VirtualMachineSnapshotTree walkForLatest(VirtualMachineSnapshotTree node) {
        VirtualMachineSnapshotTree best = node;
        long bestMillis = node.getCreateTime().toGregorianCalendar().getTimeInMillis();
        VirtualMachineSnapshotTree[] children = node.getChildSnapshotList();
        if (children != null) {
            for (VirtualMachineSnapshotTree child : children) {
                VirtualMachineSnapshotTree childBest = walkForLatest(child);
                long childMillis = childBest.getCreateTime().toGregorianCalendar().getTimeInMillis();
                if (childMillis > bestMillis) {
                    bestMillis = childMillis;
                    best = childBest;
                }
            }
        }
        return best;
    }
}
