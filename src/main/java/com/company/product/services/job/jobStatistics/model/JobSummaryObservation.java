package com.company.product.services.job.jobStatistics.model;

import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import jakarta.persistence.JoinColumn;
import jakarta.persistence.FetchType;
import jakarta.persistence.OneToMany;
import org.hibernate.annotations.Type;
import java.util.List;
import org.joda.time.DateTime;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Entity
@Table(name = "JobSummaryObservations")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class JobSummaryObservation implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime target;

    private Long dataTransferredUncompressed;

    private Long dataTransferred;

    private Integer events;

    private Integer sampleCount;

    private Long speed;

    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "jobSummaryObservation")
    private List<JobDataCopyReport> jobDataCopyReports;

    private Long duration;

    /**
     * It carries no name of its own; its id stands for one.
     */
    @Override
    public String getName() {
        return String.valueOf(id);
    }
}
