/*
 * Converts a transporter host's stored AWS deployment details into the AWS section of a
 * transporter-host DTO. createAndFillConcreteInfo makes an empty DTO and an empty AWS DTO, lets
 * fillAwsInfo populate the latter, then attaches it. fillAwsInfo first decides where the account,
 * region, VPC, subnet, availability zone and security group come from: the EC2 instance when one
 * is set, otherwise the first of subnet, availability zone or auto-configured region. It then
 * copies each item it found, the assigned EBS repository id and the plain settings. A host without
 * deployment info still gets an AWS DTO, left with its defaults.
 */
package com.company.product.hypervisors.aws.transporter.facade.integration;

import com.company.product.api.hypervisors.aws.transporter.dto.AwsDeploymentInfoDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.hypervisors.aws.discovery.core.model.Vpc;
import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;
import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.transporter.facade.integration.AbstractTransporterDtoHelperServiceIntegration;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AwsTransporterDtoHelperServiceIntegration
		extends AbstractTransporterDtoHelperServiceIntegration {

	@Autowired
	private BackupRepositoryService backupRepositoryService;

	/**
	 * The returned DTO has only its AWS deployment info set here; that AWS DTO is attached even
	 * when fillAwsInfo left it untouched.
	 */
	@Override
	protected TransporterHostDto createAndFillConcreteInfo(TransporterHost th)
			throws Exception {
		TransporterHostDto dto = new TransporterHostDto();
		AwsDeploymentInfoDto awsDeploymentInfoDto = new AwsDeploymentInfoDto();
		fillAwsInfo(th, awsDeploymentInfoDto);
		dto.setAwsDeploymentInfo(awsDeploymentInfoDto);
		return dto;
	}

	private void fillAwsInfo(TransporterHost th,
			AwsDeploymentInfoDto awsDeploymentInfoDto) throws Exception {
		AwsDeploymentInfo deploymentInfo = th.getAwsDeploymentInfo();
		if(deploymentInfo != null) {
			
			AwsDiscoveryItem di = null;
			Region region = null;
			Vpc vpc = null;
			Subnet subnet = null;
			AvailabilityZone availabilityZone = null;
			SecurityGroup securityGroup = null;
			// An EC2 instance takes precedence over the stored subnet and zone. Region and account
			// come from the instance, and the instance's own subnet or zone replaces the stored
			// ones.
			if(deploymentInfo.getEc2Instance() != null) {
				Ec2Instance ec2Instance = deploymentInfo.getEc2Instance();
				region = ec2Instance.getRegion();
				di = region.getDiscoveryItem();
				// Only the first security group is reported, and get(0) needs the list to hold at
				// least one entry.
				securityGroup = ec2Instance.getSecurityGroups().get(0);
				
				// hasMultipleVolumes is true only for two or more volumes, so one volume gives
				// false.
				awsDeploymentInfoDto
					.setEc2InstanceId(ec2Instance.getId())
					.setVirtualizationType(ec2Instance.getVirtualizationType())
					.setArchitecture(AwsUtils.getInstanceTypeArchitecture(
							ec2Instance.getInstanceType()))
					.setHasMultipleVolumes(ec2Instance.getVolumes().size() > 1);
				
				// An instance in a subnet yields subnet and VPC but no zone. Otherwise only the
				// zone is set, and the VPC and subnet stay null.
				if(ec2Instance.getSubnet() != null) {
					subnet = ec2Instance.getSubnet();
					vpc = subnet.getVpc();
				} else {
					availabilityZone = ec2Instance.getAvailabilityZone();
				}
			} else { 
				// Without an instance the order is subnet, then availability zone, then
				// auto-configured VPC. Each branch walks up the parent chain to the region and
				// account. If none applies, all six locals stay null and only the trailing
				// settings are filled.
				if(deploymentInfo.getSubnet() != null) {
					subnet = deploymentInfo.getSubnet();
					vpc = subnet.getVpc();
					region = vpc.getRegion();
					di = region.getDiscoveryItem();
				} else if(deploymentInfo.getAvailabilityZone() != null) {
					availabilityZone = deploymentInfo.getAvailabilityZone();
					region = availabilityZone.getRegion();
					di = region.getDiscoveryItem();
				} else if(deploymentInfo.getAutoConfigureVpc()) {
					region = deploymentInfo.getRegion();
					di = region.getDiscoveryItem();
				}
				
			}
			
			if(di != null) {
				awsDeploymentInfoDto
						.setAwsAccountId(di.getId())
						.setAccountName(di.getName());
			}
			if(region != null) {
				awsDeploymentInfoDto
				.setRegionId(region.getId())
				.setRegionName(region.getName());
			}
			if(vpc != null) {
				awsDeploymentInfoDto
				.setVpcId(vpc.getId())
				.setVpcName(vpc.getName()
						+ " (" + vpc.getCidrBlock() + ")");
			}
			if(subnet != null) {
				awsDeploymentInfoDto
				.setSubnetId(subnet.getId())
				.setSubnetName(subnet.getName()
						+ " (" + subnet.getCidrBlock() + ")");
			}
			if(availabilityZone != null) {
				awsDeploymentInfoDto
					.setAvailabilityZoneId(availabilityZone.getId())
					.setAvailabilityZoneName(availabilityZone.getName());
			}
			if(securityGroup != null) {
				awsDeploymentInfoDto
					.setSecurityGroupName(securityGroup.getName());
			}
			
			// The repository id is null when the service returns no assigned EBS repository.
			BackupRepository br = backupRepositoryService
					.getAssignedAmazonEbsRepository(th);
			awsDeploymentInfoDto
				.setAssignedAmazonEbsRepositoryId(
						br == null ? null : br.getId());
			awsDeploymentInfoDto
				.setInboundFilter(deploymentInfo.getInboundFilter())
				.setInstanceType(deploymentInfo.getInstanceType())
				.setOperationMode(DtoHelperService.convertTo(
						AwsDeploymentInfoDto.OPERATION_MODE.class,
						deploymentInfo.getOperationMode()))
				.setWasInfoDownloaded(deploymentInfo.getWasInfoDownloaded())
				.setAutoConfigureVpc(deploymentInfo.getAutoConfigureVpc())
				.setIsWindowsPlatform(
						deploymentInfo.getIsWindowsPlatform())
				.setSupport64BitAmazonEbsRepository(
						deploymentInfo
								.getSupport64BitAmazonEbsRepository())
				.setSshPort(deploymentInfo.getSshPort())
				.setUserName(deploymentInfo.getUserName());
		}
	}

}
