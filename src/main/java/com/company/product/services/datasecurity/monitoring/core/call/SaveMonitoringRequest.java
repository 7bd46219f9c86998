/*
 * Request to save a monitoring selection: container and object arrays, an optional policy rule
 * group, excluded vids and the hypervisor type. It extends AsyncSupportedRequest, and its setters
 * return this for chaining.
 */
package com.company.product.services.datasecurity.monitoring.core.call;

import com.company.product.api.services.datasecurity.monitoring.dto.MonitoringContainerDto;
import com.company.product.api.services.datasecurity.monitoring.dto.MonitoringObjectDto;
import com.company.product.api.services.job.management.dto.PolicyRuleGroupDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class SaveMonitoringRequest extends AsyncSupportedRequest {
	private MonitoringContainerDto[] containers;
	private MonitoringObjectDto[] objects;
	private PolicyRuleGroupDto policyRuleGroup;
    /**
     * The array is stored as given, not copied.
     */
    private String[] excludedVid;
    private CommonConstants.HvType hvType;

	public MonitoringContainerDto[] getContainers() {
		return containers;
	}

	public SaveMonitoringRequest setContainers(MonitoringContainerDto[] containers) {
		this.containers = containers;
		return this;
	}

	public MonitoringObjectDto[] getObjects() {
		return objects;
	}

	public SaveMonitoringRequest setObjects(MonitoringObjectDto[] objects) {
		this.objects = objects;
		return this;
	}

	public PolicyRuleGroupDto getPolicyRuleGroup() {
		return policyRuleGroup;
	}

	public SaveMonitoringRequest setPolicyRuleGroup(PolicyRuleGroupDto policyRuleGroup) {
		this.policyRuleGroup = policyRuleGroup;
		return this;
	}

	public String[] getExcludedVid() {
		return excludedVid;
	}

	public SaveMonitoringRequest setExcludedVid(String[] excludedVid) {
		this.excludedVid = excludedVid;
		return this;
	}

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public SaveMonitoringRequest setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    /**
     * True only with a non-null group whose rules array is non-null and holds at least one rule;
     * an empty array gives false.
     */
    public boolean isPolicyMode() {
		return policyRuleGroup != null && policyRuleGroup.getPolicyRules() != null && policyRuleGroup.getPolicyRules().length > 0;
	}
}
