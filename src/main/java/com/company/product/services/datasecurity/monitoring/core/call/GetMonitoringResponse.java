/*
 * Carries a monitoring selection back to the caller: arrays of containers and objects, the
 * hypervisor type, an optional policy rule group and excluded vids. Setters return this for
 * chaining.
 */
package com.company.product.services.datasecurity.monitoring.core.call;

import com.company.product.api.services.datasecurity.monitoring.dto.MonitoringContainerDto;
import com.company.product.api.services.datasecurity.monitoring.dto.MonitoringObjectDto;
import com.company.product.api.services.job.management.dto.PolicyRuleGroupDto;
import com.company.product.constants.CommonConstants;

public class GetMonitoringResponse {
	private MonitoringContainerDto[] containers;
	private MonitoringObjectDto[] objects;
	private CommonConstants.HvType hvType;
	private PolicyRuleGroupDto policyRuleGroup;
    /**
     * Arrays are stored and returned as given, so changes made through a returned array show in
     * this response.
     */
    private String[] excludedVid;

	public MonitoringContainerDto[] getContainers() {
		return containers;
	}

	public GetMonitoringResponse setContainers(MonitoringContainerDto[] containers) {
		this.containers = containers;
		return this;
	}

	public MonitoringObjectDto[] getObjects() {
		return objects;
	}

	public GetMonitoringResponse setObjects(MonitoringObjectDto[] objects) {
		this.objects = objects;
		return this;
	}

	public CommonConstants.HvType getHvType() {
		return hvType;
	}

	public GetMonitoringResponse setHvType(CommonConstants.HvType hvType) {
		this.hvType = hvType;
		return this;
	}

	public PolicyRuleGroupDto getPolicyRuleGroup() {
		return policyRuleGroup;
	}

	public GetMonitoringResponse setPolicyRuleGroup(PolicyRuleGroupDto policyRuleGroup) {
		this.policyRuleGroup = policyRuleGroup;
		return this;
	}

    public String[] getExcludedVid() {
        return excludedVid;
    }

    public GetMonitoringResponse setExcludedVid(String[] excludedVid) {
        this.excludedVid = excludedVid;
        return this;
    }

    /**
     * True only when a group is set and its rules array is non-null and non-empty; a group with
     * zero rules gives false.
     */
    public boolean isPolicyMode() {
		return policyRuleGroup != null && policyRuleGroup.getPolicyRules() != null && policyRuleGroup.getPolicyRules().length > 0;
	}
}
