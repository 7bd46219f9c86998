/*
 * Keeps stored EC2 instance records and acts on the live instances they describe. Queries go
 * through the GenericResolver with attribute filters. Lookups by discovery item first ask
 * RegionService for that item's regions and then match instances against that region list. Live
 * checks, start, stop and terminate go through getAwsEc2Cloud, which builds a cloud client from
 * the instance's region and discovery item. Most public methods wrap any Throwable in
 * Ec2InstanceServiceException, so callers deal with one exception type.
 */
package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.discovery.core.exception.Ec2InstanceServiceException;
import com.company.product.hypervisors.aws.discovery.core.exception.RegionServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.hypervisors.aws.util.AwsEc2Cloud;
import com.company.product.hypervisors.aws.util.AwsEc2CloudFactory;
import com.company.product.hypervisors.aws.util.call.AwsTerminationResult;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class Ec2InstanceService {
    @Autowired
    private GenericResolver gr;

    @Autowired
    private RegionService regionService;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private VolatileObjectService volatileObjectService;

    @Autowired
    private BrandingResolver brandingResolver;

    @Autowired
    private ConfigurationInfoService configurationInfoService;

    /**
     * Asks the cloud client built for the instance's region whether the instance id is alive. A
     * failure while building the client or calling the cloud is wrapped in the same exception.
     */
    public boolean exists(Ec2Instance instance) throws Ec2InstanceServiceException {
        try {
            AwsEc2Cloud awsEc2Cloud = getAwsEc2Cloud(instance);
            return awsEc2Cloud.isAlive(instance.getInstanceId());
        } catch (Throwable t) {
            throw new Ec2InstanceServiceException(t);
        }
    }

    /**
     * Works like exists but uses the cloud's running check. A live instance that is not running
     * gives false here while exists gives true.
     */
    public boolean isRunning(Ec2Instance instance) throws Ec2InstanceServiceException {
        try {
            AwsEc2Cloud awsEc2Cloud = getAwsEc2Cloud(instance);
            return awsEc2Cloud.isRunning(instance.getInstanceId());
        } catch (Throwable t) {
            throw new Ec2InstanceServiceException(t);
        }
    }

    /**
     * Matches the region attribute against the whole region list of the discovery item and passes
     * no restriction. A discovery item with two regions returns the instances of both in one list.
     */
    public List<Ec2Instance> getByDiscoveryItem(AwsDiscoveryItem di) throws Ec2InstanceServiceException {
        try {
            List<Region> regions = regionService.get(di);
            return gr.getMultipleByAttribute(Ec2Instance.class,
                                             null,
                                             "region",
                                             regions);
        } catch (Throwable t) {
            throw new Ec2InstanceServiceException(t);
        }
    }

    /**
     * Adds an instanceId filter to the region-list match. The result is still a list and may be
     * empty.
     */
    public List<Ec2Instance> getByDiscoveryItem(AwsDiscoveryItem di, String instanceId) throws Ec2InstanceServiceException {
        try {
            List<Region> regions = regionService.get(di);
            return gr.getMultipleByAttribute(Ec2Instance.class,
                                             null,
                                             "region",
                                             regions,
                                             "instanceId",
                                             instanceId);
        } catch (Throwable t) {
            throw new Ec2InstanceServiceException(t);
        }
    }

    /**
     * Passes Restriction.NAME_ASC_CI, unlike the unordered lookups that pass null.
     */
    public List<Ec2Instance> getByRegion(Region region) throws Ec2InstanceServiceException {
        try {
            return gr.getMultipleByAttribute(Ec2Instance.class,
                                             Restriction.NAME_ASC_CI,
                                             "region",
                                             region);
        } catch (Throwable t) {
            throw new Ec2InstanceServiceException(t);
        }
    }

    public Ec2Instance getById(Long id) throws Ec2InstanceServiceException {
        try {
            return gr.getSingleByAttribute(Ec2Instance.class,
                                           null,
                                           "id",
                                           id);
        } catch (Throwable t) {
            throw new Ec2InstanceServiceException(t);
        }
    }

    public Ec2Instance getByInstanceId(String instanceId) throws Ec2InstanceServiceException {
        try {
            return gr.getSingleByAttribute(Ec2Instance.class,
                                           null,
                                           "instanceId",
                                           instanceId);
        } catch (Throwable t) {
            throw new Ec2InstanceServiceException(t);
        }
    }

    /**
     * Maps the configured local EC2 instance id to the database id of the stored record. Returns
     * null when no id is configured or no stored instance has that instanceId. Lookup errors
     * surface from getByInstanceId.
     */
    public Long getLocalEc2InstanceId() throws Ec2InstanceServiceException {
        Long localEc2InstanceId = null;
        if (configurationInfoService.getLocalEc2InstanceId() != null) {
            Ec2Instance localEc2Instance = getByInstanceId(configurationInfoService.getLocalEc2InstanceId());
            if (localEc2Instance != null) {
                localEc2InstanceId = localEc2Instance.getId();
            }
        }
        return localEc2InstanceId;
    }

    public Ec2Instance getByUuid(String uuid) throws Ec2InstanceServiceException {
        try {
            return gr.getByUuid(Ec2Instance.class,
                                uuid);
        } catch (Throwable t) {
            throw new Ec2InstanceServiceException(t);
        }
    }

    public List<Ec2Instance> getByName(String name) throws Ec2InstanceServiceException {
        try {
            return gr.getMultipleByAttribute(Ec2Instance.class,
                                             null,
                                             "name",
                                             name);
        } catch (Throwable t) {
            throw new Ec2InstanceServiceException(t);
        }
    }

    public List<Ec2Instance> getBySubnet(Subnet subnet) throws Ec2InstanceServiceException {
        try {
            return gr.getMultipleByAttribute(Ec2Instance.class,
                                             Restriction.NAME_ASC_CI,
                                             "subnet",
                                             subnet);
        } catch (Throwable t) {
            throw new Ec2InstanceServiceException(t);
        }
    }

    /**
     * Counts instances across all regions of the discovery item in a read-only transaction. This
     * method does not wrap errors, so a RegionServiceException reaches the caller unchanged.
     */
    @Transactional(readOnly = true)
    public int getInstanceCount(AwsDiscoveryItem di) throws RegionServiceException {
        List<Region> regions = regionService.get(di);
        return gr.getInstanceCount(Ec2Instance.class,
                                   null,
                                   "region",
                                   regions);
    }

    /**
     * Terminates by instance id and passes null for the three extra terminate arguments. When the
     * result reports the instance was not terminated, the localized failure is thrown inside the
     * try. The catch below then wraps it again, so callers get it as the cause.
     */
    public void destroyInstance(Ec2Instance instance) throws Ec2InstanceServiceException {
        try {
            AwsEc2Cloud awsEc2Cloud = getAwsEc2Cloud(instance);
            AwsTerminationResult result = awsEc2Cloud.terminate(instance.getInstanceId(), null, null, null);
            if (!result.isInstanceTerminated()) {
                throw new Ec2InstanceServiceException(Lang.get("services.amazon.cloud.delete.instance.failed", instance.getInstanceId()));
            }
        } catch (Throwable t) {
            throw new Ec2InstanceServiceException(t);
        }
    }

    /**
     * With now set, the removal is flushed at once, which matters when a later step in the same
     * session depends on it. Otherwise only remove is called.
     */
    public void remove(Ec2Instance ec2Instance, boolean now) throws Ec2InstanceServiceException {
        try {
            if (now) {
                gr.removeAndFlush(ec2Instance);
            } else {
                gr.remove(ec2Instance);
            }
        } catch (Throwable t) {
            throw new Ec2InstanceServiceException(t);
        }
    }

    /**
     * Runs inside the resolver's readAndReturn closure. The instance is reattached there, and its
     * region and discovery item are read from the reattached copy. The client is created for that
     * region's uuid with the discovery item and the injected alerter, branding resolver and
     * volatile object service. The cast to T is unchecked and relies on the caller expecting an
     * AwsEc2Cloud.
     */
    private AwsEc2Cloud getAwsEc2Cloud(Ec2Instance instance) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                Ec2Instance innerInstance = gr.reattach(instance);
                Region region = innerInstance.getRegion();

                AwsDiscoveryItem di = region.getDiscoveryItem();

                return (T) AwsEc2CloudFactory.create(di,
                                                     region.getUuid(),
                                                     alerter,
                                                     brandingResolver,
                                                     volatileObjectService);
            }
        });
    }

    /**
     * Counts the instances in one region, passing an alias restriction on "region" to the count
     * query.
     */
    public int countDescendantsByRegion(Region region) throws Ec2InstanceServiceException {
        try {
            return gr.getInstanceCount(Ec2Instance.class,
                                       Restriction.withAlias("region"),
                                       "region",
                                       region);
        } catch (Throwable t) {
            throw new Ec2InstanceServiceException(t);
        }
    }

    /**
     * Starts the instance only when the cloud reports it stopped. An instance in any other state
     * returns at once without error. The progress listener may be null, and initiateOnly is passed
     * through to start.
     */
    public void powerOnInstance(Ec2Instance instance, boolean initiateOnly, @N ProgressListener progressListener) throws Ec2InstanceServiceException {
        try {
            AwsEc2Cloud awsEc2Cloud = getAwsEc2Cloud(instance);
            if (!awsEc2Cloud.isStopped(instance.getInstanceId())) {
                return;
            }
            awsEc2Cloud.start(instance.getInstanceId(), false, initiateOnly, progressListener);
        } catch (Throwable t) {
            throw new Ec2InstanceServiceException(t);
        }
    }

    /**
     * Stops the instance only when the cloud reports it alive. Otherwise it returns without doing
     * anything.
     */
    public void powerOffInstance(Ec2Instance instance, boolean initiateOnly, @N ProgressListener progressListener) throws Ec2InstanceServiceException {
        try {
            AwsEc2Cloud awsEc2Cloud = getAwsEc2Cloud(instance);
            if (!awsEc2Cloud.isAlive(instance.getInstanceId())) {
                return;
            }
            awsEc2Cloud.stop(instance.getInstanceId(), initiateOnly, progressListener);
        } catch (Throwable t) {
            throw new Ec2InstanceServiceException(t);
        }
    }

    /**
     * Sums getInstanceCount over every discovery item but skips any item whose change status has a
     * create pending. For example, items holding 4 and 2 instances plus one pending item give 6. A
     * RegionServiceException from any item ends the loop and is wrapped.
     */
    @Transactional(readOnly = true)
    public int getDiscoveredInstanceCount() throws Ec2InstanceServiceException {
        try {
            int count = 0;
            List<AwsDiscoveryItem> allDi = gr.getAll(AwsDiscoveryItem.class);
            for (AwsDiscoveryItem di : allDi) {
                if (di.getStateInfo().getChangeStatus().createIsPending()) {
                    continue;
                }

                Integer instanceCount = getInstanceCount(di);
                count += instanceCount;
            }

            return count;
        } catch (Throwable t) {
            throw new Ec2InstanceServiceException(t);
        }
    }

    /**
     * Reattaches the instance and starts from its parent, so the instance's own vid is never in
     * the set. The result has one vid for each ancestor up the chain.
     */
    @Transactional(readOnly = true)
    public Set<String> collectParents(Ec2Instance ec2Instance) throws Ec2InstanceServiceException {
        try {
            Set<String> parents = new HashSet<>();

            ec2Instance = gr.reattach(ec2Instance);

            collectParentsTo(ec2Instance.getParent(), parents);
            return parents;
        } catch (Throwable t) {
            throw new Ec2InstanceServiceException(t);
        }
    }

    /**
     * The do-while adds the current item and then moves to its parent until the parent is null. A
     * region whose parent is a discovery item yields two vids. Every ancestor is cast to
     * Identifiable, so an ancestor that is not Identifiable throws ClassCastException, which
     * collectParents wraps.
     */
    private void collectParentsTo(Hierarchical item, Set<String> parents) {
        if (item == null) {
            return;
        }

        do {
            String vid = InventoryTypeService.toVid((Identifiable) item);
            parents.add(vid);
        } while ((item = item.getParent()) != null);
    }

    /**
     * A Region parent returns its instances and ignores excludedVidList. An AwsDiscoveryItem
     * parent gathers the instances of each of its regions whose vid is not in excludedVidList, so
     * that list must not be null on that path. Any other parent type throws
     * FeatureNotSupportedException, which is not wrapped.
     */
    public List<Ec2Instance> collectChildEc2Instances(Identifiable parent,
                                                      List<String> excludedVidList) throws Ec2InstanceServiceException, RegionServiceException {
        if (parent instanceof Region) {
            return getByRegion((Region) parent);
        } else if (parent instanceof AwsDiscoveryItem) {
            List<Region> regions = regionService.get((AwsDiscoveryItem) parent);

            List<Ec2Instance> ec2Instances = new ArrayList<>();
            for (Region region : regions) {
                if (excludedVidList.contains(InventoryTypeService.toVid(region))) {
                    continue;
                }

                ec2Instances.addAll(getByRegion(region));
            }

            return ec2Instances;
        } else {
            throw new FeatureNotSupportedException();
        }
    }
}
