/*
 * Carries the filter, sort and paging parameters of a threat lookup. Lombok generates getters,
 * equals, hashCode and toString, and chained setters that return the request itself.
 */
package com.company.product.services.datasecurity.threat.mining.call;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.Data;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Data
@Setter
@Accessors(chain = true)
public class GetThreatRequest {
    /**
     * Parameter name strings for filters. The date keys take the field names fromDateTime and
     * toDateTime, not the constant names.
     */
    public static final String SEARCH_TEXT = "searchText";
    public static final String METHOD = "method";
    public static final String DETECTED_FROM_DATE = "fromDateTime";
    public static final String DETECTED_TO_DATE = "toDateTime";
    public static final String LOCATION_ID = "locationId";

    private String searchText;
    private List<ApiConstants.RANSOMWARE_SCAN_STATUS> types;
    private ApiConstants.SCAN_METHOD method;
    private DateTime fromDateTime;
    private DateTime toDateTime;
    private List<Long> locationIds;
    List<Long> availableAttachedRepoIds;
    private String sortColumnName;
    private boolean sortAsc;
    private int count;
    private int start;
}
