package com.company.product.services.realtimeRecoveryPoint;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The point in a real-time replica's journal that a job object recovers to. Stored with the job
 * object, so the columns carry a prefix of their own.
 */
@Getter
@Setter
@Accessors(chain = true)
@Embeddable
public class RealtimeRecoveryPoint implements Serializable {

    @Column(name = "rtrpTime")
    private Long time;

    @Column(name = "rtrpAppAware")
    private Boolean appAware;

    @Column(name = "rtrpJournalExtentId")
    private Long journalExtentId;

    @Column(name = "rtrpSelectedTimeRange")
    private String selectedTimeRange;

    @Column(name = "rtrpName")
    private String name;

    @Column(name = "rtrpDurationConfig")
    private String durationConfig;

    @Column(name = "rtrpDescription")
    private String description;
}
