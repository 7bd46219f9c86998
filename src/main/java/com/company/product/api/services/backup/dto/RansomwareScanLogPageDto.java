package com.company.product.api.services.backup.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Ransomware scan log page, as sent to and from the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RansomwareScanLogPageDto {

    private RansomwareScanLogPageSummaryDto summary;
    private int pageSize;
    private int page;
    private long total;
    private List<RansomwareScanLogDto> items;
    private DateTime savepointCreated;
}
