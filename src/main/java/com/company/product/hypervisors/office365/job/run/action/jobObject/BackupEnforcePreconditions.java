/*
 * Runs the Office 365 backup checks on the target repository's transporter host after the generic
 * backup preconditions pass. It first lets the parent class check its preconditions, then checks
 * that the host supports SaaS repositories. For a non-Linux host it also makes sure the Java
 * transporter is present, uploading it if not. To upload, it fetches the Windows x86_64 Java
 * transporter 7z package, pushes each matching jar to the host and moves it into the host's java
 * folder with a shell command. Any failure becomes a failed response, and only unexpected
 * throwables are marked as retryable.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject;

import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError395;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForBackupJob;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.discovery.call.ExecuteCommandResponse;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.transporter.storage.call.GetPackageResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.sevenZip.SevenZipUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("Office365BackupEnforcePreconditionsAfterLock")
@Scope("prototype")
public class BackupEnforcePreconditions extends AbstractEnforcePreconditionsForBackupJob {

    public static final String BEAN_NAME = "Office365BackupEnforcePreconditionsAfterLock";

    @Autowired
    private PackageStorageService packageStorageService;
    @Autowired
    private TransporterService transporterService;
    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        // The parent checks run first; if they fail, their response is returned unchanged and none
        // of the Office 365 checks run.
        RunJobObjectActionResponse parentResponse = super.run(request);
        if (!parentResponse.isOk()) {
            return parentResponse;
        }

        try {

            // The target repository's transporter must support SaaS repositories
            String targetStorageVid = getTargetStorageVid(request.getContext());
            BackupRepository targetStorage = InventoryUtils.getExisting(gr, targetStorageVid);
            // A host without SaaS repository support raises an EventError395 alarm and returns a
            // failure that cannot be retried, since retrying would meet the same host.
            if (!targetStorage.getTransporterHost().getRuntimeInfo().isSaaSRepositorySupport()) {
                JobObjectRunContext jobObjectRunContext = request.getContext();
                Job job = jobObjectRunContext.getJob();
                SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
                Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                alarm(new EventError395(
                        job,
                        sourceItem,
                        targetStorage,
                        describe(job, sourceObject.getSourceVid()),
                        jobObjectRunContext.getJobExecutionStep().getJobExecution())
                );
                return RunJobObjectActionResponse.failed()
                        .setReason(Lang.toKey("services.jobrunner.jo.action.reason.java.transporter.not.installed"))
                        .setCanRetry(false);
            }

            TransporterHost transporterHost = targetStorage.getTransporterHost();

            // Linux hosts skip the Java transporter check and upload entirely; only other hosts
            // are checked and, if needed, given the jars.
            if (!transporterHost.isLinuxTransporter()) {
                // Starts from an empty Credential so that a host without a credential vid is still
                // checked and uploaded to, with that empty credential.
                Credential credential = new Credential();
                if (transporterHost.getCredentialVid() != null)
                    credential = InventoryUtils.getExisting(gr, transporterHost.getCredentialVid());
                // A null progress listener is passed here and on to the upload, so no progress is
                // reported.
                boolean wasExist = transporterService.checkJavaTransporterIsExists(transporterHost, credential, null);
                if (!wasExist) {
                    try {
                        uploadTransporterJavaWindows(transporterHost, credential, null);
                    } catch (Exception e) {
                        // Any upload or move failure ends as a non-retryable failure with the same
                        // reason key as the SaaS check, and no alarm is raised.
                        return RunJobObjectActionResponse.failed()
                                .setReason(Lang.toKey("services.jobrunner.jo.action.reason.java.transporter.not.installed"))
                                .setCanRetry(false);
                    }
                }
            }

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t)
                    .setCanRetry(true);
        }
    }

    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        // This action's finish is reported as the INIT logical step.
        return LogicalStep.STEP.INIT;
    }

    private void uploadTransporterJavaWindows(final TransporterHost th, Credential credential, ProgressListener pl) throws Exception {
        PackageStorageConstants.PACKAGE_FORM packageForm = PackageStorageConstants.PACKAGE_FORM.ARCHIVE_7Z;
        // Asks for the Java transporter package as a Windows x86_64 7z archive, with download set
        // so the response carries the package file.
        GetPackageRequest packageRequest = new GetPackageRequest().setPackageType(PackageStorageConstants.PACKAGE_TYPE.TRANSPORTER_JAVA).setPackageOs(PackageStorageConstants.PACKAGE_OS.WINDOWS).setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64).setPackageForm(packageForm).setDownload(true);
        GetPackageResponse packageResponse = packageStorageService.getPackage(packageRequest);

        // The callback runs for each archive entry; an exception thrown inside it propagates out
        // of this method to the catch in run.
        SevenZipUtils.processAllEntries(packageResponse.getPackageFile(), ((archiveFile, entry) -> {
            if (entry.isDirectory())
                return;
            String name = FilenameUtils.getName(entry.getName());
            // Only the base name is tested, so an entry "lib/transporter-core.jar" matches as
            // "transporter-core.jar", while any other file or jar is ignored.
            if (name.startsWith("transporter") && name.endsWith(".jar")) {
                // Try-with-resources closes the entry stream once the upload returns, before the
                // move command runs.
                try (InputStream sourceStream = new BufferedInputStream(archiveFile.getInputStream(entry))) {
                    transporterDiscoveryService.uploadFile(th, credential, sourceStream, name, pl);
                }

                // Move the uploaded jar into the transporter's java directory
                try (OutputStream outputStream = new ByteArrayOutputStream()) {
                    // For "transporter-core.jar" this builds: move /Y transporter-core.jar
                    // "%CD%"\java\transporter-core.jar, so the file just uploaded is moved into
                    // the java subfolder of the command's current directory, overwriting any
                    // existing copy.
                    String command = "move /Y " + name + " \"%CD%\"\\java\\" + name;
                    alerter.l7info(command);
                    ExecuteCommandResponse response = transporterDiscoveryService.executeCommand(th, credential, command, outputStream, 86400, pl);
                    // A non-zero exit code throws with the captured command output, which stops
                    // processing of the remaining entries.
                    if (response.getExitCode() != 0) {
                        throw new Exception(Lang.get("services.transporter.java.move.failed", outputStream));
                    }
                }

            }

        }));
    }


}
