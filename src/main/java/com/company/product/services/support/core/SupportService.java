/*
 * Creates, generates, sends, downloads and removes support bundles, handing the actual work to the
 * generate, manage and send operations. Each public action with an async flag either runs at once
 * or is queued on the task executor under the system account, and the queued closures report their
 * outcome through the request's success and failure callbacks. Creation first stores the bundle,
 * then generates it and, depending on its target, sends it. A bundle that could not be queued for
 * generation is marked failed so that it does not stay in progress. Downloads resolve the bundle's
 * file inside the "support-data" storage folder.
 */
package com.company.product.services.support.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.support.bundle.SupportBundleService;
import com.company.product.services.support.bundle.SupportBundleServiceException;
import com.company.product.services.support.bundle.model.SupportBundle;
import com.company.product.services.support.bundle.model.SupportBundleError;
import com.company.product.services.support.core.call.CreateSupportBundleRequest;
import com.company.product.services.support.core.call.DownloadSupportBundleRequest;
import com.company.product.services.support.core.call.DownloadSupportBundleResponse;
import com.company.product.services.support.core.call.GenerateSupportBundleRequest;
import com.company.product.services.support.core.call.RemoveAllSupportBundleRequest;
import com.company.product.services.support.core.call.RemoveSupportBundleRequest;
import com.company.product.services.support.core.call.SendSupportBundleRequest;
import com.company.product.services.support.core.operations.GenerateSupportBundleOperation;
import com.company.product.services.support.core.operations.ManageSupportBundleOperation;
import com.company.product.services.support.core.operations.SendSupportBundleOperation;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;

import java.io.File;
import java.util.Collection;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class SupportService {

    @Autowired
    private SupportBundleService supportBundleService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private StorageFolderService storageFolderService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private GenerateSupportBundleOperation generateSupportBundleOperation;

    @Autowired
    private ManageSupportBundleOperation manageSupportBundleOperation;

    @Autowired
    private SendSupportBundleOperation sendSupportBundleOperation;

    /**
     * Used only by failUnqueued, to report errors raised while marking an unqueued bundle as
     * failed.
     */
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Returns the stored bundle straight away on the async path, before generation has run, so
     * callers should not assume the file exists yet.
     */
    public SupportBundle create(CreateSupportBundleRequest request) throws SupportServiceException {

        final SupportBundle supportBundle = manageSupportBundleOperation.create(request);

        if (request.isAsync()) {
            try {
                taskExecutorService.queue(
                        Lang.get("services.support.task.create"),
                        BasicAccountInfo.createSystem(),
                        factory -> {
                            // The queued closure catches every Throwable and passes it to
                            // request.failure, so generation or send errors never reach the caller
                            // of create on this path.
                            try {
                                generateAndSend(request, supportBundle);
                                request.success();
                            } catch (Throwable t) { // this is an async task and any exception here won't be catch by calling code
                                request.failure(t);
                            }
                        });


            } catch (RuntimeException e) {
                // typically invoked async request will make supportBundle fail and report async operation failure.
                // but if we are unable to enqueue async request, that will make supportBundle state "in progress" forever, so we need to handle a special case
                failUnqueued(supportBundle, e);

                throw new SupportServiceException(e);
            }
        } else {
            // On the sync path, errors from generateAndSend propagate to the caller unchanged.
            generateAndSend(request, supportBundle);
        }

        return supportBundle;
    }

    /**
     * Marks the bundle FAILED first and then records the cause's description as a GENERIC error.
     */
    private void failUnqueued(SupportBundle supportBundle, Throwable cause) {
        try {
            supportBundleService.updateState(supportBundle, SupportBundle.STATE.FAILED);
            supportBundleService.addError(
                    supportBundle,
                    SupportBundleError.TYPE.GENERIC,
                    Utils.getDescription(cause));
        } catch (Exception e) {
            // Errors here are logged rather than thrown, so the caller still wraps and rethrows
            // the original enqueue exception.
            alerter.error(e);
        }
    }

    /**
     * Async sends return as soon as the task is queued; the result arrives only through
     * request.success or request.failure.
     */
    public void send(SendSupportBundleRequest request) throws SupportServiceException {
        if (request.isAsync()) {
            enqueue("services.support.task.send", factory -> {
                try {
                    sendSupportBundleOperation.run(request);
                    request.success();
                } catch (Throwable t) {
                    request.failure(t);
                }
            });
        } else {
            sendSupportBundleOperation.run(request);
        }
    }

    /**
     * Follows the same pattern as send: queue the removal with callback reporting, or run it
     * inline.
     */
    public void remove(final RemoveSupportBundleRequest request) throws SupportServiceException {
        if (request.isAsync()) {
            enqueue("services.support.task.remove", factory -> {
                try {
                    manageSupportBundleOperation.remove(request);
                    request.success();
                } catch (Throwable t) {
                    request.failure(t);
                }
            });
        } else {
            manageSupportBundleOperation.remove(request);
        }
    }

    /**
     * Delegates directly and has no async path, unlike send and remove.
     */
    public void cancel(SupportBundle sb) throws SupportServiceException {
        manageSupportBundleOperation.cancel(sb);
    }

    public void dismiss(SupportBundle sb) throws SupportServiceException {
        manageSupportBundleOperation.dismiss(sb);
    }

    /**
     * Any Throwable here, including a SupportServiceException from the sync path or a queueing
     * failure, is wrapped in a new SupportServiceException.
     */
    public void removeAll(final RemoveAllSupportBundleRequest request) throws SupportServiceException {

        try {
            if (request.isAsync()) {
                enqueue("services.support.task.remove.all", factory -> {

                    try {
                        doRemoveAllSupportBundle(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                doRemoveAllSupportBundle(request);
            }
        } catch (Throwable t) {
            throw new SupportServiceException(t);
        }
    }

    public DownloadSupportBundleResponse download(final DownloadSupportBundleRequest request) throws SupportServiceException {
        try {
            // The bundle is reattached before its state is read, so the readiness check uses the
            // result of reattach rather than the object passed in.
            SupportBundle sb = gr.reattach(request.getSupportBundle());
            if (!sb.isFileReadyForDownload()) {
                // This exception is thrown inside the try, so the catch below wraps it again in an
                // outer SupportServiceException.
                throw new SupportServiceException(Lang.get("services.support.bundle.not.ready", sb.getName()));
            }

            // The file name comes from the bundle, and the folder is always the "support-data"
            // storage folder.
            File target = new File(storageFolderService.getFolder("support-data"), sb.getFilename());
            // Existence and readability are checked separately from the readiness flag, because a
            // ready bundle's file may still be missing or unreadable on disk.
            if (!target.exists() || !target.canRead()) {
                throw new SupportBundleServiceException(Lang.get("services.support.bundle.not.exists", sb.getFilename()));
            }

            return new DownloadSupportBundleResponse(target);
        } catch (Throwable t) {
            throw new SupportServiceException(t);
        }
    }

    /**
     * Removes the bundles one at a time. The first failure stops the loop and is wrapped, so
     * bundles later in the collection are left in place.
     */
    private void doRemoveAllSupportBundle(RemoveAllSupportBundleRequest request) throws SupportServiceException {
        try {
            Collection<SupportBundle> bundles = supportBundleService.getAll(request.getTarget());

            for (SupportBundle sb : bundles) {
                // Each per-bundle request inherits the parent's silent flag, error target,
                // initiator and skip-on-lock-fail setting, so it behaves the same as a single
                // remove.
                RemoveSupportBundleRequest removeRequest = (RemoveSupportBundleRequest) new RemoveSupportBundleRequest(sb)
                        .setSilent(request.isSilent())
                        .setPreferredErrorTarget(request.getPreferredErrorTarget())
                        .setInitiator(request.getInitiator())
                        .setSkipOnLockFail(request.isSkipOnLockFail());

                manageSupportBundleOperation.remove(removeRequest);
            }
        } catch (Throwable t) {
            throw new SupportServiceException(t);
        }
    }

    public void generateAndSend(@N CreateSupportBundleRequest request, SupportBundle supportBundle) throws SupportServiceException {
        // Copies the creation options, including the date range, timezone, attachment and
        // error-handling settings, into a generate request bound to the already stored bundle.
        GenerateSupportBundleRequest generateRequest = (GenerateSupportBundleRequest) new GenerateSupportBundleRequest()
                .setSupportBundle(supportBundle)
                .setFromUI(request.isFromUI())
                .setStartDate(request.getStartDate())
                .setEndDate(request.getEndDate())
                .setTimezoneId(request.getTimezoneId())
                .setAttachment(request == null ? null : request.getAttachment())
                .setAttachmentName(request == null ? null : request.getAttachmentName())
                .setSilent(request == null ? true : request.isSilent())
                .setInitiator(request == null ? AbstractRequest.INITIATOR.SYSTEM : request.getInitiator())
                .setPreferredErrorTarget(request == null ? AbstractRequest.ERROR_TARGET.ALARM : request.getPreferredErrorTarget())
                .setSkipOnLockFail(request == null ? true : request.isSkipOnLockFail());
        // Generation must finish before the send step below, which works on the generated bundle.
        generateSupportBundleOperation.run(generateRequest);

        // send if needed
        if (!SupportBundle.TARGET.NONE.equals(supportBundle.getTarget()) && !request.isRemoteCollect()) {
            // The send step runs only when the bundle has a target other than NONE and the request
            // is not a remote collect. For example, a bundle whose target is NONE is generated but
            // never sent.
            SendSupportBundleRequest sendRequest = new SendSupportBundleRequest(supportBundle, false);
            // The automatic send is always system-initiated, reports errors to ALARM and skips on
            // lock failure, whatever the original request set.
            sendRequest
                    .setSkipOnLockFail(true)
                    .setInitiator(AbstractRequest.INITIATOR.SYSTEM)
                    .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM);
            sendSupportBundleOperation.run(sendRequest);
        }
    }

    /**
     * The task name is the localized text for taskNameKey, and the task runs under a system
     * account, not the caller's account.
     */
    private void enqueue(String taskNameKey, TaskClosure closure) {
        taskExecutorService.queue(
                Lang.get(taskNameKey),
                BasicAccountInfo.createSystem(),
                closure);
    }

    public String generateSupportBundleFileName(DateTime added) {
        // The date is rendered with the English timestamp format, whatever the current locale, and
        // inserted into the localized default-name template.
        final String fileName = Lang.get("services.support.bundle.default.fname", RenderingUtils.prettyDateEn(added, LocaleUtils.getTimestampFormat4En()));
        // ".zip" is appended before renderFilename is applied, so the extension goes through the
        // same rendering, with "-" passed as its second argument.
        return RenderingUtils.renderFilename(fileName + ".zip", "-");
    }
}
