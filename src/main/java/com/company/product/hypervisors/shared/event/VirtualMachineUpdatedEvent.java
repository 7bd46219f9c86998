package com.company.product.hypervisors.shared.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.RelatedEntityAware;
import com.company.product.services.event.core.model.AbstractEvent;

import java.util.List;

/**
 * Told when the discovery has updated a VM: its name and the IP addresses it now has.
 */
@EventObject(uuid = "CE6ABFF431084982B9B30716A4E64D97", id = "discovery.vm.updated", isTransient = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class VirtualMachineUpdatedEvent extends AbstractEvent implements RelatedEntityAware {

    private String[] relatedVids;

    public VirtualMachineUpdatedEvent(String vmVid, String vmName, List<String> ipAddresses) {
        setRelatedVids(vmVid);
        setL7Title("discovery.event.vm.updated.title", vmName);
        setL7Description("discovery.event.vm.updated.text", vmName,
                ipAddresses == null ? "" : String.join(", ", ipAddresses));
    }

    @Override
    public String[] getRelatedVids() {
        return relatedVids;
    }

    @Override
    public void setRelatedVids(String... relatedVids) {
        this.relatedVids = relatedVids;
    }
}
