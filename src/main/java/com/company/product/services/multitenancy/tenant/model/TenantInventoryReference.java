package com.company.product.services.multitenancy.tenant.model;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * The inventory items assigned to a tenant, as JSON: the applied assignment and the one being
 * edited (temp) until the tenant is saved.
 */
@Entity
@Table(name = "TenantInventoryReferences")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class TenantInventoryReference {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Lob
    @Column(name = "JsonInventories")
    private String jsonInventories;

    @Lob
    @Column(name = "JsonInventoriesTemp")
    private String jsonInventoriesTemp;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;
}
