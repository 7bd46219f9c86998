/*
 * Shared base for item-recovery operations that keep per-session state in a context object stored
 * in ephemeral data under the "ITEM_RECOVERY_SERVICE" key. Subclasses look up that context by uuid
 * with retrieveContext, then use retrieveSession and assertActive to reject requests for missing
 * or inactive sessions before doing work. Listing results can be cached in the context's list
 * cache and invalidated by key prefix. Failure reporting and cache removal synchronize on the
 * context's LOCK. Other helpers fill in savepoint details, convert download options and build
 * archive comments.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.fss.model.FileSystemStructureState;
import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryResolverService;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.fss.core.FileSystemStructureService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * T is a session context typed by itself and by its session type S, so retrieveContext and
 * retrieveSession can return the concrete types without casts at the call site.
 */
public abstract class AbstractItemRecoveryOperation<T extends AbstractSessionContext<T, S>, S extends Session>
{
   @Autowired
   @Qualifier("AlerterFlr")
   protected Alerter alerter;

   @Autowired
   @Qualifier("AlerterDump")
   protected Alerter alerterDump;

   @Autowired
   protected EphemeralDataService ephemeralDataService;

   @Autowired
   protected TaskExecutorService taskExecutorService;

   @Autowired
   protected ItemRecoveryResolverService itemRecoveryResolverService;

   @Autowired
   protected GenericResolver gr;

   @Autowired
   protected BrandingResolver brandingResolver;

   @Autowired
   protected IntegrationLocatorService integrationLocatorService;

   @Autowired
   protected SavepointEncryptionOptionsService savepointEncryptionOptionsService;

   @Autowired
   protected FileSystemStructureService fileSystemStructureService;

   public Alerter getAlerter()
   {
      return alerter;
   }

   /**
    * The password id may be null. If the savepoint is missing, only the id and an empty uuid are
    * recorded. Encryption info and file-system-structure state are then left unset.
    */
   protected void setupSavepointInfo(long spId, @N Long spEncryptionPasswordId, AbstractSessionContext sessionContext)
   {
      Savepoint sp = gr.get(Savepoint.class, spId);
      // This runs before the null check, so the context gets the savepoint id even when the lookup
      // finds nothing.
      sessionContext.setSavepointInfo(spId, sp == null ? "" : sp.getUuid());
      if (sp != null)
      {
         try
         {
            BackupEncryptionInfo backupEncryptionInfo =
               savepointEncryptionOptionsService.getSavepointEncryptionInfo(
                  sp,
                  spEncryptionPasswordId
               );
            sessionContext.setBackupEncryptionInfo(backupEncryptionInfo);

            // This shares a try block with the encryption lookup, so a failure there also leaves
            // the structure state unset.
            FileSystemStructureState fileSystemStructureState = fileSystemStructureService.getFileSystemStructureState(sp);
            sessionContext.setFileSystemStructureState(fileSystemStructureState);
         }
         catch (Exception e)
         {
            // The exception is only logged, so the caller continues with a partly filled context
            // and gets no error.
            alerter.error(e);
         }
      }
   }

   /**
    * Returns session context from cache.
    * Throws a standardized exception, if session context does not represent an open FLR session.
    *
    * @param uuid of CacheEntry of session-scope cache of FLR session context.
    * @return a cache entry of type {@code T}.
    * @throws ItemRecoveryServiceException when session context is null.
    */
   protected T retrieveContext(String uuid)
      throws ItemRecoveryServiceException
   {
      // The cast is checked only against the erased bound AbstractSessionContext, so an entry of a
      // different context subclass is not detected here.
      @SuppressWarnings("unchecked") final T sessionContext = (T)ephemeralDataService.get(
         "ITEM_RECOVERY_SERVICE", uuid);
      if (Objects.isNull(sessionContext))
      {
         throw new ItemRecoveryServiceException(
            Lang.get("services.flr.error.no.session.state"));
      }
      return sessionContext;
   }

   /**
    * Returns current session and throws an exception, if not ready.
    */
   protected S retrieveSession(T sessionContext)
      throws ItemRecoveryServiceException
   {
      S session = sessionContext.getSession();
      if (Objects.isNull(session))
      {
         throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.session"));
      }
      return session;
   }

   protected void assertHasResult(Result result)
      throws ItemRecoveryServiceException
   {
      if (result == null)
      {
         throw new ItemRecoveryServiceException(
            Lang.get("services.flr.error.operation.no.result"));
      }
   }

   protected void assertActive(T sessionContext)
      throws ItemRecoveryServiceException
   {
      // The constant is on the left side of equals, so a null state fails the check instead of
      // throwing NullPointerException.
      if (!AbstractSessionContext.RECOVERY_SESSION_STATE.ACTIVE.equals(sessionContext.getState()))
      {
         throw new ItemRecoveryServiceException(
            Lang.get("services.flr.error.session.state.is.not.active"));
      }
   }

   protected void addResultToCache(T sessionContext, String cacheKey, Result result)
   {
      // A non-null result is cached only when it is an FlrSessionListResult whose object count
      // passes willBeCached. Any other result type, or a listing that is too large, is logged as
      // rejected.
      if (result != null && (!(result instanceof FlrSessionListResult) || !willBeCached(
         ((FlrSessionListResult)result).getObjectCount())))
      {
         alerter
            .l7info("services.flr.caching.reject", sessionContext.getUuid(), cacheKey);
      }
      else
      {
         // An existing entry is never replaced, so the first listing cached under a key stays
         // until removeResultFromCache clears it.
         if (!sessionContext.getListResultCache().containsKey(cacheKey))
         {
            alerter.l7info("services.flr.caching.ok", sessionContext.getUuid(), cacheKey);
            //noinspection unchecked
            sessionContext.getListResultCache()
               .put(cacheKey, (FlrSessionListResult)result);
         }
      }
   }

   protected void removeResultFromCache(T sessionContext, String pathStartWith)
   {
      // Holding the context LOCK keeps this bulk removal from interleaving with other code that
      // synchronizes on the same lock, such as reportOperationFailure.
      synchronized (sessionContext.getLOCK())
      {
         sessionContext.getListResultCache()
            .entrySet()
            .removeIf(entry -> entry.getKey().startsWith(pathStartWith));
      }
   }

   /**
    * The bound is inclusive: a listing whose count equals CACHE_MAX_RESULT_ITEM_COUNT is still
    * cacheable.
    */
   protected boolean willBeCached(int totalCount)
   {
      // Listings with more children than this are not cached.
      return totalCount <= FlrConstants.CACHE_MAX_RESULT_ITEM_COUNT;
   }

   public List<? extends OlrDownloadRequest.DownloadOption> convertOptions(
      FlrConstants.APP_TYPE type, Map<String, String> options)
   {
      List<? extends OlrDownloadRequest.DownloadOption> downloadOptions;
      // A null or empty map skips the resolver service entirely and yields an empty list.
      if (options != null && options.size() != 0)
      {
         downloadOptions = this.itemRecoveryResolverService.convertOptions(type, options);
      }
      else
      {
         // The list returned here is immutable, so callers must not add options to it.
         downloadOptions = Collections.emptyList();
      }

      return downloadOptions;
   }

   protected String createZipComment(DateTimeZone clientZone, ResourceConstants.TYPE targetType,
      long targetId, long spId)
   {
      String comment;
      // Only backup-object targets get the detailed comment with the product name, object name and
      // savepoint date. Every other target type gets the localized n/a text alone.
      if (ResourceConstants.TYPE.BACKUP_OBJECT.equals(targetType))
      {
         BackupObject bo = gr.get(BackupObject.class, targetId);
         Savepoint sp = gr.get(Savepoint.class, spId);
         String na = Lang.get("common.na");

         // The client time zone is applied only when the savepoint exists. A missing savepoint or
         // backup object is each shown as n/a on its own, so one missing value does not hide the
         // other.
         String spName = sp == null ?
            na :
            RenderingUtils
               .prettyDate(sp.getCreated().withZone(clientZone), LocaleUtils.getTimestampFormat3());
         comment = Lang.get("services.flr.archive.comment",
            brandingResolver.getCreatedByFullProductName(), bo == null ? na : bo.getName(), spName);
      }
      else
      {
         comment = Lang.get("common.na");
      }

      return comment;
   }

   protected void reportOperationFailure(ItemRecoveryOperation operation, T sessionContext,
      String text)
   {
      // The failed flag and the reason are set together under the context LOCK, so code that
      // synchronizes on that lock never sees a failed operation without its reason.
      synchronized (sessionContext.getLOCK())
      {
         operation.setFailed().setReason(text);
      }
   }
}
