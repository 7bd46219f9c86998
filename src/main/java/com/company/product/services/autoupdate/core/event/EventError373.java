/*
 * Alarm tied to one transporter host that failed to update, built either from a deployment exit
 * code or from an arbitrary failure reason. Each constructor sets a localized title and
 * description, then stores the host id. getLParam returns that id, and getRParam returns the
 * shared transporter type id.
 */
package com.company.product.services.autoupdate.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.deploy.core.PackageDeploymentServiceException;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.FailureReasonLocalizer;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Alarm raised when updating a remote transporter fails
 */
@EventObject(
    uuid = "FCECF538CDCF49F6856DAB2B1FA196EB",
    id = "error373",
    isCritical = true,
    isTransient = false,
    dismissible = true,
    unique = false,
    supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING
    }
)
public class EventError373 extends AbstractEvent implements ParameterAware {
    private Long lParam;
    // Static, so every instance returns the same transporter type id.
    private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

    // Minimum free space quoted in the not-enough-space text: 100 MB for an agent and 300 MB for a
    // transporter.
    private static final int AGENT_FREE_SPACE_MINIMUM_MB = 100;
    private static final int TRANSPORTER_FREE_SPACE_MINIMUM_MB = 300;

    public EventError373(TransporterHost transporterHost, Integer exitCode) {
        setL7Title("autoupdate.alarm.update.remote.transporter.failed.title");
        String transporterName = transporterHost.getName();

        // A known exit code or a GENERIC host gets the error373 title and texts. Otherwise the
        // host is reported as unsupported, and in multitenant mode the text leaves out the VID.
        if (exitCode != null || TransporterHost.TYPE.GENERIC.equals(transporterHost.getType())) {
            setL7Title("notification.error373.title", transporterName, transporterHost.isVmAgent() ? Lang.toKey("common.type.agent") : Lang.toKey("common.type.transporter"));
            // The exitCode != null test comes first because comparing a null Integer with an int
            // unboxes it and throws NullPointerException. A GENERIC host with no exit code falls
            // through to the generic text.
            if (exitCode != null && exitCode == PackageDeploymentServiceException.MOUNT_FOLDER_NOT_EMPTY_EXIT_CODE) {
                setL7Description("notification.error373.text1", transporterName, transporterHost.isVmAgent() ? Lang.toKey("common.type.agent") : Lang.toKey("common.type.transporter"));
            } else if (exitCode != null && exitCode == PackageDeploymentServiceException.NOT_ENOUGH_SPACE_EXIT_CODE) {
                // Uses the host address instead of the name, plus 100 for an agent or 300 for a
                // transporter.
                setL7Description("notification.error373.text2", transporterHost.getHost(), transporterHost.isVmAgent() ? AGENT_FREE_SPACE_MINIMUM_MB : TRANSPORTER_FREE_SPACE_MINIMUM_MB);
            } else {
                setL7Description("notification.error373.text");
            }
        } else if(MultitenancyInfoService.isMultitenancyModeEnabled()) {
            setL7Description("autoupdate.alarm.update.remote.transporter.not.support.text.mt", transporterName);
        } else {
            setL7Description("autoupdate.alarm.update.remote.transporter.not.support.text", InventoryTypeService.toVid(transporterHost), transporterName);
        }

        this.lParam = transporterHost.getId();
    }

    public EventError373(Identifiable transporterHost, Object failureReason) {
        setL7Title("autoupdate.alarm.update.remote.transporter.failed.title");
        // Localized before use, so the description shows readable text whatever object was passed.
        failureReason = FailureReasonLocalizer.localize(failureReason);
        // Multitenant mode passes only the name and the reason, with no VID.
        if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
            setL7Description("autoupdate.alarm.update.remote.transporter.failed.text.mt", transporterHost.getName(), failureReason);
        } else {
            setL7Description("autoupdate.alarm.update.remote.transporter.failed.text", InventoryTypeService.toVid(transporterHost), transporterHost.getName(), failureReason);
        }

        this.lParam = transporterHost.getId();
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }

}
