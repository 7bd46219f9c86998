/*
 * Downloads the product installer for the local operating system into the updates folder and
 * records the outcome in the shared auto-update state. run first claims DOWNLOADING under the
 * shared lock, registers its operation, empties the folder, and checks free space and the
 * major-version gap. It then picks the link for this OS, streams the HTTP body to a file with
 * progress, verifies an optional SHA-256, and emits a finished or stopped event. Its finally block
 * always unregisters the operation, writes the final state or the manual-update alarm, and
 * releases the HTTP objects.
 */
package com.company.product.services.autoupdate.core.operation;

import com.company.product.services.autoupdate.core.AutoUpdateServiceException;
import com.company.product.services.autoupdate.core.dto.AutoUpdateState;
import com.company.product.services.autoupdate.core.event.DownloadInstallerFinishedEvent;
import com.company.product.services.autoupdate.core.event.DownloadInstallerStoppedEvent;
import com.company.product.services.autoupdate.core.event.EventError579;
import com.company.product.services.autoupdate.core.operations.AutoUpdateOperation;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.home.updateCheck.core.UpdateCheckService;
import com.company.product.services.home.updateCheck.core.call.ProductUpdateCheckResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.HashUtils;
import com.company.product.utils.OsUtils;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DownloadInstallerOperation extends AbstractOperation {

   @Autowired
   private UpdateCheckService updateCheckService;

   private static final String PRODUCT_TYPE_WINDOWS_TOKEN = "windows";
   private static final String PRODUCT_TYPE_LINUX_TOKEN = "linux";

   private static final String DOWNLOAD_HASH_SUFFIX = "Hash";

   public void run() throws AutoUpdateServiceException {
      String failureReason = null;
      boolean manualUpdateRequired = false;
      // Set only once this run has moved the state to DOWNLOADING, so a call rejected because
      // another run is active does not overwrite that run's state in finally.
      boolean stateClaimed = false;
      Operation operation = null;
      ProgressListener pl = null;
      CloseableHttpClient httpClient = null;
      HttpGet httpGet = null;
      CloseableHttpResponse response = null;
      HttpEntity responseEntity = null;

      try {
         pl = getProgressListener();

         operation = new AutoUpdateOperation(Lang.get("autoupdate.operation.download.installer.name"), pl);

         // The check and the claim share one lock, so two concurrent calls cannot both pass the
         // check before either sets DOWNLOADING.
         synchronized (LOCK) {
            ensureValidStateForCreate();

            autoUpdateService.updateState(AutoUpdateState.STATE.DOWNLOADING, null, pl);
            stateClaimed = true;
         }

         operationService.registerUnique(AUTO_UPDATE_VID, operation);

         // Empties the folder before free space is measured, so leftovers from an earlier download
         // neither use up space nor sit beside the new file.
         cleanUp();

         File folder = new File("updates");

         if (!folder.exists()) {
            folder.mkdir();
         }

         checkFreeSpace(folder);

         ProductVersion productVersion = VersionService.getProductVersion();
         ProductUpdateCheckResponse updateCheckResponse = updateCheckService.readProductUpdateInfo(false);
         String version = productVersion.getShortVersion();
         String newVersion = updateCheckResponse.getProductVersionShort();

         // Compares only the text before the first dot, so 11.x to 13.x gives 2 and is refused,
         // while 11.x to 12.x gives 1 and proceeds. A version without a dot makes substring throw,
         // which the catch turns into a failed download.
         final int major = Integer.parseInt(version.substring(0, version.indexOf(".")));
         final int newMajor = Integer.parseInt(newVersion.substring(0, newVersion.indexOf(".")));
         final int olderThan = newMajor - major;
         if (olderThan >= 2) {
            throw new AutoUpdateServiceException(Lang.get("autoupdate.upgrade.major.version.invalid"));
         }

         String downloadProductType = detectDownloadProductType();
         Map<String, String> productTypeDownloadLinkMap = updateCheckResponse.getProductTypeDownloadLinkMap();
         // Without a link for the local host type the right download cannot be chosen
         if (productTypeDownloadLinkMap == null || !productTypeDownloadLinkMap.containsKey(downloadProductType)) {
            throw new AutoUpdateServiceException(Lang.get("autoupdate.product.type.no.download.link", downloadProductType));
         }

         // The hash entry's key is the type plus Hash, for example linuxHash. When that entry is
         // absent, the checksum step is skipped.
         String downloadHash = productTypeDownloadLinkMap.get(downloadProductType + DOWNLOAD_HASH_SUFFIX);
         String downloadLink = productTypeDownloadLinkMap.get(downloadProductType);
         // Keeps the leading slash, so a link ending in /setup.run becomes updates/setup.run.
         String downloadFileName = downloadLink.substring(downloadLink.lastIndexOf("/"));

         File installerFile = new File("updates" + downloadFileName);
         if (!installerFile.exists()) {
            installerFile.createNewFile();
         }

         // Copy File content from download link
         httpClient = createHttpClient();
         httpGet = new HttpGet(downloadLink);
         response = httpClient.execute(httpGet);
         responseEntity = response.getEntity();

         if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            // newOutputStream truncates the file created above, so the download replaces any
            // earlier content.
            try (OutputStream outputStream = Files.newOutputStream(installerFile.toPath())) {
               InputStream inputStream = responseEntity.getContent();
               // getContentLength is negative when the server sends no length, and a negative
               // length never exceeds the limit.
               long fileSize = responseEntity.getContentLength();

               if (exceedsMaxDownloadSize(fileSize)) {
                  // The flag is set before throwing, so finally raises the manual-update failure
                  // and alarm instead of a plain state change.
                  manualUpdateRequired = true;
                  throw new AutoUpdateServiceException(Lang.get("autoupdate.max.download.size.exceeded", 2L));
               }

               StreamUtils.copyStream(inputStream, outputStream, fileSize, pl);
            }
         } else {
            throw new AutoUpdateServiceException(Lang.get("autoupdate.cannot.download.installer", response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase()));
         }

         if (downloadHash != null) {
            String localHash = HashUtils.calculate(installerFile, HashUtils.TYPE.SHA256);
            // The comparison ignores case, so a published hash in either letter case is accepted.
            if (!downloadHash.equalsIgnoreCase(localHash)) {
               throw new AutoUpdateServiceException(Lang.get("autoupdate.check.installer.checksum.invalid"));
            }
         }

         // short pause before reporting the outcome
         Thread.sleep(1000);

         // A stopped operation yields the stopped event, and finally then returns the state to
         // ABSENT rather than to a success state.
         if (operation.isStopped()) {
            alerter.eventInfo(EventConstants.SOURCE.AUTO_UPDATE, new DownloadInstallerStoppedEvent(operation.getDurationSeconds()));
         } else {
            alerter.eventInfo(EventConstants.SOURCE.AUTO_UPDATE, new DownloadInstallerFinishedEvent(updateCheckResponse.getProductVersion(), operation.getDurationSeconds()));
         }
      } catch (Throwable t) {
         failureReason = getDescription(t);
         throw new AutoUpdateServiceException(t);
      } finally {
         operationService.unregister(operation);

         AutoUpdateState.STATE state = null;
         // With no failure and a live operation, the state becomes ABSENT if stopped or
         // DOWNLOAD_SUCCEEDED otherwise. Any failure, or a null operation, gives DOWNLOAD_FAILED.
         if (failureReason == null && operation != null) {
            if (operation.isStopped()) {
               state = AutoUpdateState.STATE.ABSENT;
            } else {
               state = AutoUpdateState.STATE.DOWNLOAD_SUCCEEDED;
            }
         } else {
            state = AutoUpdateState.STATE.DOWNLOAD_FAILED;
         }

         // Oversized downloads take this branch instead of updateState, using the same 2 as the
         // size message.
         if (manualUpdateRequired && failureReason != null) {
            autoUpdateService.failDownloadManualUpdateRequired(failureReason, pl);
            alerter.alarmError(EventConstants.SOURCE.AUTO_UPDATE, new EventError579(2L));
         } else if (state != null && stateClaimed) {
            autoUpdateService.updateState(state, failureReason, pl);
         }

         // Each release step has its own try, so one failing close does not skip the rest. Errors
         // are only logged, so they never replace an exception already thrown.
         if (responseEntity != null) {
            try {
               EntityUtils.consume(responseEntity);
            } catch (Exception e) {
               alerter.error(e);
            }
         }

         if (response != null) {
            try {
               response.close();
            } catch (Exception e) {
               alerter.error(e);
            }
         }

         if (httpGet != null) {
            try {
               httpGet.abort();
            } catch (Exception e) {
               alerter.error(e);
            }
         }

         if (httpClient != null) {
            try {
               httpClient.close();
            } catch (IOException e) {
               alerter.error(e);
            }
         }
      }
   }

   static CloseableHttpClient createHttpClient() {
      // Content compression is off, so the saved bytes are the bytes the server sent, and the
      // length limit and hash check apply to exactly those.
      return HttpClients.custom()
            .disableContentCompression()
            .build();
   }

   static boolean exceedsMaxDownloadSize(long contentLength) {
      // 2147483648 is 2 × 1024³ bytes. A length of exactly that passes, and one byte more fails.
      return contentLength > 2147483648L;
   }

   //  Clean all update folder files
   public void cleanUp() {
      // Deletes only direct children, since File.delete returns false for a non-empty subfolder.
      // Any exception is logged rather than thrown, so a failed cleanup does not stop the
      // download.
      try {
         File folder = new File("updates");
         File[] fList = folder.listFiles();
         if (fList != null) {
            for (File f : fList) {
               f.delete();
            }
         }
      } catch (Throwable t) {
         alerter.error(t);
      }
   }

   /**
    * Windows gives windows, and Ubuntu or generic Linux gives linux. Any other host keeps the
    * empty token, which run rejects when the link map lacks that key.
    */
   private String detectDownloadProductType() {
      String downloadProductType =  "";
      // detect local system and define the download link used
      if (OsUtils.isWindows()) {
         downloadProductType = PRODUCT_TYPE_WINDOWS_TOKEN;
      } else if (OsUtils.isLinux()) {
         OsUtils.LOCAL_HOST_TYPE localHostType = OsUtils.detectLocalHostType();
         switch (localHostType) {
         case UBUNTU:
         case GENERIC_LINUX:
            downloadProductType = PRODUCT_TYPE_LINUX_TOKEN;
            break;
         default:
            break;
         }
      }
      return downloadProductType;
   }

   private String getDescription(Throwable throwable) {
      // The root cause decides the text. An AutoUpdateServiceException contributes its own
      // message, or N/A when it has none, while anything else is described from the outer
      // throwable.
      Throwable rc = Utils.getRootCause(throwable);

      String failureReason;
      if (rc instanceof AutoUpdateServiceException) {
         failureReason = rc.getMessage() != null ? rc.getMessage() : "N/A";
      } else {
         failureReason = Utils.getDescription(throwable);
      }
      return failureReason;
   }
}
