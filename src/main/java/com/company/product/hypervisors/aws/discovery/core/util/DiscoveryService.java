package com.company.product.hypervisors.aws.discovery.core.util;

import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.hypervisors.aws.discovery.core.model.Vpc;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;

import java.util.List;

import org.joda.time.DateTime;

import software.amazon.awssdk.services.ec2.Ec2Client;

/**
 * Service for performing discovery.
 */
public class DiscoveryService {

    /**
     * @param di                           Optionally represent the resource in AWS
     * @param discoveryRegions             Discovery region names
     * @param timestamp                    Timestamp
     * @param regionThreadCount            Region thread count
     * @param otherThreadCount             Other thread count
     * @param hypervisorDiscoveryService   Discovery Service
     * @param taskExecutorService          Task Executor Service
     * @param alerter                      Alerter for discovery messages
     * @param pl                           Progress listener
     * @return A full AWS discovery context incl. discovery tree and aws asset details
     */
    public AwsDiscoveryContext discover(final AwsDiscoveryItem di,
                                        final List<String> discoveryRegions,
                                        final DateTime timestamp,
                                        final Integer regionThreadCount,
                                        final Integer otherThreadCount,
                                        final HypervisorDiscoveryService hypervisorDiscoveryService,
                                        final TaskExecutorService taskExecutorService,
                                        final Alerter alerter,
                                        final ProgressListener pl)
                                        throws HypervisorDiscoveryServiceException {
        // Instance method over the static DiscoveryUtils call so that EmulatedDiscoveryService,
        // which the factory hands out in place of this class, can replace it; arguments pass
        // through unchanged and in the same order.
        return DiscoveryUtils.discover(di,
                                        discoveryRegions,
                                        timestamp,
                                        regionThreadCount,
                                        otherThreadCount,
                                        hypervisorDiscoveryService,
                                        taskExecutorService,
                                        alerter,
                                        pl);
    }

    /**
     * Discover an instance by id
     *
     * @param di         Optionally represent the resource in AWS
     * @param regionId   Region id
     * @param instanceId Instance id
     * @param timestamp  Timestamp
     * @param alerter    Alerter for discovery messages
     * @return Discovery context for the given params
     */
    public AwsDiscoveryContext discoverInstance(final AwsDiscoveryItem di,
                                                final String regionId,
                                                final String instanceId,
                                                final DateTime timestamp,
                                                final Alerter alerter) {
        // Same delegation pattern as discover; a check added here is bypassed wherever a subclass
        // replaces this method.
        return DiscoveryUtils.discoverInstance(di, regionId, instanceId, timestamp, alerter);
    }


    /**
     * Discover an vpc by id
     *
     * @param di        Optionally represent the resource in AWS
     * @param regionId  Region id
     * @param vpcId     Vpc id
     * @param timestamp Timestamp
     * @param alerter   Alerter for discovery messages
     * @return <code>Vpc</code> delivered by AWS for the given params
     */
    public Vpc discoverVpc(final AwsDiscoveryItem di,
                                    final String regionId,
                                    final String vpcId,
                                    final DateTime timestamp,
                                    final Alerter alerter) {
        // Delegates to DiscoveryUtils, whose result is returned as is.
        return DiscoveryUtils.discoverVpc(di, regionId, vpcId, timestamp, alerter);
    }

    /**
     * Discover an subnet by id
     *
     * @param di        Optionally represent the resource in AWS
     * @param regionId  Region id
     * @param subnetId  Subnet id
     * @param timestamp Timestamp
     * @param alerter   Alerter for discovery messages
     * @return Subnet delivered by AWS for the given params
     */
    public Subnet discoverSubnet(final AwsDiscoveryItem di,
            final String regionId,
            final String subnetId,
            final DateTime timestamp,
            final Alerter alerter) {
        // Delegates to DiscoveryUtils, whose result is returned as is.
        return DiscoveryUtils.discoverSubnet(di, regionId, subnetId, timestamp, alerter);
    }

    /**
     * Discover an AMI (replica in AWS) by id
     *
     * @param di        Optionally represent the resource in AWS
     * @param regionId  Region id
     * @param imageId   Image (AMI) id
     * @param timestamp Timestamp
     * @return Ami delivered by AWS for the given params
     */
    public Ami discoverImage(final AwsDiscoveryItem di,
                             final String regionId,
                             final String imageId,
                             final DateTime timestamp) {
        // Unlike the other single-item lookups, this one takes no alerter, so nothing it finds can
        // be reported through one.
        return DiscoveryUtils.discoverImage(di, regionId, imageId, timestamp);
    }

    /**
     * Discovery savepoints for replica
     *
     * @param ec2         The client
     * @param replicaUuid RMT-Uuid for replica to search
     * @param alerter     Alerter for discovery messages
     * @return List<Savepoint> as fill list of savepoints to know the amis and restorepoints and its retention
     * @throws AwsDiscoveryServiceException
     */
    public List<Savepoint> discoverSavepoints(final Ec2Client ec2, final String replicaUuid, final Alerter alerter)
            throws AwsDiscoveryServiceException {
        // Works on an EC2 client the caller already holds rather than on an item and region id; an
        // AwsDiscoveryServiceException from DiscoveryUtils reaches the caller unwrapped.
        return DiscoveryUtils.discoverSavepoints(ec2, replicaUuid, alerter);
    }

    /**
     * Discovery savepoint property for a given savepoint image id
     *
     * @param di Optionally represent the resource in AWS (<code>Ec2Instance</code>)
     * @param regionId Id of region
     * @param imageId <code>ImageId</code> of savepoint Amazon-Image detected by AMI-Tag
     * @param alerter Alerter for discovery messages
     * @return Savepoint as fill detailed savepots with all properties.
     * @throws AwsDiscoveryServiceException
     */
    public Savepoint discoverSavepoint(final AwsDiscoveryItem di, final String regionId, final String imageId,
            final Alerter alerter)
            throws AwsDiscoveryServiceException {
        // Looks up one savepoint by its image id; exceptions are passed through unwrapped, as in
        // discoverSavepoints.
        return DiscoveryUtils.discoverSavepoint(di, regionId, imageId, alerter);
    }
}
