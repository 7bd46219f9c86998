package com.company.product.libs.office365.services.graph.model.response;

import com.microsoft.graph.models.Drive;

import java.util.List;

import lombok.Getter;

/**
 * The OneDrives found in a tenant.
 */
@Getter
public class GetOneDrivesResponse {

    private final List<Drive> drives;

    public GetOneDrivesResponse(List<Drive> drives) {
        this.drives = drives;
    }
}
