/*
 * Forwards recovered items from an open recovery session by email. run creates the operation
 * record and then runs doForward, either on the calling thread or as a queued background task; in
 * both cases it returns the operation id. doForward checks that the session is active, downloads
 * the requested paths into a new folder under the flr-data storage folder (as one zip or one raw
 * file per path), closes a session without OLR support, mails the files as attachments and then
 * deletes the folder. Start, stop, failure and completion are reported as alert events, and the
 * session LOCK guards the state checks and the registration of the download operation in the
 * session.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.FlrUtils;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.OlrUtils;
import com.company.product.services.flr.core.call.ItemForwardRequest;
import com.company.product.services.flr.core.events.RecoveryForwardCompletedEvent;
import com.company.product.services.flr.core.events.RecoveryForwardStartedEvent;
import com.company.product.services.flr.core.events.dto.ForwardRequestDto;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.flr.core.integration.RecoveryIntegration;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.model.OlrSessionInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.notification.message.email.EmailServiceException;
import com.company.product.services.notification.message.email.call.SendEmailRequest;
import com.company.product.services.notification.message.email.dto.EmailSettings;
import com.company.product.services.notification.message.email.dto.MessageAttachmentInfo;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.nakivo.nbr.controller.execution.StoppedActionException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * T is the session context type, S its session type, and DownloadReq the request type that
 * newDownloadRequest returns and doDownload receives.
 */
public abstract class AbstractForwardOperation<T extends AbstractSessionContext<T, S>, S extends Session<?, ?, ?, ?, ?, ?, DownloadReq>, DownloadReq extends DownloadRequest>
   extends AbstractItemRecoveryOperation<T, S>
   implements CloseableItemRecoveryOperation<T, S>, DownloadableOperation<T, S>
{
   /**
    * The three message keys explain why an email was refused for its size; sizeReason resolves
    * them with Lang.get, and which one applies depends on the email settings and on how the send
    * failed.
    */
   private static final String REASON_GOOGLE_SIZE_LIMIT =
      "services.flr.error.email.cannot.be.sent.reason.size.limit";
   private static final String REASON_SERVER_SIZE_LIMIT =
      "services.flr.error.email.cannot.be.sent.reason.server.size.limit";
   private static final String REASON_MICROSOFT365_SIZE_LIMIT =
      "services.flr.error.email.cannot.be.sent.reason.microsoft365.size.limit";

   /**
    * Supplies the flr-data base folder under which each forward creates its own temporary target
    * folder.
    */
   @Autowired
   private StorageFolderService storageFolderService;

   @Autowired
   private EmailService emailService;

   /**
    * The operation id exists before any work starts, so an async caller gets it at once and learns
    * the outcome only through request.success or request.failure. In sync mode every failure from
    * doForward, and in async mode any failure while queuing, is wrapped in
    * ItemRecoveryServiceException.
    */
   public String run(final ItemForwardRequest request)
      throws ItemRecoveryServiceException
   {
      try
      {
         final ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
         if (request.isAsync())
         {
            // The task body catches every Throwable so the failure reaches the request instead of
            // escaping into the executor.
            taskExecutorService.queue(Lang.get("services.flr.forward.task"),
               BasicAccountInfo.create(), factory -> {
                  try
                  {
                     doForward(request, operation);

                     request.success();
                  }
                  catch (Throwable t1)
                  {
                     request.failure(t1);
                  }
               });
         }
         else
         {
            doForward(request, operation);
         }

         // In async mode this id can be returned before downloadToFile has registered the
         // operation in the session's operations map.
         return operation.getId();
      }
      catch (Throwable t)
      {
         throw new ItemRecoveryServiceException(t);
      }
   }

   /**
    * This method implements specifics of the forward procedure.
    */
   private void doForward(final ItemForwardRequest request, final ItemRecoveryOperation operation)
      throws ItemRecoveryServiceException, StorageFolderServiceException
   {
      //
      // SOURCE RETRIEVAL
      //
      final T sessionContext = retrieveContext(request.getSessionUuid());
      final List<String> paths = request.getPaths();
      alerter.l7info("services.flr.before.forward", sessionContext.getUuid(), paths.size(),
         request.isPack(), String.valueOf(request.getOptions()));

      final DateTime now = DatetimeUtils.getCurrentDatetime();
      // The state check holds the session lock so it cannot interleave with code that changes
      // state under that lock; downloadToFile checks the state again under the lock before each
      // download.
      synchronized (sessionContext.getLOCK())
      {
         assertActive(sessionContext);
      }
      // When OLR is supported, every path must belong to one OLR session, because only the first
      // path is used to find that session below.
      if (sessionContext.isOlrSupport() && !sessionContext.doPathsBelongToSingleSession(paths))
      {
         throw new ItemRecoveryServiceException(Lang.get("services.olr.diff.db"));
      }
      // This needs at least one path: an empty list fails on get(0), and run wraps that failure.
      final OlrSessionInfo olrSessionInfo = sessionContext.getOlrSessionIgnoreRootPath(paths.get(0));
      final BasicAccountInfo accountInfo = BasicAccountInfo.create();

      //
      // DOWNLOAD MODE
      //
      final boolean olrMode = sessionContext.isOlrSupport() && olrSessionInfo != null;
      final String[] resultantPaths;
      if (olrMode)
      {
         // In OLR mode the absolute paths are rewritten relative to the OLR session path before
         // they are downloaded.
         resultantPaths = OlrUtils.olrAbsoluteToRelative(olrSessionInfo.getPath(), paths);
      }
      else
      {
         resultantPaths = paths.toArray(new String[]{});
      }
      alerter.l7info("services.flr.before.forward2", sessionContext.getUuid(),
         Arrays.toString(resultantPaths));

      // Create target dir.
      final File flrDir = storageFolderService.getFolder("flr-data");
      // The folder is named after the start time in milliseconds. mkdir returns false if a folder
      // of that name already exists or flr-data is missing, and the forward then stops before any
      // start event is fired.
      final File targetDir = new File(flrDir, String.valueOf(now.getMillis()));
      if (!targetDir.mkdir())
      {
         throw new ItemRecoveryServiceException(Lang.get("services.flr.error.target.dir"));
      }

      final List<MessageAttachmentInfo> attachments = new ArrayList<>(resultantPaths.length);

      // This flag stays true unless closeSession succeeds below, so the finally block calls
      // closeIfPending only for a session that is still open; with OLR support that is always the
      // case.
      boolean tryPendingClosing = true;
      try
      {
         // notify on start
         notifyOnStart(operation.getId(), sessionContext, request);

         // Pack mode produces one zip attachment named by getResultingFilename. Otherwise each
         // path becomes its own raw file named by the entry at the same index in getNames, so
         // names must have at least as many entries as paths; with three paths, names 0, 1 and 2
         // are used.
         if (request.isPack())
         {
            // Download zip file with resultant files.
            final File targetFile = downloadToFile(sessionContext, operation, resultantPaths,
               olrSessionInfo, targetDir, DownloadRequest.OUTPUT_TYPE.FILE_ZIP,
               request.getClientTimeZone(),
               DtoHelperService.convertTo(OlrDownloadRequest.ENCODING.class, request.getEncoding()),
               request.getOptions());
            attachments
               .add(new MessageAttachmentInfo(targetFile, request.getResultingFilename(), false));
         }
         else
         {
            for (int i = 0; i < resultantPaths.length; i++)
            {
               final String displayFileName = request.getNames().get(i);
               // Download file with resultant file.
               final File targetFile = downloadToFile(sessionContext, operation,
                  new String[]{resultantPaths[i]}, olrSessionInfo, targetDir,
                  DownloadRequest.OUTPUT_TYPE.FILE_RAW, request.getClientTimeZone(),
                  DtoHelperService.convertTo(OlrDownloadRequest.ENCODING.class, request.getEncoding()),
                  request.getOptions());
               attachments.add(new MessageAttachmentInfo(targetFile, displayFileName, false));
            }
         }

         // FLR operation completed: close FLR session
         if (!sessionContext.isOlrSupport())
         {
            closeSession(sessionContext, accountInfo, false, true);
            tryPendingClosing = false;
         }
      }
      catch (Throwable t)
      {
         // delete files from the target folder
         doCleanupForward(targetDir);

         // close FLR session
         if (!sessionContext.isOlrSupport())
         {
            try
            {
               closeSession(sessionContext, accountInfo, false, true);
               tryPendingClosing = false;
            }
            catch (Throwable t1)
            {
               alerter.error(t1);
            }
         }

         // A reason already stored on the operation by downloadToFile takes precedence; otherwise
         // the reason is derived from the error code of t.
         fireStopOrFailEvent(operation.getId(), sessionContext,
            operation.getReason() != null ? operation.getReason() : FlrUtils.getReasonTextByErrorCode(t), t);

         // Because t is effectively final, Java allows it to be rethrown as only the checked
         // exceptions the try block can throw.
         throw t;
      }
      finally
      {
         // A failure in closeIfPending is reported as a stop or fail event and logged, but it is
         // not rethrown, so on the success path the email is still sent.
         try
         {
            if (tryPendingClosing)
            {
               closeIfPending(sessionContext, accountInfo);
            }
         }
         catch (Throwable t)
         {
            fireStopOrFailEvent(operation.getId(), sessionContext, Utils.getDescription(t), t);
            alerter.error(t);
         }
      }

      final EmailSettings emailSettings = emailService.getConfiguration();
      // The detected provider decides which size limit is checked before sending and which reason
      // key is used when the send is rejected.
      final boolean googleSmtp = EmailService.isGoogleSmtpServer(emailSettings);
      final boolean microsoft365 =
         emailSettings.getAuthenticationMethod()
            == CommonConstants.EMAIL_AUTHENTICATION_METHOD.MICROSOFT365_OAUTH2;
      String refusedReasonKey = null;
      try
      {
         final SendEmailRequest emailRequest = new SendEmailRequest()
            .setTo(request.getTo())
            .setCc(request.getCc())
            .setSubject(request.getSubject())
            .setMessage(request.getBody())
            .setAttachments(attachments);
         // Google SMTP is checked against the whole message size and Microsoft 365 OAuth2 against
         // the attachment size. A hit stores the reason key and throws, so the catch below reports
         // that reason without contacting the mail server.
         if (googleSmtp && EmailService.exceedsGoogleMessageSize(emailRequest))
            refusedReasonKey = REASON_GOOGLE_SIZE_LIMIT;
         else if (microsoft365 && EmailService.exceedsMicrosoft365AttachmentSize(emailRequest))
            refusedReasonKey = REASON_MICROSOFT365_SIZE_LIMIT;
         if (refusedReasonKey != null)
         {
            throw new EmailServiceException("The email exceeds the size limit of the email settings");
         }
         emailService.sendEmail(emailRequest);

         notifyOnCompletion(operation.getId(), FlrConstants.OPERATION_STATUS.COMPLETED,
            sessionContext, null);
      }
      catch (EmailServiceException e)
      {
         // A reason key from the pre-check wins. Otherwise the server's exception is classified by
         // sizeRejectionReasonKey, and when that finds no size rejection the exception's own
         // description is used.
         String reasonKey = refusedReasonKey != null
            ? refusedReasonKey
            : sizeRejectionReasonKey(e, googleSmtp, microsoft365);
         String description = reasonKey != null ? sizeReason(reasonKey) : Utils.getDescription(e);
         fireStopOrFailEvent(operation.getId(), sessionContext,
            Lang.get("services.flr.error.email.cannot.be.sent", description), e);

         throw new ItemRecoveryServiceException(e);
      }
      finally
      {
         // delete files from the target folder
         doCleanupForward(targetDir);
      }
   }

   /**
    * For Microsoft 365 only its own rejection test is consulted, and null is returned otherwise.
    * For other servers, a generic size rejection maps to the Google key on Google SMTP and to the
    * server key elsewhere; for example, googleSmtp false, microsoft365 false and isSizeRejection
    * true give REASON_SERVER_SIZE_LIMIT.
    */
   private static String sizeRejectionReasonKey(Throwable t, boolean googleSmtp, boolean microsoft365)
   {
      if (microsoft365)
         return EmailService.isMicrosoft365SizeRejection(t) ? REASON_MICROSOFT365_SIZE_LIMIT : null;
      if (!EmailService.isSizeRejection(t))
         return null;
      return googleSmtp ? REASON_GOOGLE_SIZE_LIMIT : REASON_SERVER_SIZE_LIMIT;
   }

   private static String sizeReason(String key)
   {
      // The localized text is trimmed and one trailing period is dropped so it reads as a clause
      // inside the outer cannot-be-sent message; " Too large. " becomes "Too large".
      return StringUtils.removeEnd(Lang.get(key).trim(), ".");
   }

   /**
    * Writes the given items into a new randomly named file in targetDir and returns that file. If
    * the stream cannot be opened, the error is logged and turned into ItemRecoveryServiceException
    * naming the file. The request is built and registered under the session lock, but the download
    * itself runs outside the lock. A failed download marks the operation failed with a reason
    * before rethrowing, and the stream is closed in every case, ignoring close errors.
    */
   private File downloadToFile(T sessionContext, ItemRecoveryOperation operation, String[] itemPaths,
      OlrSessionInfo olrSessionInfo, File targetDir,
      DownloadRequest.OUTPUT_TYPE outputType, DateTimeZone clientTimeZone,
      OlrDownloadRequest.ENCODING encoding,
      Map<String, String> options)
      throws ItemRecoveryServiceException
   {
      final boolean olrMode = sessionContext.isOlrSupport() && Objects.nonNull(olrSessionInfo);
      final File targetFile = new File(targetDir, UUID.randomUUID().toString());

      FileOutputStream fos = null;
      try
      {
         fos = new FileOutputStream(targetFile);
      }
      catch (FileNotFoundException e)
      {
         alerter.error(e);
      }
      if (Objects.isNull(fos))
      {
         throw new ItemRecoveryServiceException(
            Lang.get("services.flr.error.target.file", targetFile.getName()));
      }
      try
      {
         final DownloadReq downloadRequest;
         synchronized (sessionContext.getLOCK())
         {
            assertActive(sessionContext);
            String zipComment = null;
            // Only zip output carries a comment, which names the backup object and the recovery
            // point time in the client's time zone.
            if (DownloadRequest.OUTPUT_TYPE.FILE_ZIP.equals(outputType))
            {
               zipComment = createZipComment(clientTimeZone, sessionContext.getTargetType(),
                  sessionContext.getTargetId(), sessionContext.getSpId());
            }

            final String requestId = UUID.randomUUID().toString();
            // start of download sub-operation
            alerter.l7info("services.flr.before.download2", sessionContext.getUuid(),
               requestId, Arrays.toString(itemPaths));

            // Create request structure
            downloadRequest = newDownloadRequest(sessionContext, fos, itemPaths,
               olrSessionInfo, operation::setStarted, outputType, zipComment, encoding, options,
               requestId);

            // In non-pack mode this method runs once per path with the same operation, so each
            // call replaces the operation's request and puts the same id into the operations map
            // again.
            operation.setRequest(downloadRequest);
            sessionContext.getOperations().put(operation.getId(), operation);
         }

         // Perform download.
         try
         {
            doDownload(sessionContext, olrSessionInfo, downloadRequest);
            // The operation is marked succeeded once doDownload returns without throwing.
            operation.setSucceeded();
         }
         catch (Throwable t)
         {
            operation.setFailed().setReason(FlrUtils.getReasonTextByErrorCode(t));
            throw new ItemRecoveryServiceException(t);
         }
      }
      finally
      {
         try
         {
            fos.close();
         }
         catch (IOException ignore)
         {
         }
      }
      return targetFile;
   }

   private void doCleanupForward(File targetDir)
   {
      // deleteQuietly removes the folder and its contents and swallows any error, so cleanup never
      // masks the exception being handled.
      FileUtils.deleteQuietly(targetDir);
   }

   /**
    * Fires operation status change notification event.
    */
   private void fireStopOrFailEvent(String operationId, T sessionContext, String failReason,
      Throwable t)
   {
      // The operation counts as stopped if StoppedActionException appears anywhere in the cause
      // chain of t; every other throwable is reported as FAILED.
      boolean wasStopped = ExceptionUtils.indexOfThrowable(t, StoppedActionException.class) != -1;
      FlrConstants.OPERATION_STATUS status = (wasStopped ?
         FlrConstants.OPERATION_STATUS.STOPPED :
         FlrConstants.OPERATION_STATUS.FAILED);
      notifyOnCompletion(operationId, status, sessionContext, failReason);
   }

   /**
    * Fires file level recovery forward started alert event.
    */
   private void notifyOnStart(String operationUuid, T sessionContext, ItemForwardRequest request)
   {
      // Any failure while building or sending the start event is logged and swallowed so the
      // forward continues. A missing integration for the app type, or a missing backup object,
      // ends up here as a NullPointerException.
      try
      {
         // A null application type is mapped to NONE before the integration is looked up.
         FlrConstants.APP_TYPE appType = sessionContext.getApplicationType() == null ?
            FlrConstants.APP_TYPE.NONE :
            sessionContext.getApplicationType();
         RecoveryIntegration integration = this.integrationLocatorService
            .getIntegrations(RecoveryIntegration.class)
            .get(appType);
         String recoveryTypeName = integration.getApplicationTypeEventDisplayName();

         BackupObject targetBackupObject = InventoryUtils.getExisting(
            gr,
            InventoryTypeService.toVid(sessionContext.getTargetType(),
               sessionContext.getTargetId())
         );

         alerter.eventInfo(EventConstants.SOURCE.FLR,
            new RecoveryForwardStartedEvent(
               sessionContext.getUuid(),
               operationUuid,
               new SessionRequestDto()
                  .setHvType(sessionContext.getHvType())
                  .setTargetType(sessionContext.getTargetType())
                  .setTargetId(sessionContext.getTargetId())
                  .setSavePointId(sessionContext.getSpId())
                  .setOlrSupport(sessionContext.isOlrSupport())
                  .setAppScan(sessionContext.getAppScan())
                  .setAppType(sessionContext.getApplicationType())
                  .setProxyTransporterVid(sessionContext.getProxyTransporterVid()),
               new ForwardRequestDto()
                  .setTo(request.getTo())
                  .setCc(request.getCc())
                  .setSubject(request.getSubject())
                  .setBody(request.getBody())
                  .setNames(request.getNames())
                  .setPaths(request.getOriginPaths())
                  .setPack(request.isPack())
                  .setOptions(request.getOptions())
                  .setPathObjects(request.getPathObjects())
                  .setEncoding(request.getEncoding()),
               AbstractRequest.INITIATOR.USER,
               recoveryTypeName,
               targetBackupObject.getName()
            ));
      }
      catch (Throwable t)
      {
         alerter.error(t);
      }
   }

   /**
    * Fires file level recovery forward completed alert event.
    */
   private void notifyOnCompletion(String operationUuid,
      FlrConstants.OPERATION_STATUS operationStatus, T sessionContext, String reason)
   {
      // As in notifyOnStart, every failure is logged and swallowed, so reporting completion never
      // changes the outcome of the forward.
      try
      {
         FlrConstants.APP_TYPE appType = sessionContext.getApplicationType() == null ?
            FlrConstants.APP_TYPE.NONE :
            sessionContext.getApplicationType();
         RecoveryIntegration integration = this.integrationLocatorService
            .getIntegrations(RecoveryIntegration.class)
            .get(appType);
         String recoveryTypeName = integration.getApplicationTypeEventDisplayName();

         BackupObject targetBackupObject = InventoryUtils.getExisting(
            gr,
            InventoryTypeService.toVid(sessionContext.getTargetType(),
               sessionContext.getTargetId())
         );

         // Only FAILED is raised with ERROR severity; COMPLETED and STOPPED are raised as INFO.
         alerter.event(
            operationStatus == FlrConstants.OPERATION_STATUS.FAILED
               ? PlatformEventConstants.SEVERITY.ERROR
               : PlatformEventConstants.SEVERITY.INFO,
            EventConstants.SOURCE.FLR,
            new RecoveryForwardCompletedEvent(
               operationUuid,
               operationStatus,
               reason,
               recoveryTypeName,
               targetBackupObject.getName()
            ));
      }
      catch (Throwable t)
      {
         alerter.error(t);
      }
   }
}
