package com.company.product.services.notification.message.core.model;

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

/**
 * A file to attach to a queued notification; deleted after sending when killFile is set.
 */
@Entity
@Table(name = "NotificationAttachments")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class NotificationAttachment {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Path", nullable = false)
    private String path;

    @Basic
    @Column(name = "KillFile")
    private Boolean killFile;
}
