package com.company.product.hypervisors.office365.discovery.core.operations;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.operation.AbstractFilterRemoveListOperation;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.util.logging.Options;

import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Keeps off the Office 365 removal plan the items still referenced, together with the items above
 * them (type groups, parent sites, teams of channels).
 */
@Component("Office365FilterRemoveListOperation")
public class FilterRemoveListOperation extends AbstractFilterRemoveListOperation {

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
    protected void removeFromList(final String vid, Map<HasTypeId, Set<Long>> plannedForRemoval, String reason) {
        String currentVid = vid;
        Identifiable item;
        do {
            final TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(currentVid);
            if (typeInfo == null) {
                return;
            }
            final Set<Long> candidates = plannedForRemoval.get(typeInfo.getType());
            if (candidates == null) {
                return;
            }
            item = (Identifiable) InventoryUtils.get(gr, currentVid);
            if (!(item instanceof Hierarchical)) {
                return;
            }
            if (candidates.remove(item.getId())) {
                // The first message is for the item itself, the other for an item above it that is
                // spared with it.
                alerter.l7info(Options.prefixedBy(new Identifiable[] { item }),
                        currentVid.equals(vid) ? "office365.services.discovery.ict.sparing1"
                                : "office365.services.discovery.ict.sparing4",
                        new Object[] { reason });
            }
            item = (Identifiable) ((Hierarchical) item).getParent();
            currentVid = item != null ? InventoryTypeService.toVid(item) : null;
        } while (item != null);
    }
}
