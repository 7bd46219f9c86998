package com.company.product.services.credential.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A stored credential: a user name with a password, a private key, or a password used for encryption.
 */
@Entity
@Table(name = "Credentials")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class Credential implements Identifiable
{
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Uuid")
    private String uuid;

    @Basic
    @Column(name = "Name")
    private String name;

    @Basic
    @Column(name = "Type", nullable = false)
    private CommonConstants.CREDENTIAL_TYPE type;

    @Basic
    @Column(name = "Username")
    private String username;

    @Basic
    @Column(name = "Password", length = 4096)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;

    @Lob
    @Column(name = "PrivateKey", length = 8192)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String privateKey;

    @Basic
    @Column(name = "PrivateKeyFileName")
    private String privateKeyFileName;

    @Basic
    @Column(name = "KeyPassword", length = 4096)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String keyPassword;

    @Basic
    @Column(name = "Description", length = 4096)
    private String description;

    @Basic
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Column(name = "Added")
    private DateTime added;

    @Basic
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Column(name = "Updated")
    private DateTime updated;

    @Basic
    @Column(name = "TenantUuid")
    private String tenantUuid;

    public boolean isPrivateKey()
    {
        return CommonConstants.CREDENTIAL_TYPE.PRIVATE_KEY.equals(type);
    }
}
