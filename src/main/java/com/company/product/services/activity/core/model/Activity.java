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

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Entity
@Table(name = "Activities")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class Activity implements Identifiable {

    public enum INITIATOR {
        AUTOMATIC,
        SCHEDULE,
        USER
    }

    public enum STATUS {
        COMPLETED,
        FAILED,
        NOT_RUNNING_STATUS,
        RUNNING,
        RUNNING_STATUS,
        SKIPPED,
        STOPPED,
        STOPPING
    }

    public enum TYPE {
        BACKUP_SYSTEM,
        RANSOMWARE_SCAN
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

    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime created;

    private Activity.INITIATOR initiator;

    private Long userId;
}
