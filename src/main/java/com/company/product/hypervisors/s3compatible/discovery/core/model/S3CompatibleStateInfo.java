package com.company.product.hypervisors.s3compatible.discovery.core.model;

import com.company.product.services.hypervisor.model.AbstractValueDiscoveryItemStateInfo;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Tracks current state of {@link S3CompatibleDiscoveryItem discovery item} during its refresh/discovery process.
 */
@Entity(name = "s3CompatibleDiStateInfo")
@Table(name = "s3Compatible_DiscoveryItemsStateInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class S3CompatibleStateInfo extends AbstractValueDiscoveryItemStateInfo<S3CompatibleStateInfo> {

    public static S3CompatibleStateInfo createAfterInitialCreationState() {
        return new S3CompatibleStateInfo().toInitialCreationState();
    }

    @Override
    protected S3CompatibleStateInfo newInstance() {
        return new S3CompatibleStateInfo();
    }
}
