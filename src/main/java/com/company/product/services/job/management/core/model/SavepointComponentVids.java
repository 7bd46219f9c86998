/*
 * Builds lookup tables from one Savepoint that map each virtual disk and NIC identifier to that
 * component's vid, then answers lookups and iterates over the entries. For a null savepoint, of()
 * returns a shared empty instance. find chooses the disk or NIC table by asking
 * InventoryTypeService about the given component vid, and it turns blank identifiers into the
 * empty key, the same way the tables were built.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.savepoint.core.model.Nic;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

public final class SavepointComponentVids {

    /**
     * Shared result for a null savepoint; Map.of() gives immutable empty maps, so find always
     * returns null and forEach does nothing.
     */
    private static final SavepointComponentVids NONE = new SavepointComponentVids(Map.of(), Map.of());

    private final Map<String, String> diskVids;
    private final Map<String, String> nicVids;


    private SavepointComponentVids(Map<String, String> diskVids, Map<String, String> nicVids) {
        this.diskVids = diskVids;
        this.nicVids = nicVids;
    }

    public static SavepointComponentVids of(@N Savepoint savepoint) {
        if (savepoint == null) {
            return NONE;
        }
        return new SavepointComponentVids(
                vidsByIdentifier(savepoint.getVirtualDisks(), Disk::getDiskIdentifier),
                vidsByIdentifier(savepoint.getVirtualNics(), Nic::getNicIdentifier));
    }

    /**
     * Passes the vid first and the identifier second, the reverse of the maps' key order; disks
     * are visited before NICs.
     */
    public void forEach(BiConsumer<String, String> action) {
        diskVids.forEach((identifier, vid) -> action.accept(vid, identifier));
        nicVids.forEach((identifier, vid) -> action.accept(vid, identifier));
    }

    /**
     * Returns null when componentVid is neither a disk nor a NIC, or when no component has that
     * identifier. A null or blank identifier finds a component only when exactly one component of
     * that kind had a blank identifier.
     */
    @N
    public String find(String componentVid, @N String identifier) {
        String key = keyOf(identifier);
        if (InventoryTypeService.isVirtualDisk(componentVid)) {
            return diskVids.get(key);
        }
        if (InventoryTypeService.isVirtualNic(componentVid)) {
            return nicVids.get(key);
        }
        return null;
    }

    /**
     * Keys components by normalised identifier, and a repeated non-blank identifier keeps the last
     * component's vid. Example: identifiers a, null and spaces give blankCount 2, so only a
     * remains.
     */
    private static <T extends Identifiable> Map<String, String> vidsByIdentifier(List<T> components,
                                                                                 Function<T, String> identifierOf) {
        var vids = new HashMap<String, String>();
        var blankCount = 0;
        for (var component : components) {
            var key = keyOf(identifierOf.apply(component));
            if (key.isEmpty()) {
                ++blankCount;
            }
            vids.put(key, InventoryTypeService.toVid(component));
        }
        // several components without identifier are ambiguous, so none of them is mapped
        if (blankCount > 1) {
            vids.remove("");
        }
        return vids;
    }

    private static String keyOf(@N String identifier) {
        return StringUtils.isBlank(identifier) ? "" : identifier;
    }
}
