package com.company.product.hypervisors.nutanix.discovery.core.model;

import com.company.product.services.hypervisor.model.AbstractVmOriginalInfo;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * JPQL queries must use the entity name "NutanixVmOriginalInfo".
 */
@Entity(name = "NutanixVmOriginalInfo")
@Table(name = "nutanix_VmOriginalInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class OriginalInfo extends AbstractVmOriginalInfo<OriginalInfo>
{
    public OriginalInfo()
    {
        super("NutanixVmOriginalInfo");
    }
}
