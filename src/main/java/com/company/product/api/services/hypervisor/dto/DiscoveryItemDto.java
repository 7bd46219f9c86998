package com.company.product.api.services.hypervisor.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A discovered inventory root (a hypervisor host, a cloud account, ...) as the UI shows it; each
 * hypervisor type adds its own details in a subclass.
 */
@Getter
@Setter
@Accessors(chain = true)
public abstract class DiscoveryItemDto {

    private String vid;
    private String name;
    private ApiConstants.STATE state;
    private ApiConstants.DISCOVERY_ITEM_STATUS status;
    private ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS changeStatus;
    private Boolean preventModification;
    private boolean locked;
    private Boolean confirmToProceed;
    private boolean wasDiscoveredOnce;
    private boolean wasEdited;
    private Integer progress;
}
