package com.company.product.services.ransomware.run.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.ransomware.run.core.call.RunRansomwareScanRequest;

import lombok.Getter;

@EventObject(
        id = "rd4",
        uuid = "E34108E789FF42A49E756D396DFA3157",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
@Getter
public class RansomwareScanStartedEvent extends AbstractEvent {

    private String sessionUuid;
    private String operationUuid;
    private String name;
    private RunRansomwareScanRequest request;

    public RansomwareScanStartedEvent(String name, String sessionUuid, String operationUuid, RunRansomwareScanRequest request)
    {
        setL7Title("services.ransomware.scan.started.title");
        // Title has no arguments; name appears in the description and is also kept as a field.
        setL7Description("services.ransomware.scan.started.text", name);

        this.sessionUuid = sessionUuid;
        this.operationUuid = operationUuid;
        this.name = name;
        // Stored by reference; changes to the request after this point are visible through the
        // event.
        this.request = request;
    }
}
