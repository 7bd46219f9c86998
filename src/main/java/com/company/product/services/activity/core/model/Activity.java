package com.company.product.services.activity.core.model;

import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldNameConstants;

/**
 * Something the product does that the activity view shows: a job run, a repository maintenance, a
 * system backup, a ransomware scan. The data of each type is kept apart (see ActivitySpecific).
 */
@Entity
@Table(name = "Activities")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
@FieldNameConstants
public class Activity implements Identifiable {

    public enum TYPE {
        JOB_RUN,
        BACKUP_REPO_MAINTENANCE,
        BACKUP_SYSTEM,
        RANSOMWARE_SCAN
    }

    public enum STATUS {
        RUNNING,
        STOPPING,
        COMPLETED,
        FAILED,
        SKIPPED,
        STOPPED;

        public static final Set<STATUS> RUNNING_STATUS = Collections.unmodifiableSet(EnumSet.of(RUNNING, STOPPING));

        public static final Set<STATUS> NOT_RUNNING_STATUS = Collections.unmodifiableSet(EnumSet.of(COMPLETED, FAILED, SKIPPED, STOPPED));
    }

    /**
     * Who started the activity.
     */
    public enum INITIATOR {
        USER,
        SCHEDULE,
        AUTOMATIC
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    private String name;

    private Activity.TYPE type;

    private String statusDesc;

    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime lastRunDateTime;

    private Activity.STATUS status;

    private Activity.INITIATOR initiator;

    private Long userId;

    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime created;
}
