package com.company.product.services.job.management.core.model;

import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Entity
@Table(name = "SiteRecoveryRunScriptActionDetails")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryRunScriptActionDetails implements Identifiable {

    public enum TARGET_TYPE {
        EC2_INSTANCE,
        HYPERV_VM,
        PROXMOX_VM,
        REMOTE_LINUX_SERVER,
        REMOTE_WINDOWS_SERVER,
        THIS_SERVER,
        VMWARE_VM
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    private String credentialVid;

    private String username;

    private String password;

    private String targetVid;

    private String targetIpHostname;

    private Integer sshPort;

    private SiteRecoveryRunScriptActionDetails.TARGET_TYPE targetType;

    private String scriptPath;

    /**
     * It carries no name of its own; its id stands for one.
     */
    @Override
    public String getName() {
        return String.valueOf(id);
    }
}
