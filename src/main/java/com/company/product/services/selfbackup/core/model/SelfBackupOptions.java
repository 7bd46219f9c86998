package com.company.product.services.selfbackup.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The settings of the product's backup of itself: where to (all repositories or the chosen
 * targets), when (a daily schedule string), how many backups to keep and with which password.
 */
@Entity
@Table(name = "SelfBackupOptions")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class SelfBackupOptions implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "AllRepositories")
    private Boolean allRepositories;

    @Basic
    @Column(name = "Schedule")
    private String schedule;

    @Basic
    @Column(name = "Retention")
    private int retention;

    @Basic
    @Column(name = "IncludeFileIndexingData")
    private boolean includeFileIndexingData;

    @Basic
    @Column(name = "EncryptionPasswordId")
    private Long encryptionPasswordId;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Column(name = "LastScheduledRunAttempt")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime lastScheduledRunAttempt;

    @Override
    public String getName() {
        return Lang.get("selfbackup.title");
    }
}
