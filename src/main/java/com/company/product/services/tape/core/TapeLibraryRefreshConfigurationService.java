/*
 * Reconciles a tape library's stored changer and drive identities with a fresh physical device
 * listing. A caller first takes a Snapshot in its own read-only transaction, then passes it with
 * the listing to apply. apply builds a Plan by matching the changer and drives on serial number,
 * UUID and path, and writes new paths, UUIDs and addresses only when the plan says UPDATED. Before
 * writing, apply reloads and recaptures the library and compares it with the snapshot, so an edit,
 * pending change or job lock between the two calls stops the write. inspect runs the same matching
 * without touching storage.
 */
package com.company.product.services.tape.core;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.tape.core.call.ListPhysicalTapeDevicesInfoResponse;
import com.company.product.services.tape.core.dto.PhysicalTapeLibraryChangerInfoDto;
import com.company.product.services.tape.core.dto.PhysicalTapeLibraryDriveInfoDto;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryChanger;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TapeLibraryRefreshConfigurationService {
    @Autowired private GenericResolver gr;
    @Autowired private LockService lockService;

    /**
     * UNCHANGED means no path moved or a job run holds the lock; CONFIG_CHANGED covers ambiguous
     * matches, stored state that moved, taken paths and missing identities; DRIVES_UNAVAILABLE
     * means a configured drive cannot be found and its old path is not reported either.
     */
    enum Result { UNCHANGED, UPDATED, CONFIG_CHANGED, DRIVES_UNAVAILABLE }
    record Device(String path, String uuid, String address, String serial) {}
    record Drive(Long id, Integer index, Device device) {}
    record Changer(Long id, Device device) {}
    /**
     * Plain values only, so record equality can compare a snapshot with a later capture field by
     * field, including the changer and drive lists element by element.
     */
    record Snapshot(Long id, Long transporterId, String path, String uuid, String pathDesired, String uuidDesired,
                    StateInfo.CHANGE_STATUS changeStatus, List<Changer> changers, List<Drive> drives) {}
    /**
     * drives is parallel to Snapshot.drives: element i is the new device for drive i. changer is
     * null only in failed plans.
     */
    private record Plan(Result result, Device changer, List<Device> drives) {}

    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public Snapshot snapshot(long id) throws TapeException {
        // capture returns null for a missing library, one without an assigned transporter, or one
        // without state info, and all three are reported as a configuration change.
        Snapshot result = capture(gr.get(TapeLibrary.class, id));
        if (result == null) throw new TapeException().setReason(TapeConstants.REASON.TAPE_DEVICE_CONFIG_CHANGED);
        return result;
    }

    private Snapshot capture(TapeLibrary library) {
        if (library == null || library.getAssignedTransporter() == null || library.getStateInfo() == null) return null;
        List<Changer> changers = new ArrayList<>();
        // Only non-desired rows are captured. Changers are sorted by id so that two captures of
        // the same rows compare equal in apply whatever order the query returns.
        for (TapeLibraryChanger changer : gr.getMultipleByAttribute(TapeLibraryChanger.class, null,
                TapeLibraryChanger.LIBRARY_FIELD, library, TapeLibraryChanger.DESIRED_FIELD, false)) {
            changers.add(new Changer(changer.getId(), new Device(changer.getPath(), changer.getUuid(),
                    changer.getAddress(), changer.getSerialNumber())));
        }
        changers.sort(Comparator.comparing(Changer::id));
        List<Drive> drives = new ArrayList<>();
        // The index order fixes the positions that plan pairs with its target list and that apply
        // walks when writing.
        for (TapeLibraryDrive drive : gr.getMultipleByAttribute(TapeLibraryDrive.class, Restriction.asc("index"),
                "library", library, "desired", false)) {
            drives.add(new Drive(drive.getId(), drive.getIndex(), new Device(drive.getPath(), drive.getUuid(),
                    drive.getAddress(), drive.getSerialNumber())));
        }
        return new Snapshot(library.getId(), library.getAssignedTransporter().getId(), library.getPath(),
                library.getUuid(), library.getPathDesired(), library.getUuidDesired(),
                library.getStateInfo().getChangeStatus(), List.copyOf(changers), List.copyOf(drives));
    }

    @Transactional(rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public Result apply(Snapshot before, ListPhysicalTapeDevicesInfoResponse physical) {
        Plan plan = plan(before, physical);
        // Every result other than UPDATED returns here, before anything is loaded or saved.
        if (plan.result != Result.UPDATED) return plan.result;
        TapeLibrary library = gr.get(TapeLibrary.class, before.id);
        if (library == null) return Result.CONFIG_CHANGED;
        // A library locked by a job run is reported as UNCHANGED and nothing is written.
        if (LockUtils.isLockedByJobRun(lockService.getLockedStatus(library))) return Result.UNCHANGED;
        // The snapshot was taken in another transaction, so a pending change status or any
        // difference from a fresh capture in this transaction means the stored configuration moved
        // since then.
        if (before.changeStatus != StateInfo.CHANGE_STATUS.NONE || !before.equals(capture(library))) {
            return Result.CONFIG_CHANGED;
        }
        if (hasPathConflict(before, plan)) return Result.CONFIG_CHANGED;

        // Only the changer whose path equals the library's own path is rewritten; when none
        // matches, the changer rows stay as they are but the library itself is still updated.
        Changer primary = before.changers.stream().filter(c -> Objects.equals(c.device.path, before.path)).findFirst().orElse(null);
        if (primary != null) {
            TapeLibraryChanger changer = gr.get(TapeLibraryChanger.class, primary.id);
            changer.setPath(plan.changer.path).setUuid(plan.changer.uuid).setAddress(plan.changer.address);
            gr.save(changer);
        }
        // The index pairing holds because plan adds exactly one target for each snapshot drive, in
        // the same order, or fails.
        for (int i = 0; i < before.drives.size(); i++) {
            TapeLibraryDrive drive = gr.get(TapeLibraryDrive.class, before.drives.get(i).id);
            Device target = plan.drives.get(i);
            drive.setPath(target.path).setUuid(target.uuid).setAddress(target.address);
            gr.save(drive);
        }
        library.setPath(plan.changer.path).setUuid(plan.changer.uuid);
        // Desired values follow the new ones only when they equalled the current ones; a differing
        // desired value is left untouched.
        if (Objects.equals(before.pathDesired, before.path)) library.setPathDesired(plan.changer.path);
        if (Objects.equals(before.uuidDesired, before.uuid)) library.setUuidDesired(plan.changer.uuid);
        gr.save(library);
        return Result.UPDATED;
    }

    /**
     * Reports a conflict when the transporter host is gone, when a new drive path is used on that
     * host by another library's drive or by any TapeDrive, or when the new changer path belongs to
     * another library's changer there. Rows of this library are allowed, since paths may swap
     * within it.
     */
    private boolean hasPathConflict(Snapshot before, Plan plan) {
        TransporterHost host = gr.get(TransporterHost.class, before.transporterId);
        if (host == null) return true;
        List<String> paths = plan.drives.stream().map(Device::path).distinct().toList();
        for (TapeLibraryDrive owner : gr.getMultipleByAttribute(TapeLibraryDrive.class, Restriction.withAlias("library"),
                "path", paths, "library.assignedTransporter", host)) {
            if (!Objects.equals(owner.getLibrary().getId(), before.id)) return true;
        }
        for (TapeLibraryChanger owner : gr.getMultipleByAttribute(TapeLibraryChanger.class,
                Restriction.withAlias(TapeLibraryChanger.LIBRARY_FIELD), TapeLibraryChanger.PATH_FIELD, plan.changer.path,
                TapeLibraryChanger.LIBRARY_FIELD + ".assignedTransporter", host)) {
            if (!Objects.equals(owner.getLibrary().getId(), before.id)) return true;
        }
        return !gr.getMultipleByAttribute(TapeDrive.class, null, "path", paths, "assignedTransporter", host).isEmpty();
    }

    /**
     * A failed plan carries no devices; callers read only its result.
     */
    private static Plan failed(Result result) { return new Plan(result, null, java.util.List.of()); }
    private static boolean present(String value) { return value != null && !value.isBlank(); }
    Result inspect(Snapshot before, ListPhysicalTapeDevicesInfoResponse physical) { return plan(before, physical).result; }

    private static Plan plan(Snapshot before, ListPhysicalTapeDevicesInfoResponse physical) {
        // A library with no configured drives, a missing changer list, or null entries in either
        // physical list is never refreshed.
        if (before == null || physical == null || physical.getChangers() == null || before.drives.isEmpty()
                || physical.getChangers().stream().anyMatch(Objects::isNull)
                || physical.getDrives() != null && physical.getDrives().stream().anyMatch(Objects::isNull)) {
            return failed(Result.CONFIG_CHANGED);
        }
        Changer configured = before.changers.stream()
                .filter(c -> Objects.equals(c.device.path, before.path)).findFirst().orElse(null);
        String serial = configured == null ? null : configured.device.serial;
        // First pass is an exact match: same path, same present UUID and, when the configured
        // changer has a serial, the same serial.
        List<PhysicalTapeLibraryChangerInfoDto> matches = physical.getChangers().stream()
                .filter(c -> Objects.equals(before.path, c.getPath()) && present(before.uuid)
                        && before.uuid.equals(c.getUuid()) && (!present(serial) || serial.equals(c.getSerialNumber())))
                .toList();
        // Fallback matches on serial alone when one is known, which lets the changer change path,
        // and otherwise on path alone.
        if (matches.isEmpty()) matches = physical.getChangers().stream()
                .filter(c -> present(serial) ? serial.equals(c.getSerialNumber()) : Objects.equals(before.path, c.getPath())).toList();
        if (matches.size() != 1) return failed(Result.CONFIG_CHANGED);
        PhysicalTapeLibraryChangerInfoDto changer = matches.get(0);
        Device targetChanger = new Device(changer.getPath(), changer.getUuid(), changer.getScsiAddress(), changer.getSerialNumber());
        if (!present(targetChanger.path)) return failed(Result.CONFIG_CHANGED);
        // Another reported changer at the same path with different details makes the target
        // ambiguous.
        if (physical.getChangers().stream().anyMatch(c -> Objects.equals(c.getPath(), targetChanger.path)
                && !new Device(c.getPath(), c.getUuid(), c.getScsiAddress(), c.getSerialNumber()).equals(targetChanger))) {
            return failed(Result.CONFIG_CHANGED);
        }
        // Without a serial the UUID is the only identity, so a path-only fallback hit with another
        // UUID is rejected.
        if (!present(serial) && !Objects.equals(before.uuid, targetChanger.uuid)) return failed(Result.CONFIG_CHANGED);

        // Candidates are the drives reported under the matched changer plus the standalone drives.
        // distinct drops entries reported identically in both lists, using record equality.
        List<Device> inventory = new ArrayList<>();
        if (changer.getDrives() != null) {
            if (changer.getDrives().stream().anyMatch(Objects::isNull)) return failed(Result.CONFIG_CHANGED);
            for (PhysicalTapeLibraryDriveInfoDto drive : changer.getDrives())
                inventory.add(new Device(drive.getPath(), drive.getUuid(), drive.getScsiAddress(), drive.getSerialNumber()));
        }
        if (physical.getDrives() != null)
            physical.getDrives().forEach(d -> inventory.add(new Device(d.getPath(), d.getUuid(), d.getAddress(), d.getSerialNumber())));
        List<Device> candidates = inventory.stream().distinct().toList();
        List<Device> targets = new ArrayList<>();
        Set<String> paths = new HashSet<>();
        // A moved changer path alone is enough to make the plan an update.
        boolean changed = !Objects.equals(before.path, targetChanger.path);
        for (Drive drive : before.drives) {
            Device old = drive.device;
            // A drive known only by its path is kept as it is while that path is still reported.
            // The paths set rejects two configured drives on one path.
            if (!present(old.serial) && !present(old.uuid)) {
                if (!present(old.path) || !paths.add(old.path)) return failed(Result.CONFIG_CHANGED);
                if (candidates.stream().noneMatch(d -> Objects.equals(old.path, d.path))) return failed(Result.DRIVES_UNAVAILABLE);
                targets.add(old);
                continue;
            }
            // Serial wins when present; otherwise UUID and path must both match, so a drive known
            // only by UUID cannot change path. Example: configured serial S1 at /dev/nst0,
            // reported S1 at /dev/nst1, gives target /dev/nst1 and changed becomes true.
            List<Device> found = candidates.stream().filter(d -> present(old.serial)
                    ? old.serial.equals(d.serial)
                    : present(old.uuid) && old.uuid.equals(d.uuid) && Objects.equals(old.path, d.path)).toList();
            List<Device> unchanged = found.stream()
                    .filter(d -> Objects.equals(old.path, d.path) && present(old.uuid) && old.uuid.equals(d.uuid)).toList();
            // When the serial matches several devices, the one still at the same path with the
            // same UUID is preferred if it is the only such device.
            if (unchanged.size() == 1) found = unchanged;
            if (found.isEmpty()) {
                boolean pathVisible = candidates.stream().anyMatch(d -> Objects.equals(old.path, d.path));
                // A vanished identity whose old path is still reported means something else now
                // sits there, which is a configuration change rather than an absent drive.
                return failed(pathVisible ? Result.CONFIG_CHANGED : Result.DRIVES_UNAVAILABLE);
            }
            // paths.add returns false when an earlier drive already resolved to this path.
            if (found.size() != 1 || !present(found.get(0).path) || !paths.add(found.get(0).path)) {
                return failed(Result.CONFIG_CHANGED);
            }
            Device target = found.get(0);
            // Another device reporting the same path makes the mapping ambiguous.
            if (candidates.stream().anyMatch(d -> Objects.equals(d.path, target.path) && !d.equals(target))) {
                return failed(Result.CONFIG_CHANGED);
            }
            targets.add(target);
            changed |= !Objects.equals(old.path, target.path);
        }
        // Only path moves count; a plan whose devices differ only in UUID or address is reported
        // as UNCHANGED and not written.
        if (!changed) return failed(Result.UNCHANGED);
        // Checked only once an update is due: the changer must report a UUID and an address, and
        // so must every drive identified by serial or UUID. Drives known only by path are exempt.
        if (!present(targetChanger.uuid) || targetChanger.address == null) return failed(Result.CONFIG_CHANGED);
        for (int i = 0; i < targets.size(); i++) {
            Device old = before.drives.get(i).device;
            if ((present(old.serial) || present(old.uuid))
                    && (!present(targets.get(i).uuid) || targets.get(i).address == null)) return failed(Result.CONFIG_CHANGED);
        }
        return new Plan(Result.UPDATED, targetChanger, List.copyOf(targets));
    }
}
