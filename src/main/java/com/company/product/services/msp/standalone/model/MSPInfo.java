/*
 * JPA entity for one row of the MSPs table, holding an endpoint's host, ports, login, contact
 * details, license allocation and retention state, version and capability string. Lombok generates
 * the getters and the chained setters that return this, and update and resetMSPInfoChanged rely on
 * that chaining. update overwrites this instance's columns from another instance. The two
 * hasVerCompatibleInfoChanged overloads compare the stored version and capabilities with freshly
 * supplied values. supportsLicenseAllocation hands the stored pair to MspCapabilityUtils.
 */
package com.company.product.services.msp.standalone.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.msp.shared.capability.MspCapabilityUtils;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Field access makes Hibernate read and write the fields directly rather than through the
 * generated accessors. The READ_WRITE second-level cache means the entity is also served from
 * Hibernate's cache.
 */
@Entity
@Table(name = "MSPs")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Accessors(chain = true)
public class MSPInfo implements Identifiable {

    /**
     * The database assigns the key on insert, so it stays null until the entity is persisted;
     * update never copies it, so the target keeps its own identity.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    @Getter @Setter
    private Long id;

    @Basic @Column(name = "Name", nullable = false)
    @Getter @Setter
    private String name;

    @Basic @Column(name = "Uuid")
    @Getter @Setter
    private String uuid;

    @Basic @Column(name = "StUuid")
    @Getter @Setter
    private String stUuid;

    @Basic @Column(name = "Host", nullable = false)
    @Getter @Setter
    private String host;

    @Basic @Column(name = "Port", nullable = false)
    @Getter @Setter
    private Integer port;

    @Basic @Column(name = "ListeningPort", nullable = false)
    @Getter @Setter
    private Integer listeningPort;

    @Basic @Column(name = "Username", nullable = false)
    @Getter @Setter
    private String username;

    @Basic @Column(name = "Password", nullable = false)
    @Getter @Setter
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;

    @Basic @Column(name = "ContactEmail")
    @Getter @Setter
    private String contactEmail;

    @Basic @Column(name = "ContactPhone")
    @Getter @Setter
    private String contactPhone;

    @Basic @Column(name = "Website")
    @Getter @Setter
    private String website;

    /**
     * columnDefinition only takes effect when Hibernate generates the schema; the Java field
     * itself starts as null on a new instance.
     */
    @Basic @Column(name = "AllowMspLicenseOverride", nullable = false, columnDefinition = "BOOLEAN NOT NULL DEFAULT TRUE")
    @Getter @Setter
    private Boolean allowMspLicenseOverride;

    @Basic @Column(name = "MspAllocatedLicenseUuid")
    @Getter @Setter
    private String mspAllocatedLicenseUuid;

    @Basic @Column(name = "LocalLicenseUuidBeforeMsp")
    @Getter @Setter
    private String localLicenseUuidBeforeMsp;

    @Basic @Column(name = "MspAllocatedLicenseRetentionHours")
    @Getter @Setter
    private Integer mspAllocatedLicenseRetentionHours;

    @Basic @Column(name = "MspAllocatedLicenseSignature")
    @Getter @Setter
    private String mspAllocatedLicenseSignature;

    /**
     * The three DateTime columns below all go through the same custom Hibernate user type.
     */
    @Basic @Column(name = "MspAllocatedLicenseDisconnectedAt")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Getter @Setter
    private DateTime mspAllocatedLicenseDisconnectedAt;

    @Basic @Column(name = "MspAllocatedLicenseRetentionExpiresAt")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Getter @Setter
    private DateTime mspAllocatedLicenseRetentionExpiresAt;

    @Basic @Column(name = "MspAllocatedLicenseLastObservedAt")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Getter @Setter
    private DateTime mspAllocatedLicenseLastObservedAt;

    @Basic @Column(name = "MspAllocatedLicenseRetentionStateSignature")
    @Getter @Setter
    private String mspAllocatedLicenseRetentionStateSignature;

    /**
     * This flag and the next are copied by update and set back to false by resetMSPInfoChanged; as
     * Boolean wrappers they can also be null.
     */
    @Basic @Column(name = "IsNewSSLCertificateInstalled")
    @Getter @Setter
    private Boolean isNewSSLCertificateInstalled;

    @Basic @Column(name = "IsUserCredentialChanged")
    @Getter @Setter
    private Boolean isUserCredentialChanged;

    @Basic @Column(name = "Version")
    @Getter @Setter
    private String version;

    /**
     * Compared null-safely in the two-argument hasVerCompatibleInfoChanged and passed unparsed to
     * MspCapabilityUtils.
     */
    @Basic @Column(name = "Capabilities")
    @Getter @Setter
    private String capabilities;


    /**
     * Copies every column except id from the argument, including nulls, so a sparse argument
     * clears fields here; a null argument throws NullPointerException on the first getter. Returns
     * this for further chaining.
     */
    public MSPInfo update(MSPInfo mspInfo) {
        setName(mspInfo.getName())
            .setUuid(mspInfo.getUuid())
            .setStUuid(mspInfo.getStUuid())
            .setHost(mspInfo.getHost())
            .setPort(mspInfo.getPort())
            .setListeningPort(mspInfo.getListeningPort())
            .setUsername(mspInfo.getUsername())
            .setPassword(mspInfo.getPassword())
            .setContactEmail(mspInfo.getContactEmail())
            .setContactPhone(mspInfo.getContactPhone())
            .setWebsite(mspInfo.getWebsite())
            .setAllowMspLicenseOverride(mspInfo.getAllowMspLicenseOverride())
            .setMspAllocatedLicenseUuid(mspInfo.getMspAllocatedLicenseUuid())
            .setLocalLicenseUuidBeforeMsp(mspInfo.getLocalLicenseUuidBeforeMsp())
            .setMspAllocatedLicenseRetentionHours(mspInfo.getMspAllocatedLicenseRetentionHours())
            .setMspAllocatedLicenseSignature(mspInfo.getMspAllocatedLicenseSignature())
            .setMspAllocatedLicenseDisconnectedAt(mspInfo.getMspAllocatedLicenseDisconnectedAt())
            .setMspAllocatedLicenseRetentionExpiresAt(mspInfo.getMspAllocatedLicenseRetentionExpiresAt())
            .setMspAllocatedLicenseLastObservedAt(mspInfo.getMspAllocatedLicenseLastObservedAt())
            .setMspAllocatedLicenseRetentionStateSignature(mspInfo.getMspAllocatedLicenseRetentionStateSignature())
            .setIsUserCredentialChanged(mspInfo.getIsUserCredentialChanged())
            .setIsNewSSLCertificateInstalled(mspInfo.getIsNewSSLCertificateInstalled())
            .setVersion(mspInfo.getVersion())
            .setCapabilities(mspInfo.getCapabilities());
        return this;
    }

    /**
     * Only the two change flags are touched; every other column keeps its value.
     */
    public void resetMSPInfoChanged() {
        setIsUserCredentialChanged(false)
            .setIsNewSSLCertificateInstalled(false);
    }

    public boolean hasVerCompatibleInfoChanged(String version) {
        // A null stored version always counts as changed, even when the argument is also null.
        // Stored "1.2" with argument "1.2" gives false; stored "1.2" with argument null gives
        // true.
        return getVersion() == null || !getVersion().equals(version);
    }

    public boolean hasVerCompatibleInfoChanged(String version, String capabilities) {
        // The version check runs first and short-circuits. The capabilities comparison then treats
        // null and null as equal, so stored "1.2"/null against "1.2"/null gives false, while
        // "1.2"/null against "1.2"/"x" gives true.
        return hasVerCompatibleInfoChanged(version) || !Objects.equals(this.capabilities, capabilities);
    }

    public boolean supportsLicenseAllocation() {
        // The answer comes entirely from MspCapabilityUtils, which receives the stored version and
        // the raw capability string as they are.
        return MspCapabilityUtils.supportsLicenseAllocation(version, capabilities);
    }
}
