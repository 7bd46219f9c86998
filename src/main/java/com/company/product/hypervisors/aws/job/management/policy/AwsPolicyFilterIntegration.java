/*
 * Turns AWS job policy rules into FilterCriterion trees that select EC2 instances or AMIs.
 * getObjectClass picks the queried class from the job and site-recovery action, and
 * isValidForProcessing checks each found object. The filterBy methods build one criterion per rule
 * and add every alias they use to the caller's aliasSet, so the aliases can be passed with the
 * filter. createAdditionalFilter limits failover and failback jobs by replication state. The
 * network class and attribute hooks throw FeatureNotSupportedException, so network-name rules are
 * matched on the subnet alias instead.
 */
package com.company.product.hypervisors.aws.job.management.policy;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.PolicyRule;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.policy.AbstractPolicyFilterIntegration;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class AwsPolicyFilterIntegration extends AbstractPolicyFilterIntegration {
	public AwsPolicyFilterIntegration() {
	}

	@Override
	public Class getObjectClass(final Job.TYPE jobType, final SiteRecoveryAction.TYPE actionType) {
		// Failover and failback work on AMIs. A site-recovery job picks AMIs only for the AWS
		// failover and failback actions, and a null action falls through to EC2 instances.
		if (jobType == Job.TYPE.REPLICA_FAILOVER || jobType == Job.TYPE.REPLICA_FAILBACK) {
			return Ami.class;
		} else if (jobType == Job.TYPE.SITE_RECOVERY && actionType != null) {
			switch (actionType) {
				case AWS_FAILOVER:
				case AWS_FAILBACK:
					return Ami.class;
				default:
					return Ec2Instance.class;
			}
		} else {
			return Ec2Instance.class;
		}
	}

	@Override
	public boolean isValidForProcessing(final Identifiable object, final boolean includeInaccessible, final Job.TYPE jobType) {
		// Any object that is not an Ami is cast to Ec2Instance, so another Identifiable type would
		// throw ClassCastException.
		if (object instanceof Ami) {
			final Ami ami = (Ami) object;
			// Both branches require a root disk. With includeInaccessible, any condition except
			// NOT_FOUND passes; without it, the object must be accessible.
			return ami.hasRootDisk() && (includeInaccessible ? ami.getCondition() != Hierarchical.CONDITION.NOT_FOUND : ami.isAccessible());
		} else {
			final Ec2Instance ec2Instance = (Ec2Instance) object;
			return ec2Instance.hasRootDisk() && (includeInaccessible ? ec2Instance.getCondition() != Hierarchical.CONDITION.NOT_FOUND : ec2Instance.isAccessible());
		}
	}

	@Override
	public boolean isCollectionFilter(final PolicyRule policyRule) {
		// Only tag and IP-address rules count as collection filters; every other rule type returns
		// false.
		switch (policyRule.getType()) {
			case AWS_EC2INSTANCE_TAG:
			case AWS_EC2INSTANCE_IP_ADDRESS:
				return true;
			default:
				return false;
		}
	}

	@Override
	protected String getSearchAliasNetworkAttribute() { return "subnet"; }

	@Override
	protected Class getNetworkClass() { throw new FeatureNotSupportedException(); }

	@Override
	protected String getNetworkAttribute() { throw new FeatureNotSupportedException(); }

	@Override
	public FilterCriterion filterByNameOfNetwork(final PolicyRule policyRule, final Set<String> aliasSet) {
		final FilterCriterion.TYPE filterTypeTemp = getFilterCriterionType(policyRule);
		final String aliasName = getSearchAliasNetworkAttribute();
		aliasSet.add(aliasName);
		// Compares the subnet's name to the rule criteria with the rule's operator.
		return FilterCriterion.create(FilterCriterion.alias(aliasName, "name"), filterTypeTemp, policyRule.getCriteria());
	}

	@Override
	public FilterCriterion filterByTag(final PolicyRule policyRule, final Set<String> aliasSet) {
		FilterCriterion.TYPE filterType;
		// For a negative rule the condition is inverted, so the criterion built below matches the
		// instances to be excluded, not kept.
		if (policyRule.isNegativeSearchConditions()) {
			filterType = getFilterCriterionType(policyRule, invertSearchCondition(policyRule.getCondition_2()));
		} else {
			filterType = getFilterCriterionType(policyRule);
		}
		final String aliasName = "tags";
		aliasSet.add(aliasName);
		FilterCriterion filterCriterion;
		// When a second criterion is present, the key and value tests are joined with AND. For
		// example, key "env" with value "prod" gives tags.tagKey op "env" AND tags.tagValue op2
		// "prod". The second condition is used as given, not inverted.
		if (StringUtils.isNotEmpty(policyRule.getSecondCriteria())) {
			filterCriterion = new FilterCriterion().setType(FilterCriterion.TYPE.AND);
			final FilterCriterion.TYPE secondFilterType = getFilterCriterionType(policyRule, policyRule.getSecondCondition());
			filterCriterion.setCriteria(new FilterCriterion[]{FilterCriterion.create(FilterCriterion.alias(aliasName, "tagKey"), filterType, policyRule.getCriteria()), FilterCriterion.create(FilterCriterion.alias(aliasName, "tagValue"), secondFilterType, policyRule.getSecondCriteria())});
		} else {
			filterCriterion = FilterCriterion.create(FilterCriterion.alias(aliasName, "tagKey"), filterType, policyRule.getCriteria());
		}

		// Negative conditions: exclude the ids of instances matching the inverted (positive) filter
		if (policyRule.isNegativeSearchConditions()) {
			// The ids of EC2 instances matching the positive filter are fetched and excluded. If
			// instances 4 and 9 carry the tag, the result is id NIN [4, 9].
			final ListResult listResult = gr.getIdList(Ec2Instance.class, Filter.create(filterCriterion).setAliases(CollectionUtils.arl(aliasName)));
			if (listResult.getTotalCount() > 0) {
				return FilterCriterion.create("id", FilterCriterion.TYPE.NIN, listResult.getList());
			} else {
				// When nothing matches, nothing needs excluding, so id NOT_NULL is used to keep
				// every instance.
				return FilterCriterion.create("id", FilterCriterion.TYPE.NOT_NULL);
			}
		} else {
			return filterCriterion;
		}
	}

	@Override
	public FilterCriterion filterByLocation(final PolicyRule policyRule, final Set<String> aliasSet, final Job.TYPE jobType, final SiteRecoveryAction.TYPE actionType) {
		final FilterCriterion.TYPE filterTypeTemp = getFilterCriterionType(policyRule);
		// The type info and the numeric id both come from the same location vid.
		final TypeInfo targetType = InventoryTypeService.getTypeInfoFromVid(policyRule.getLocationTargetVid());
		final Long objectId = InventoryTypeService.getIdFromVid(policyRule.getLocationTargetVid());
		// JOB_AND_GROUP locations defer to the inherited replication-target helper. Any other
		// location compares the region alias's id with the target id.
		if (policyRule.getLocationType() == PolicyRule.LOCATION_TYPE.JOB_AND_GROUP) {
			return getReplicationTargetItemsFilterCriterion(objectId, targetType, CommonConstants.HvType.AWS, jobType, filterTypeTemp, actionType);
		} else {
			final String aliasName = "region";
			aliasSet.add(aliasName);
			return FilterCriterion.create(FilterCriterion.alias(aliasName, "id"), filterTypeTemp, objectId);
		}
	}

	@Override
	public FilterCriterion filterByPowerState(final PolicyRule policyRule) {
		FilterCriterion.TYPE filterType;
		// Since && binds tighter than ||, this checks three pairs that all mean "running": IS ON,
		// IS_NOT OFF and IS_NOT SUSPENDED. Each gives state EQ RUNNING. Every other pair gives
		// NEQ, so IS SUSPENDED and IS OFF both match any state but RUNNING.
		if (policyRule.getCondition_2() == PolicyRule.SEARCH_CONDITION.IS && policyRule.getPowerState() == PolicyRule.POWER_STATE.ON || policyRule.getCondition_2() == PolicyRule.SEARCH_CONDITION.IS_NOT && policyRule.getPowerState() == PolicyRule.POWER_STATE.OFF || policyRule.getCondition_2() == PolicyRule.SEARCH_CONDITION.IS_NOT && policyRule.getPowerState() == PolicyRule.POWER_STATE.SUSPENDED) {
			filterType = FilterCriterion.TYPE.EQ;
		} else {
			filterType = FilterCriterion.TYPE.NEQ;
		}
		return FilterCriterion.create("state", filterType, convertTo(Ec2Instance.STATE.class, Ec2Instance.STATE.RUNNING));
	}

	@Override
	public FilterCriterion createAdditionalFilter(final Job.TYPE jobType, final SiteRecoveryAction.TYPE actionType, final boolean isRunOnIct) {
		// Runs flagged isRunOnIct get no extra filter, whatever the job type.
		if (isRunOnIct) {
			return null;
		} else if (jobType == Job.TYPE.REPLICA_FAILOVER) {
			return getFailoverFilterCriterion();
		} else if (jobType == Job.TYPE.REPLICA_FAILBACK) {
			// Failback only takes items whose replication state is FAILOVER. Site recovery below
			// applies the same rule to the matching AWS action.
			return FilterCriterion.create("replicationState", FilterCriterion.TYPE.EQ, VirtualMachine.REPLICATION_STATE.FAILOVER);
		} else if (jobType == Job.TYPE.SITE_RECOVERY && actionType != null) {
			switch (actionType) {
				case AWS_FAILOVER:
					return getFailoverFilterCriterion();
				case AWS_FAILBACK:
					return FilterCriterion.create("replicationState", FilterCriterion.TYPE.EQ, VirtualMachine.REPLICATION_STATE.FAILOVER);
				default:
					return null;
			}
		} else {
			return null;
		}
	}
}
