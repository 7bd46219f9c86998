/*
 * Holds one page of alert templates with a total; chained setters return this.
 */
package com.company.product.services.datasecurity.alert.core.call;

import com.company.product.api.services.datasecurity.alert.dto.AlertTemplateDto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The all-args constructor takes items first and then total, in field order.
 */
@AllArgsConstructor
@Accessors(chain = true)
@Getter
@Setter
public class AlertTemplatesResponse
{
    private List<AlertTemplateDto> items;
    private int total;
}
