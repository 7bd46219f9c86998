package com.company.product.hypervisors.nutanix.discovery.core.services.call;

import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualDisk;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The disks read from a VM as Prism reports it, not yet merged into the inventory.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CollectDisksResponse {

    private List<VirtualDisk> diskList = new ArrayList<>();

    /** False when the VM has a disk that cannot be backed up (for example on a volume group). */
    private boolean vmDisksSupported = true;

    @Override
    public String toString() {
        return "CollectDisksResponse{disks=" + diskList.size() + ", vmDisksSupported=" + vmDisksSupported + '}';
    }
}
