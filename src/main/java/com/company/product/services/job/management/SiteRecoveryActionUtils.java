/*
 * Static helpers for site recovery actions: building localized action names with one-based
 * positions, classifying action types as failover, failback or either, reading the
 * power-off-source flag from the matching details object, and mapping types to event activities.
 * Overloads taking DTO types convert them to the model enum with DtoHelperService.convertTo and
 * delegate to the model versions. The type sets differ: VMWARE_REAL_TIME_FAILOVER counts in
 * isFailoverAction, isPowerOffSourceVm and getEventActivity, but not in
 * isFailoverOrFailbackAction, so it is not counted by hasActionSupportJobPriority.
 */
package com.company.product.services.job.management;

import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.job.summary.dto.SiteRecoveryActionInfoDto;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoveryFailbackActionDetails;
import com.company.product.services.job.management.core.model.SourceObject;

import java.util.List;

public class SiteRecoveryActionUtils {
    public static I18nKey getActionName(SiteRecoveryAction.TYPE type) {
        // The key is built from the enum constant's lower-cased name, so AWS_FAILOVER gives
        // site.recovery.action.name.aws_failover, and each new constant needs a matching key;
        // toLowerCase without a locale uses the default locale.
        return Lang.toKey("site.recovery.action.name." + type.name().toLowerCase());
    }

    public static I18nKey getActionName(SiteRecoveryActionDto.TYPE type) {
        return getActionName(DtoHelperService.convertTo(SiteRecoveryAction.TYPE.class, type));
    }

    // NOTE: Positions are zero-based, localized names are one-based!
    public static I18nKey getActionNameWithPosition(SiteRecoveryAction.TYPE type, int position) {
        // Position 0 is shown as 1 in the rendered name.
        return Lang.toKey("site.recovery.action.name.with.position.template", position + 1, getActionName(type));
    }

    public static I18nKey getActionNameWithPosition(SiteRecoveryActionDto.TYPE type, int position) {
        return getActionNameWithPosition(DtoHelperService.convertTo(SiteRecoveryAction.TYPE.class, type), position);
    }

    public static I18nKey getActionNameWithPosition(SiteRecoveryAction siteRecoveryAction) {
        return getActionNameWithPosition(siteRecoveryAction.getType(), siteRecoveryAction.getPosition());
    }

    // NOTE: Positions are zero-based, localized names are one-based!
    public static I18nKey getActionItemNameWithPosition(SiteRecoveryAction siteRecoveryAction, SourceObject actionObject, VirtualMachine vm) {
        // Both the action position and the object position are shifted by one; vm and actionObject
        // are dereferenced without null checks.
        return Lang.toKey("site.recovery.action.item.name.with.position.template",
                siteRecoveryAction.getPosition() + 1, actionObject.getPosition() + 1,
                getActionName(siteRecoveryAction.getType()), vm.getName());
    }

    /**
     * Only the plain failover and failback types for the four platforms match;
     * VMWARE_REAL_TIME_FAILOVER returns false here.
     */
    public static boolean isFailoverOrFailbackAction(SiteRecoveryAction.TYPE actionType) {
        boolean isFailoverOrFailbackAction = false;
        switch (actionType) {
            case VMWARE_FAILOVER:
            case HYPERV_FAILOVER:
            case AWS_FAILOVER:
            case PROXMOX_FAILOVER:
            case VMWARE_FAILBACK:
            case HYPERV_FAILBACK:
            case AWS_FAILBACK:
            case PROXMOX_FAILBACK:
                isFailoverOrFailbackAction = true;
                break;
            default:
                break;
        }
        return isFailoverOrFailbackAction;
    }

    public static boolean isFailoverAction(SiteRecoveryAction action) {
        boolean isFailoverAction = false;
        switch (action.getType()) {
            case VMWARE_FAILOVER:
            case HYPERV_FAILOVER:
            case AWS_FAILOVER:
            case PROXMOX_FAILOVER:
            case VMWARE_REAL_TIME_FAILOVER:
                isFailoverAction = true;
                break;
            default:
                break;
        }
        return isFailoverAction;
    }

    public static boolean isFailbackAction(SiteRecoveryAction action) {
        boolean isFailbackAction = false;
        switch (action.getType()) {
            case VMWARE_FAILBACK:
            case HYPERV_FAILBACK:
            case AWS_FAILBACK:
            case PROXMOX_FAILBACK:
                isFailbackAction = true;
                break;
            default:
                break;
        }
        return isFailbackAction;
    }

    public static boolean isPowerOffSourceVm(SiteRecoveryAction action) {
        boolean isPowerOffSourceVm = false;
        switch (action.getType()) {
            case VMWARE_FAILOVER:
            case HYPERV_FAILOVER:
            case AWS_FAILOVER:
            case PROXMOX_FAILOVER:
            case VMWARE_REAL_TIME_FAILOVER:
                // Failover types read the failover details and failback types read the failback
                // details; the matching details object must be non-null, and other types return
                // false.
                isPowerOffSourceVm = action.getSiteRecoveryFailoverActionDetails().isPowerSourceVmsOff();
                break;
            case VMWARE_FAILBACK:
            case HYPERV_FAILBACK:
            case AWS_FAILBACK:
            case PROXMOX_FAILBACK:
                isPowerOffSourceVm = action.getSiteRecoveryFailbackActionDetails().isPowerSourceVmsOff();
                break;
            default:
                break;
        }
        return isPowerOffSourceVm;
    }

    public static boolean isFailbackToOriginalLocation(SiteRecoveryAction action) {
        // Returns false when no failback details are attached, whatever the action type.
        if (action.getSiteRecoveryFailbackActionDetails() != null) {
            return action.getSiteRecoveryFailbackActionDetails().getTargetLocationType() == SiteRecoveryFailbackActionDetails.TARGET_LOCATION_TYPE.ORIGINAL_LOCATION;
        }
        return false;
    }

    public static String getVmTypeDescription(VirtualMachine vm, EventRenderingService eventRenderingService) {
        // Returns an empty string when there is no VM or its hypervisor type is unknown, so
        // describe is called only with a non-null type.
        if (vm == null || vm.getHvType() == null) {
            return "";
        }
        JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(EventConstants.ACTIVITY.SITE_RECOVERY, vm.getHvType());
        return Lang.getString(jobTypeDescriptor.getSourceObject(false));
    }

    public static EventConstants.ACTIVITY getEventActivity(SiteRecoveryAction action)
            throws FeatureNotSupportedException {
        // Real-time failover gets its own activity; any type not listed throws
        // FeatureNotSupportedException.
        switch (action.getType()) {
            case VMWARE_FAILOVER:
            case HYPERV_FAILOVER:
            case AWS_FAILOVER:
            case PROXMOX_FAILOVER:
                return EventConstants.ACTIVITY.FAILOVER;
            case VMWARE_FAILBACK:
            case HYPERV_FAILBACK:
            case AWS_FAILBACK:
            case PROXMOX_FAILBACK:
                return EventConstants.ACTIVITY.FAILBACK;
            case VMWARE_REAL_TIME_FAILOVER:
                return EventConstants.ACTIVITY.REAL_TIME_REPLICA_FAILOVER;
            default:
                throw new FeatureNotSupportedException();
        }
    }

    /**
     * Here failover and failback action priority is actually supported
     */
    public static boolean hasActionSupportJobPriority(List<SiteRecoveryActionInfoDto> actions) {
        // Returns false for an empty list; each DTO type is converted to the model enum before
        // being checked with isFailoverOrFailbackAction.
        return actions.stream().anyMatch(a -> isFailoverOrFailbackAction(DtoHelperService.convertTo(SiteRecoveryAction.TYPE.class, a.getType())));
    }
}
