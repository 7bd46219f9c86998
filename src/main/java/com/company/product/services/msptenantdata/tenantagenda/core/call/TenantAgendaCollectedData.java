package com.company.product.services.msptenantdata.tenantagenda.core.call;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The agenda collected from a tenant: the entries to store, the keys of every entry the tenant
 * still has (stored entries of other keys are removed) and how many entries the tenant may keep.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TenantAgendaCollectedData {

    private List<TenantAgendaCollectInfo> tenantAgendaCollectList = new ArrayList<>();
    private List<TenantAgendaCollectInfo> tenantAgendaDeletableInfoList = new ArrayList<>();
    private int limit;
}
