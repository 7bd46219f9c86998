package com.company.product.services.hypervisor.core.integration;

import com.company.product.constants.CommonConstants.HvType;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Reads the inventory trees assigned to tenants, as stored in JSON: every node is a map with a
 * "vid" and a "children" list; the root may have no vid. A node with children is a container, a
 * node without is a leaf.
 */
public final class NodeUtils {

    public static final String VID = "vid";
    public static final String CHILDREN = "children";

    private NodeUtils() {
    }

    public static String getVid(Map node) {
        Object vid = node.get(VID);
        return vid == null ? null : vid.toString();
    }

    /**
     * The children of the node, an empty list when it has none.
     */
    @SuppressWarnings("unchecked")
    public static List<? extends Map> getChildren(Map node) {
        Object children = node.get(CHILDREN);
        return children instanceof List ? (List<? extends Map>) children : Collections.emptyList();
    }

    /**
     * The vids of all nodes of the tree, the root included when it has one.
     */
    public static Set<String> collectAllVids(Map root) {
        Set<String> vids = new LinkedHashSet<>();
        collect(root, vids);
        return vids;
    }

    private static void collect(Map node, Set<String> vids) {
        String vid = getVid(node);
        if (vid != null) {
            vids.add(vid);
        }
        for (Map child : getChildren(node)) {
            collect(child, vids);
        }
    }

    /**
     * Removes, with their subtrees, the nodes whose vid fails the test.
     */
    public static void pruneMissing(Map root, Predicate<String> exists) {
        for (Iterator<? extends Map> it = getChildren(root).iterator(); it.hasNext(); ) {
            Map child = it.next();
            String vid = getVid(child);
            if (vid != null && !exists.test(vid)) {
                it.remove();
            } else {
                pruneMissing(child, exists);
            }
        }
    }

    /**
     * The vids of all items assigned by the tree.
     */
    public static List<String> extractVIDsAssigned(Map root) {
        return new ArrayList<>(collectAllVids(root));
    }

    /**
     * Adds the leaf vids of the tree to the map, by hypervisor type.
     */
    public static void extractLeafVids(Map<HvType, List<String>> map, Map root) {
        extractByHvType(map, root, true);
    }

    /**
     * Adds the container vids of the tree to the map, by hypervisor type.
     */
    public static void extractContainerVids(Map<HvType, List<String>> map, Map root) {
        extractByHvType(map, root, false);
    }

    private static void extractByHvType(Map<HvType, List<String>> map, Map node, boolean leaves) {
        List<? extends Map> children = getChildren(node);
        String vid = getVid(node);
        if (vid != null && children.isEmpty() == leaves) {
            TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(vid);
            if (typeInfo != null) {
                map.computeIfAbsent(typeInfo.getHvType(), k -> new ArrayList<>()).add(vid);
            }
        }
        for (Map child : children) {
            extractByHvType(map, child, leaves);
        }
    }

    /**
     * Adds the leaf and the container vids of the trees to the two lists.
     */
    public static void extractVidsInUsed(List<String> leafVids, List<String> containerVids, List<Map> inventories) {
        for (Map root : inventories) {
            extractVidsInUsed(leafVids, containerVids, root);
        }
    }

    private static void extractVidsInUsed(List<String> leafVids, List<String> containerVids, Map node) {
        List<? extends Map> children = getChildren(node);
        String vid = getVid(node);
        if (vid != null) {
            (children.isEmpty() ? leafVids : containerVids).add(vid);
        }
        for (Map child : children) {
            extractVidsInUsed(leafVids, containerVids, child);
        }
    }
}
