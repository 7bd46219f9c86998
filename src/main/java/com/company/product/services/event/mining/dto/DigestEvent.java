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

    /** Id of the item the event is about (the left parameter of the event row). */
    private Long lParam;

    /** Type of the item the event is about (the right parameter of the event row). */
    private Long rParam;

    public Long getlParam() {
        return lParam;
    }

    public DigestEvent setlParam(Long lParam) {
        this.lParam = lParam;
        return this;
    }

    public Long getrParam() {
        return rParam;
    }

    public DigestEvent setrParam(Long rParam) {
        this.rParam = rParam;
        return this;
    }
}
