/*
 * Serves two open API operations on support bundles: starting a bundle with fixed default settings
 * and reporting the most recent bundle. Both run their work inside RunAsClosure.runAsMasterSystem,
 * so the lookups and the creation run under that identity rather than the caller's. A start
 * request is refused while the latest bundle is still active, and otherwise allowed at most once
 * per five-minute cooldown. The cooldown is tracked in an AtomicLong that is claimed by
 * compare-and-set and rolled back if creation throws. The state operation flattens the latest
 * entity into a SupportBundleOpenApiStateResult.
 */
package com.company.product.services.support.core;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.support.bundle.SupportBundleService;
import com.company.product.services.support.bundle.model.SupportBundle;
import com.company.product.services.support.bundle.model.SupportBundleError;
import com.company.product.services.support.core.call.CreateSupportBundleRequest;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class SupportBundleOpenApiService {

    @Autowired
    private SupportService supportService;
    @Autowired
    private SupportBundleService supportBundleService;
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Five minutes is 300,000,000,000 nanoseconds; COOLDOWN_SECONDS is then 300, the wait reported
     * when a concurrent request wins the race.
     */
    private static final long COOLDOWN_NANOS = TimeUnit.MINUTES.toNanos(5);
    private static final int COOLDOWN_SECONDS = (int) TimeUnit.NANOSECONDS.toSeconds(COOLDOWN_NANOS);

    /**
     * Starts one cooldown in the past, so a request right after startup sees elapsed equal to the
     * cooldown and passes, since only an elapsed time below it is refused. Shared by all threads
     * calling this bean.
     */
    private final AtomicLong lastAcceptedNanos = new AtomicLong(System.nanoTime() - COOLDOWN_NANOS);

    public SupportBundleOpenApiTriggerResult createDefaultBundle(final String callerAddress) throws Exception {
        return (SupportBundleOpenApiTriggerResult) new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                return (T) doCreateDefaultBundle(callerAddress);
            }
        }.runAsMasterSystem();
    }

    public SupportBundleOpenApiStateResult getLastBundleState() throws Exception {
        return (SupportBundleOpenApiStateResult) new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                return (T) toStateResult(supportBundleService.getLastSupportBundle());
            }
        }.runAsMasterSystem();
    }

    /**
     * The in-progress check comes first, so that refusal neither consumes nor waits on the
     * cooldown.
     */
    private SupportBundleOpenApiTriggerResult doCreateDefaultBundle(String callerAddress) throws Exception {
        if (isInProgress(supportBundleService.getLastSupportBundle())) {
            alerter.l7warn("services.support.openapi.rejected.in.progress");
            return SupportBundleOpenApiTriggerResult.rejected(SupportBundleOpenApiTriggerResult.REASON.ALREADY_IN_PROGRESS);
        }

        long observed = lastAcceptedNanos.get();
        long now = System.nanoTime();
        // Subtracting nanoTime readings stays correct even if the counter wraps. Example: the last
        // acceptance was 4 min 0.5 s ago, so 59.5 s remain and the caller is told 60.
        long elapsed = now - observed;
        if (elapsed < COOLDOWN_NANOS) {
            return rejectRateLimited(toSecondsRoundedUp(COOLDOWN_NANOS - elapsed));
        }

        // If another thread accepted between the read and this line, the swap fails and this
        // request gets the full 300 seconds, because the winner has just started a new cooldown.
        if (!lastAcceptedNanos.compareAndSet(observed, now)) {
            return rejectRateLimited(COOLDOWN_SECONDS);
        }

        // The random reference appears in both the bundle description and the log entry, tying a
        // request to the bundle it produced.
        String reference = UUID.randomUUID().toString();
        String description = Lang.getEnglish("services.support.openapi.description", reference);

        alerter.l7info("services.support.openapi.requested", callerAddress, reference);

        try {
            SupportBundle sb = supportService.create(buildRequest(description));
            return SupportBundleOpenApiTriggerResult.accepted(sb == null ? null : sb.getName(), description);
        } catch (Exception e) {
            // Gives the slot back only if no later request has replaced the timestamp, so a failed
            // creation does not block the next caller for five minutes; the exception still
            // propagates.
            lastAcceptedNanos.compareAndSet(now, observed);
            throw e;
        }
    }

    private CreateSupportBundleRequest buildRequest(String description) {
        // Logs and database content cover all tenants only on the master tenant in multitenancy
        // mode and the current tenant otherwise; subsystem data always covers all tenants, system
        // info is ALL, and repository metadata is skipped.
        boolean allTenants = MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant();
        return (CreateSupportBundleRequest) new CreateSupportBundleRequest()
                .setDescription(description)
                .setApiClientInfo(Lang.getEnglish("services.support.openapi.client"))
                .setTarget(SupportBundle.TARGET.AUTO)
                .setLogCollectionTarget(allTenants ? CreateSupportBundleRequest.LOG_COLLECTION_TARGET.ALL_TENANTS
                        : CreateSupportBundleRequest.LOG_COLLECTION_TARGET.CURRENT_TENANT)
                .setDatabaseCollectionTarget(allTenants ? CreateSupportBundleRequest.DATABASE_COLLECTION_TARGET.ALL_TENANTS
                        : CreateSupportBundleRequest.DATABASE_COLLECTION_TARGET.CURRENT_TENANT)
                .setRepositoryMetadataCollectionTarget(CreateSupportBundleRequest.REPOSITORY_METADATA_COLLECTION_TARGET.NONE)
                .setSubsystemCollectionTarget(CreateSupportBundleRequest.SUBSYSTEM_COLLECTION_TARGET.ALL_TENANTS)
                .setSystemInfoCollectionTarget(CreateSupportBundleRequest.SYSTEM_INFO_COLLECTION_TARGET.ALL)
                .setCollectSupportOption(SupportBundle.COLLECT_SUPPORT_OPTION.ALL)
                .setTimezoneId(DateTimeZone.getDefault().getID())
                .setFromUI(Boolean.FALSE)
                .setAsync(true);
    }

    private SupportBundleOpenApiTriggerResult rejectRateLimited(int secondsLeft) {
        alerter.l7warn("services.support.openapi.rejected.rate", secondsLeft);
        return SupportBundleOpenApiTriggerResult.rateLimited(secondsLeft);
    }

    /**
     * Ceiling division by one second, clamped to at least 1: 1 ns gives 1, exactly 2 s gives 2,
     * and 2.5 s gives 3.
     */
    private static int toSecondsRoundedUp(long nanos) {
        long seconds = (nanos + TimeUnit.SECONDS.toNanos(1) - 1) / TimeUnit.SECONDS.toNanos(1);
        return (int) Math.max(1, seconds);
    }

    /**
     * QUEUED, RUNNING, SENDING and CANCELLING block a new request; FAILED, READY, a null state and
     * no bundle at all do not.
     */
    private boolean isInProgress(@N SupportBundle sb) {
        if (sb == null) {
            return false;
        }
        SupportBundle.STATE state = sb.getState();
        return SupportBundle.STATE.QUEUED.equals(state) || SupportBundle.STATE.RUNNING.equals(state)
                || SupportBundle.STATE.SENDING.equals(state) || SupportBundle.STATE.CANCELLING.equals(state);
    }

    /**
     * A missing bundle yields absent(). Each error type is reported once, in first-seen order,
     * with a null type shown as GENERIC, while errorCount counts every error: types X, null, X
     * give [X, GENERIC] and a count of 3. added is rendered in UTC by Joda's toString, and a null
     * sent becomes false.
     */
    private SupportBundleOpenApiStateResult toStateResult(@N SupportBundle sb) {
        if (sb == null) {
            return SupportBundleOpenApiStateResult.absent();
        }
        List<SupportBundleError> errors = sb.getErrors();
        List<String> errorTypes = new ArrayList<>();
        if (errors != null) {
            for (SupportBundleError error : errors) {
                String type = error.getType() == null ? SupportBundleError.TYPE.GENERIC.name() : error.getType().name();
                if (!errorTypes.contains(type)) {
                    errorTypes.add(type);
                }
            }
        }
        return new SupportBundleOpenApiStateResult()
                .setPresent(true)
                .setName(sb.getName())
                .setState(sb.getState() == null ? null : sb.getState().name())
                .setAdded(sb.getAdded() == null ? null : sb.getAdded().withZone(DateTimeZone.UTC).toString())
                .setFilename(sb.getFilename())
                .setSize(sb.getSize())
                .setSent(Boolean.TRUE.equals(sb.getSent()))
                .setFileReadyForDownload(sb.isFileReadyForDownload())
                .setErrorTypes(errorTypes)
                .setErrorCount(errors == null ? 0 : errors.size());
    }
}
