package com.company.product.hypervisors.aws.discovery.core.util;

import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.KeyPair;
import com.company.product.hypervisors.aws.discovery.core.model.NetworkInterface;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.hypervisors.aws.discovery.core.model.Tag;
import com.company.product.hypervisors.aws.discovery.core.model.Volume;
import com.company.product.hypervisors.aws.discovery.core.model.Vpc;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The inventory of an AWS account, as discovered or as stored, one list per kind of item.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AwsDiscoveryContext {

    private List<Region> regions;

    private List<AvailabilityZone> availabilityZones;

    private List<Vpc> vpcs;

    private List<Subnet> subnets;

    private List<SecurityGroup> securityGroups;

    private List<Ec2Instance> ec2Instances;

    private List<Volume> volumes;

    private List<NetworkInterface> networkInterfaces;

    private List<KeyPair> keyPairs;

    private List<Ami> replicaAmis;

    private List<Tag> tags;

    private List<Bucket> buckets;

    /**
     * A context whose lists are all empty and ready to be filled.
     */
    public static AwsDiscoveryContext newEmpty() {
        return new AwsDiscoveryContext()
                .setRegions(new ArrayList<>())
                .setAvailabilityZones(new ArrayList<>())
                .setVpcs(new ArrayList<>())
                .setSubnets(new ArrayList<>())
                .setSecurityGroups(new ArrayList<>())
                .setEc2Instances(new ArrayList<>())
                .setVolumes(new ArrayList<>())
                .setNetworkInterfaces(new ArrayList<>())
                .setKeyPairs(new ArrayList<>())
                .setReplicaAmis(new ArrayList<>())
                .setTags(new ArrayList<>())
                .setBuckets(new ArrayList<>());
    }
}
