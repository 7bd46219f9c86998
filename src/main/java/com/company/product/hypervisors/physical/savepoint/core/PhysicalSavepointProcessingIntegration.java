/*
 * Converts plugin savepoints from physical-machine and file-level backups into the service
 * Savepoint model, and reads and rewrites the JSON metadata stored with those savepoints. The two
 * public wrap methods turn a repository or tape cartridge into a storage vid. They then hand off
 * to one private builder, which copies the base fields, parses the metadata with the shared Gson
 * instance and builds disks, NICs and ransomware scans. The edit methods each take the original
 * metadata if present, else the savepoint's own, and parse it into PhysicalMetadata or
 * FileLevelMetadata according to the job or source type. They patch it and return it re-serialized
 * as UTF-8 bytes. Plugin savepoint kinds and removal targets it does not handle raise
 * FeatureNotSupportedException.
 */
package com.company.product.hypervisors.physical.savepoint.core;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.ransomware.model.RansomwareScanLog;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PboNic;
import com.company.product.api.plugin.plugins.physical.job.backup.PhysicalMetadata;
import com.company.product.api.plugin.plugins.physical.job.backup.fileLevel.FileLevelMetadata;
import com.company.product.api.plugin.plugins.physical.repository.model.FileLevelPluginSavepoint;
import com.company.product.api.plugin.plugins.physical.repository.model.PhysicalPluginSavepoint;
import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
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

import org.springframework.stereotype.Component;

/**
 * Spring bean with no instance fields, so each method's result depends only on its arguments and
 * on the inherited helpers it calls, such as isMigratingPendingSavepoint,
 * createSavepointRansomwareInfo and editBackupEncryptionInfoJson.
 */
@Component
public class PhysicalSavepointProcessingIntegration extends AbstractSavepointProcessingIntegration {

    /**
     * Repository-backed entry point. The backup object's repository is turned into a storage vid,
     * which the builder puts on every disk and passes to the migration check and the ransomware
     * scan conversion.
     */
    @Override
    public Savepoint wrapSavepoint(BackupObject bo,
                                   AbstractPluginSavepoint psp) throws BackupServiceException {
        return wrapSavepoint(psp, InventoryTypeService.toVid(bo.getRepository()));
    }

    /**
     * Refreshes an existing savepoint from a plugin savepoint. Only the file-level kind changes
     * anything, by copying its sources size into full size. A physical plugin savepoint leaves sp
     * as it is, and any other kind throws FeatureNotSupportedException.
     */
    @Override
    public void updateSavepoint(Savepoint sp,
                                AbstractPluginSavepoint psp) {
        if (psp instanceof FileLevelPluginSavepoint) {
            sp.setFullSize(((FileLevelPluginSavepoint) psp).getSourcesSize());
        } else if (psp instanceof PhysicalPluginSavepoint) {

        } else {
            throw new FeatureNotSupportedException();
        }
    }

    /**
     * Works like the repository variant, but the storage vid comes from the tape cartridge, so
     * disks built for a tape savepoint carry the cartridge's vid.
     */
    @Override
    public Savepoint wrapTapeSavepoint(TapeCartridge cartridge,
                                       AbstractPluginSavepoint psp) {
        return wrapSavepoint(psp, InventoryTypeService.toVid(cartridge));
    }

    /**
     * Builds a new Savepoint by branching on the concrete plugin savepoint class, and throws
     * FeatureNotSupportedException for any class other than the physical and file-level ones.
     * Metadata values are applied after the base fields, so they can replace earlier settings such
     * as the NEUTRAL check state.
     */
    private Savepoint wrapSavepoint(AbstractPluginSavepoint psp,
                                    String storageVid) {
        Savepoint sp = new Savepoint();

        // Created before the setter chain that attaches them. Only the physical branch fills them
        // in the loops below; the file-level branch leaves disks and NICs empty.
        List<Disk> disks = new ArrayList<>(5);
        List<Nic> nics = new ArrayList<>(5);
        List<SavepointRansomwareScan> savepointRansomwareScans =  new ArrayList<>();

        if (psp instanceof PhysicalPluginSavepoint) {
            PhysicalPluginSavepoint physicalPsp = (PhysicalPluginSavepoint) psp;
            // Base fields for a physical savepoint. Metadata bytes are decoded as UTF-8 into a
            // string, and null stays null. Memory size is divided by 1024 twice, so 8589934592
            // becomes 8192. Check and removal state start as NEUTRAL and the checked value is
            // cleared.
            sp.setUuid(psp.getUuid())
                    .setPreviousUuid(psp.getPreviousSavepointUuid())
                    .setInternalSavepointIdentifier(psp.getInternalSavepointIdentifier())
                    .setHwUuid(physicalPsp.getBiosGuid())
                    .setType(DtoHelperService.convertTo(Savepoint.TYPE.class, psp.getType()))
                    .setConsumed(psp.getConsumedSize())
                    .setName(psp.getName())
                    .setCoreCount(physicalPsp.getCoreCount())
                    .setMemorySize(physicalPsp.getMemorySize() / 1024 / 1024)
                    .setOs(physicalPsp.getOs())
                    .setCheckState(Savepoint.CHECK_STATE.NEUTRAL)
                    .setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL)
                    .setChecked(null)
                    .setCreated(psp.getCreated())
                    .setVirtualDisks(disks)
                    .setVirtualNics(nics)
                    .setSavepointRansomwareScans(savepointRansomwareScans)
                    .setMetadata(psp.getSourceItemMetadata() == null ? null : new String(psp.getSourceItemMetadata(), StandardCharsets.UTF_8))
                    .setImmutableExpired(psp.getRetainUntilDate())
                    .setBlockSize(psp.getBlockSize());

            // Stays null when the savepoint has no metadata; the disk loop below tests for that
            // before looking up per-disk entries.
            PhysicalMetadata metadata = null;
            if (!StringUtils.isEmpty(sp.getMetadata())) {
                metadata = SerializationUtils.getSharedGsonInstance().fromJson(sp.getMetadata(), PhysicalMetadata.class);
                // An explicit expiry wins: it sets the expiration date and PROTECT_UNTIL whatever
                // policy is stored. Without an expiry, only a KEEP_FOREVER policy is carried over,
                // and any other stored policy leaves the protected policy unset here.
                if (metadata.getExpired() != null) {
                    sp.setExpirationDate(metadata.getExpired());
                    sp.setProtectedPolicy(Savepoint.PROTECTED_POLICY.PROTECT_UNTIL);
                }
                else if (PluginConstants.SAVEPOINT_PROTECTED_POLICY.KEEP_FOREVER.equals(metadata.getProtectedPolicy())) {
                    sp.setProtectedPolicy(DtoHelperService.convertTo(Savepoint.PROTECTED_POLICY.class, metadata.getProtectedPolicy()));
                }
                // Retention flag, copy date and schedule name are copied as stored, including null
                // values.
                sp.setUseJobRetention(metadata.getUseJobRetention());
                sp.setCopyDate(metadata.getCopied());
                sp.setScheduleName(metadata.getJobScheduleName());

                // Replaces the NEUTRAL check state set above when the inherited check matches the
                // metadata's migrating repository uuid against this storage vid.
                if(isMigratingPendingSavepoint(metadata.getMigratedByFederatedRepositoryUuid(), storageVid)) {
                    sp.setCheckState(Savepoint.CHECK_STATE.MIGRATE_PENDING);
                }

                // Set only when present, so a missing per-socket count leaves the savepoint's own
                // value.
                if (metadata.getCoreCountPerSocket() != null) {
                    sp.setCoreCountPerSocket(metadata.getCoreCountPerSocket());
                }

                // Each scan log is converted by the inherited helper, using the savepoint and
                // storage vid, and the results are appended to the list already attached to sp.
                List<RansomwareScanLog> ransomwareScanLogList = metadata.getRansomwareScanLogList();
                if (CollectionUtils.isNotNullAndNotEmpty(ransomwareScanLogList)) {
                    savepointRansomwareScans.addAll(createSavepointRansomwareInfo(sp, ransomwareScanLogList, storageVid));
                }
            }

            // A null disk list leaves disks empty. Each plugin disk otherwise becomes one Disk
            // carrying the storage vid and a reference back to sp.
            if (psp.getVirtualDisks() != null) {
                for (PboDisk pboDisk : psp.getVirtualDisks()) {
                    Disk disk = new Disk()
                            .setIdentifier(pboDisk.getIdentifier())
                            .setStorageVid(storageVid)
                            .setCapacityInKb(pboDisk.getCapacityKb())
                            .setName(pboDisk.getName())
                            .setSavepoint(sp);

                    // Defaults kept when no metadata entry matches: no controller type and not a
                    // boot disk.
                    String controllerType = null;
                    Boolean isBoot = false;
                    if (metadata != null && metadata.getDiskMetadataList() != null) {
                        for (PhysicalMetadata.DiskMetadata diskMetadata : metadata.getDiskMetadataList()) {
                            // Metadata entry names use underscores where the identifier has
                            // slashes, so identifier /dev/sda matches entry name _dev_sda. The
                            // first matching entry wins and ends the search.
                            if (diskMetadata.getName().equals(disk.getIdentifier().replaceAll("/", "_"))) {
                                controllerType = diskMetadata.getControllerType();
                                isBoot = diskMetadata.getIsBoot();
                                break;
                            }
                        }
                    }
                    disk.setControllerType(controllerType);
                    disk.setIsBoot(isBoot);
                    disks.add(disk);
                }
            }
            // NICs keep only the identifier and name from the plugin; the network vid is set to
            // null for each one.
            if (psp.getVirtualNics() != null) {
                for (PboNic pboNic : psp.getVirtualNics()) {
                    Nic nic = new Nic()
                            .setIdentifier(pboNic.getIdentifier())
                            .setName(pboNic.getName())
                            .setNetworkVid(null)
                            .setSavepoint(sp);
                    nics.add(nic);
                }
            }

        } else if (psp instanceof FileLevelPluginSavepoint) {
            // Base fields for a file-level savepoint. There is no BIOS guid, core count or memory
            // size. Full size comes from the sources size and the OS from the file-level
            // savepoint. No ransomware scan list is attached in this branch.
            sp.setUuid(psp.getUuid())
                    .setPreviousUuid(psp.getPreviousSavepointUuid())
                    .setInternalSavepointIdentifier(psp.getInternalSavepointIdentifier())
                    .setType(DtoHelperService.convertTo(Savepoint.TYPE.class, psp.getType()))
                    .setConsumed(psp.getConsumedSize())
                    .setFullSize(((FileLevelPluginSavepoint) psp).getSourcesSize())
                    .setName(psp.getName())
                    .setCheckState(Savepoint.CHECK_STATE.NEUTRAL)
                    .setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL)
                    .setChecked(null)
                    .setCreated(psp.getCreated())
                    .setVirtualDisks(disks)
                    .setVirtualNics(nics)
                    .setMetadata(psp.getSourceItemMetadata() == null ? null : new String(psp.getSourceItemMetadata(), StandardCharsets.UTF_8))
                    .setImmutableExpired(psp.getRetainUntilDate())
                    .setBlockSize(psp.getBlockSize())
                    .setOs(((FileLevelPluginSavepoint) psp).getOs());

            FileLevelMetadata metadata = null;
            // This branch parses only non-empty metadata. It reads no disk metadata and
            // no ransomware scan logs, so disks, nics and scans stay empty.
            if (!StringUtils.isEmpty(sp.getMetadata())) {
                // Applies the same expiry, protected-policy, retention, copy-date and schedule
                // rules as the physical branch, here read from file-level metadata.
                metadata = SerializationUtils.getSharedGsonInstance().fromJson(sp.getMetadata(), FileLevelMetadata.class);
                if (metadata.getExpired() != null) {
                    sp.setExpirationDate(metadata.getExpired());
                    sp.setProtectedPolicy(Savepoint.PROTECTED_POLICY.PROTECT_UNTIL);
                }
                else if (PluginConstants.SAVEPOINT_PROTECTED_POLICY.KEEP_FOREVER.equals(metadata.getProtectedPolicy())) {
                sp.setProtectedPolicy(DtoHelperService.convertTo(Savepoint.PROTECTED_POLICY.class, metadata.getProtectedPolicy()));
            }
                sp.setUseJobRetention(metadata.getUseJobRetention());
                sp.setCopyDate(metadata.getCopied());
                sp.setScheduleName(metadata.getJobScheduleName());

                // Same check-state override as the physical branch: a pending migration to this
                // storage vid replaces NEUTRAL with MIGRATE_PENDING.
                if(isMigratingPendingSavepoint(metadata.getMigratedByFederatedRepositoryUuid(), storageVid)) {
                    sp.setCheckState(Savepoint.CHECK_STATE.MIGRATE_PENDING);
                }
            }
        } else {
            throw new FeatureNotSupportedException();
        }

        return sp;
    }

    /**
     * Returns null when the savepoint has no metadata. Otherwise it parses the metadata as
     * physical metadata and exposes only the CPU architecture, converted to the API enum. Any
     * failure is wrapped in SavepointProcessingIntegrationException, including a parse error or a
     * null parse result.
     */
    @Override
    public SavepointMetadata getSavepointMetadata(Savepoint savepoint) throws SavepointProcessingIntegrationException {
        try {
            String metadataString = savepoint.getMetadata();
            if (metadataString == null) {
                return null;
            }

            com.company.product.api.plugin.plugins.physical.job.backup.PhysicalMetadata physicalMetadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, com.company.product.api.plugin.plugins.physical.job.backup.PhysicalMetadata.class);

            PhysicalSavepointMetadata result = new PhysicalSavepointMetadata();
            result.setCpuArchitecture(DtoHelperService.convertTo(ApiConstants.ARCH.class, physicalMetadata.getCpuArchitecture()));

            return result;
        } catch (Throwable t) {
            throw new SavepointProcessingIntegrationException(t);
        }
    }

    /**
     * A null or empty candidate list returns an empty list without touching the target. Only
     * backup objects are handled, through the inherited removeBackupObjectSavepoints. Other
     * targets raise FeatureNotSupportedException, which the catch below wraps like any other
     * failure.
     */
    @Override
    public Collection<String> removeSavepoints(Identifiable targetObject, List<Savepoint> candidates, BackupObject.REMOVE_ACTION removeAction) throws SavepointProcessingIntegrationException {
        try {
            if (candidates == null || candidates.size() == 0) {
                return Collections.emptyList();
            }

            if (targetObject instanceof BackupObject) {
                return removeBackupObjectSavepoints((BackupObject) targetObject,
                        candidates,
                        removeAction);
            } else {
                throw new FeatureNotSupportedException("unknown target for savepoint removal");
            }
        } catch (Throwable t) {
            throw new SavepointProcessingIntegrationException(t);
        }
    }

    /**
     * Picks the metadata class from the source type: VM_BACKUP parses physical metadata,
     * FILE_LEVEL parses file-level metadata, and any other type returns
     * GetMetadataInfoResponse.EMPTY. Both cases report job name, job uuid, a false flag and the
     * migrating repository uuid; only VM_BACKUP adds the CPU architecture.
     */
    @Override
    public GetMetadataInfoResponse getMetadataInfo(String metadataString, BackupObject.SOURCE_TYPE sourceType) {
        if(sourceType.equals(BackupObject.SOURCE_TYPE.VM_BACKUP)){
            com.company.product.api.plugin.plugins.physical.job.backup.PhysicalMetadata md = SerializationUtils.getSharedGsonInstance().fromJson(metadataString,
                    com.company.product.api.plugin.plugins.physical.job.backup.PhysicalMetadata.class);
            // Gson returns null for null or empty JSON, so a fresh metadata object stands in and
            // its getters supply the default values.
            if (md == null) {
                md = new com.company.product.api.plugin.plugins.physical.job.backup.PhysicalMetadata();
            }
            return new GetMetadataInfoResponse(md.getJobName(), md.getJobUuid(), false, md.getMigratedByFederatedRepositoryUuid()).
                    setCpuArchitecture(DtoHelperService.convertTo(ApiConstants.ARCH.class, md.getCpuArchitecture()));
        } else if(sourceType.equals(BackupObject.SOURCE_TYPE.FILE_LEVEL)) {
            FileLevelMetadata md = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, FileLevelMetadata.class);
            if (md == null) {
                md = new FileLevelMetadata();
            }
            return new GetMetadataInfoResponse(md.getJobName(), md.getJobUuid(), false, md.getMigratedByFederatedRepositoryUuid());
        }

        return GetMetadataInfoResponse.EMPTY;
    }

    /**
     * Sets backup encryption info in the stored metadata. A BACKUP job edits physical metadata and
     * a FILE_LEVEL job edits file-level metadata. Any other job type passes the raw metadata
     * string to the inherited editBackupEncryptionInfoJson. Null metadata starts from a fresh
     * object. The encryption info is replaced only when the request has one; otherwise the
     * metadata comes back re-serialized with no field changed.
     */
    @Override
    public byte[] editSavepointBackupEncryptionMetadata(final EditSavepointMetadataRequest request, CommonConstants.JobType jobType) {
        // All three edit methods choose the source the same way: the request's original metadata
        // when it is neither null nor empty, else the savepoint's own metadata.
        String metadataString;
        if(!StringUtils.isEmpty(request.getOriginalSavepointMetadata())){
            metadataString = request.getOriginalSavepointMetadata();
        } else {
            metadataString = request.getSavepoint().getMetadata();
        }
        if(jobType.equals(CommonConstants.JobType.BACKUP)){
            PhysicalMetadata physicalMetadata;
            if(metadataString == null){
                physicalMetadata = new PhysicalMetadata();
            } else {
                physicalMetadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, PhysicalMetadata.class);
            }
            if(request.getBackupEncryptionInfo() != null ) {
                physicalMetadata.setBackupEncryptionInfo(request.getBackupEncryptionInfo());
            }
            // The patched object is written back as JSON by the shared Gson instance and returned
            // as UTF-8 bytes, the same encoding the builder decodes with.
            String metadata = SerializationUtils.getSharedGsonInstance().toJson(physicalMetadata);

            return metadata.getBytes(StandardCharsets.UTF_8);
        }else if(jobType.equals(CommonConstants.JobType.FILE_LEVEL)){
                FileLevelMetadata fileLevelMetadata;
                if(metadataString == null){
                    fileLevelMetadata = new FileLevelMetadata();
                } else {
                    fileLevelMetadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, FileLevelMetadata.class);
                }
                if(request.getBackupEncryptionInfo() != null ) {
                    fileLevelMetadata.setBackupEncryptionInfo(request.getBackupEncryptionInfo());
                }
                String metadata = SerializationUtils.getSharedGsonInstance().toJson(fileLevelMetadata);

                return metadata.getBytes(StandardCharsets.UTF_8);
        }

        return editBackupEncryptionInfoJson(metadataString, request.getBackupEncryptionInfo());
    }

    /**
     * Partial update of job info. Job uuid, job name, schedule name, copy date, retention flag,
     * migrating repository uuid and encryption info are each overwritten only when the request has
     * a non-null value. Source types other than VM_BACKUP and FILE_LEVEL return null.
     */
    @Override
    public byte[] editSavepointInfoMetadata(EditSavepointMetadataRequest request, BackupObject.SOURCE_TYPE sourceType) {
        String metadataString;
        if(!StringUtils.isEmpty(request.getOriginalSavepointMetadata())){
            metadataString = request.getOriginalSavepointMetadata();
        } else {
            metadataString = request.getSavepoint().getMetadata();
        }

        if(sourceType.equals(BackupObject.SOURCE_TYPE.VM_BACKUP)){
            PhysicalMetadata physicalMetadata;
            if(metadataString == null){
                physicalMetadata = new PhysicalMetadata();
            } else {
                physicalMetadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, PhysicalMetadata.class);
            }
            if(request.getJobUuid() != null ) {
                physicalMetadata.setJobUuid(request.getJobUuid());
            }
            if(request.getJobName() != null ) {
                physicalMetadata.setJobName(request.getJobName());
            }
            if(request.getJobScheduleName() != null ) {
                physicalMetadata.setJobScheduleName(request.getJobScheduleName());
            }
            if(request.getCopied() != null ) {
                physicalMetadata.setCopied(request.getCopied());
            }
            if(request.getUseJobRetention() != null ) {
                physicalMetadata.setUseJobRetention(request.getUseJobRetention());
            }
            if(request.getMigratedByFederatedRepositoryUuid() != null ) {
                physicalMetadata.setMigratedByFederatedRepositoryUuid(request.getMigratedByFederatedRepositoryUuid());
            }
            if(request.getBackupEncryptionInfo() != null ) {
                physicalMetadata.setBackupEncryptionInfo(request.getBackupEncryptionInfo());
            }
            // The scan log is appended, not substituted, so repeated edits add entries to the
            // stored list; only VM_BACKUP metadata receives scan logs.
            if(request.getRansomwareScanLog() != null) {
                physicalMetadata.getRansomwareScanLogList().add(RansomwareScanLogMetadataUtils.toMetadataSafe(request.getRansomwareScanLog()));
            }
            // Expiry and protected policy are written unconditionally, so a request without them
            // clears both in the stored metadata.
            physicalMetadata.setExpired(request.getExpired());
            physicalMetadata.setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, request.getProtectedPolicy()));
            String physicalJson = SerializationUtils.getSharedGsonInstance().toJson(physicalMetadata);

            return physicalJson.getBytes(StandardCharsets.UTF_8);
        } else if(sourceType.equals(BackupObject.SOURCE_TYPE.FILE_LEVEL)){
            // Applies the same partial-update rules as the VM_BACKUP branch, without scan logs;
            // expiry and protected policy are again always overwritten.
            FileLevelMetadata fileLevelMetadata = null;
            if(metadataString == null){
                fileLevelMetadata = new FileLevelMetadata();
            } else {
                fileLevelMetadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, FileLevelMetadata.class);
            }
            if(request.getJobUuid() != null ) {
                fileLevelMetadata.setJobUuid(request.getJobUuid());
            }
            if(request.getJobName() != null ) {
                fileLevelMetadata.setJobName(request.getJobName());
            }
            if(request.getJobScheduleName() != null ) {
                fileLevelMetadata.setJobScheduleName(request.getJobScheduleName());
            }
            if(request.getCopied() != null ) {
                fileLevelMetadata.setCopied(request.getCopied());
            }
            if(request.getUseJobRetention() != null ) {
                fileLevelMetadata.setUseJobRetention(request.getUseJobRetention());
            }
            if(request.getMigratedByFederatedRepositoryUuid() != null ) {
                fileLevelMetadata.setMigratedByFederatedRepositoryUuid(request.getMigratedByFederatedRepositoryUuid());
            }
            if(request.getBackupEncryptionInfo() != null ) {
                fileLevelMetadata.setBackupEncryptionInfo(request.getBackupEncryptionInfo());
            }
            fileLevelMetadata.setExpired(request.getExpired());
            fileLevelMetadata.setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, request.getProtectedPolicy()));
            String fileLevelJson = SerializationUtils.getSharedGsonInstance().toJson(fileLevelMetadata);

            return fileLevelJson.getBytes(StandardCharsets.UTF_8);
        }
            return null;
    }

    /**
     * Pushes an existing expiry later. For BACKUP and FILE_LEVEL jobs it changes the expiry only
     * when both the stored expiry and the request's extension are present. A savepoint without an
     * expiry keeps none, and a request without an extension gets the metadata back re-serialized
     * unchanged. Other job types return null.
     */
    @Override
    public byte[] editSavepointExpiredDateMetadata(final EditSavepointMetadataRequest request, CommonConstants.JobType jobType) {

        String metadataString;
        if(!StringUtils.isEmpty(request.getOriginalSavepointMetadata())){
            metadataString = request.getOriginalSavepointMetadata();
        } else {
            metadataString = request.getSavepoint().getMetadata();
        }
        if(jobType.equals(CommonConstants.JobType.BACKUP)){
            PhysicalMetadata physicalMetadata = null;
            if(metadataString == null){
                physicalMetadata = new PhysicalMetadata();
            } else {
                physicalMetadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, PhysicalMetadata.class);
            }
            if(physicalMetadata.getExpired() != null && request.getExtendedExpiredDate() != null) {
                // The extension is added to the stored expiry with plus, so an expiry T with
                // extension E is stored as T plus E, replacing T.
                physicalMetadata.setExpired(physicalMetadata.getExpired().plus(request.getExtendedExpiredDate()));
            }
            String metadata = SerializationUtils.getSharedGsonInstance().toJson(physicalMetadata);

            return metadata.getBytes(StandardCharsets.UTF_8);
        } else if(jobType.equals(CommonConstants.JobType.FILE_LEVEL)){
            FileLevelMetadata fileLevelMetadata = null;
            if(metadataString == null){
                fileLevelMetadata = new FileLevelMetadata();
            } else {
                fileLevelMetadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, FileLevelMetadata.class);
            }
            if(fileLevelMetadata.getExpired() != null && request.getExtendedExpiredDate() != null) {
                fileLevelMetadata.setExpired(fileLevelMetadata.getExpired().plus(request.getExtendedExpiredDate()));
            }
            String metadata = SerializationUtils.getSharedGsonInstance().toJson(fileLevelMetadata);

            return metadata.getBytes(StandardCharsets.UTF_8);
        }
        return null;
    }

    /**
     * Reports no child backup object uuids and returns null instead of an empty list.
     */
    @Override
    public List<String> getChildBackupObjectUuidsFromPluginSavepoint(AbstractPluginSavepoint savepoint) {
        return null;
    }

    /**
     * Throws FeatureNotSupportedException for every item vid.
     */
    @Override
    public String getSavepointColumnName(String itemVid) {
        throw new FeatureNotSupportedException();
    }

    /**
     * Produces no statistics for any plugin savepoint and returns null.
     */
    @Override
    public String getStatisticsFromJson(AbstractPluginSavepoint savepoint) {
        return null;
    }
}
