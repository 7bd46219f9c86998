package com.company.product.services.sslcertificate.queue.model;

import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A certificate queued to be installed for the web UI at the next restart, with its key and chain
 * in PEM form and the keystore built from them. The enabled row is the one that is queued.
 */
@Entity
@Table(name = "QueueCertificates")
@Access(AccessType.FIELD)
@Getter
@Setter
@ToString(exclude = {"password", "privateKeyPem", "keystoreData"})
@Accessors(chain = true)
public class QueueCertificate implements Identifiable {

    public enum QueueCertificateType {
        NEW_CERTIFICATE,
        SELF_SIGNED
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Description")
    private String description;

    @Basic
    @Column(name = "Password")
    private String password;

    @Basic
    @Enumerated(EnumType.STRING)
    @Column(name = "QueueCertificateType")
    private QueueCertificateType queueCertificateType;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "Enabled")
    private Boolean enabled;

    @Lob
    @Column(name = "CertificatePem")
    private byte[] certificatePem;

    @Lob
    @Column(name = "PrivateKeyPem")
    private byte[] privateKeyPem;

    @Lob
    @Column(name = "IntermediateCaPem")
    private byte[] intermediateCaPem;

    @Lob
    @Column(name = "KeystoreData")
    private byte[] keystoreData;
}
