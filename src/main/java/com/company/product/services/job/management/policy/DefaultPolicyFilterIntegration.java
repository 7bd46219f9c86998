/*
 * Supplies the policy filter for backup objects: it reports BackupObject as the filtered class,
 * turns name and location rules into FilterCriterion trees, and filters candidate lists before
 * processing. Each criterion built here excludes self-backup sources, and most also require the
 * object to have a repository. isValidForProcessing wraps its single object in a list and goes
 * through filterValidForProcessing, so one code path decides validity. Within one filtering call,
 * source readiness is asked once per repository id and reused. The network hooks throw
 * FeatureNotSupportedException.
 */
package com.company.product.services.job.management.policy;

import com.company.product.services.backup.core.BackupSourceReadinessGuard;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.PolicyRule;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultPolicyFilterIntegration extends AbstractPolicyFilterIntegration {
	/**
	 * Consulted only when inaccessible objects are excluded, to ask whether an object's backup
	 * source is ready.
	 */
	@Autowired
	private BackupSourceReadinessGuard backupSourceReadinessGuard;

	// ---------------------------------------------------------------------------------------------------------------

	@Override
	public Class getObjectClass(Job.TYPE jobType, SiteRecoveryAction.TYPE actionType) {
		// Returns the same class for every job and action type; both parameters are ignored.
		return BackupObject.class;
	}

	// ---------------------------------------------------------------------------------------------------------------

	@Override
	public boolean isValidForProcessing(Identifiable object, boolean includeInaccessible, Job.TYPE jobType) {
		// Single and bulk checks share the same rules; the object is valid when the one-element
		// list comes back non-empty.
		return !filterValidForProcessing(Collections.singletonList(object), includeInaccessible, jobType).isEmpty();
	}

	/**
	 * Each candidate must be a BackupObject, or the cast throws ClassCastException. With
	 * includeInaccessible set, only the condition matters: NORMAL objects pass and readiness is
	 * never asked. Otherwise an object passes when it is accessible and its repository's source is
	 * ready.
	 */
	@Override
	public List<Identifiable> filterValidForProcessing(List<?> candidates, boolean includeInaccessible, Job.TYPE jobType) {
		var results = new ArrayList<Identifiable>();
		// Caches readiness per repository id for this call only; ten accessible objects in one
		// repository cause one readiness check, and the first object checked decides the answer
		// for all ten.
		var readyByRepositoryId = new HashMap<Long, Boolean>();

		for (var candidate : candidates) {
			var bo = (BackupObject)candidate;

			if (includeInaccessible) {
				if (bo.getCondition() == Hierarchical.CONDITION.NORMAL) {
					results.add(bo);
				}
			} else if (bo.isAccessible() && readyByRepositoryId.computeIfAbsent(bo.getBackupRepositoryId(), id -> backupSourceReadinessGuard.isSourceReady(bo, null))) {
				results.add(bo);
			}
		}

		return results;
	}

	// ---------------------------------------------------------------------------------------------------------------

	@Override
	public boolean isCollectionFilter(PolicyRule policyRule) {
		// Every rule is treated as a non-collection filter here.
		return false;
	}

	// ---------------------------------------------------------------------------------------------------------------
	// FILTER CRITERIA
	// ---------------------------------------------------------------------------------------------------------------

	@Override
	public FilterCriterion filterByName(PolicyRule policyRule, Job.TYPE jobType) {
		var filterType = getFilterCriterionType(policyRule);

		// All three conditions must hold: the name matches with the rule's operator, a repository
		// id is set, and the source is not a self-backup.
		return new FilterCriterion()
			.setType(FilterCriterion.TYPE.AND)
			.setCriteria(
				FilterCriterion.create("name", filterType, policyRule.getCriteria()),
				FilterCriterion.create(FilterCriterion.alias("repository", "id"), FilterCriterion.TYPE.NOT_NULL),
				FilterCriterion.create("sourceType", FilterCriterion.TYPE.NEQ, BackupObject.SOURCE_TYPE.SELF_BACKUP)
			);
	}

	@Override
	public FilterCriterion filterByLocation(PolicyRule policyRule, Set<String> aliasSet, Job.TYPE jobType, SiteRecoveryAction.TYPE actionType) {
		var filterType = getFilterCriterionType(policyRule);
		// The target vid is reduced to a numeric id, used either as the repository id or as the id
		// of the job or group to expand.
		var objectId = InventoryTypeService.getIdFromVid(policyRule.getLocationTargetVid());
		FilterCriterion criterion;

		// Repository locations compare the repository id itself with the rule's operator, and
		// still exclude self-backup sources.
		if (policyRule.getLocationType() == PolicyRule.LOCATION_TYPE.BACKUP_REPOSITORY) {
			criterion = new FilterCriterion()
				.setType(FilterCriterion.TYPE.AND)
				.setCriteria(
					FilterCriterion.create(FilterCriterion.alias("repository", "id"), filterType, objectId),
					FilterCriterion.create("sourceType", FilterCriterion.TYPE.NEQ, BackupObject.SOURCE_TYPE.SELF_BACKUP)
				);
		} else if (policyRule.getLocationType() == PolicyRule.LOCATION_TYPE.JOB_AND_GROUP) {
			var targetType = InventoryTypeService.getTypeInfoFromVid(policyRule.getLocationTargetVid());
			List<Identifiable> targets;

			// Job and group targets are expanded into their target items, whose ids then restrict
			// the object ids.
			if (targetType.getClazz() == Job.class) {
				var job = gr.get(Job.class, objectId);
				targets = jobService.collectTargetItemsFromJob(job, true);
			} else if (targetType.getClazz() == Group.class) {
				var group = gr.get(Group.class, objectId);

				try {
					// A failing group expansion is reported through the alerter and treated as
					// having no targets, so the criterion uses an empty id list instead of failing
					// the whole filter.
					targets = jobService.collectTargetItemsFromGroup(group, true, null, null);
				} catch (JobServiceException e) {
					alerter.error(e);
					targets = Collections.emptyList();
				}
			} else {
				// Any other target class throws, as does any location type other than the two
				// handled.
				throw new FeatureNotSupportedException("Unsupported target type: " + targetType.getTypeName());
			}

			var ids = new ArrayList<Long>();

			for (var target : targets) {
				ids.add(target.getId());
			}

			// The rule's operator is applied to the collected ids, together with the repository
			// and self-backup conditions.
			criterion = new FilterCriterion()
				.setType(FilterCriterion.TYPE.AND)
				.setCriteria(
					FilterCriterion.create("id", filterType, ids),
					FilterCriterion.create(FilterCriterion.alias("repository", "id"), FilterCriterion.TYPE.NOT_NULL),
					FilterCriterion.create("sourceType", FilterCriterion.TYPE.NEQ, BackupObject.SOURCE_TYPE.SELF_BACKUP)
				);
		} else {
			throw new FeatureNotSupportedException("Unsupported location type: " + policyRule.getLocationType());
		}

		return criterion;
	}

	// ---------------------------------------------------------------------------------------------------------------
	// HELPER METHODS
	// ---------------------------------------------------------------------------------------------------------------

	@Override
	protected String getSearchAliasNetworkAttribute() {
		// This hook and the two below throw on every call, so no network-based criteria can be
		// built for backup objects.
		throw new FeatureNotSupportedException();
	}

	@Override
	protected Class getNetworkClass() {
		throw new FeatureNotSupportedException();
	}

	@Override
	protected String getNetworkAttribute() {
		throw new FeatureNotSupportedException();
	}
}
