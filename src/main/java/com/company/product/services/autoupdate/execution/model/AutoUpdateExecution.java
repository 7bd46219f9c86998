package com.company.product.services.autoupdate.execution.model;

import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * One run of the product update: of the product, then of its remote transporters.
 */
@Entity
@Table(name = "AutoUpdateExecutions")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class AutoUpdateExecution implements Identifiable {

    public enum STATE {
        CREATED, RUNNING, SUCCEEDED, FAILED, STOPPED
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "State", nullable = false)
    private STATE state;

    @Basic
    @Column(name = "Created", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime created;

    @Basic
    @Column(name = "Started")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime started;

    /**
     * When the update of the remote transporters started, after the product itself was updated.
     */
    @Basic
    @Column(name = "UpdateTransporterStarted")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updateTransporterStarted;

    @Basic
    @Column(name = "Finished")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime finished;

    @Basic
    @Column(name = "FailureReason", length = 4096)
    private String failureReason;

    @Basic
    @Column(name = "TransporterUpdatedCount")
    private Integer transporterUpdatedCount;

    @Basic
    @Column(name = "TransporterTotal")
    private Integer transporterTotal;

    /**
     * An execution has no name of its own.
     */
    @Override
    public String getName() {
        return null;
    }

}
