package com.company.product.services.notification.message.core.model;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Lob;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.List;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An email notification waiting to be sent, with its retries.
 */
@Entity
@Table(name = "Notifications")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class Notification {

    public enum STATE {
        CREATED,
        SUCCEDED,
        FAILED
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Title")
    private String title;

    @Lob
    @Column(name = "Description")
    private String description;

    @Basic
    @Column(name = "RecipientList")
    private String recipientList;

    @Basic
    @Column(name = "UseRichFormat")
    private Boolean useRichFormat;

    @Basic
    @Enumerated(EnumType.STRING)
    @Column(name = "State", nullable = false)
    private STATE state;

    @Basic
    @Column(name = "RetryCount")
    private int retryCount;

    @Column(name = "Created")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime created;

    @Column(name = "LastTry")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime lastTry;

    @OneToMany(fetch = FetchType.EAGER, cascade = {CascadeType.ALL}, orphanRemoval = true)
    @JoinColumn(name = "NotificationId")
    private List<NotificationAttachment> attachments;
}
