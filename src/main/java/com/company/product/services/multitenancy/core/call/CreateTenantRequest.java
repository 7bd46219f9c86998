package com.company.product.services.multitenancy.core.call;

import com.company.product.dto.Pair;
import com.company.product.services.core.request.AsyncSupportedRequest;

import com.google.gson.internal.LinkedTreeMap;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;


/**
 * Creates a tenant: its contact data, the licence units given to it, its labels (id and name,
 * a new label without id) and the inventory nodes assigned to it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateTenantRequest extends AsyncSupportedRequest {
    private String name;
    private String email;
    private String phone;
    private String website;
    private String address;
    private boolean showName;
    private boolean remoteTenant;
    private Integer allocated;
    private Integer allocatedForRtr;
    private Integer allocatedProtectedVms;
    private Integer allocatedProtectedVmsForRtr;
    private Integer allocatedEc2Instance;
    private Integer allocatedPhysicalServer;
    private Integer allocatedPhysicalWorkstation;
    private Integer allocatedOffice365User;
    private Integer allocatedOracleDatabase;
    private Long allocatedNasSize;
    private Long allocatedNasSizeSubscription;
    private boolean allocateLicenseToRemote;
    private Integer allocateLicenseRetentionValue;
    private boolean retentionUnitIsDays;
    private List<Pair<Long, String>> labels;
    private LinkedTreeMap tempInventoryNodes;
}
