package com.company.product.services.multitenancy.tenant.model;

import com.company.product.services.core.model.Identifiable;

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
 * What a tenant wizard that is not finished yet is about to take (inventory, repositories, new
 * user names and emails), as JSON, so that other wizards see it as reserved.
 */
@Entity
@Table(name = "TenantDrafts")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class TenantDraft implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Column(name = "Name")
    private String name;

    @Lob
    @Column(name = "JsonInventories")
    private String jsonInventories;

    @Lob
    @Column(name = "JsonRepositories")
    private String jsonRepositories;

    @Lob
    @Column(name = "JsonNewUsernames")
    private String jsonNewUsernames;

    @Lob
    @Column(name = "JsonNewEmails")
    private String jsonNewEmails;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;
}
