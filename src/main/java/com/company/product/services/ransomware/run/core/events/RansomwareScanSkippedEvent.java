package com.company.product.services.ransomware.run.core.events;

import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ransomware.run.core.dto.ExtendedSavepointInfo;

import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;

@EventObject(
        id = "rd9",
        uuid = "B6D59B6A38B543EAB89AA61C38161138",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}

)
@Getter
public class RansomwareScanSkippedEvent extends AbstractEvent {

    private String operationUuid;
    private Activity.STATUS status;

    public RansomwareScanSkippedEvent(String operationUuid, String activityName, Activity.STATUS status,
                                      Set<ExtendedSavepointInfo.UnsupportedReason> skipReasons)
    {
        // INACCESSIBLE maps to text2 and every other reason to text1. distinct works on keys
        // before translation, so each message appears once. Example: INACCESSIBLE plus two other
        // reasons gives two messages joined by "; ". Their order follows the set's iteration
        // order. A null set throws NullPointerException.
        String reason = skipReasons.stream()
                .map(skipReason -> (skipReason == ExtendedSavepointInfo.UnsupportedReason.INACCESSIBLE)
                    ?  "services.ransomware.scan.skipped.text2" : "services.ransomware.scan.skipped.text1")
                .distinct()
                .map(Lang::get)
                .collect(Collectors.joining("; "));

        setL7Title("services.ransomware.scan.skipped.title", activityName);
        // An empty set yields an empty string, so text1 is used as the fallback.
        setL7Description("services.ransomware.scan.skipped.text", reason.isEmpty() ?
                Lang.get("services.ransomware.scan.skipped.text1") : reason);

        this.operationUuid = operationUuid;
        this.status = status;
    }
}
