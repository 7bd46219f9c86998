package com.company.product.services.job.management.core.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.constants.CommonConstants.HvType;
import com.company.product.services.job.management.core.model.PolicyRule.SEARCH_CONDITION;
import com.company.product.services.job.management.core.model.PolicyRule.SEARCH_SIZE_TYPE;
import com.company.product.services.job.management.core.model.PolicyRule.SEARCH_TYPE;
import org.junit.jupiter.api.Test;

/**
 * Policy rules pick the objects of policy-based jobs: the platform of a rule, its size threshold and whether it
 * excludes.
 */
class PolicyRuleTest {

    @Test
    void platformFollowsTheSearchTypePrefix() {
        assertEquals(HvType.VMWARE, new PolicyRule().setType(SEARCH_TYPE.VMWARE_VM_TAG).getHvType());
        assertEquals(HvType.HYPERV, new PolicyRule().setType(SEARCH_TYPE.HYPERV_REPLICA_PATH).getHvType());
        assertEquals(HvType.AWS, new PolicyRule().setType(SEARCH_TYPE.AWS_SIZE_OF_REPLICA).getHvType());
        assertEquals(HvType.PHYSICAL, new PolicyRule().setType(SEARCH_TYPE.PHYSICAL_SIZE).getHvType());
        assertEquals(HvType.PROXMOX, new PolicyRule().setType(SEARCH_TYPE.PROXMOX_NUMBER_OF_REPLICA_CPU).getHvType());
        assertEquals(HvType.NONE, new PolicyRule().setType(SEARCH_TYPE.BACKUP_OBJECT_LOCATION).getHvType());
    }

    @Test
    void sizeThresholdIsConvertedByUnit() {
        PolicyRule rule = new PolicyRule().setSize(3L).setSizeType(SEARCH_SIZE_TYPE.MB);
        assertEquals(3L, rule.getSizeInMb());
        assertEquals(3L * 1024 * 1024, rule.getSizeInByte());
        assertEquals(3L * 1024, rule.setSizeType(SEARCH_SIZE_TYPE.GIB).getSizeInMb());
        assertEquals(3L * 1024, rule.setSizeType(SEARCH_SIZE_TYPE.GB).getSizeInMb());
        assertEquals(3L * 1024 * 1024, rule.setSizeType(SEARCH_SIZE_TYPE.TB).getSizeInMb());
        assertEquals(1024L * 1024 * 1024 * 1024, rule.getSizeUnitInByte());
        assertTrue(rule.isSearchByNumberValue());
        assertFalse(new PolicyRule().isSearchByNumberValue());
    }

    @Test
    void ruleExcludesOnlyWhenEveryConditionIsNegative() {
        assertTrue(new PolicyRule().setCondition(SEARCH_CONDITION.DOES_NOT_CONTAIN).isNegativeSearchConditions());
        assertTrue(new PolicyRule().setCondition(SEARCH_CONDITION.IS_NOT).isNegativeSearchConditions());
        assertFalse(new PolicyRule().setCondition(SEARCH_CONDITION.START_WITH).isNegativeSearchConditions());
        // the second condition counts only when it has criteria
        assertTrue(new PolicyRule().setCondition(SEARCH_CONDITION.DOES_NOT_EQUAL)
                .setSecondCondition(SEARCH_CONDITION.EQUAL).isNegativeSearchConditions());
        assertFalse(new PolicyRule().setCondition(SEARCH_CONDITION.DOES_NOT_EQUAL)
                .setSecondCondition(SEARCH_CONDITION.EQUAL).setSecondCriteria("x").isNegativeSearchConditions());
        assertTrue(new PolicyRule().setCondition(SEARCH_CONDITION.DOES_NOT_EQUAL)
                .setSecondCondition(SEARCH_CONDITION.IS_NOT).setSecondCriteria("x").isNegativeSearchConditions());
    }
}
