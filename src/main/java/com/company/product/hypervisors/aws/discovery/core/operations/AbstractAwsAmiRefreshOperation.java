/*
 * Base class for operations that refresh a single AMI: updateAmi stores a discovered AMI against a
 * replica uuid inside one write block from gr. If an AMI with that replica uuid is already stored,
 * the discovered values are copied onto it, so the existing row is updated. Otherwise the
 * discovered object itself is saved as a new row.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.services.AmiService;
import com.company.product.hypervisors.aws.discovery.core.services.RegionService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractAwsAmiRefreshOperation extends AbstractAwsDiscoveryOperation {

    //****************************************************************************//
    //                        Autowired Fields
    //****************************************************************************//
    @Autowired
    protected RegionService regionService;

    @Autowired
    protected AmiService amiService;

    //****************************************************************************//
    //                               Methods
    //****************************************************************************//
    protected Ami updateAmi(String replicaUuid, final AwsDiscoveryItem di, final String regionUuid, Ami ami) throws Exception {
        Ami updatedAmi =
                gr.writeAndReturn(
                        new ExecuteAndReturnClosure() {
                            @Override
                            public <T> T execute() throws Exception {
                                // The region is looked up inside the write block, so the Ami
                                // references the region object loaded there.
                                Region region = regionService.get(di, regionUuid);

                                Ami newAmi = ami;
                                Ami existingAmi = amiService.getByReplicaUuid(replicaUuid);
                                if (existingAmi != null) {
                                    // Only these fields and the condition are copied; added and
                                    // every other field of the stored AMI keep their stored
                                    // values.
                                    existingAmi
                                            .setUuid(newAmi.getUuid())
                                            .setAmiId(newAmi.getAmiId())
                                            .setName(newAmi.getName())
                                            .setVirtualizationType(newAmi.getVirtualizationType())
                                            .setOriginInstanceId(newAmi.getOriginInstanceId())
                                            .setUpdated(newAmi.getUpdated())
                                            .setSize(newAmi.getSize());
                                    existingAmi.setCondition(newAmi.getCondition());
                                    newAmi = existingAmi;
                                }

                                // Both paths set region and replica uuid, so a newly inserted AMI
                                // is found by getByReplicaUuid on the next refresh.
                                newAmi
                                        .setRegion(region)
                                        .setReplicaUuid(replicaUuid);
                                gr.save(newAmi);
                                // The unchecked cast relies on the caller assigning the result to
                                // an Ami.
                                return (T) newAmi;
                            }
                        }
                );
        return updatedAmi;
    }
}
