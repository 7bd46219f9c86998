package com.company.product.services.transporter.transporterHost.model;

import com.company.product.services.deploy.core.DeployUtils;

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

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * What a transporter reported of itself when it was last discovered: identity, versions,
 * certificate, pre-shared key and capabilities.
 */
@Entity(name = "RnRuntimeInfo")
@Table(name = "RemoteNodesRuntimeInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class RuntimeInfo {

    public enum CERTIFICATE_STATUS {
        TRUSTED,
        UNTRUSTED
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Uuid")
    private String uuid;

    /**
     * The BIOS uuid of the machine the transporter runs on, as the transporter reports it.
     */
    @Basic
    @Column(name = "BiosRawUuid")
    private String biosRawUuid;

    @Basic
    @Column(name = "Version")
    private String version;

    @Basic
    @Column(name = "JavaTransporterVersion")
    private String javaTransporterVersion;

    @Basic
    @Column(name = "JournalServiceVersion")
    private String journalServiceVersion;

    @Basic
    @Column(name = "Os")
    private String os;

    /**
     * The certificate fingerprint as a hex string.
     */
    @Basic
    @Column(name = "Fingerprint")
    private String fingerprint;

    @Basic
    @Column(name = "Certificate")
    private CERTIFICATE_STATUS certificate;

    @Column(name = "NotBefore")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime notBefore;

    @Column(name = "NotAfter")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime notAfter;

    /**
     * The pre-shared key as a hex string, null while no key is known.
     */
    @Column(name = "TransporterKey")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String key;

    @Column(name = "Password")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;

    @Basic
    @Column(name = "ResponseDetails", length = 4000)
    private String responseDetails;

    @Basic
    @Column(name = "VmwarevSphereSupport", nullable = false)
    private boolean vmwarevSphereSupport;

    @Basic
    @Column(name = "VmwarevSpherePre55Support", nullable = false)
    private boolean vmwarevSpherePre55Support;

    @Basic
    @Column(name = "MsHypervSupport", nullable = false)
    private boolean msHypervSupport;

    @Basic
    @Column(name = "NutanixSupport", nullable = false)
    private boolean nutanixSupport;

    @Basic
    @Column(name = "AwsEc2Support", nullable = false)
    private boolean awsEc2Support;

    @Basic
    @Column(name = "RepositoryManagementSupport", nullable = false)
    private boolean repositoryManagementSupport;

    @Basic
    @Column(name = "CifsShareSupport", nullable = false)
    private boolean cifsShareSupport;

    @Basic
    @Column(name = "NfsShareSupport", nullable = false)
    private boolean nfsShareSupport;

    @Basic
    @Column(name = "AwsS3Support", nullable = false)
    private boolean awsS3Support;

    @Basic
    @Column(name = "AzureBlobSupport", nullable = false)
    private boolean azureBlobSupport;

    @Basic
    @Column(name = "HpeStoreOnceCatalystSupport", nullable = false)
    private boolean hpeStoreOnceCatalystSupport;

    @Basic
    @Column(name = "RepositoryEncryptionSupport", nullable = false)
    private boolean repositoryEncryptionSupport;

    @Basic
    @Column(name = "WindowsGuestsRecoverySupport", nullable = false)
    private boolean windowsGuestsRecoverySupport;

    @Basic
    @Column(name = "LinuxGuestsRecoverySupport", nullable = false)
    private boolean linuxGuestsRecoverySupport;

    @Basic
    @Column(name = "AixGuestsRecoverySupport", nullable = false)
    private boolean aixGuestsRecoverySupport;

    @Basic
    @Column(name = "FlashVmBootSupport", nullable = false)
    private boolean flashVmBootSupport;

    @Basic
    @Column(name = "SaaSRepositorySupport", nullable = false)
    private boolean saaSRepositorySupport;

    @Basic
    @Column(name = "OlrSupport", nullable = false)
    private boolean olrSupport;

    @Basic
    @Column(name = "DirectConnectSupport", nullable = false)
    private boolean directConnectSupport;

    @Basic
    @Column(name = "ExecuteCommandSupport", nullable = false)
    private boolean executeCommandSupport;

    @Basic
    @Column(name = "TapeManagementSupport", nullable = false)
    private boolean tapeManagementSupport;

    @Basic
    @Column(name = "SupportsBottleneckDetection", nullable = false)
    private boolean supportsBottleneckDetection;

    @Basic
    @Column(name = "JournalServiceSupport", nullable = false)
    private boolean journalServiceSupport;

    @Basic
    @Column(name = "FreeBsd", nullable = false)
    private boolean freeBsd;

    public byte[] getKeyInBytes() {
        return key == null ? null : DeployUtils.decodeHex(key);
    }

    /**
     * The fingerprint as bytes; separators such as ':' in the stored form are ignored.
     */
    public byte[] getFingerprintInBytes() {
        return StringUtils.isEmpty(fingerprint) ? null : DeployUtils.decodeHex(fingerprint.replace(":", ""));
    }

    public boolean isWindows() {
        return StringUtils.containsIgnoreCase(os, "windows");
    }

    public boolean isLinux() {
        return StringUtils.containsIgnoreCase(os, "linux");
    }

    public boolean isAix() {
        return StringUtils.containsIgnoreCase(os, "aix");
    }
}
