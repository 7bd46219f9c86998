package com.company.product.services.reporting.core.dto;

import com.company.product.services.util.templating.util.TemplatingContext;

import lombok.Getter;

/**
 * The template of a PDF or HTML report and the variables it is rendered with.
 */
@Getter
public class ReportPdfHtmlSourceDataDto implements SourceDataDto {

    private final TemplatingContext context;
    private final String templateName;

    public ReportPdfHtmlSourceDataDto(TemplatingContext context, String templateName) {
        this.context = context;
        this.templateName = templateName;
    }
}
