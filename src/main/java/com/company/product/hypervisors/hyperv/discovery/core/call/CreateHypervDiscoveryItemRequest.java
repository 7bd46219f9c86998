package com.company.product.hypervisors.hyperv.discovery.core.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Settings of a Hyper-V discovery item to create, e.g. for a cluster node that is added on its own.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateHypervDiscoveryItemRequest {

    private String name;
    private HypervDiscoveryItem.TYPE type;
    private String host;
    private String username;
    private String password;
    private Integer port;
    private Boolean skipHttpsListenerConfig;
}
