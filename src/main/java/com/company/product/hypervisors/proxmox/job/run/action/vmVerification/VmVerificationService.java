/*
 * Captures a screenshot of a Proxmox VM and keeps it as a watermarked JPG. It also waits for a
 * VM's guest tools, with the minute and second limits converted to milliseconds. makeScreenshot
 * reattaches the host and its discovery item and opens a ProxmoxService that stays open for the
 * whole capture. It reads the VM config for the VM's name, has the VM monitor dump the screen as a
 * PPM into the discovery item's temporary location, and fetches that file over SSH. The download
 * gets a fresh name in the screenshot-data storage folder and is converted to JPG and watermarked
 * there, each step deleting the file it replaced.
 */
package com.company.product.hypervisors.proxmox.job.run.action.vmVerification;

import ch.ethz.ssh2.Connection;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.services.ProxmoxDiscoveryItemService;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.hypervisors.proxmox.util.WaitForToolsResponse;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationServiceFactory;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.DownloadRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.image.ImageUtils;
import com.ibm.icu.text.MessageFormat;

import jakarta.annotation.PostConstruct;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Objects;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("ProxmoxVmVerificationService")
public class VmVerificationService {
    /**
     * Supplies the screenshot-data folder, which holds every local copy of a capture from the
     * downloaded PPM to the watermarked JPG.
     */
    @Autowired
    private StorageFolderService storageFolderService;
    /**
     * Logs conversion failures and connection-close failures, raises the localized no-watermark
     * alert, and lends its logger to the SSH service.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;
    /**
     * Reattaches entities handed in by callers, and is passed to ProxmoxUtils to build the Proxmox
     * service and look up the proxy transporter.
     */
    @Autowired
    protected GenericResolver gr;
    /**
     * Provides the SSH entrance credentials of the discovery item used for the download.
     */
    @Autowired
    private ProxmoxDiscoveryItemService proxmoxDiscoveryItemService;

    @PostConstruct
    private void init() throws StorageFolderServiceException {
    }



    /**
     * Runs in a read-only transaction so the reattached host can yield its discovery item. The
     * result is the watermarked JPG, or the file from the last step that succeeded when conversion
     * or watermarking fails.
     */
    @Transactional(readOnly = true)
    public File makeScreenshot(ProxmoxHost proxmoxHost, Long vmId) throws Exception {
        proxmoxHost = gr.reattach(proxmoxHost);
        ProxmoxDiscoveryItem di = gr.reattach(proxmoxHost.getDiscoveryItem());
        return makeVmScreenshot( di,proxmoxHost, vmId);
    }

    /**
     * The steps must run in this order because each one consumes the file the previous one
     * returned.
     */
    private File makeVmScreenshot( ProxmoxDiscoveryItem di,ProxmoxHost proxmoxHost, Long vmId) throws Exception {
        File screenshotFile;
        try(ProxmoxService service = ProxmoxUtils.createProxmoxService(gr,proxmoxHost)) {
            // Fetched before the dump so the VM name is ready for the watermark; if this call
            // throws, nothing is dumped or downloaded.
            GetVirtualMachineConfigResponse response = service.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(proxmoxHost.getApiHostId(), vmId));
            String fileName = runScreenshotCommand(di, proxmoxHost, vmId, service);
            // The name returned by the dump step is reused here, so the SSH download reads exactly
            // the file the monitor was told to write.
            screenshotFile = downloadScreenshotFile( di,proxmoxHost, fileName);
            screenshotFile = convertImageToJpg(screenshotFile);
            screenshotFile = addWatermarkToImage( response.getVmConfig().getName(), screenshotFile);
        }
        return screenshotFile;
    }

    /**
     * Builds the name from the API host id, the VM id and a random UUID, joined by underscores.
     * For example, host id node1 and VM 101 give node1_101_<uuid>.ppm, so repeated captures of one
     * VM do not reuse a remote file.
     */
    private static @NonNull String runScreenshotCommand(ProxmoxDiscoveryItem di,ProxmoxHost proxmoxHost, Long vmId, ProxmoxService service) throws Exception {
        String fileName = proxmoxHost.getApiHostId() + UNIQUE_TOKEN + vmId + UNIQUE_TOKEN+ UUID.randomUUID() + INITIAL_SCREENSHOT_EXT;
        // ICU MessageFormat fills {0} with the temporary location and {1} with the name. For a
        // location /tmp this gives screendump /tmp/node1_101_<uuid>.ppm -f ppm.
        String vmSsCommand = MessageFormat.format(VM_SCREENSHOT_COMMAND, di.getTemporaryFileLocation(),fileName);
        service.executeMonitorCommand(proxmoxHost.getApiHostId(), vmId.toString(), vmSsCommand);
        // give the monitor time to write the dump file
        Thread.sleep(5000);
        return fileName;
    }
    /**
     * Connects over SSH to the host's hostname on the discovery item's SSH port, through the proxy
     * transporter when one is found. It copies the remote file into a system temp file, then into
     * a new UUID-named .ppm in screenshot-data. Any failure deletes that local file and is
     * rethrown as a RuntimeException, and the SSH connection is closed in every case.
     */
    private File downloadScreenshotFile( ProxmoxDiscoveryItem di,ProxmoxHost proxmoxHost, String fileName) {
        File screenshotFile = null;
        Connection connection = null;
        // Joins the temporary location and the name with a slash, matching the path given to the
        // screendump command.
        String targetFile = di.getTemporaryFileLocation() + "/"
                + fileName;
        try {
            // When this is null, the proxy info passed below is null too.
            TransporterHost proxyTransporter = ProxmoxUtils.getProxyTransporter(gr,di);
            SshConnectionInfo connectionInfo = new SshConnectionInfo(
                    proxmoxHost.getHostname(),
                    di.getSshPort(),
                    SshConnectionInfo.TARGET_OS.LINUX,
                    proxmoxDiscoveryItemService.getEntranceCredentials(di),
                    Objects.isNull(proxyTransporter) ? null : proxyTransporter.toTransporterHostProxyInfoDto());
            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
            RemoteConsoleCommunicationService ssh = RemoteConsoleCommunicationServiceFactory.create(alerter.getLogger(), null);
            connection = ssh.connectToSsh(connectRequest);
            ExecuteRequest.Builder builder = new ExecuteRequest.Builder().setConnection(connection);
            ssh.configureBuilder(connectionInfo, builder);
            byte[] fileContent = null;
            File tempFile = null;
            try {
                // The temp file only stages the download: its bytes are held in memory, and the
                // file is deleted in the finally block whether or not the download worked.
                tempFile = File.createTempFile("RemoteDeploy", ".tmp");
                DownloadRequest downloadRequest = new DownloadRequest()
                        .setConnection(connection)
                        .setRemotePath(targetFile)
                        .setTargetFile(tempFile);
                ssh.downloadFile(downloadRequest);
                // A missing or empty download leaves fileContent null, so the write below throws
                // and the catch turns that into a RuntimeException.
                if (tempFile.exists() && tempFile.length() > 0) {
                    fileContent = FileUtils.readFileToByteArray(tempFile);
                }
            } finally {
                FileUtils.deleteQuietly(tempFile);
            }
            File targetDir = storageFolderService.getFolder("screenshot-data");
            // The local name is a fresh UUID unrelated to the remote name, so the host and VM ids
            // do not appear in the stored file name.
            screenshotFile = generateScreenshotFileName(targetDir);
            Files.write(screenshotFile.toPath(), fileContent);
            return screenshotFile;

        }catch (Exception e){
            // screenshotFile is still null when the failure came before the local name was chosen;
            // deleteQuietly ignores null.
            FileUtils.deleteQuietly(screenshotFile);
            throw new RuntimeException(e);
        }finally {
            // Close errors are only logged, so they never replace the returned file or an
            // exception already being thrown.
            if (connection != null) {
                try {
                    connection.close();
                }catch (Throwable t){
                    alerter.error(t);
                }
            }

        }
    }

    /**
     * Decodes the image with ImageIO and writes it as JPEG beside the source under the same base
     * name, so abc.ppm becomes abc.jpg; the source is then deleted. On any Throwable it logs and
     * returns the source, so the watermark step works on the unconverted file.
     */
    private File convertImageToJpg(File sourceFile) {
        try {
            BufferedImage pic = ImageIO.read(sourceFile);

            File targetFile = new File(sourceFile.getParentFile(), FilenameUtils.removeExtension(sourceFile.getName()) +FINAL_SCREENSHOT_EXT);
            ImageUtils.writeJpegImage(pic,targetFile);
            FileUtils.deleteQuietly(sourceFile);
            return targetFile;
        } catch (Throwable t) {
            alerter.error(t);
            return sourceFile;
        }
    }

    /**
     * Stamps the VM name and the current time, in the product's timestamp format, onto the image.
     * It writes to a file whose base name gains an underscore, so abc.jpg becomes abc_.jpg and the
     * file being read is not overwritten before it is deleted. On failure it raises the localized
     * no-watermark alert and returns the unmarked file.
     */
    private File addWatermarkToImage( String text, File sourceFile) {
        try {
            BufferedImage pic = ImageIO.read(sourceFile);
            ImageUtils.addWatermark(pic, text, RenderingUtils.prettyDate(DatetimeUtils.getCurrentDatetime(), LocaleUtils.getTimestampFormat4()));

            File targetFile = new File(sourceFile.getParentFile(), FilenameUtils.removeExtension(sourceFile.getName()) + UNIQUE_TOKEN + FINAL_SCREENSHOT_EXT);
            ImageUtils.writeJpegImage(pic, targetFile);
            FileUtils.deleteQuietly(sourceFile);
            return targetFile;
        } catch (Throwable t) {
            alerter.l7error("services.jobrunner.job.action.vm.verification.no.watermark",Utils.getDescription(t));
            return sourceFile;
        }
    }

    /**
     * Gives a random UUID name with the initial .ppm extension, so downloads into the shared
     * folder do not clash.
     */
    private File generateScreenshotFileName(File targetDir) {
        return new File(targetDir, UUID.randomUUID().toString() + INITIAL_SCREENSHOT_EXT);
    }

    /**
     * rto is in minutes and delay in seconds; both are turned into milliseconds for the polling in
     * ProxmoxUtils. The Proxmox service is closed when the wait ends.
     */
    public WaitForToolsResponse waitForTools(ProgressListener pl, ProxmoxHost proxmoxHost, Long vmId, Integer rto, Integer delay) throws Exception {
        proxmoxHost = gr.reattach(proxmoxHost);
        try (ProxmoxService proxmoxService = ProxmoxUtils.createProxmoxService(gr,proxmoxHost)) {
            // The product is computed in int before widening, so rto must be non-null and below
            // 35,792 minutes to avoid overflow. For example, rto 10 gives 600000 ms.
            long timeoutMillis = rto * 60 * 1000;
            // A null delay means no delay; delay 30 gives 30000 ms, also computed in int.
            long delayMillis = delay == null ? 0 : delay * 1000;
            // Outside production mode the VM is not polled: after a 2 second pause this reports
            // RUNNING, although the service was already created above.
            if(!VersionService.isProductionMode()) {
                Utils.sleepPeacefully(2000);
                return new WaitForToolsResponse(WaitForToolsResponse.RESULT.RUNNING);
            }
            return ProxmoxUtils.waitForTools(pl,proxmoxService,proxmoxHost,vmId,timeoutMillis,delayMillis);
        }
    }
    /**
     * Format of the monitor dump and of the downloaded local copy.
     */
    private static final String INITIAL_SCREENSHOT_EXT = ".ppm";
    /**
     * Format of the converted file and of the watermarked file.
     */
    private static final String FINAL_SCREENSHOT_EXT = ".jpg";
    /**
     * Separates the parts of the remote dump name and marks the watermarked file name.
     */
    private static final String UNIQUE_TOKEN = "_";

    /**
     * {0} is the directory and {1} the file name; -f ppm asks the monitor for PPM output.
     */
    private static final String VM_SCREENSHOT_COMMAND = "screendump {0}/{1} -f ppm";
}
