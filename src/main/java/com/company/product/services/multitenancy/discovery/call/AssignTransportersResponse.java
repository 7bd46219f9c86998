package com.company.product.services.multitenancy.discovery.call;

import com.company.product.api.services.transporter.dto.TransporterHostDto;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

/**
 * The outcome of assigning transporters to a tenant, per transporter type.
 */
@Getter
public class AssignTransportersResponse {
    private final Map<TransporterHostDto.TYPE, AssignTransportersPerTypeResponse> responses = new LinkedHashMap<>();

    public void addResponse(TransporterHostDto.TYPE type, AssignTransportersPerTypeResponse response) {
        responses.put(type, response);
    }
}
