package com.company.product.hypervisors.nutanix.discovery.core.services.call;

import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualNic;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The nics read from a VM as Prism reports it, not yet merged into the inventory.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CollectNicsResponse {

    private List<VirtualNic> nicList = new ArrayList<>();

    @Override
    public String toString() {
        return "CollectNicsResponse{nics=" + nicList.size() + '}';
    }
}
