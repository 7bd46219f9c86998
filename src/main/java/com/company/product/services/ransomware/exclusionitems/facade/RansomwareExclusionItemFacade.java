/*
 * Exposes exclusion-item management as a remoting API. Every public method requires
 * PERMISSION_MANAGE_RANSOMWARE_CONFIGURATION and delegates to a service. Any exception raised
 * inside a method's try block is rewrapped as RansomwareExclusionItemException. Reading moves the
 * containers, objects and excluded vid from a service response into a DTO, and saving moves the
 * same three values from a DTO into an asynchronous save request. The platform list combines a
 * constant set of supported hypervisor types with the item types that the inventory service has
 * discovered.
 */
package com.company.product.services.ransomware.exclusionitems.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.ransomware.exclusionitems.RansomwareExclusionItemException;
import com.company.product.api.services.ransomware.exclusionitems.RansomwareExclusionItemManagement;
import com.company.product.api.services.ransomware.exclusionitems.dto.RansomwareExclusionDto;
import com.company.product.api.services.ransomware.exclusionitems.dto.RansomwareSupportedPlatformDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.inventory.facade.InventoryMiningService;
import com.company.product.services.ransomware.exclusionitems.core.RansomwareExclusionItemService;
import com.company.product.services.ransomware.exclusionitems.core.call.GetRansomwareExclusionItemResponse;
import com.company.product.services.ransomware.exclusionitems.core.call.SaveRansomwareExclusionItemRequest;
import com.company.product.services.ransomware.run.RansomwareScanConstants;
import com.company.product.utils.ValidationUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(RansomwareExclusionItemManagement.class)
public class RansomwareExclusionItemFacade implements RansomwareExclusionItemManagement {

    /**
     * Performs the actual loading and saving of containers, objects and the excluded vid.
     */
    @Autowired
    private RansomwareExclusionItemService ransomwareExclusionItemService;
    /**
     * Used only to supply the discovered item types consulted by getRansomwareSupportedPlatforms.
     */
    @Autowired
    private InventoryMiningService inventoryMiningService;

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_RANSOMWARE_CONFIGURATION")
    public RansomwareExclusionDto getRansomwareExclusionItem(final ApiConstants.HvType hvType)
            throws RansomwareExclusionItemException {
        try {
            // The result does not depend on hvType. The same full exclusion set is returned
            // whatever value the caller passes.
            GetRansomwareExclusionItemResponse response = ransomwareExclusionItemService.getExclusionItems();
            return new RansomwareExclusionDto()
                    .setContainers(response.getContainers())
                    .setObjects(response.getObjects())
                    .setExcludedVid(response.getExcludedVid());
        } catch (final Exception e) {
            throw new RansomwareExclusionItemException(e);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_RANSOMWARE_CONFIGURATION")
    public void saveRansomwareExclusionItem(final RansomwareExclusionDto dto) throws RansomwareExclusionItemException {
        // This check runs before the try block, so a null dto fails with the validation error
        // itself and is not wrapped in RansomwareExclusionItemException.
        ValidationUtils.assertNotNull(dto, "common.error.empty.value", new Object[]{"dto"});
        try {
            SaveRansomwareExclusionItemRequest request = new SaveRansomwareExclusionItemRequest()
                    .setContainers(dto.getContainers())
                    .setObjects(dto.getObjects())
                    .setExcludedVid(dto.getExcludedVid());
            // Marks the save as asynchronous. How and when it completes is left to the service.
            request.setAsync(true);
            ransomwareExclusionItemService.saveExclusionItems(request);
        } catch (final Exception e) {
            throw new RansomwareExclusionItemException(e);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_RANSOMWARE_CONFIGURATION")
    public List<RansomwareSupportedPlatformDto> getRansomwareSupportedPlatforms()
            throws RansomwareExclusionItemException {
        try {
            // Discovered types arrive as plain strings and are later compared with HvType enum
            // names.
            final List<String> discoveryItemTypes = inventoryMiningService.getDiscoveryItemTypes();
            return processDiscoveryItemTypes(discoveryItemTypes);
        } catch (final Exception e) {
            throw new RansomwareExclusionItemException(e);
        }
    }

    // Maps each supported platform to its API type and marks whether it has been discovered
    private List<RansomwareSupportedPlatformDto> processDiscoveryItemTypes(List<String> discoveryItemTypes) {
        // Each supported constant is converted by its enum name, so any name missing from
        // ApiConstants.HvType throws IllegalArgumentException, which the caller wraps. The
        // discovered flag is an exact, case-sensitive string match. For example, a type named A is
        // marked discovered only if the list contains "A", not "a". Output order follows the
        // iteration order of the supported set.
        return RansomwareScanConstants.HV_TYPE_RANSOMWARE_SUPPORTED.stream()
                .map(commonType -> ApiConstants.HvType.valueOf(commonType.name()))
                .map(type -> new RansomwareSupportedPlatformDto()
                        .setType(type)
                        .setDiscovered(discoveryItemTypes.contains(type.name())))
                .collect(Collectors.toList());
    }
}
