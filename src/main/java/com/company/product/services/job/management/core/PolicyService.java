package com.company.product.services.job.management.core;

import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.call.CollectObjectByPolicyRequest;
import com.company.product.services.job.management.core.model.PolicyRule;
import com.company.product.services.job.management.core.model.PolicyRuleGroup;
import com.company.product.services.job.management.policy.PolicyFilterIntegration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Finds the items that a policy (a group of rules on names, tags, locations, sizes and so on)
 * selects for a job or a site recovery action.
 */
@Service
public class PolicyService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Vids of the items the policy selects, among those valid for processing.
     */
    @Transactional(readOnly = true)
    public String[] collectObjectByPolicy(CollectObjectByPolicyRequest request) {
        PolicyFilterIntegration integration = integrationLocatorService.getIntegrations(PolicyFilterIntegration.class).get(request.getHvType());
        PolicyRuleGroup group = request.getPolicyRuleGroup();
        Set<String> aliasSet = new HashSet<>();
        List<FilterCriterion> ruleCriteria = new ArrayList<>();
        for (PolicyRule rule : group.getPolicyRules()) {
            FilterCriterion criterion = criterionOf(integration, rule, aliasSet, request);
            if (criterion != null) {
                ruleCriteria.add(criterion);
            }
        }
        Filter filter = Filter.create();
        if (!ruleCriteria.isEmpty()) {
            filter.add(new FilterCriterion().setType(group.getCondition() == PolicyRuleGroup.CONDITION.ANY ? FilterCriterion.TYPE.OR : FilterCriterion.TYPE.AND)
                    .setCriteria(ruleCriteria));
        }
        FilterCriterion additional = integration.createAdditionalFilter(request.getJobType(), request.getActionType(), request.isRunOnIct());
        if (additional != null) {
            filter.add(additional);
        }
        List<?> candidates = gr.getList(integration.getObjectClass(request.getJobType(), request.getActionType()), filter).getList();
        List<Identifiable> selected = new ArrayList<>();
        for (Object candidate : candidates) {
            Identifiable item = (Identifiable) candidate;
            boolean valid = request.isMonitoring() ? integration.isValidForMonitoringProcessing(item, request.isRunOnIct())
                    : integration.isValidForProcessing(item, request.isRunOnIct(), request.getJobType());
            if (valid) {
                selected.add(item);
            }
        }
        return InventoryTypeService.toVidArray(selected);
    }

    /**
     * The criterion of a rule, chosen by what the rule searches on (the end of its search type).
     */
    private static FilterCriterion criterionOf(PolicyFilterIntegration integration, PolicyRule rule, Set<String> aliasSet,
                                               CollectObjectByPolicyRequest request) {
        String type = rule.getType().name();
        if (type.endsWith("_TAG")) {
            return integration.filterByTag(rule, aliasSet);
        } else if (type.endsWith("_LOCATION")) {
            return integration.filterByLocation(rule, aliasSet, request.getJobType(), request.getActionType());
        } else if (type.endsWith("_PATH")) {
            return integration.filterByPath(rule);
        } else if (type.contains("NAME_OF_") && type.endsWith("_NETWORK")) {
            return integration.filterByNameOfNetwork(rule, aliasSet);
        } else if (type.contains("NAME_OF_")) {
            return integration.filterByNameOfStorage(rule, aliasSet);
        } else if (type.contains("SIZE_OF_") || type.endsWith("_SIZE")) {
            return integration.filterBySizeOfVm(rule, aliasSet);
        } else if (type.contains("AMOUNT_OF_") || type.endsWith("_RAM")) {
            return integration.filterByAmountOfRam(rule);
        } else if (type.contains("NUMBER_OF_") || type.endsWith("_CPU")) {
            return integration.filterByNumberOfCpu(rule);
        } else if (type.endsWith("_POWER_STATE")) {
            return integration.filterByPowerState(rule);
        } else if (type.endsWith("_IP_ADDRESS")) {
            return integration.filterByIpAddress(rule, aliasSet);
        }
        return integration.filterByName(rule, request.getJobType());
    }
}
