/*
 * JPA entity for a configured scan server, mapped field by field to the ScanServers table and kept
 * in Hibernate's read-write second-level cache. Lombok generates getters and chainable setters,
 * and toString leaves out the password. The password column is stored through an encrypted custom
 * type. The Added and Updated timestamps are stored as epoch-millisecond longs.
 */
package com.company.product.services.ransomware.scanserver.core.model;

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
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "ScanServers")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@ToString(exclude = "password")
@Accessors(chain = true)
public class ScanServer implements Identifiable {

    /**
     * These hold the Java property names, not the capitalised column names, so they suit
     * property-based queries.
     */
    public static final String COLUMN_CREDENTIAL_ID = "credentialId";
    public static final String COLUMN_PLATFORM = "platform";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Platform", nullable = false)
    private CommonConstants.PLATFORM platform;

    @Basic
    @Column(name = "Host", nullable = false)
    private String host;

    @Basic
    @Column(name = "Type", nullable = false)
    private CommonConstants.CREDENTIAL_TYPE type;

    /**
     * This is nullable, unlike host and type.
     */
    @Basic
    @Column(name = "CredentialId")
    private Long credentialId;

    @Basic
    @Column(name = "Username")
    private String username;

    /**
     * It is stored through the encrypted custom type and kept out of toString output.
     */
    @Basic
    @Column(name = "Password")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;

    @Basic
    @Column(name = "LoadFactor", nullable = false)
    private Integer loadFactor;

    @Basic
    @Column(name = "SshPort")
    private Integer sshPort;

    /**
     * The Joda DateTime is persisted as a millisecond long.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Declaring it explicitly for Identifiable stops Lombok from generating this getter; name is
     * handled the same way.
     */
    @Override
    public Long getId() {
        return this.id;
    }

    @Override
    public String getName() {
        return this.name;
    }
}
