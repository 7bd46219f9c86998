/*
 * Reconciles stored ransomware exclusion objects and containers against the current inventory,
 * with "missing" meaning the source vid resolves to null through InventoryUtils.get. run first
 * deletes every stored object whose source is missing, not filtered by hypervisor type. It then
 * deletes missing containers of the given hypervisor type. Finally it asks that type's integration
 * for child entries of each remaining container and stores the ones not yet present, numbered
 * after the highest position in use. Failures on a single item are logged through the alerter and
 * that item is skipped, so one bad entry does not stop the rest.
 */
package com.company.product.services.ict.integration.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.ransomware.exclusionitems.RansomwareExclusionItemServiceException;
import com.company.product.services.ransomware.exclusionitems.core.RansomwareExclusionItemService;
import com.company.product.services.ransomware.exclusionitems.core.integration.RansomwareExclusionItemServiceIntegration;
import com.company.product.services.ransomware.exclusionitems.core.model.RansomwareExclusionContainer;
import com.company.product.services.ransomware.exclusionitems.core.model.RansomwareExclusionExcludedVid;
import com.company.product.services.ransomware.exclusionitems.core.model.RansomwareExclusionObject;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ApplyRansomwareExclusionItemIctChangesOperation {

    @Autowired
    @Qualifier("AlerterIct")
    protected Alerter alerter;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private RansomwareExclusionItemService ransomwareExclusionItemService;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Only exceptions thrown outside the per-item try blocks (fetching lists, deleting, saving)
     * reach this boundary and trigger rollback; the ones caught in the loops are only logged.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void run(CommonConstants.HvType hvType) {
        // Objects are pruned before containers, so the container pass works on an already cleaned
        // object set.
        doRansomwareExclusionObjectsIct();
        doRansomwareExclusionContainersIct(hvType);
    }

    private void doRansomwareExclusionContainersIct(CommonConstants.HvType hvType) {
        alerter.info("Do ICT for ransomware exclusion containers");
        removeNotFoundRansomwareExclusionContainers(hvType);
        // The add step re-reads the container list rather than reusing the one scanned for
        // removal.
        addNewRansomwareExclusionObjets(hvType);
    }

    private void removeNotFoundRansomwareExclusionContainers(CommonConstants.HvType hvType) {
        List<RansomwareExclusionContainer> deletedContainers = new ArrayList<>();
        for (RansomwareExclusionContainer container : ransomwareExclusionItemService.getRansomwareExclusionContainers(hvType)) {
            try {
                // A null result marks the container as gone; an exception leaves its state
                // unknown, so it is logged and the container is kept.
                Identifiable source = InventoryUtils.get(gr, container.getSourceVid());
                if (source == null) {
                    deletedContainers.add(container);
                }
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
        // Runs even when nothing was found, passing an empty list.
        ransomwareExclusionItemService.deleteContainerItems(deletedContainers);
        alerter.info("Deleted ransomware exclusion containers: " + deletedContainers);
    }

    private void addNewRansomwareExclusionObjets(CommonConstants.HvType hvType) {
        List<RansomwareExclusionObject> newObjects = new ArrayList<>();
        List<RansomwareExclusionContainer> containers = ransomwareExclusionItemService.getRansomwareExclusionContainers(hvType);
        List<String> excludedVidList = ransomwareExclusionItemService.getRansomwareExclusionExcludedVidList().stream().map(RansomwareExclusionExcludedVid::getExcludedVid).collect(Collectors.toList());
        for (RansomwareExclusionContainer container : containers) {
            try {
                Identifiable source = InventoryUtils.get(gr, container.getSourceVid());
                // Containers whose source cannot be resolved are skipped here, not deleted.
                if (source == null) {
                    continue;
                }
                List<RansomwareExclusionObject> objects = ransomwareExclusionItemService.getRansomwareExclusionObjects(container);
                // The maximum spans every container plus this container's objects. For example,
                // containers at 1 and 2 with objects at 3 and 5 give 5, so new objects start at 6.
                int lastPosition = getMaxPosition(containers, objects);
                int position = lastPosition + 1;
                List<String> exclusionSourceVidList = objects.stream().map(RansomwareExclusionObject::getSourceVid).collect(Collectors.toList());
                // The result is a map keyed by vid, so the order in which new objects get
                // positions follows its iteration order.
                Map<String, String> childInfo = collectChildInfo(source, excludedVidList, hvType);
                for (Map.Entry<String, String> entry : childInfo.entrySet()) {
                    String vid = entry.getKey();
                    // Only vids missing from this container are added; an existing entry keeps its
                    // position.
                    if (exclusionSourceVidList.contains(vid)) {
                        continue;
                    }
                    // If a later step for this container throws, objects already created for it
                    // remain in newObjects and are still saved below.
                    RansomwareExclusionObject object = ransomwareExclusionItemService.addNewObjectItem(vid, entry.getValue(), hvType, position, container);
                    newObjects.add(object);
                    position++;
                }
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
        // Unlike the delete calls, saving is skipped when nothing new was found.
        if (!newObjects.isEmpty()) {
            ransomwareExclusionItemService.saveObjectItems(newObjects);
            alerter.info("Added new ransomware exclusion objects: " + newObjects);
        }
    }

    private Map<String, String> collectChildInfo(Identifiable parent, List<String> excludedVidList, CommonConstants.HvType hvType) throws RansomwareExclusionItemServiceException {
        Map<String, String> map = new HashMap<>();
        // With no integration registered for this type, the empty map is returned and no children
        // are added.
        RansomwareExclusionItemServiceIntegration integration = integrationLocatorService.getIntegrations(RansomwareExclusionItemServiceIntegration.class).get(hvType);
        if (integration != null) {
            map = integration.collectChildInfo(parent, excludedVidList);
        }
        return map;
    }

    private int getMaxPosition(List<RansomwareExclusionContainer> sourceContainers, List<RansomwareExclusionObject> sourceObjects) {
        // Starting at 0 means the first object gets position 1 when no positions exist; values at
        // or below 0 never raise the maximum.
        int lastPosition = 0;
        for (RansomwareExclusionObject sourceObject : sourceObjects) {
            if (sourceObject.getPosition() > lastPosition) {
                lastPosition = sourceObject.getPosition();
            }
        }
        for (RansomwareExclusionContainer sourceContainer : sourceContainers) {
            if (sourceContainer.getPosition() > lastPosition) {
                lastPosition = sourceContainer.getPosition();
            }
        }
        return lastPosition;
    }

    private void doRansomwareExclusionObjectsIct() {
        alerter.info("Do ICT for ransomware exclusion objects");
        List<RansomwareExclusionObject> deletedObjects = new ArrayList<>();
        // Scans every stored object, whatever hypervisor type it belongs to.
        for (RansomwareExclusionObject object : ransomwareExclusionItemService.getRansomwareExclusionObjects()) {
            try {
                // As with containers, a resolve exception keeps the object instead of deleting it.
                Identifiable source = InventoryUtils.get(gr, object.getSourceVid());
                if (source == null) {
                    deletedObjects.add(object);
                }
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
        ransomwareExclusionItemService.deleteObjectItems(deletedObjects);
        alerter.info("Deleted ransomware exclusion objects: " + deletedObjects);
    }


}
