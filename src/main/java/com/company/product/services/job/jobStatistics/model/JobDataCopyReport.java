package com.company.product.services.job.jobStatistics.model;

import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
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

@Entity
@Table(name = "JobDataCopyReports")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class JobDataCopyReport implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime reportTime;

    private Long totalTransferredDataUncompressed;

    private Long totalTransferredData;

    private Long averageSpeed;

    /**
     * It carries no name of its own; its id stands for one.
     */
    @Override
    public String getName() {
        return String.valueOf(id);
    }
}
