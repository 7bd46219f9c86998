package com.company.product.services.event.core.model;

import com.company.product.services.event.PlatformEventConstants;
import java.util.List;
import org.joda.time.DateTime;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class Event {

    private String title;

    private String description;

    private Boolean name;

    private Long id;

    private PlatformEventConstants.TYPE type;

    private PlatformEventConstants.SEVERITY severity;

    private Boolean dismissible;

    private Boolean dismissed;

    private String jobScheduleName;

    private Long jobExecutionId;

    private DateTime added;

    private DateTime updated;

    private Long jobId;

    private Long triggeredByUserId;

    private List<String> relatedVids;

    private byte[] customInfo;
}
