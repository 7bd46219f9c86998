/*
 * A mutable request object that carries the values for saving one network mapping: a hypervisor
 * type, a source network VID, and a target side and a test side, each with a network VID, a
 * network type and a VLAN mode and id. Its fields match the non-timestamp fields of NetworkMapping
 * one for one. Every setter returns the same instance, so a request can be built in one chained
 * expression. The class does no validation or defaulting of its own.
 */
package com.company.product.services.job.networkmapping.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.job.networkmapping.core.model.NetworkMapping;

public class SaveNetworkMappingRequest {
    /**
     * The id and both VLAN ids are boxed types, so each can be left null; nothing in this class
     * fills a default or checks that a value is present.
     */
    private Long id;
    private CommonConstants.HvType hvType;
    private String sourceNetworkVid;

    private String targetNetworkVid;
    private NetworkMapping.NETWORK_TYPE targetNetworkType;

    private String testNetworkVid;
    private NetworkMapping.NETWORK_TYPE testNetworkType;
    /**
     * The VLAN mode and id form a pair; NetworkMapping.assertValidVlan range-checks the id only
     * when the paired mode is SET, so an id sent with INHERIT, CLEAR or a null mode passes
     * unchecked.
     */
    private NetworkMapping.VLAN_MODE targetVlanMode;
    private Integer targetVlanId;
    /**
     * This pair follows the same rule as the target VLAN pair, but applies to the test side.
     */
    private NetworkMapping.VLAN_MODE testVlanMode;
    private Integer testVlanId;

    public NetworkMapping.VLAN_MODE getTargetVlanMode() {
        return targetVlanMode;
    }

    /**
     * Like every setter here, this returns this to allow chaining, for example new
     * SaveNetworkMappingRequest().setHvType(t).setSourceNetworkVid(v).setTargetVlanMode(VLAN_MODE.SET).setTargetVlanId(100).
     */
    public SaveNetworkMappingRequest setTargetVlanMode(NetworkMapping.VLAN_MODE targetVlanMode) {
        this.targetVlanMode = targetVlanMode;
        return this;
    }

    public Integer getTargetVlanId() {
        return targetVlanId;
    }

    public SaveNetworkMappingRequest setTargetVlanId(Integer targetVlanId) {
        this.targetVlanId = targetVlanId;
        return this;
    }

    public NetworkMapping.VLAN_MODE getTestVlanMode() {
        return testVlanMode;
    }

    public SaveNetworkMappingRequest setTestVlanMode(NetworkMapping.VLAN_MODE testVlanMode) {
        this.testVlanMode = testVlanMode;
        return this;
    }

    public Integer getTestVlanId() {
        return testVlanId;
    }

    public SaveNetworkMappingRequest setTestVlanId(Integer testVlanId) {
        this.testVlanId = testVlanId;
        return this;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public SaveNetworkMappingRequest setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    public Long getId() {
        return id;
    }

    public SaveNetworkMappingRequest setId(Long id) {
        this.id = id;
        return this;
    }

    public String getSourceNetworkVid() {
        return sourceNetworkVid;
    }

    public SaveNetworkMappingRequest setSourceNetworkVid(String sourceNetworkVid) {
        this.sourceNetworkVid = sourceNetworkVid;
        return this;
    }

    public String getTargetNetworkVid() {
        return targetNetworkVid;
    }

    public SaveNetworkMappingRequest setTargetNetworkVid(String targetNetworkVid) {
        this.targetNetworkVid = targetNetworkVid;
        return this;
    }

    public NetworkMapping.NETWORK_TYPE getTargetNetworkType() {
        return targetNetworkType;
    }

    public SaveNetworkMappingRequest setTargetNetworkType(NetworkMapping.NETWORK_TYPE targetNetworkType) {
        this.targetNetworkType = targetNetworkType;
        return this;
    }

    public String getTestNetworkVid() {
        return testNetworkVid;
    }

    public SaveNetworkMappingRequest setTestNetworkVid(String testNetworkVid) {
        this.testNetworkVid = testNetworkVid;
        return this;
    }

    public NetworkMapping.NETWORK_TYPE getTestNetworkType() {
        return testNetworkType;
    }

    public SaveNetworkMappingRequest setTestNetworkType(NetworkMapping.NETWORK_TYPE testNetworkType) {
        this.testNetworkType = testNetworkType;
        return this;
    }
}
