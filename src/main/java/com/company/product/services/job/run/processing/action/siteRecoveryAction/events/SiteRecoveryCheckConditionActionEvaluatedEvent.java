/*
 * Builds a job event reporting that a site recovery check-condition action was evaluated, with a
 * fixed title key and a localized description. The constructor turns the action, its boolean
 * result, the action type and an optional target action into description arguments, and ties the
 * event to the job through its id.
 */
package com.company.product.services.job.run.processing.action.siteRecoveryAction.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.keys.I18nKeyUtils;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoveryCheckConditionActionDetails;

/**
 * Declares the event as non-transient and limits it to the error, warning and info severities.
 */
@EventObject(uuid = "8A8380815311675B015311675B815401",
             id  = "job.site.recovery.check.condition.action.evaluated",
             isTransient = false,
             supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO}
)
public class SiteRecoveryCheckConditionActionEvaluatedEvent extends AbstractJobEvent {
    
    
    public SiteRecoveryCheckConditionActionEvaluatedEvent(Job job, 
                                                          boolean result, 
                                                          SiteRecoveryCheckConditionActionDetails.ACTION_TYPE actionType, 
                                                          SiteRecoveryAction action, 
                                                          @N SiteRecoveryAction targetAction)
    {
        String resultStr = String.valueOf(result);                                                
        // The target action is optional; when it is null, an empty string takes its place so the
        // action type text still gets its one argument.
        Object targetActionStr = targetAction != null ? SiteRecoveryActionUtils.getActionNameWithPosition(targetAction) : "";
        // The key suffix is the action type's toString lowercased, so a constant whose name is ABC
        // selects the key ending in abc.
        Object actionStr = I18nKeyUtils.i18nKey("site.recovery.action.check.condition.action.type." + actionType.toString().toLowerCase(), new Object[]{targetActionStr});
        
        setJobInfo( EventJobInfo.create(job.getId()) );
        setL7Title("event.site.recovery.action.item.processing.check.condition.evaluated.title");
        // Arguments go in the order action name with position, result text, action type text, job
        // name; reordering them changes which value each slot of the description receives.
        setL7Description("event.site.recovery.action.item.processing.check.condition.evaluated.text", 
                         SiteRecoveryActionUtils.getActionNameWithPosition(action), resultStr, actionStr, job.getName());
                               
    }
    
}
