package com.company.product.services.job.jobExecution.model;

import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Entity
@Table(name = "JobExecutionSummaries")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class JobExecutionSummary implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    private String scheduleName;

    private Boolean scheduledRun;

    private Integer vmPlannedCount;

    private Integer vmOkCount;

    private Integer vmFailedCount;

    private Integer vmSkippedCount;

    private Integer vmStoppedCount;

    private Integer progress;

    private Long dataTransferredUncompressed;

    private Long speed;

    private Long duration;

    private Integer compressionRatio;

    private Long dataTransferred;

    /**
     * It carries no name of its own; its id stands for one.
     */
    @Override
    public String getName() {
        return String.valueOf(id);
    }
}
