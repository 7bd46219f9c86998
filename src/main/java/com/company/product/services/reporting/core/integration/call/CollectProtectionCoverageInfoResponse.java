package com.company.product.services.reporting.core.integration.call;

import com.company.product.services.core.annotations.N;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.reporting.core.dto.ProtectionInfoDto;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What one hypervisor type contributes to the protection coverage report: tables of its protected
 * and unprotected items (and of their parents), the verification results of the protected ones,
 * and where its block goes (lower weight first).
 */
@Getter
@Setter
@Accessors(chain = true)
public class CollectProtectionCoverageInfoResponse {
    private boolean enabled;
    private int weight;
    private @N String titleSuffix;
    private @N ProtectionInfoDto protectedItemsInfo;
    private @N ProtectionInfoDto unprotectedItemsInfo;
    private @N ProtectionInfoDto protectedParentItemsInfo;
    private @N ProtectionInfoDto unprotectedParentItemsInfo;
    private final Map<JobExecutionStep.VERIFICATION_STATE, Integer> verificationStates = new EnumMap<>(JobExecutionStep.VERIFICATION_STATE.class);

    /**
     * The rows of the protected items, then those of the unprotected ones.
     */
    public List<String[]> getAllRows() {
        return concat(protectedItemsInfo, unprotectedItemsInfo);
    }

    /**
     * The rows of the protected parent items, then those of the unprotected ones.
     */
    public List<String[]> getAllParentRows() {
        return concat(protectedParentItemsInfo, unprotectedParentItemsInfo);
    }

    private static List<String[]> concat(@N ProtectionInfoDto first, @N ProtectionInfoDto second) {
        List<String[]> rows = new ArrayList<>();
        if (first != null) {
            rows.addAll(first.getRows());
        }
        if (second != null) {
            rows.addAll(second.getRows());
        }
        return rows;
    }
}
