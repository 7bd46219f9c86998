/*
 * Translates Proxmox policy rules into filter criteria that select VirtualMachine records. Most
 * rule-specific methods join an isTemplate equality, chosen from the rule type by
 * isTemplateSearchType, with a condition on name, size, network, storage, host or cluster. Methods
 * that reach into related objects add the alias names they use to the caller's aliasSet, so that
 * dotted paths such as virtualDisks.storage or host.cluster can be resolved. Storage rules first
 * run lookups through gr.getListNoTotalCount and use the rows they get back as IN or NIN values.
 * createAdditionalFilter adds fixed restrictions for replication, failover, failback and
 * site-recovery jobs.
 */
package com.company.product.hypervisors.proxmox.job.management.policy;

import static com.company.product.services.core.dao.FilterCriterion.TYPE.AND;
import static com.company.product.services.core.dao.FilterCriterion.TYPE.EQ;
import static com.company.product.services.core.dao.FilterCriterion.TYPE.IN;
import static com.company.product.services.core.dao.FilterCriterion.TYPE.NEQ;
import static com.company.product.services.core.dao.FilterCriterion.TYPE.NIN;
import static com.company.product.services.core.dao.FilterCriterion.TYPE.NULL;
import static com.company.product.services.core.dao.FilterCriterion.TYPE.OR;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.Network;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxStorage;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.PolicyRule;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.policy.AbstractPolicyFilterIntegration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class ProxmoxPolicyFilterIntegration extends AbstractPolicyFilterIntegration {

    /**
     * Every job type and action type resolves to VirtualMachine, so all criteria built here are
     * paths relative to a VM.
     */
    @Override
    public Class getObjectClass(Job.TYPE jobType, SiteRecoveryAction.TYPE actionType) {
        return VirtualMachine.class;
    }

    /**
     * The cast assumes the caller passes only VirtualMachine objects; any other Identifiable
     * throws ClassCastException.
     */
    @Override
    public boolean isValidForProcessing(Identifiable object, boolean includeInaccessible, Job.TYPE jobType) {
        VirtualMachine vm = (VirtualMachine) object;

        // Unsupported VMs are rejected before accessibility is considered, so includeInaccessible
        // cannot bring them back.
        if (!vm.getSupported()) {
            return false;
        }

        // With includeInaccessible set, any VM that still exists in some form passes (condition
        // other than NOT_FOUND); without it, the VM must also report itself accessible.
        return includeInaccessible ? vm.getCondition() != Hierarchical.CONDITION.NOT_FOUND : vm.isAccessible();
    }

    /**
     * Returns true for the seven rule types that match a VM through its networks, storages or IP
     * addresses; every other type, including name, size and location rules, falls through to
     * false.
     */
    @Override
    public boolean isCollectionFilter(PolicyRule policyRule) {
        switch (policyRule.getType()) {
            case PROXMOX_NAME_OF_VM_NETWORK:
            case PROXMOX_NAME_OF_VM_TEMPLATE_NETWORK:
            case PROXMOX_NAME_OF_REPLICA_NETWORK:
            case PROXMOX_NAME_OF_VM_STORAGE:
            case PROXMOX_NAME_OF_VM_TEMPLATE_STORAGE:
            case PROXMOX_NAME_OF_REPLICA_STORAGE:
            case PROXMOX_IP_ADDRESS:
                return true;
        }

        return false;
    }

    @Override
    public FilterCriterion filterByName(PolicyRule policyRule, Job.TYPE jobType) {
        // The operator comes from the base class's reading of the rule's condition, so the same
        // method serves both positive and negative name rules.
        FilterCriterion.TYPE filterType = getFilterCriterionType(policyRule);
        // For example, a PROXMOX_VM_TEMPLATE_NAME rule yields isTemplate = true AND name
        // <operator> criteria; a plain VM name rule yields isTemplate = false.
        return new FilterCriterion().setType(AND)
                                    .setCriteria(FilterCriterion.create("isTemplate",
                                                                        EQ,
                                                                        isTemplateSearchType(policyRule)),
                                                 FilterCriterion.create("name", filterType, policyRule.getCriteria()));
    }


    /**
     * aliasSet is not touched, because the size criterion from createSizeCriterion is placed
     * directly beside the template flag without a join.
     */
    @Override
    public FilterCriterion filterBySizeOfVm(PolicyRule policyRule,
                                            Set<String> aliasSet) {
        return new FilterCriterion().setType(AND)
                                    .setCriteria(FilterCriterion.create("isTemplate",
                                                                        EQ,
                                                                        isTemplateSearchType(policyRule)),
                                                 createSizeCriterion(policyRule));

    }

    /**
     * Together with getNetworkAttribute this forms the path virtualNics.network, which
     * filterByNameOfNetwork matches against the entities returned for getNetworkClass.
     */
    @Override
    protected String getSearchAliasNetworkAttribute() {
        return "virtualNics";
    }

    @Override
    protected Class getNetworkClass() {
        return Network.class;
    }

    @Override
    protected String getNetworkAttribute() {
        return "network";
    }

    @Override
    public FilterCriterion filterByNameOfNetwork(PolicyRule policyRule,
                                                 Set<String> aliasSet) {
        // The alias has to be recorded in the caller's set so that the query joins virtualNics;
        // otherwise the virtualNics.network path in the IN criterion could not be resolved.
        String aliasName = getSearchAliasNetworkAttribute();
        aliasSet.add(aliasName);
        // The base class resolves the rule's name criteria into network objects, and a VM matches
        // when any of its NICs points at one of them.
        List<Object> networks = getNetworkList(policyRule);

        return new FilterCriterion().setType(AND)
                                    .setCriteria(FilterCriterion.create("isTemplate",
                                                                        EQ,
                                                                        isTemplateSearchType(policyRule)),
                                                 FilterCriterion.create(FilterCriterion.alias(aliasName,
                                                                                              getNetworkAttribute()),
                                                                        IN,
                                                                        networks));
    }

    @Override
    public FilterCriterion filterByNameOfStorage(PolicyRule policyRule,
                                                 Set<String> aliasSet) {
        // Both branches keep this template condition, so VMs and templates are never mixed in one
        // storage rule.
        FilterCriterion templateCriterion =
                FilterCriterion.create("isTemplate",
                                       EQ,
                                       isTemplateSearchType(policyRule));

        // A negative condition excludes, by id, every VM that has at least one disk
        // on a storage matching the inverted condition.
        if (policyRule.isNegativeSearchConditions()) {
            List<Object> excludedVmIds = collectVmIdsWithDiskOnMatchingStorage(policyRule);

            // If no storage matches the inverted condition, no VM can have a disk to exclude, so
            // only the template condition is returned.
            if (excludedVmIds.isEmpty()) {
                return templateCriterion;
            }

            // Filtering by id on the VM itself needs no join, which is why this branch leaves
            // aliasSet unchanged.
            return new FilterCriterion().setType(AND)
                                        .setCriteria(templateCriterion,
                                                     FilterCriterion.create("id", NIN, excludedVmIds));
        }

        // In the positive case a VM matches when at least one of its disks sits on a storage named
        // as the rule requires.
        String aliasName = "virtualDisks";
        aliasSet.add(aliasName);
        List<Object> storages = getStorageList(policyRule, policyRule.getCondition_2());

        return new FilterCriterion().setType(AND)
                                    .setCriteria(templateCriterion,
                                                 FilterCriterion.create(FilterCriterion.alias(aliasName,
                                                                                              "storage"),
                                                                        IN,
                                                                        storages));
    }

    /**
     * Inverts the rule's condition to find the storages that the rule forbids. For example,
     * "storage name not equal to fast1" becomes "equal to fast1". It then returns the ids of every
     * VM with the same template flag that has a disk there. It returns an empty list without
     * running the VM query when no storage matches.
     */
    private List<Object> collectVmIdsWithDiskOnMatchingStorage(PolicyRule policyRule) {
        List<Object> matchingStorages = getStorageList(policyRule,
                                                       invertSearchCondition(policyRule.getCondition_2()));

        if (matchingStorages.isEmpty()) {
            return new ArrayList<>();
        }

        // A private alias set is used here because this inner query is separate from the outer
        // query that the caller is assembling.
        Set<String> aliases = new HashSet<>();
        aliases.add("virtualDisks");

        // setUniqueResults(true) keeps a VM with several disks on matching storages from appearing
        // more than once in the id list.
        Filter filter = Filter.create(new FilterCriterion().setType(AND)
                                                           .setCriteria(FilterCriterion.create("isTemplate",
                                                                                               EQ,
                                                                                               isTemplateSearchType(policyRule)),
                                                                        FilterCriterion.create(FilterCriterion.alias("virtualDisks",
                                                                                                                     "storage"),
                                                                                               IN,
                                                                                               matchingStorages)))
                                     .setAliases(new ArrayList<>(aliases))
                                     .setUniqueResults(true);

        List<Object> vmIds = new ArrayList<>();
        // Each result is read only through Identifiable.getId, so the list holds ids ready for the
        // NIN criterion in filterByNameOfStorage.
        for (Object vm : gr.getListNoTotalCount(VirtualMachine.class,
                                                filter)
                           .getList()) {
            vmIds.add(((Identifiable) vm).getId());
        }

        return vmIds;
    }


    @Override
    public FilterCriterion filterByLocation(PolicyRule policyRule, Set<String> aliasSet, Job.TYPE jobType, SiteRecoveryAction.TYPE actionType) {
        FilterCriterion.TYPE filterType = getFilterCriterionType(policyRule);
        // The target vid encodes both the object type and its numeric id, and both are decoded
        // here before any branch uses them.
        TypeInfo targetType = InventoryTypeService.getTypeInfoFromVid(policyRule.getLocationTargetVid());
        Long objectId = InventoryTypeService.getIdFromVid(policyRule.getLocationTargetVid());

        // Job-and-group locations are handed entirely to the base class, and aliasSet and the
        // template flag are not applied on that path.
        if (policyRule.getLocationType() == PolicyRule.LOCATION_TYPE.JOB_AND_GROUP) {
            return getReplicationTargetItemsFilterCriterion(objectId, targetType, CommonConstants.HvType.PROXMOX, jobType, filterType, actionType);
        } else {

            String aliasName;
            // A cluster is reached through the VM's host, so both host and host.cluster must be
            // registered as aliases for the nested join.
            if (targetType.getClazz() == ProxmoxCluster.class) {
                aliasName = "host.cluster";
                aliasSet.add("host");
            } else if (targetType.getClazz() == ProxmoxHost.class) {
                aliasName = "host";
            } else {
                // Only clusters and hosts are accepted as plain location targets; any other type
                // stops the filter with FeatureNotSupportedException.
                throw new FeatureNotSupportedException("Unsupported target type: " + targetType.getTypeName());
            }
            aliasSet.add(aliasName);

            FilterCriterion criterionForMainAttribute;
            // A plain inequality on host or cluster id would not match VMs whose id at that path
            // is null. The OR with a NULL test counts such VMs as "not in" the target location.
            if (filterType.equals(NEQ)) {
                criterionForMainAttribute = new FilterCriterion().setType(OR)
                                                                 .setCriteria(FilterCriterion.create(FilterCriterion.alias(aliasName, "id"),
                                                                                                     NULL),
                                                                              FilterCriterion.create(FilterCriterion.alias(aliasName, "id"),
                                                                                                     filterType,
                                                                                                     objectId));
            } else {

                criterionForMainAttribute = FilterCriterion.create(FilterCriterion.alias(aliasName, "id"),
                                                                   filterType,
                                                                   objectId);
            }

            return new FilterCriterion().setType(AND)
                                        .setCriteria(FilterCriterion.create("isTemplate",
                                                                            EQ,
                                                                            isTemplateSearchType(policyRule)),
                                                     criterionForMainAttribute);
        }

    }

    @Override
    public FilterCriterion createAdditionalFilter(Job.TYPE jobType, SiteRecoveryAction.TYPE actionType, boolean isRunOnIct) {
        // The AND wrapper is shared by every branch, and setCriteria fills it with the conditions
        // for the matched job or action type.
        FilterCriterion filterCriterion = new FilterCriterion().setType(AND);

        // Replication selects only real VMs, never templates.
        if (jobType == Job.TYPE.REPLICATION) {
            return filterCriterion.setCriteria(FilterCriterion.create("isTemplate",
                                                                      EQ,
                                                                      false));
        }

        if (jobType == Job.TYPE.REPLICA_FAILOVER) {
            // When isRunOnIct is set, failover only requires the VM to be a replica, and the extra
            // failover criterion from the base class is left out.
            if (isRunOnIct) {
                return filterCriterion.setCriteria(FilterCriterion.create("isReplica",
                                                                          EQ,
                                                                          true));
            }
            return filterCriterion.setCriteria(FilterCriterion.create("isReplica",
                                                                      EQ,
                                                                      true),
                                               getFailoverFilterCriterion());
        }

        // Failback outside ICT runs selects replicas whose replicationState is FAILOVER, so only
        // replicas that have already failed over qualify.
        if (jobType == Job.TYPE.REPLICA_FAILBACK) {
            if (isRunOnIct) {
                return filterCriterion.setCriteria(FilterCriterion.create("isReplica",
                                                                          EQ,
                                                                          true));
            }

            return filterCriterion.setCriteria(FilterCriterion.create("isReplica",
                                                                      EQ,
                                                                      true),
                                               FilterCriterion.create("replicationState",
                                                                      EQ,
                                                                      com.company.product.services.hypervisor.interfaces.VirtualMachine.REPLICATION_STATE.FAILOVER));
        }

        // The null check is needed because switching on a null enum throws NullPointerException.
        if (jobType == Job.TYPE.SITE_RECOVERY && actionType != null) {
            switch (actionType) {
                // The two site-recovery actions repeat the REPLICA_FAILOVER and REPLICA_FAILBACK
                // rules above.
                case PROXMOX_FAILOVER: {
                    if (isRunOnIct) {
                        return filterCriterion.setCriteria(FilterCriterion.create("isReplica",
                                                                                  EQ,
                                                                                  true));
                    }
                    return filterCriterion.setCriteria(FilterCriterion.create("isReplica",
                                                                              EQ,
                                                                              true),
                                                       getFailoverFilterCriterion());
                }
                case PROXMOX_FAILBACK: {
                    if (isRunOnIct) {
                        return filterCriterion.setCriteria(FilterCriterion.create("isReplica",
                                                                                  EQ,
                                                                                  true));
                    }
                    return filterCriterion.setCriteria(FilterCriterion.create("isReplica",
                                                                              EQ,
                                                                              true),
                                                       FilterCriterion.create("replicationState",
                                                                              EQ,
                                                                              com.company.product.services.hypervisor.interfaces.VirtualMachine.REPLICATION_STATE.FAILOVER));
                }

            }
        }

        // Every other job type, a null action, or any action other than the two Proxmox ones
        // reaches this line and gets null instead of a criterion.
        return null;
    }

    /**
     * Matches ProxmoxStorage rows by name, using the operator derived from the rule and the given
     * condition. The storage rows themselves are returned, to serve as IN values against
     * virtualDisks.storage.
     */
    private List<Object> getStorageList(PolicyRule policyRule,
                                        PolicyRule.SEARCH_CONDITION searchCondition) {
        FilterCriterion.TYPE filterType = getFilterCriterionType(policyRule, searchCondition);
        FilterCriterion criterion = FilterCriterion.create("name", filterType, policyRule.getCriteria());
        ListResult candidates = gr.getListNoTotalCount(ProxmoxStorage.class,
                                                       Filter.create(criterion));
        return candidates.getList();
    }

    /**
     * Only template-oriented rule types return true. For example, PROXMOX_NAME_OF_VM_STORAGE gives
     * false and so restricts matches to non-template VMs, while
     * PROXMOX_NAME_OF_VM_TEMPLATE_STORAGE gives true.
     */
    private boolean isTemplateSearchType(PolicyRule policyRule) {
        switch (policyRule.getType()) {
            case PROXMOX_NAME_OF_VM_TEMPLATE_NETWORK:
            case PROXMOX_NAME_OF_VM_TEMPLATE_STORAGE:
            case PROXMOX_VM_TEMPLATE_NAME:
            case PROXMOX_VM_TEMPLATE_LOCATION:
            case PROXMOX_SIZE_OF_VM_TEMPLATE:
                return true;
        }

        return false;
    }
}
