package com.company.product.services.hypervisor.core.operation;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.util.logging.Options;

import java.util.Map;
import java.util.Set;

/**
 * Spares the items still referenced, together with every item above them, and logs each spared item under the
 * messages of the hypervisor type, keyed "messagePrefix.services.discovery.ict.sparing1" for the item itself and
 * "...sparing4" for an ancestor.
 */
public abstract class AbstractSparingFilterRemoveListOperation extends AbstractFilterRemoveListOperation {

    private final String messagePrefix;

    protected AbstractSparingFilterRemoveListOperation(String messagePrefix) {
        this.messagePrefix = messagePrefix;
    }

    @Override
    protected void removeAdditionalItems(Map<HasTypeId, Set<Long>> plannedForRemoval) {
        // no specialization
    }

    /**
     * Walks from the item named by vid up through its parents and takes each one off the removal
     * plan. The walk stops at the root, or at the first item whose type has no set in the plan,
     * that cannot be loaded, or that is not Hierarchical.
     */
    @Override
    protected void removeFromList(
            final String vid,
            Map<HasTypeId, Set<Long>> plannedForRemoval,
            String reason) {
        String currentVid = vid;
        Identifiable item;
        do {
            final TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(currentVid);
            final Set<Long> candidates = plannedForRemoval.get(typeInfo.getType());
            if (candidates == null) {
                // type not tracked for removal
                return;
            }
            item = (Identifiable) InventoryUtils.get(gr, currentVid);
            if (item == null || !(item instanceof Hierarchical)) {
                return;
            }
            // An item missing from the plan does not end the walk; its parents are still checked.
            if (candidates.remove(item.getId())) {
                // The first message is for the item itself, the other for an ancestor spared with
                // it.
                alerter.l7info(
                        Options.prefixedBy(new Identifiable[] { item }),
                        currentVid.equals(vid)
                                ? messagePrefix + ".services.discovery.ict.sparing1"
                                : messagePrefix + ".services.discovery.ict.sparing4",
                        new Object[] { reason });
            } else {
                assert Boolean.TRUE;
            }
            // Move to the parent; a null parent ends the loop.
            item = (Identifiable) ((Hierarchical) item).getParent();
            currentVid = item != null ? InventoryTypeService.toVid(item) : null;
        } while (item != null);
    }
}
