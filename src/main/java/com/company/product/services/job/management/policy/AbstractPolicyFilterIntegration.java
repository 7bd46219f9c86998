/*
 * Turns policy rules into FilterCriterion objects used to select objects, as a Spring base for
 * hypervisor-specific subclasses. Most condition-based builders go through getFilterCriterionType,
 * which maps a rule's condition to a comparison operator. The network filter first runs a name
 * query for networks of the subclass's class through the resolver, then matches on those results.
 * getReplicationTargetItemsFilterCriterion resolves a replication job or group to its target items
 * and filters by their ids. Several builders return null here, and subclasses supply the network
 * class, attribute and alias, and the object class.
 */
package com.company.product.services.job.management.policy;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.hypervisor.interfaces.VirtualMachine.REPLICATION_STATE;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.PolicyRule;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import static com.company.product.services.core.dao.FilterCriterion.TYPE.AND;
import static com.company.product.services.core.dao.FilterCriterion.TYPE.EQ;
import static com.company.product.services.core.dao.FilterCriterion.TYPE.GT;
import static com.company.product.services.core.dao.FilterCriterion.TYPE.GTE;
import static com.company.product.services.core.dao.FilterCriterion.TYPE.IENDWITH;
import static com.company.product.services.core.dao.FilterCriterion.TYPE.IEQ;
import static com.company.product.services.core.dao.FilterCriterion.TYPE.ILIKE;
import static com.company.product.services.core.dao.FilterCriterion.TYPE.IN;
import static com.company.product.services.core.dao.FilterCriterion.TYPE.INEQ;
import static com.company.product.services.core.dao.FilterCriterion.TYPE.INOTLIKE;
import static com.company.product.services.core.dao.FilterCriterion.TYPE.ISTARTWITH;
import static com.company.product.services.core.dao.FilterCriterion.TYPE.LT;
import static com.company.product.services.core.dao.FilterCriterion.TYPE.NEQ;
import static com.company.product.services.core.dao.FilterCriterion.TYPE.NIN;
import static com.company.product.services.core.dao.FilterCriterion.TYPE.OR;
import static java.util.Collections.emptyList;

/**
 * Abstract class for common implementations - {@link PolicyFilterIntegration}
 */
@Component
public abstract class AbstractPolicyFilterIntegration implements PolicyFilterIntegration {

    /**
     * The resolver is used both for the network name query and for loading target jobs and groups.
     */
    @Autowired
    protected GenericResolver gr;
    @Autowired
    protected JobService jobService;
    /**
     * Only used to report a failure while collecting target items from a group.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    /**
     * Compares the name field with the rule's criteria using the operator chosen for the rule's
     * condition; the job type is not used here.
     */
    @Override
    public FilterCriterion filterByName(PolicyRule policyRule, Job.TYPE jobType) {
        FilterCriterion.TYPE filterType = getFilterCriterionType(policyRule);
        return FilterCriterion.create("name", filterType, policyRule.getCriteria());
    }

    /**
     * These builders return null in this base class; a subclass may override them.
     */
    @Override
    public FilterCriterion createAdditionalFilter(Job.TYPE jobType, SiteRecoveryAction.TYPE actionType, boolean isRunOnIct) {
        return null;
    }

    @Override
    public FilterCriterion filterByTag(PolicyRule policyRule, Set<String> aliasSet) {
        return null;
    }

    @Override
    public FilterCriterion filterByLocation(PolicyRule policyRule, Set<String> aliasSet,
            final Job.TYPE jobType, SiteRecoveryAction.TYPE actionType) {
        return null;
    }

    @Override
    public FilterCriterion filterByPath(PolicyRule policyRule) {
        return null;
    }

    @Override
    public FilterCriterion filterByNameOfStorage(PolicyRule policyRule, Set<String> aliasSet) {
        return null;
    }

    /**
     * The alias name is added to the caller's set, so aliasSet must be mutable. The criterion is
     * an IN over the networks found by name, and an empty result gives an IN over an empty list.
     */
    @Override
    public FilterCriterion filterByNameOfNetwork(PolicyRule policyRule, Set<String> aliasSet) {
        String aliasName = getSearchAliasNetworkAttribute();
        aliasSet.add(aliasName);
        List<Object> networks = getNetworkList(policyRule);
        return FilterCriterion.create(FilterCriterion.alias(aliasName, getNetworkAttribute()), IN, networks);
    }

    protected abstract String getSearchAliasNetworkAttribute();

    protected abstract Class getNetworkClass();

    protected abstract String getNetworkAttribute();

    /**
     * Builds a name criterion with the rule's operator and runs it against the subclass's network
     * class, without computing a total count.
     */
    protected List<Object> getNetworkList(PolicyRule policyRule) {
        FilterCriterion.TYPE filterType = getFilterCriterionType(policyRule);
        FilterCriterion criterion = FilterCriterion.create("name", filterType, policyRule.getCriteria());
        Filter filter = Filter.create(criterion);
        ListResult<Object> candidates = gr.getListNoTotalCount(
                getNetworkClass(),
                filter
        );
        return candidates.getList();
    }

    @Override
    public FilterCriterion filterBySizeOfVm(PolicyRule policyRule, Set<String> aliasSet) {
        return createSizeCriterion(policyRule);
    }

    /**
     * EQUAL means within half a size unit of the given size, and DOES_NOT_EQUAL is its exact
     * complement. Example: size 10,000 with unit 1,000 gives halfUnit 500, so EQUAL matches
     * [9,500, 10,500). DOES_NOT_EQUAL matches below 9,500 or from 10,500 up. The halving uses
     * integer division, so an odd unit rounds down, and a null condition fails in the switch.
     */
    protected FilterCriterion createSizeCriterion(PolicyRule policyRule) {
        long size = policyRule.getSizeInByte();
        long halfUnit = policyRule.getSizeUnitInByte() / 2;
        switch (policyRule.getCondition_2()) {
            case EQUAL:
                return new FilterCriterion()
                        .setType(AND)
                        .setCriteria(
                                FilterCriterion.create("size", GTE, size - halfUnit),
                                FilterCriterion.create("size", LT, size + halfUnit)
                        );
            case DOES_NOT_EQUAL:
                return new FilterCriterion()
                        .setType(OR)
                        .setCriteria(
                                FilterCriterion.create("size", LT, size - halfUnit),
                                FilterCriterion.create("size", GTE, size + halfUnit)
                        );
            // Other conditions compare the exact size, for example IS_MORE_THAN becomes size GT
            // 10,000.
            default:
                return FilterCriterion.create("size", getFilterCriterionType(policyRule), size);
        }
    }

    /**
     * Compares memorySize with the rule's size in megabytes.
     */
    @Override
    public FilterCriterion filterByAmountOfRam(PolicyRule policyRule) {
        FilterCriterion.TYPE filterType = getFilterCriterionType(policyRule);
        return FilterCriterion.create("memorySize", filterType, policyRule.getSizeInMb());
    }

    @Override
    public FilterCriterion filterByNumberOfCpu(PolicyRule policyRule) {
        FilterCriterion.TYPE filterType = getFilterCriterionType(policyRule);
        // The size is truncated to an int, and a null size fails on intValue.
        return FilterCriterion.create("coreCount", filterType, policyRule.getSize().intValue());
    }

    @Override
    public FilterCriterion filterByPowerState(PolicyRule policyRule) {
        FilterCriterion.TYPE filterType = getFilterCriterionType(policyRule);
        // The rule's power state is mapped to the VM power state constant of the same name; a null
        // power state stays null.
        return FilterCriterion.create("powerState", filterType, convertTo(VmSummaryProvider.POWER_STATE.class, policyRule.getPowerState()));
    }

    @Override
    public FilterCriterion filterByIpAddress(PolicyRule policyRule, Set<String> aliasSet) {
        FilterCriterion.TYPE filterType = getFilterCriterionType(policyRule);
        // Registers the ipAddress alias in the caller's set and compares its elements with the
        // criteria.
        aliasSet.add("ipAddress");
        return FilterCriterion.create(FilterCriterion.alias("ipAddress", "elements"), filterType, policyRule.getCriteria());
    }

    protected FilterCriterion.TYPE getFilterCriterionType(PolicyRule policyRule) {
        return getFilterCriterionType(policyRule, policyRule.getCondition_2());
    }

    /**
     * Equality conditions on the five location search types with JOB_AND_GROUP location become set
     * operators: IN for EQUAL and IS, NIN for the negatives. Otherwise EQUAL gives EQ for number
     * searches and IEQ for others. Example: EQUAL on BACKUP_OBJECT_LOCATION with JOB_AND_GROUP
     * gives IN, while EQUAL on a numeric rule gives EQ.
     */
    protected FilterCriterion.TYPE getFilterCriterionType(PolicyRule policyRule, PolicyRule.SEARCH_CONDITION policyCondition) {
        switch (policyCondition) {
            case EQUAL:
                if (isLocationFilterByJobAndGroup(policyRule.getType(), policyRule.getLocationType()))
                    return IN;
                else return policyRule.isSearchByNumberValue() ? EQ : IEQ;
            case DOES_NOT_EQUAL:
                if (isLocationFilterByJobAndGroup(policyRule.getType(), policyRule.getLocationType()))
                    return NIN;
                else return policyRule.isSearchByNumberValue() ? NEQ : INEQ;
            case CONTAIN:
                return ILIKE;
            case DOES_NOT_CONTAIN:
                return INOTLIKE;
            case IS:
                if (isLocationFilterByJobAndGroup(policyRule.getType(), policyRule.getLocationType())) return IN;
                else return EQ;
            case IS_NOT:
                if (isLocationFilterByJobAndGroup(policyRule.getType(), policyRule.getLocationType())) return NIN;
                else return NEQ;
            case START_WITH:
                return ISTARTWITH;
            case END_WITH:
                return IENDWITH;
            case IS_MORE_THAN:
                return GT;
            case IS_LESS_THAN:
                return LT;
        }
        // Conditions not listed in the switch fall through to EQ; a null condition fails in the
        // switch instead.
        return EQ;
    }

    /**
     * True only for JOB_AND_GROUP location combined with one of the five location search types.
     */
    private boolean isLocationFilterByJobAndGroup(PolicyRule.SEARCH_TYPE searchType, PolicyRule.LOCATION_TYPE locationType) {
        return locationType == PolicyRule.LOCATION_TYPE.JOB_AND_GROUP && (
                searchType == PolicyRule.SEARCH_TYPE.BACKUP_OBJECT_LOCATION
                        || searchType == PolicyRule.SEARCH_TYPE.VMWARE_REPLICA_LOCATION
                        || searchType == PolicyRule.SEARCH_TYPE.HYPERV_REPLICA_LOCATION
                        || searchType == PolicyRule.SEARCH_TYPE.AWS_REPLICA_LOCATION
                        || searchType == PolicyRule.SEARCH_TYPE.PROXMOX_REPLICA_LOCATION);
    }

    /**
     * Only the three negative conditions are accepted. Every other value, the positive ones
     * included, throws FeatureNotSupportedException.
     */
    protected PolicyRule.SEARCH_CONDITION invertSearchCondition(PolicyRule.SEARCH_CONDITION searchCondition) {
        switch (searchCondition) {
            case DOES_NOT_EQUAL:
                return PolicyRule.SEARCH_CONDITION.EQUAL;
            case DOES_NOT_CONTAIN:
                return PolicyRule.SEARCH_CONDITION.CONTAIN;
            case IS_NOT:
                return PolicyRule.SEARCH_CONDITION.IS;
        }
        throw new FeatureNotSupportedException("Unsupported inverted condition type: " + searchCondition);
    }

    @Override
    public boolean isValidForMonitoringProcessing(Identifiable object, boolean includeInaccessible) {
        return false;
    }

    @Override
    public abstract Class getObjectClass(Job.TYPE jobType, SiteRecoveryAction.TYPE actionType);

    /**
     * Looks up the constant with the same string form in the target enum. String.valueOf uses
     * toString, so an enum overriding toString would not match its name. A missing constant makes
     * Enum.valueOf throw IllegalArgumentException.
     */
    protected static <E extends Enum<E>> E convertTo(Class<E> toType, Enum value) {
        return value == null ? null : Enum.valueOf(toType, String.valueOf(value));
    }

    /**
     * Keeps objects with no replication state or any state other than FAILOVER, so only objects
     * currently in failover are excluded.
     */
    protected FilterCriterion getFailoverFilterCriterion() {
        FilterCriterion replicaCriterion = new FilterCriterion().setType(OR);

        return replicaCriterion.setCriteria(
                FilterCriterion.create("replicationState", EQ, null),
                FilterCriterion.create("replicationState", NEQ, REPLICATION_STATE.FAILOVER)
        );
    }

    /**
     * A job target must be a replication or real-time replication job, or an exception is thrown.
     * For a group target, hvType picks the items, and the job kind searched is real-time
     * replication for real-time replica failover or VMware real-time site recovery, otherwise
     * replication. Any other target class is rejected.
     */
    protected FilterCriterion getReplicationTargetItemsFilterCriterion(Long targetId, TypeInfo targetType, CommonConstants.HvType hvType, Job.TYPE jobType, FilterCriterion.TYPE filterType, SiteRecoveryAction.TYPE actionType) {
        List<Identifiable> targets;
        if (targetType.getClazz() == Job.class) {
            Job j = gr.get(Job.class, targetId);
            if (!Job.TYPE.REPLICATION.equals(j.getType()) && !Job.TYPE.REAL_TIME_REPLICATION.equals(j.getType())) {
                throw new FeatureNotSupportedException("Unsupported target job type: " + j.getType());
            } else {
                targets = jobService.collectTargetItemsFromJob(j, false);
            }
        } else if (targetType.getClazz() == Group.class) {
            Group g = gr.get(Group.class, targetId);
            try {
                targets = jobService.collectTargetItemsFromGroup(g, false, hvType,
                        (jobType == Job.TYPE.REAL_TIME_REPLICA_FAILOVER || (jobType == Job.TYPE.SITE_RECOVERY && actionType == SiteRecoveryAction.TYPE.VMWARE_REAL_TIME_FAILOVER)) ?
                                Job.TYPE.REAL_TIME_REPLICATION : Job.TYPE.REPLICATION);
            } catch (JobServiceException e) {
                // A group collection failure is reported and treated as no targets, which yields a
                // criterion over an empty id list.
                alerter.error(e);
                targets = emptyList();
            }
        } else {
            throw new FeatureNotSupportedException("Unsupported target type: " + targetType.getTypeName());
        }
        // The target items are reduced to their ids, and the caller's filterType is then applied
        // against that list.
        List<Object> ids = new ArrayList<>();
        for (Identifiable target : targets) {
            ids.add(target.getId());
        }
        return FilterCriterion.create("id", filterType, ids);
    }
}
