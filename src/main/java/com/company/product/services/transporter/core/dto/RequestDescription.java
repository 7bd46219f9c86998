package com.company.product.services.transporter.core.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What a load request is for: a title for display, and the id and vid of the item processed.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RequestDescription {
    private String title;
    private Long itemId;
    private String vid;

    public RequestDescription(String title, Long itemId) {
        this.title = title;
        this.itemId = itemId;
    }
}
