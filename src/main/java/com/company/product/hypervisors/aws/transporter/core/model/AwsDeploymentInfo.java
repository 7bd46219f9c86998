package com.company.product.hypervisors.aws.transporter.core.model;

import com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

/**
 * Where and how a transporter runs in AWS: its EC2 instance once deployed, otherwise the placement
 * (subnet, availability zone or an auto-configured VPC in a region) it is to be deployed to.
 */
@Entity
@Table(name = "aws_DeploymentInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class AwsDeploymentInfo implements Identifiable {

    public enum OPERATION_MODE {
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "Ec2InstanceId")
    private Ec2Instance ec2Instance;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "RegionId")
    private Region region;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "SubnetId")
    private Subnet subnet;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "AvailabilityZoneId")
    private AvailabilityZone availabilityZone;

    @Basic
    @Column(name = "AutoConfigureVpc")
    private Boolean autoConfigureVpc;

    @Basic
    @Column(name = "InstanceType")
    private String instanceType;

    @Basic
    @Column(name = "InboundFilter")
    private String inboundFilter;

    @Basic
    @Column(name = "OperationMode")
    private OPERATION_MODE operationMode;

    @Basic
    @Column(name = "UserName")
    private String userName;

    @Basic
    @Column(name = "SshPort")
    private Integer sshPort;

    /**
     * The private key of the key pair the instance was deployed with.
     */
    @Basic
    @Column(name = "KeyMaterial", length = 8192)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String keyMaterial;

    @Basic
    @Column(name = "WasInfoDownloaded")
    private Boolean wasInfoDownloaded;

    @Basic
    @Column(name = "IsWindowsPlatform")
    private Boolean isWindowsPlatform;

    /**
     * Whether the transporter can hold Amazon EBS repositories with 64-bit volume addressing.
     */
    @Basic
    @Column(name = "Support64BitAmazonEbsRepository")
    private Boolean support64BitAmazonEbsRepository;

    /**
     * Deployment records have no name.
     */
    @Override
    public String getName() {
        return null;
    }
}
