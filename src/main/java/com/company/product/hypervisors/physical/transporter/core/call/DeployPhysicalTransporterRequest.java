package com.company.product.hypervisors.physical.transporter.core.call;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.services.transporter.core.call.AddTransporterRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Deploys a transporter to a physical machine or to the host of an Oracle RMAN discovery item. Either item, both or neither may be set.
 */
@Setter
@Getter
@Accessors(chain = true)
public class DeployPhysicalTransporterRequest extends AddTransporterRequest {
    private PhysicalMachine physicalMachine;
    private OracleRmanDiscoveryItem oracleRmanDiscoveryItem;
}
