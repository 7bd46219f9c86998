/*
 * Defines what a policy filter supplies for one kind of object: the class it filters, a check
 * whether a loaded object may be processed, and a FilterCriterion for each kind of policy rule.
 * The rule methods build query criteria, while the validity methods judge objects already loaded.
 * filterValidForProcessing has a default that checks candidates one by one through
 * isValidForProcessing, so an implementation that makes isValidForProcessing call the list method
 * must also override the list method, or the two would recurse without end.
 */
package com.company.product.services.job.management.policy;

import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.PolicyRule;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public interface PolicyFilterIntegration {
	/**
	 * Takes job and action type so an implementation may filter a different class for different
	 * jobs or actions.
	 */
	Class getObjectClass(Job.TYPE jobType, SiteRecoveryAction.TYPE actionType);

	// ---------------------------------------------------------------------------------------------------------------

	boolean isValidForProcessing(Identifiable object, boolean includeInaccessible, Job.TYPE jobType);

	/**
	 * Keeps input order and drops rejected candidates; each candidate must be Identifiable or the
	 * cast throws ClassCastException. An empty input yields a new empty list.
	 */
	default List<Identifiable> filterValidForProcessing(List<?> candidates, boolean includeInaccessible, Job.TYPE jobType) {
		var results = new ArrayList<Identifiable>();

		for (var candidate : candidates) {
			var object = (Identifiable)candidate;
			if (isValidForProcessing(object, includeInaccessible, jobType)) {
				results.add(object);
			}
		}

		return results;
	}

	// ---------------------------------------------------------------------------------------------------------------

	boolean isCollectionFilter(PolicyRule policyRule);

	// ---------------------------------------------------------------------------------------------------------------
	// FILTER CRITERIA
	// ---------------------------------------------------------------------------------------------------------------

	FilterCriterion filterByName(PolicyRule policyRule, Job.TYPE jobType);

	FilterCriterion filterByTag(PolicyRule policyRule, Set<String> aliasSet);

	FilterCriterion filterByLocation(PolicyRule policyRule, Set<String> aliasSet, Job.TYPE jobType, SiteRecoveryAction.TYPE actionType);

	FilterCriterion filterByPath(PolicyRule policyRule);

	FilterCriterion filterByNameOfStorage(PolicyRule policyRule, Set<String> aliasSet);

	FilterCriterion filterByNameOfNetwork(PolicyRule policyRule, Set<String> aliasSet);

	FilterCriterion filterBySizeOfVm(PolicyRule policyRule, Set<String> aliasSet);

	FilterCriterion filterByAmountOfRam(PolicyRule policyRule);

	FilterCriterion filterByNumberOfCpu(PolicyRule policyRule);

	FilterCriterion filterByPowerState(PolicyRule policyRule);

	FilterCriterion filterByIpAddress(PolicyRule policyRule, Set<String> aliasSet);

	/**
	 * Builds a criterion from job type, action type and the accessibility flag alone, without any
	 * policy rule.
	 */
	FilterCriterion createAdditionalFilter(Job.TYPE jobType, SiteRecoveryAction.TYPE actionType, boolean includeInaccessible);

	// ---------------------------------------------------------------------------------------------------------------

	boolean isValidForMonitoringProcessing(Identifiable object, boolean includeInaccessible);
}
