package com.company.product.services.inventory.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Service;

/**
 * Method-level security checks for the {@code InventoryFacade} methods whose permission depends
 * on the tree that is asked for.
 */
@Service("InventoryFacadeSecurityCheckService")
public class InventoryFacadeSecurityCheckService {

    private static final String PERMISSION_VIEW_BASIC_INVENTORY = "PERMISSION_VIEW_BASIC_INVENTORY";

    /**
     * Every tree needs the basic inventory view permission; a tree of repositories, tapes, tenants,
     * users or a hypervisor's discovery items needs the view permission of those items too.
     */
    public boolean canCollect(Authentication authentication, CollectInventoryRequest request) {
        if (authentication == null || !hasPermission(authentication, PERMISSION_VIEW_BASIC_INVENTORY)) {
            return false;
        }
        String viewPermission = request == null ? null : getViewPermission(request.getViewType());
        return viewPermission == null || hasPermission(authentication, viewPermission);
    }

    private static String getViewPermission(ApiConstants.INVENTORY_VIEW_TYPE viewType) {
        if (viewType == null) {
            return null;
        }
        switch (viewType) {
            case BACKUP_REPOSITORY_TREE:
                return "PERMISSION_VIEW_REPOSITORIES";
            case TAPE_TREE:
                return "PERMISSION_VIEW_TAPE_CARTRIDGE";
            case TENANT_INVENTORY_TREE:
                return "PERMISSION_VIEW_TENANTS";
            case AD_GROUP_USER_TREE:
                return "PERMISSION_VIEW_USER_MANAGEMENT";
            case PROXMOX_VIRTUAL_ENVIRONMENT:
                return "PERMISSION_VIEW_PROXMOX_DI";
            case VME_VIRTUAL_ENVIRONMENT:
            case VME_VIRTUAL_ENVIRONMENT_LU:
                return "PERMISSION_VIEW_VME_DI";
            default:
                return null;
        }
    }

    private static boolean hasPermission(Authentication authentication, String permission) {
        for (GrantedAuthority authority : authentication.getAuthorities()) {
            if (permission.equals(authority.getAuthority())) {
                return true;
            }
        }
        return false;
    }
}
