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

import java.util.ArrayList;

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
@Table(name = "JobStatistics")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class JobStatistics implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    private Integer runCount;

    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "runJobStatistics")
    private List<JobSummaryObservation> runObservations;

    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "dailyJobStatistics")
    private List<JobSummaryObservation> dailyObservations;

    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Statistics of a job that has not run yet.
     */
    public static JobStatistics newEmpty() {
        return new JobStatistics().setRunCount(0).setRunObservations(new ArrayList<>()).setDailyObservations(new ArrayList<>());
    }

    /**
     * It carries no name of its own; its id stands for one.
     */
    @Override
    public String getName() {
        return String.valueOf(id);
    }
}
