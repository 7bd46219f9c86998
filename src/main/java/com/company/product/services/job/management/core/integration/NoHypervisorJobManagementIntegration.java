package com.company.product.services.job.management.core.integration;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryRunScriptActionDetailsDto;
import com.company.product.api.services.job.management.dto.SiteRecoverySendEmailActionDetailsAttachmentDto;
import com.company.product.api.services.job.management.dto.SiteRecoverySendEmailActionDetailsDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoveryRunScriptActionDetails;
import com.company.product.services.job.management.core.model.SiteRecoverySendEmailActionDetails;
import com.company.product.services.job.management.core.model.SiteRecoverySendEmailActionDetailsAttachment;
import com.company.product.services.util.storage.core.StorageFolderService;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Job management hooks of what belongs to no hypervisor ({@code HvType.NONE}): the site recovery
 * actions of no hypervisor. A script action (of type SCRIPT) keeps where and how its script runs; a
 * send-email action keeps its attachments, whose files lie in the "site-recovery" storage folder
 * under file names of their own. Of the jobs of no hypervisor, a backup recovery from tape keeps its
 * containers' targets; the other updates do nothing.
 */
@Component
public class NoHypervisorJobManagementIntegration implements JobManagementIntegration {

    /**
     * The storage folder of the attachments' files, where a clone of the job reopens them.
     */
    public static final String ATTACHMENT_FOLDER = "site-recovery";

    @Autowired
    private GenericResolver gr;

    @Autowired
    private StorageFolderService storageFolderService;

    /**
     * The targets of a backup recovery from tape are its backup repositories (the caller checks their support), kept as given; a
     * target of another type is refused. Any other job of no hypervisor has no container targets.
     */
    @Override
    public void populateJobContainerTargets(Job.TYPE jobType, List<String> vidList, String[] targets, boolean fromBackup, boolean toOriginalLocation) {
        if (jobType != Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE) {
            throw new FeatureNotSupportedException(Lang.get("services.jobrunner.job.action.job.not.supported"));
        }
        for (String target : targets) {
            if (StringUtils.isNotBlank(target) && !InventoryUtils.is(ResourceConstants.TYPE.BACKUP_REPOSITORY, target)) {
                throw new FeatureNotSupportedException(Lang.get("services.job.bad.job.source.target.storage"));
            }
        }
        vidList.addAll(Arrays.asList(targets));
    }

    @Override
    public void updateJobObjectTargetStorages(Job.TYPE jobType, JobObject jo) {
        // The job object already holds its target.
    }

    @Override
    public void createSiteRecoveryActionDetails(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        updateSiteRecoveryActionDetails(action, actionDto);
    }

    /**
     * Details that the DTO leaves out stay as they are; a send-email action always has its details, which a clone of the job reads.
     */
    @Override
    public void updateSiteRecoveryActionDetails(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        if (action.getType() == SiteRecoveryAction.TYPE.SEND_EMAIL) {
            updateSendEmailDetails(action, actionDto.getSiteRecoverySendEmailActionDetails() != null
                    ? actionDto.getSiteRecoverySendEmailActionDetails() : new SiteRecoverySendEmailActionDetailsDto());
        } else if (actionDto.getSiteRecoveryRunScriptActionDetails() != null) {
            SiteRecoveryRunScriptActionDetailsDto dto = actionDto.getSiteRecoveryRunScriptActionDetails();
            SiteRecoveryRunScriptActionDetails details = action.getSiteRecoveryRunScriptActionDetails() == null
                    ? new SiteRecoveryRunScriptActionDetails() : action.getSiteRecoveryRunScriptActionDetails();
            details.setCredentialVid(dto.getCredentialVid()).setUsername(dto.getUsername()).setPassword(dto.getPassword())
                    .setTargetVid(dto.getTargetVid()).setTargetIpHostname(dto.getTargetIpHostname()).setSshPort(dto.getSshPort())
                    .setTargetType(DtoHelperService.convertTo(SiteRecoveryRunScriptActionDetails.TARGET_TYPE.class, dto.getTargetType()))
                    .setScriptPath(dto.getScriptPath());
            // The action does not cascade to its script details, so they are saved here.
            action.setSiteRecoveryRunScriptActionDetails(gr.save(details));
        }
    }

    /**
     * The stored attachments that the DTO no longer lists by id are dropped with their files; each
     * uploaded file becomes a new attachment, stored under a new file name.
     */
    private void updateSendEmailDetails(SiteRecoveryAction action, SiteRecoverySendEmailActionDetailsDto dto) {
        if (action.getSiteRecoverySendEmailActionDetails() == null) {
            action.setSiteRecoverySendEmailActionDetails(new SiteRecoverySendEmailActionDetails());
        }
        List<SiteRecoverySendEmailActionDetailsAttachment> attachments = action.getSiteRecoverySendEmailActionDetails().getAttachments();
        File folder = storageFolderService.getFolder(ATTACHMENT_FOLDER);
        try {
            if (dto.getAttachments() != null) {
                for (SiteRecoverySendEmailActionDetailsAttachment attachment : List.copyOf(attachments)) {
                    if (dto.getAttachments().stream().noneMatch(listed -> attachment.getId().equals(listed.getId()))) {
                        Files.deleteIfExists(new File(folder, attachment.getFileName()).toPath());
                        attachments.remove(attachment);
                    }
                }
            }
            if (dto.getFiles() != null) {
                for (SiteRecoverySendEmailActionDetailsDto.FileUploadInfo file : dto.getFiles()) {
                    String fileName = UUID.randomUUID().toString();
                    Files.copy(file.getStream(), new File(folder, fileName).toPath());
                    attachments.add(new SiteRecoverySendEmailActionDetailsAttachment().setFileName(fileName).setOriginalName(file.getOriginalName()));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The files of a send-email action's attachments are removed unless the physical items are kept.
     */
    @Override
    public void removeSiteRecoveryActionDetails(SiteRecoveryAction action, boolean keepPhysicalItems) {
        if (action.getSiteRecoveryRunScriptActionDetails() != null) {
            gr.remove(action.getSiteRecoveryRunScriptActionDetails());
            action.setSiteRecoveryRunScriptActionDetails(null);
        }
        SiteRecoverySendEmailActionDetails details = action.getSiteRecoverySendEmailActionDetails();
        if (details != null) {
            if (!keepPhysicalItems) {
                File folder = storageFolderService.getFolder(ATTACHMENT_FOLDER);
                for (SiteRecoverySendEmailActionDetailsAttachment attachment : details.getAttachments()) {
                    new File(folder, attachment.getFileName()).delete();
                }
            }
            gr.remove(details);
            action.setSiteRecoverySendEmailActionDetails(null);
        }
    }

    @Override
    public void createSiteRecoveryActionDetailsDto(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        SiteRecoveryRunScriptActionDetails script = action.getSiteRecoveryRunScriptActionDetails();
        if (script != null) {
            actionDto.setSiteRecoveryRunScriptActionDetails(new SiteRecoveryRunScriptActionDetailsDto().setId(script.getId())
                    .setCredentialVid(script.getCredentialVid()).setUsername(script.getUsername()).setPassword(script.getPassword())
                    .setTargetVid(script.getTargetVid()).setTargetIpHostname(script.getTargetIpHostname()).setSshPort(script.getSshPort())
                    .setTargetType(DtoHelperService.convertTo(SiteRecoveryRunScriptActionDetailsDto.TARGET_TYPE.class, script.getTargetType()))
                    .setScriptPath(script.getScriptPath()));
        }
        SiteRecoverySendEmailActionDetails email = action.getSiteRecoverySendEmailActionDetails();
        if (email != null) {
            actionDto.setSiteRecoverySendEmailActionDetails(new SiteRecoverySendEmailActionDetailsDto().setAttachments(email.getAttachments().stream()
                    .map(attachment -> new SiteRecoverySendEmailActionDetailsAttachmentDto().setId(attachment.getId())
                            .setFileName(attachment.getFileName()).setOriginalName(attachment.getOriginalName()))
                    .toList()));
        }
    }

    @Override
    public void updateOriginalLocationByLastSavepoint(Job.TYPE jobType, JobObject jo) {
        // No original location is kept.
    }

    @Override
    public void createOrUpdateChildJobObject(Job job, JobObject jo, JobDto dto) {
        // No child job objects are kept.
    }
}
