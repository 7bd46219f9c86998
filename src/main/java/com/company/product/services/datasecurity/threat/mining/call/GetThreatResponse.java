/*
 * Holds a page of threat rows with a total count, built only through the two-argument constructor.
 */
package com.company.product.services.datasecurity.threat.mining.call;

import com.company.product.services.datasecurity.threat.mining.dto.ThreatBasicDto;

import java.util.List;

import lombok.Data;
import lombok.Setter;
import lombok.experimental.Accessors;

@Data
@Setter
@Accessors(chain = true)
public class GetThreatResponse {
    private List<ThreatBasicDto> threatBasicDtos;
    private int total;

    public GetThreatResponse(List<ThreatBasicDto> threatBasicDtos, int total) {
        // Keeps the caller's list reference, so later changes to that list show here.
        this.threatBasicDtos = threatBasicDtos;
        this.total = total;
    }
}
