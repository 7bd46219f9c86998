package com.company.product.services.transporter.core.universal.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.vme.discovery.core.model.VmeHost;
import com.company.product.services.transporter.core.call.AddTransporterRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Updates the universal transporter of an inventory item host; the id names it.
 * The item is the one of hypervHost, physicalMachine, proxmoxHost and vmeHost that is set.
 */
@Setter
@Getter
@Accessors(chain = true)
public class UpdateUniversalTransporterRequest extends AddTransporterRequest {
    private HypervHost hypervHost;
    private PhysicalMachine physicalMachine;
    private ProxmoxHost proxmoxHost;
    private VmeHost vmeHost;
}
