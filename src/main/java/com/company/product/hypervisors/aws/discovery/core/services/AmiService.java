package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;
import com.company.product.hypervisors.aws.discovery.core.util.DiscoveryServiceFactory;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import software.amazon.awssdk.services.ec2.Ec2Client;

/**
 * Stored AMIs and the savepoints (recovery points) of replica AMIs.
 */
@Service
public class AmiService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * The replica AMI tagged with the replica uuid, or null.
     */
    public Ami getByReplicaUuid(String replicaUuid) {
        return gr.getSingleByAttribute(Ami.class, null, "replicaUuid", replicaUuid);
    }

    public List<Ami> getByRegion(Region region) {
        return gr.getMultipleByAttribute(Ami.class, null, "region", region);
    }

    /**
     * Adds the savepoint to the AMI's recovery points; the savepoint is stored first.
     */
    @Transactional(readOnly = false, rollbackFor = {Throwable.class})
    public Ami addSavepoint(Ami ami, Savepoint savepoint) {
        Ami local = gr.reattach(ami);
        Savepoint stored = gr.save(savepoint);
        if (local.getSavepoints() == null) {
            local.setSavepoints(new ArrayList<>());
        }
        local.getSavepoints().add(stored);
        return gr.save(local);
    }

    /**
     * The recovery points that EC2 currently holds for the replica of the AMI.
     */
    public List<Savepoint> discoverSavepoints(final Ami ami) throws Exception {
        Ami local = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() throws Exception {
                Ami reattached = gr.reattach(ami);
                gr.initialize(reattached.getRegion().getDiscoveryItem());
                return (T) reattached;
            }
        });
        AwsDiscoveryItem di = local.getRegion().getDiscoveryItem();
        try (Ec2Client ec2 = AwsUtils.createAmazonEC2(di.getAccessKey(), di.getSecretAccessKey(), local.getRegion().getUuid())) {
            return DiscoveryServiceFactory.create().discoverSavepoints(ec2, local.getReplicaUuid(), alerter);
        }
    }

    /**
     * Deregisters the images of the given recovery points of the AMI (a recovery point is named
     * after its image) and removes them from the AMI.
     *
     * @return the uuids of the recovery points removed
     */
    @Transactional(readOnly = false, rollbackFor = {Throwable.class})
    public List<String> removeSavepoints(Ami ami, List<Savepoint> savepoints) throws AwsDiscoveryServiceException {
        Ami local = gr.reattach(ami);
        AwsDiscoveryItem di = local.getRegion().getDiscoveryItem();
        List<String> removed = new ArrayList<>();
        try (Ec2Client ec2 = AwsUtils.createAmazonEC2(di.getAccessKey(), di.getSecretAccessKey(), local.getRegion().getUuid())) {
            for (Savepoint savepoint : savepoints) {
                Savepoint stored = local.getSavepoints().stream()
                        .filter(sp -> sp.getUuid().equals(savepoint.getUuid()))
                        .findFirst()
                        .orElse(null);
                if (stored == null) {
                    continue;
                }
                ec2.deregisterImage(r -> r.imageId(stored.getName()));
                local.getSavepoints().remove(stored);
                gr.remove(stored);
                removed.add(stored.getUuid());
            }
        } catch (Throwable t) {
            throw new AwsDiscoveryServiceException(t);
        }
        gr.save(local);
        return removed;
    }
}
