/*
 * Converts AWS plugin savepoints into the service-layer Savepoint model and rewrites the
 * JSON-serialized EC2 instance metadata stored with them. Wrapping works from either a backup
 * repository or a tape cartridge. It copies the network and common attributes, parses the metadata
 * to derive protection policy, migration state and ransomware scan records, and then builds disk
 * and NIC lists that point back at the savepoint. Each edit method takes the request's original
 * metadata when it is non-empty, otherwise the savepoint's stored metadata, applies its changes
 * and returns UTF-8 JSON bytes. Removal is dispatched by target type, either to the base-class
 * backup-object path or to the AMI service.
 */
package com.company.product.hypervisors.aws.savepoint.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.ransomware.model.RansomwareScanLog;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PboNic;
import com.company.product.api.plugin.plugins.aws.job.backup.Ec2InstanceMetadata;
import com.company.product.api.plugin.plugins.aws.repository.model.AwsPluginSavepoint;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.services.AmiService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.ransomware.util.RansomwareScanLogMetadataUtils;
import com.company.product.services.savepoint.core.call.EditSavepointMetadataRequest;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.savepoint.core.model.Nic;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.core.model.SavepointRansomwareScan;
import com.company.product.services.savepoint.processing.AbstractSavepointProcessingIntegration;
import com.company.product.services.savepoint.processing.SavepointMetadata;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegrationException;
import com.company.product.services.savepoint.processing.call.GetMetadataInfoResponse;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AwsSavepointProcessingIntegration extends AbstractSavepointProcessingIntegration {
    /**
     * Used only by removeSavepoints, for targets that are an Ami.
     */
    @Autowired
    private AmiService amiService;

    /**
     * The storage is the backup object's repository and no cartridge is passed, so the storage vid
     * comes from the repository.
     */
    @Override
    public Savepoint wrapSavepoint(BackupObject bo, AbstractPluginSavepoint psp) {
        return wrapSavepoint(psp, bo.getRepository(), null);
    }

    /**
     * Leaves the target unchanged: no AWS attributes are copied onto an existing savepoint here.
     */
    @Override
    public void updateSavepoint(Savepoint target, AbstractPluginSavepoint source) {
    }

    /**
     * No repository is passed, so the storage vid is derived from the cartridge instead.
     */
    @Override
    public Savepoint wrapTapeSavepoint(TapeCartridge cartridge, AbstractPluginSavepoint psp) {
        return wrapSavepoint(psp, null, cartridge);
    }

    /**
     * Only AwsPluginSavepoint instances are accepted; any other subtype raises
     * FeatureNotSupportedException before anything is built. When both br and cartridge are given,
     * br takes precedence for the storage vid.
     */
    private Savepoint wrapSavepoint(AbstractPluginSavepoint psp, BackupRepository br, TapeCartridge cartridge) {
        if (!(psp instanceof AwsPluginSavepoint)) {
            throw new FeatureNotSupportedException();
        }
        // This vid is stamped on every disk, compared against the metadata's migrating repository
        // uuid, and handed to the ransomware scan conversion.
        String storageVid = InventoryTypeService.toVid(br != null ? br : cartridge);


        // These three lists are attached to the savepoint in the builder chain below and only
        // filled afterwards, so the returned savepoint sees every disk, NIC and scan added later.
        List<Disk> disks = new ArrayList<>(5);
        List<Nic> nics = new ArrayList<>(5);
        List<SavepointRansomwareScan> savepointRansomwareScans = new ArrayList<>();
        AwsPluginSavepoint awsPsp = (AwsPluginSavepoint) psp;
        // The check state starts as NEUTRAL and may be raised to MIGRATE_PENDING once metadata is
        // parsed. Metadata bytes are decoded as UTF-8, or left null when absent.
        final Savepoint sp = new Savepoint()
                .setVirtualizationType(awsPsp.getVirtualizationType())
                .setInstanceType(awsPsp.getInstanceType())
                .setVpcId(awsPsp.getVpcId())
                .setVpcCidrBlock(awsPsp.getVpcCidrBlock())
                .setSubnetId(awsPsp.getSubnetId())
                .setSubnetCidrBlock(awsPsp.getSubnetCidrBlock())
                .setAvailabilityZoneId(awsPsp.getAvailabilityZoneId())
                .setSecurityGroupIds(awsPsp.getSecurityGroupIds())
                /*
                 * common attributes
                 */
                .setUuid(psp.getUuid())
                .setPreviousUuid(psp.getPreviousSavepointUuid())
                .setInternalSavepointIdentifier(psp.getInternalSavepointIdentifier())
                .setType(DtoHelperService.convertTo(Savepoint.TYPE.class, psp.getType()))
                .setConsumed(psp.getConsumedSize())
                .setName(psp.getName())
                .setCheckState(Savepoint.CHECK_STATE.NEUTRAL)
                .setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL)
                .setChecked(null) // no check performed
                .setCreated(psp.getCreated())
                .setVirtualDisks(disks)
                .setVirtualNics(nics)
                .setSavepointRansomwareScans(savepointRansomwareScans)
                .setMetadata(psp.getSourceItemMetadata() == null ? null : new String(psp.getSourceItemMetadata(), StandardCharsets.UTF_8))
                .setImmutableExpired(psp.getRetainUntilDate())
                .setBlockSize(psp.getBlockSize());
        // Stays null when the savepoint carries no metadata; the NIC matching and the classic
        // fallback below both check for that.
        Ec2InstanceMetadata md = null;
        if (sp.getMetadata() != null) {
            // now deserialize savepoint attributes from metadata
            md = SerializationUtils.getSharedGsonInstance().fromJson(sp.getMetadata(), Ec2InstanceMetadata.class);
            // An explicit expiry date wins and forces PROTECT_UNTIL. Without one, only a
            // KEEP_FOREVER policy is copied over, and any other stored policy leaves the
            // savepoint's policy as the builder left it.
            if (md.getExpired() != null) {
                sp.setExpirationDate(md.getExpired());
                sp.setProtectedPolicy(Savepoint.PROTECTED_POLICY.PROTECT_UNTIL);
            } else {
                if (PluginConstants.SAVEPOINT_PROTECTED_POLICY.KEEP_FOREVER.equals(md.getProtectedPolicy())) {
                    sp.setProtectedPolicy(DtoHelperService.convertTo(Savepoint.PROTECTED_POLICY.class, md.getProtectedPolicy()));
                }
            }
            sp.setUseJobRetention(md.getUseJobRetention());
            sp.setCopyDate(md.getCopied());
            sp.setScheduleName(md.getJobScheduleName());
            // When the base-class check on the metadata's federated repository uuid and this
            // storage vid holds, the state changes from NEUTRAL to MIGRATE_PENDING.
            if (isMigratingPendingSavepoint(md.getMigratedByFederatedRepositoryUuid(), storageVid)) {
                sp.setCheckState(Savepoint.CHECK_STATE.MIGRATE_PENDING);
            }

            List<RansomwareScanLog> ransomwareScanLogList = md.getRansomwareScanLogList();
            // Scan logs are converted by the base-class helper and appended to the list already
            // attached to sp; a null or empty log list adds nothing.
            if (CollectionUtils.isNotNullAndNotEmpty(ransomwareScanLogList)) {
                savepointRansomwareScans.addAll(createSavepointRansomwareInfo(sp, ransomwareScanLogList, storageVid));
            }
        }
        // Each plugin disk becomes a Disk linked back to sp and tagged with the storage vid. A
        // null disk list leaves the attached list empty.
        if (psp.getVirtualDisks() != null) {
            for (PboDisk pboDisk : psp.getVirtualDisks()) {
                Disk newDisk = new Disk()
                        .setIdentifier(pboDisk.getIdentifier())
                        .setIsRoot(pboDisk.getIsRoot())
                        .setCapacityInKb(pboDisk.getCapacityKb())
                        .setName(pboDisk.getName())
                        .setSavepoint(sp);
                newDisk.setStorageVid(storageVid);
                disks.add(newDisk);
            }
        }
        if (psp.getVirtualNics() != null) {
            for (PboNic pboNic : psp.getVirtualNics()) {
                // The identifier falls back to the name when it is null or empty; for example,
                // identifier "" and name "n1" yield identifier "n1". The network interface id is
                // always the name.
                Nic newNic = new Nic()
                        .setIdentifier((pboNic.getIdentifier() != null && !pboNic.getIdentifier().isEmpty()) ? pboNic.getIdentifier() : pboNic.getName())
                        .setName(pboNic.getName())
                        .setNetworkInterfaceId(pboNic.getName())
                        .setPrimaryIp(pboNic.getPrivateIp())
                        .setNetworkVid(null)
                        .setSavepoint(sp);
                // These four fields stay null unless a NIC metadata entry matches. The first entry
                // whose MAC equals the NIC identifier supplies all four, and the loop stops there.
                String availabilityZoneId = null;
                String securityGroupIds = null;
                String subnetId = null;
                String vpcId = null;
                if (md != null && md.getNicMetadataList() != null) {
                    for (Ec2InstanceMetadata.NicMetadata nicMd : md.getNicMetadataList()) {
                        if (nicMd.getMac().equals(newNic.getIdentifier())) {
                            availabilityZoneId = nicMd.getAvailabilityZoneId();
                            securityGroupIds = nicMd.getSecurityGroupIds();
                            subnetId = nicMd.getSubnetId();
                            vpcId = nicMd.getVpcId();
                            break;
                        }
                    }
                }
                newNic.setVpcId(vpcId);
                newNic.setSubnetId(subnetId);
                newNic.setAvailabilityZoneId(availabilityZoneId);
                newNic.setSecurityGroupIds(securityGroupIds);
                nics.add(newNic);
            }
        }
        // When the plugin savepoint supplied no NICs, a single placeholder NIC named "classic" is
        // added. It carries the instance-level zone and security groups when metadata exists, so
        // every wrapped savepoint has at least one NIC.
        if (nics.isEmpty()) {
            String availabilityZoneId = null;
            String securityGroupIds = null;
            if (md != null) {
                availabilityZoneId = md.getAvailabilityZoneId();
                securityGroupIds = md.getSecurityGroupIds();
            }
            Nic newNic = new Nic()
                    .setIdentifier("classic")
                    .setName("classic")
                    .setAvailabilityZoneId(availabilityZoneId)
                    .setNetworkInterfaceId("classic")
                    .setPrimaryIp(null)
                    .setSecurityGroupIds(securityGroupIds)
                    .setSubnetId(null)
                    .setVpcId(null)
                    .setNetworkVid(null)
                    .setSavepoint(sp);
            nics.add(newNic);
        }
        return sp;
    }

    /**
     * Metadata retrieval is not supported for AWS; every call throws.
     */
    @Override
    public SavepointMetadata getSavepointMetadata(Savepoint savepoint) {
        throw new FeatureNotSupportedException("todo");
    }

    /**
     * Null or empty input returns an empty list without touching the target. Any throwable,
     * including the unsupported-target exception raised inside the try, is rethrown wrapped in
     * SavepointProcessingIntegrationException.
     */
    @Override
    public Collection<String> removeSavepoints(Identifiable targetObject, List<Savepoint> storageSavepoints, BackupObject.REMOVE_ACTION removeAction) throws SavepointProcessingIntegrationException {
        try {
            if (storageSavepoints == null || storageSavepoints.size() == 0) {
                // nothing to do
                return Collections.emptyList();
            }
            if (targetObject instanceof BackupObject) {
                // Backup-object targets use the shared base-class removal and pass the remove
                // action through; Ami targets go to the AMI service, which takes no action
                // argument.
                return removeBackupObjectSavepoints((BackupObject) targetObject, storageSavepoints, removeAction);
            } else if (targetObject instanceof Ami) {
                Ami ami = (Ami) targetObject;
                return amiService.removeSavepoints(ami, storageSavepoints);
            } else {
                throw new FeatureNotSupportedException("unknown target for savepoint removal");
            }
        } catch (Throwable th) {
            throw new SavepointProcessingIntegrationException(th);
        }
    }

    @Override
    public GetMetadataInfoResponse getMetadataInfo(String metadata, BackupObject.SOURCE_TYPE sourceType) {
        // Gson yields null for null or empty JSON, so an empty metadata object is substituted and
        // the job name, job uuid and migration uuid then come out null.
        Ec2InstanceMetadata md = SerializationUtils.getSharedGsonInstance().fromJson(metadata, Ec2InstanceMetadata.class);
        if (md == null) {
            md = new Ec2InstanceMetadata();
        }
        return new GetMetadataInfoResponse(md.getJobName(), md.getJobUuid(), false,
                md.getMigratedByFederatedRepositoryUuid());
    }

    /**
     * Optional request fields overwrite the stored values only when non-null. Expiry and protected
     * policy are always overwritten, so a request without an expiry clears the stored one.
     */
    @Override
    public byte[] editSavepointInfoMetadata(EditSavepointMetadataRequest editSavepointMetadataRequest, BackupObject.SOURCE_TYPE sourceType) {
        String metadata;
        // The request's original metadata takes priority. The savepoint's own metadata is used
        // only when the original is empty.
        if (!StringUtils.isEmpty(editSavepointMetadataRequest.getOriginalSavepointMetadata())) {
            metadata = editSavepointMetadataRequest.getOriginalSavepointMetadata();
        } else {
            metadata = editSavepointMetadataRequest.getSavepoint().getMetadata();
        }
        // Null metadata starts from an empty object, so the edits below build fresh metadata
        // rather than failing.
        Ec2InstanceMetadata md = (metadata == null) ? new Ec2InstanceMetadata() : SerializationUtils.getSharedGsonInstance().fromJson(metadata, Ec2InstanceMetadata.class);

        if (editSavepointMetadataRequest.getJobUuid() != null) {
            md.setJobUuid(editSavepointMetadataRequest.getJobUuid());
        }
        if (editSavepointMetadataRequest.getJobName() != null) {
            md.setJobName(editSavepointMetadataRequest.getJobName());
        }
        if (editSavepointMetadataRequest.getJobScheduleName() != null) {
            md.setJobScheduleName(editSavepointMetadataRequest.getJobScheduleName());
        }
        if (editSavepointMetadataRequest.getCopied() != null) {
            md.setCopied(editSavepointMetadataRequest.getCopied());
        }
        if (editSavepointMetadataRequest.getUseJobRetention() != null) {
            md.setUseJobRetention(editSavepointMetadataRequest.getUseJobRetention());
        }
        if (editSavepointMetadataRequest.getMigratedByFederatedRepositoryUuid() != null) {
            md.setMigratedByFederatedRepositoryUuid(editSavepointMetadataRequest.getMigratedByFederatedRepositoryUuid());
        }
        if (editSavepointMetadataRequest.getBackupEncryptionInfo() != null) {
            md.setBackupEncryptionInfo(editSavepointMetadataRequest.getBackupEncryptionInfo());
        }
        if (editSavepointMetadataRequest.getRansomwareScanLog() != null) {
            // A non-null scan log is appended after conversion, so earlier scan entries are kept.
            md.getRansomwareScanLogList().add(RansomwareScanLogMetadataUtils.toMetadataSafe(editSavepointMetadataRequest.getRansomwareScanLog()));
        }
        // These two assignments run unconditionally, unlike the guarded ones above.
        md.setExpired(editSavepointMetadataRequest.getExpired());
        md.setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, editSavepointMetadataRequest.getProtectedPolicy()));
        final String json = SerializationUtils.getSharedGsonInstance().toJson(md);
        return json.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Extends an existing expiry only. With no stored expiry or no extension, the metadata is
     * re-serialized with its values unchanged.
     */
    @Override
    public byte[] editSavepointExpiredDateMetadata(EditSavepointMetadataRequest editSavepointMetadataRequest, CommonConstants.JobType jobType) {
        String metadata;
        if (!StringUtils.isEmpty(editSavepointMetadataRequest.getOriginalSavepointMetadata())) {
            metadata = editSavepointMetadataRequest.getOriginalSavepointMetadata();
        } else {
            metadata = editSavepointMetadataRequest.getSavepoint().getMetadata();
        }

        Ec2InstanceMetadata md = (metadata == null) ? new Ec2InstanceMetadata() : SerializationUtils.getSharedGsonInstance().fromJson(metadata, Ec2InstanceMetadata.class);

        if (md.getExpired() != null && editSavepointMetadataRequest.getExtendedExpiredDate() != null) {
            // The extension is added to the stored expiry rather than replacing it; a savepoint
            // without an expiry stays without one.
            md.setExpired(md.getExpired().plus(editSavepointMetadataRequest.getExtendedExpiredDate()));
        }

        final String json = SerializationUtils.getSharedGsonInstance().toJson(md);
        return json.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Backup copy jobs take the base-class path on the raw metadata string. Other job types parse
     * it and replace the encryption info only when the request supplies one.
     */
    @Override
    public byte[] editSavepointBackupEncryptionMetadata(final EditSavepointMetadataRequest editSavepointMetadataRequest, CommonConstants.JobType jobType) {
        String metadata;
        if (!StringUtils.isEmpty(editSavepointMetadataRequest.getOriginalSavepointMetadata())) {
            metadata = editSavepointMetadataRequest.getOriginalSavepointMetadata();
        } else {
            metadata = editSavepointMetadataRequest.getSavepoint().getMetadata();
        }

        // For BACKUP_COPY the metadata is never parsed into Ec2InstanceMetadata here;
        // editBackupEncryptionInfoJson receives the selected string as is.
        if (CommonConstants.JobType.BACKUP_COPY.equals(jobType)) {
            return editBackupEncryptionInfoJson(metadata, editSavepointMetadataRequest.getBackupEncryptionInfo());
        }

        Ec2InstanceMetadata md = (metadata == null) ? new Ec2InstanceMetadata() : SerializationUtils.getSharedGsonInstance().fromJson(metadata, Ec2InstanceMetadata.class);

        if (editSavepointMetadataRequest.getBackupEncryptionInfo() != null) {
            md.setBackupEncryptionInfo(editSavepointMetadataRequest.getBackupEncryptionInfo());
        }

        final String json = SerializationUtils.getSharedGsonInstance().toJson(md);
        return json.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * AWS plugin savepoints report no child backup objects, so null is returned in place of a
     * list.
     */
    @Override
    public List<String> getChildBackupObjectUuidsFromPluginSavepoint(AbstractPluginSavepoint savepoint) {
        return null;
    }

    /**
     * The same column name is returned whatever implementation type is passed.
     */
    @Override
    public String getSavepointColumnName(String savepointImplementationType) {
        return "amiId";
    }

    /**
     * No statistics are extracted from AWS plugin savepoints; null is returned.
     */
    @Override
    public String getStatisticsFromJson(AbstractPluginSavepoint savepoint) {
        return null;
    }
}
