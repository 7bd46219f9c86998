package com.company.product.services.event.mining.dto;

import com.company.product.services.event.PlatformEventConstants.SEVERITY;
import org.joda.time.DateTime;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class DigestEvent {

    private Long id;

    private DateTime added;

    private String title;

    private String description;

    private Long jobId;

    private SEVERITY severity;

    private String name;

    private byte[] customInfo;
}
