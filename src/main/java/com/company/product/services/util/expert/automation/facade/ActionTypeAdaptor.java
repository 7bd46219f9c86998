/*
 * Supplies a serialization RuntimeTypeAdaptor for workflow actions: AutomationWorkflowActionDto is
 * the base type, the "type" attribute names the subtype, and RunShellScriptActionDto is the only
 * allowed concrete class.
 */
package com.company.product.services.util.expert.automation.facade;

import com.company.product.api.services.util.expert.automation.action.shell.dto.RunShellScriptActionDto;
import com.company.product.api.services.util.expert.automation.dto.AutomationWorkflowActionDto;
import com.company.product.direct.util.serialization.RuntimeTypeAdaptor;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;

import java.util.Set;

public class ActionTypeAdaptor implements RuntimeTypeAdaptor {

    @Override
    public Set<Class<?>> getAllowedTypes() {
        return Set.of(RunShellScriptActionDto.class);
    }

    @Override
    public Class getBaseType() {
        return AutomationWorkflowActionDto.class;
    }

    @Override
    public String getTypeAttribute() {
        return "type";
    }

    @Override
    public Class getConcreteType(String runType) {
        // Exact, case-sensitive match on the value of the "type" attribute; a null runType makes
        // the String switch throw NullPointerException before any case is tried.
        return switch (runType) {
            case "RunShellScriptAction" -> RunShellScriptActionDto.class;
            // Any other name fails instead of falling back to the base type, and the message is
            // "unsupported run type" followed directly by the value.
            default -> throw new FeatureNotSupportedException("unsupported run type" + runType);
        };
    }
}
