package com.company.product.services.directconnect.active.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Raised when accepting a pending active transporter fails.
 */
@EventObject(
  uuid = "6FEE060AB3AF40E68292B6627B51C437",
  id = "dc4e",
  isTransient = false,
  supportsJobs = false,
  supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR })
public class ActiveDirectConnectAcceptFailedAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private static final Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

    public ActiveDirectConnectAcceptFailedAlarm(TransporterHost transporterHost, String reason) {
        setL7Title("service.active.dc.accept.failed.event.title", transporterHost.getName());
        setL7Description("service.active.dc.accept.failed.event.text", transporterHost.getName(), reason);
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
