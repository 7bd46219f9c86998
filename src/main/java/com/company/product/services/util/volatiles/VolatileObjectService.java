package com.company.product.services.util.volatiles;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.services.util.volatiles.call.GetVolatileObjectsRequest;
import com.company.product.services.util.volatiles.call.MarkObsoleteRequest;
import com.company.product.services.util.volatiles.call.RemoveRequest;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;
import com.company.product.services.util.volatiles.dto.VolatileObjectProcessingConfiguration;
import com.company.product.services.util.volatiles.dto.VolatileObjectShortInfo;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;
import com.company.product.services.util.volatiles.integration.VolatileObjectServiceIntegration;
import com.company.product.services.util.volatiles.integration.call.RemoveIntegrationVolatileObjectRequest;
import com.company.product.services.util.volatiles.model.VolatileObject;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.ValidationUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.LockMode;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Manages volatile objects.
 */
@Service
public class VolatileObjectService implements TenantLifecycleAware {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Used only by saveFailure, to load a row under a pessimistic write lock in the current
     * session.
     */
    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Keys (tenant identifier + id) of volatile objects currently being removed.
     */
    private final Set<String> currentlyRemoved = Collections.synchronizedSet(new HashSet<String>(10));

    /**
     * Random per class load, so the periodic task's schedule id changes with each start but is the
     * same value for every tenantEnable call within one run; queueUnique receives it to identify
     * the task.
     */
    private static final String PERIODIC_SCHEDULE_UUID = UUID.randomUUID().toString();

    /**
     * Cap for the DEFAULT backoff delay, 240 * 60 = 14400 minutes, equal to the 240-hour TTL in
     * isTtlExpired; with interval 60 and factor 2 the cap is hit at the ninth failure, since 60 *
     * 2^8 = 15360 >= 14400.
     */
    private static final int DEFAULT_MAX_BACKOFF_MINUTES = 240 * 60; // 10 days

    /**
     * Effectively no cap for ALTERNATIVE; backoffDelayMinutes computes in long and stops at this
     * value, so its int result cannot overflow.
     */
    private static final int ALTERNATIVE_MAX_BACKOFF_MINUTES = Integer.MAX_VALUE;

    /**
     * Grace period, counted from the first observation of an uncommitted-savepoint marker without
     * failures, before the marker is reconciled.
     */
    static final int UNCOMMITTED_MARKER_GRACE_MINUTES = 30;

    /**
     * Shared serializer for the VolatileObjectInfo payload stored in each row's data column; Gson
     * instances can be shared across threads.
     */
    private static final Gson gson = SerializationUtils.createGsonSerializer()
            .setPrettyPrinting()
            .create();

    /**
     * Demotes the tenant's unfinished rows first, under the tenant's identity, and only then
     * queues the cleanup task; markAllObsolete logs its own errors instead of throwing, so a
     * failed demotion is not propagated here.
     */
    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        new RunAsClosureNoReturn() {
            @Override
            public void execute() {
                markAllObsolete();
            }
        }.runAs(request.getTid());

        if (request.isMasterTenant()) {
            // Note: the periodic task is queued from the master tenant only
            final String name = Lang.get("services.volatile.task");
            // Runs every 5 minutes, silently, as the master system account; processVolatileObjects
            // walks every enabled tenant itself, which is why only the master tenant queues it.
            taskExecutorService.queueUnique(
                    name, BasicAccountInfo.createMasterSystem(),
                    Schedule.createPeriodical(PERIODIC_SCHEDULE_UUID, name, ScheduleConstants.EveryType.MINUTE, 5, null).beSilent(),
                    (TaskClosure) factory -> processVolatileObjects()
            );
        }
    }

    /**
     * Registers volatile object.
     */
    public Long create(ReportObjectCreatedRequest request) throws VolatileObjectServiceException {
        try {
            // Resolved before anything is saved, so a missing, ambiguous or nested linked parent
            // fails the call with no row written; null when the request carries no linked info.
            VolatileObject parentVolatileObject = resolveLinkedVo(request);

            // Reattached only to obtain its id for the row; a null job leaves jobId null.
            Identifiable job = gr.reattach(request.getJob());

            VolatileObjectInfo objectInfo = request.getObjectInfo();
            // The display name falls back to the object identifier when no object name is given,
            // and is cut to MAX_NAME_LEN by ellipsis below.
            final String name = Lang.get("services.volatile.name", request.getObjectType(),
                    StringUtils.isEmpty(request.getObjectName()) ? request.getObjectIdentifier() : request.getObjectName());
            // String.valueOf keeps a null parent type or identifier printable in the log message.
            final String parentName = Lang.get("services.volatile.name", String.valueOf(request.getParentType()), String.valueOf(request.getParentIdentifier()));

            String proxyHostVid = null;
            // Without object info the data column holds an empty string and no proxy transporter
            // is recorded.
            String serializedData = "";

            if (objectInfo != null) {
                proxyHostVid = objectInfo.getTransporterHostProxyInfoVid();
                serializedData = gson.toJson(objectInfo);
            }

            // obsoleteImmediately skips CREATED so the row is at once eligible for the obsolete
            // cleanup; failure fields start at 0 and null, which isRetryBackoffElapsed reads as
            // due now and which removeVolatileObject relies on when it adds 1 to failureCount.
            VolatileObject vo = new VolatileObject()
                    .setState(request.isObsoleteImmediately() ? VolatileObject.STATE.OBSOLETE : VolatileObject.STATE.CREATED)
                    .setHvType(request.getHvType())
                    .setName(RenderingUtils.ellipsis(name, VolatileObject.MAX_NAME_LEN))
                    .setData(serializedData)
                    // context data
                    .setObjectType(request.getIntegrationObjectType())
                    .setObjectId(request.getObjectIdentifier())
                    .setObjectTypeId(request.getObjectType().getTypeName())
                    .setParentId(request.getParentIdentifier())
                    .setParentTypeId(request.getParentType() == null ? null : request.getParentType().getTypeName())
                    .setParentVolatileObjectId(parentVolatileObject == null ? null : parentVolatileObject.getId())
                    // job context data
                    .setJobId(job == null ? null : job.getId())
                    // vo not processed yet
                    .setFailureCount(0)
                    .setFirstFailure(null)
                    .setAdded(DatetimeUtils.getCurrentDatetime())
                    .setProxyTransporterVid(proxyHostVid);

            // Saved through saveInNew before the id is read for the return value.
            gr.saveInNew(vo);
            // The log names the linked parent row, or the English text for common.na when there is
            // none.
            alerter.l7info(Options.prefixedBy(request.getJob()), "services.volatile.accounted", name, parentName,
                    parentVolatileObject == null ? Lang.getEnglish("common.na") : parentVolatileObject.getName());

            return vo.getId();
        } catch (Throwable t) {
            // Every failure, the parent-resolution exceptions included, is rewrapped, so callers
            // get a VolatileObjectServiceException whose cause may itself be one.
            throw new VolatileObjectServiceException(t);
        }
    }

    /**
     * Finds the single existing row the new object is linked under, matching hypervisor type,
     * linked object type and identifier, and linked parent type and identifier. Exactly one match
     * is required, and that match must have no parent itself, so links are only one level deep.
     * The five-argument lookup dereferences the linked parent type, so it must be non-null
     * whenever linked info is present.
     */
    private VolatileObject resolveLinkedVo(ReportObjectCreatedRequest request) throws VolatileObjectServiceException {
        VolatileObject parentVolatileObject = null;
        if (request.hasLinkedInfo()) {
            List<VolatileObject> candidates = getVolatileObjects(request.getHvType(),
                    CollectionUtils.arl(request.getLinkedObjectType()), CollectionUtils.arl(request.getLinkedObjectIdentifier()),
                    request.getLinkedParentType(), request.getLinkedParentIdentifier());
            if (candidates.isEmpty()) {
                throw new VolatileObjectServiceException(Lang.get("services.volatile.no.parent"));
            } else if (candidates.size() > 1) {
                throw new VolatileObjectServiceException(Lang.get("services.volatile.many.parents"));
            } else {
                parentVolatileObject = candidates.get(0);
                if (parentVolatileObject.getParentVolatileObjectId() != null) {
                    throw new VolatileObjectServiceException(Lang.get("services.volatile.has.parent"));
                }
            }
        }
        return parentVolatileObject;
    }

    /**
     * Un-registers linked volatile objects.
     */
    public void reportRemoval(ReportObjectRemovedRequest request) throws VolatileObjectServiceException {
        try {
            Identifiable job = gr.reattach(request.getJob());
            final String name = Lang.get("services.volatile.name", request.getObjectType(), request.getObjectIdentifier());
            final String parentName = Lang.get("services.volatile.name", String.valueOf(request.getParentType()), String.valueOf(request.getParentIdentifier()));

            // Matches on every identifying attribute create stored, the job id included (null when
            // there is no job), so only rows from the same report are removed; the state is not
            // part of the match.
            List<VolatileObject> list = gr.getMultipleByAttribute(VolatileObject.class, null,
                    "objectId", request.getObjectIdentifier(),
                    "hvType", request.getHvType(),
                    "jobId", job == null ? null : job.getId(),
                    "objectType", request.getIntegrationObjectType(),
                    "objectTypeId", request.getObjectType().getTypeName(),
                    "parentTypeId", request.getParentType() == null ? null : request.getParentType().getTypeName(),
                    "parentId", request.getParentIdentifier());

            // Nothing is logged when no row matched.
            if (!list.isEmpty()) {
                gr.removeInNew(list);
                alerter.l7info(Options.prefixedBy(request.getJob()), "services.volatile.unaccounted", name, parentName);
            }
        } catch (Throwable t) {
            throw new VolatileObjectServiceException(t);
        }
    }

    /**
     * Marks the specified object(s) as obsolete.
     */
    public void markObsolete(final MarkObsoleteRequest request) throws VolatileObjectServiceException {
        markState(request, VolatileObject.STATE.OBSOLETE, "services.volatile.marked.as.obsolete");
    }

    /**
     * Marks the specified object(s) as unknown.
     */
    public void markUnknown(final MarkObsoleteRequest request) throws VolatileObjectServiceException {
        markState(request, VolatileObject.STATE.UNKNOWN, "services.volatile.marked.as.unknown");
    }

    /**
     * Update volatile object content info.
     */
    public void updateObjectInfo(final ReportObjectCreatedRequest initialRequest,
                                 final VolatileObjectInfo objectInfo) throws VolatileObjectServiceException {
        try {
            // Rewrites the serialized info on every row matching the original request, using the
            // same attribute match as reportRemoval, inside one writeInNew call.
            gr.writeInNew(() -> {
                Job job = gr.reattach(initialRequest.getJob());

                List<VolatileObject> list = gr.getMultipleByAttribute(VolatileObject.class, null,
                        "objectId", initialRequest.getObjectIdentifier(),
                        "hvType", initialRequest.getHvType(),
                        "jobId", job == null ? null : job.getId(),
                        "objectType", initialRequest.getIntegrationObjectType(),
                        "objectTypeId", initialRequest.getObjectType().getTypeName(),
                        "parentTypeId", initialRequest.getParentType() == null ? null : initialRequest.getParentType().getTypeName(),
                        "parentId", initialRequest.getParentIdentifier()
                );

                for (VolatileObject vo : list) {
                    vo.setData(gson.toJson(objectInfo));
                    gr.save(vo);
                }
            });

            // The request is updated only after the write returned, so a failed write leaves the
            // caller's request with its previous info.
            initialRequest.setObjectInfo(objectInfo);
        } catch (Throwable t) {
            throw new VolatileObjectServiceException(t);
        }
    }

    /**
     * Shared by markObsolete and markUnknown: for each object in the request, finds rows matching
     * its identifying attributes that are still CREATED and moves them to the target state. Rows
     * already OBSOLETE or UNKNOWN are not matched, so neither state overwrites the other and
     * re-marking has no effect. All objects of the request are handled inside one writeInNew call.
     */
    private void markState(final MarkObsoleteRequest request, final VolatileObject.STATE target,
                           final String messageKey) throws VolatileObjectServiceException {
        try {
            gr.writeInNew(() -> {
                for (ReportObjectCreatedRequest initialRequest : request.getObjects()) {
                    Job job = gr.reattach(initialRequest.getJob());

                    List<VolatileObject> list = gr.getMultipleByAttribute(VolatileObject.class, null,
                            "objectId", initialRequest.getObjectIdentifier(),
                            "hvType", initialRequest.getHvType(),
                            "jobId", job == null ? null : job.getId(),
                            "objectType", initialRequest.getIntegrationObjectType(),
                            "objectTypeId", initialRequest.getObjectType().getTypeName(),
                            "parentTypeId", initialRequest.getParentType() == null ? null : initialRequest.getParentType().getTypeName(),
                            "parentId", initialRequest.getParentIdentifier(),
                            "state", VolatileObject.STATE.CREATED
                    );

                    if (!list.isEmpty()) {
                        for (VolatileObject vo : list) {
                            vo.setState(target);
                            gr.save(vo);
                            // Logged once per changed row, with the reattached job as prefix.
                            alerter.l7info(Options.prefixedBy(job), messageKey, vo.getName());
                        }
                    }
                }
            });
        } catch (Throwable t) {
            throw new VolatileObjectServiceException(t);
        }
    }

    /**
     * Gets info of VOs belonging to specific parent.
     */
    public List<VolatileObjectShortInfo> getParentVolatileObjectInfo(final GetVolatileObjectsRequest request) throws VolatileObjectServiceException {
        try {
            // The parent is reattached inside gr.readAndReturn, and its type info supplies both
            // the hypervisor type and the parent type for the lookup.
            return (List<VolatileObjectShortInfo>) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    Identifiable parent = gr.reattach(request.getParent());

                    TypeInfo parentInfo = InventoryTypeService.getTypeInfoFromInstance(parent);

                    List<VolatileObject> list = getVolatileObjects(parentInfo.getHvType(), request.getObjectTypes(),
                            parentInfo.getType(), request.getParentIdentifier());

                    // Returns before the integration lookup, so a hypervisor without an
                    // integration only fails the call when there are candidate rows.
                    if (list.isEmpty()) {
                        return (T) Collections.emptyList();
                    }

                    VolatileObjectServiceIntegration integration = integrationLocatorService.getIntegrations(VolatileObjectServiceIntegration.class)
                            .get(parentInfo.getHvType());

                    if (integration == null) {
                        throw new FeatureNotSupportedException("VO integration for hypervisor is not present: " + parentInfo.getHvType());
                    }

                    List<VolatileObjectShortInfo> result = new ArrayList<>();

                    for (VolatileObject vo : list) {
                        // The database match is by parent type and identifier only; the
                        // integration decides whether each row truly belongs to this parent
                        // instance.
                        if (!integration.isParentOf(parent, vo)) {
                            continue;
                        }

                        // Only the object id, added time and first failure are exposed;
                        // firstFailure stays null until a failure or a reconciliation grace start
                        // was recorded.
                        VolatileObjectShortInfo volatileObjectShortInfo = new VolatileObjectShortInfo()
                                .setObjectId(vo.getObjectId())
                                .setAdded(vo.getAdded())
                                .setFirstFailure(vo.getFirstFailure());

                        result.add(volatileObjectShortInfo);
                    }
                    return (T) result;
                }
            });
        } catch (Throwable t) {
            throw new VolatileObjectServiceException(t);
        }
    }

    /**
     * Removes volatile object from specific parent and object types.
     */
    public void removeVolatileObjects(final RemoveRequest request) throws VolatileObjectServiceException {
        try {
            // Selection runs inside gr.readAndReturn and returns a list; the actual removal
            // follows after it, through the same path as the periodic cleanup but with
            // VolatileObjectProcessingConfiguration.EMPTY.
            List<VolatileObject> finalList = (List<VolatileObject>) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    Identifiable parent = gr.reattach(request.getParent());

                    TypeInfo parentInfo = InventoryTypeService.getTypeInfoFromInstance(parent);

                    List<VolatileObject> list;

                    // Falls back to the request's parent type when the parent's type info has
                    // none; the five-argument lookup needs a non-null type.
                    HasTypeId parentType = parentInfo.getType() != null ? parentInfo.getType() : request.getParentType();

                    // With explicit identifiers only those objects are selected; otherwise every
                    // row of the given object types under the parent.
                    if (request.getObjectIdentifiers() != null && !request.getObjectIdentifiers().isEmpty()) {
                        list = getVolatileObjects(parentInfo.getHvType(), request.getObjectTypes(), request.getObjectIdentifiers(),
                                parentType, request.getParentIdentifier());
                    } else {
                        list = getVolatileObjects(parentInfo.getHvType(), request.getObjectTypes(), parentType, request.getParentIdentifier());
                    }

                    if (!list.isEmpty()) {
                        // The filter closure receives the list itself and can change it in place;
                        // a list it empties returns early below.
                        if (request.getFilterClosure() != null) {
                            request.getFilterClosure().execute(list);
                        }
                    }

                    if (list.isEmpty()) {
                        return (T) Collections.emptyList();
                    }

                    VolatileObjectServiceIntegration integration = integrationLocatorService.getIntegrations(VolatileObjectServiceIntegration.class)
                            .get(parentInfo.getHvType());

                    if (integration == null) {
                        throw new FeatureNotSupportedException("VO integration for hypervisor is not present: " + parentInfo.getHvType());
                    }

                    // A null parent keeps every candidate; otherwise the integration decides
                    // membership, as in getParentVolatileObjectInfo.
                    return (T) list.stream()
                            .filter(vo -> parent == null ? true : integration.isParentOf(parent, vo))
                            .collect(Collectors.toList());
                }
            });

            // The selected rows are removed whatever their state; whether each one is attempted
            // still depends on canRemove under the EMPTY configuration.
            removeObsoleteVolatileObjects(finalList, VolatileObjectProcessingConfiguration.EMPTY);
        } catch (Throwable t) {
            throw new VolatileObjectServiceException(t);
        }
    }

    /**
     * Looks up by hypervisor type and a single object type; objectType must be non-null, while a
     * null parent type is passed to the query as a null parentTypeId.
     */
    public List<VolatileObject> getVolatileObjects(CommonConstants.HvType hvType, HasTypeId objectType, @N HasTypeId parentType) {
        return gr.getMultipleByAttribute(VolatileObject.class, null,
                "hvType", hvType,
                "objectTypeId", objectType.getTypeName(),
                "parentTypeId", parentType == null ? null : parentType.getTypeName()
        );
    }

    /**
     * Matches any of the given object types, passed to the query as a list of type names; parent
     * type and identifier may be null.
     */
    private List<VolatileObject> getVolatileObjects(CommonConstants.HvType hvType, List<HasTypeId> objectTypes,
                                                    @N HasTypeId parentType, @N String parentIdentifier) {
        return gr.getMultipleByAttribute(VolatileObject.class, null,
                "hvType", hvType,
                "objectTypeId", objectTypes.stream().map(HasTypeId::getTypeName).collect(Collectors.toList()),
                "parentTypeId", parentType == null ? null : parentType.getTypeName(),
                "parentId", parentIdentifier
        );
    }

    /**
     * Also restricts the match to the given object identifiers; unlike the four-argument form,
     * parentType must be non-null.
     */
    private List<VolatileObject> getVolatileObjects(CommonConstants.HvType hvType, List<HasTypeId> objectTypes,
                                                    List<String> objectIdentifiers,
                                                    HasTypeId parentType, String parentIdentifier) {
        return gr.getMultipleByAttribute(VolatileObject.class, null,
                "hvType", hvType,
                "objectId", objectIdentifiers,
                "objectTypeId", objectTypes.stream().map(HasTypeId::getTypeName).collect(Collectors.toList()),
                "parentTypeId", parentType.getTypeName(),
                "parentId", parentIdentifier
        );
    }

    /**
     * Runs for the current tenant inside one writeInNew call; errors are logged and not thrown, so
     * tenantEnable still goes on to its scheduling step.
     */
    private void markAllObsolete() {
        // on tenant enable, all objects still in CREATED state are demoted
        try {
            gr.writeInNew(() -> {
                List<VolatileObject> list = gr.getMultipleByAttribute(VolatileObject.class, null, "state", VolatileObject.STATE.CREATED);
                for (VolatileObject vo : list) {
                    // uncommitted-savepoint markers become UNKNOWN, everything else OBSOLETE
                    VolatileObject.STATE state = restartState(vo);
                    vo.setState(state);
                    gr.save(vo);
                    alerter.l7info(state == VolatileObject.STATE.UNKNOWN
                            ? "services.volatile.marked.as.unknown" : "services.volatile.marked.as.obsolete",
                            vo.getName());
                }

                // obsolete uncommitted-savepoint markers are demoted back to UNKNOWN,
                // so they are handled by the marker reconciler
                List<VolatileObject> obsoleteMarkers = gr.getMultipleByAttribute(VolatileObject.class, null,
                        "state", VolatileObject.STATE.OBSOLETE,
                        "objectTypeId", ResourceConstants.TYPE.UNCOMMITTED_SAVEPOINT.getTypeName());
                // The first pass never yields OBSOLETE markers, so this catches markers that were
                // OBSOLETE before the restart, for example from a STALE_TARGET verdict, and sends
                // them through reconciliation again instead of the regular obsolete cleanup.
                for (VolatileObject vo : obsoleteMarkers) {
                    vo.setState(VolatileObject.STATE.UNKNOWN);
                    gr.save(vo);
                    alerter.l7info("services.volatile.marked.as.unknown", vo.getName());
                }
            });
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * State that unfinished CREATED rows are demoted to on tenant enable: UNKNOWN for
     * uncommitted-savepoint markers, OBSOLETE for everything else.
     */
    static VolatileObject.STATE restartState(VolatileObject vo) {
        return isUncommittedSavepointMarker(vo) ? VolatileObject.STATE.UNKNOWN : VolatileObject.STATE.OBSOLETE;
    }

    /**
     * True when the volatile object is an uncommitted-savepoint marker, regardless of its current
     * state.
     */
    static boolean isUncommittedSavepointMarker(VolatileObject vo) {
        return ResourceConstants.TYPE.UNCOMMITTED_SAVEPOINT.getTypeName().equals(vo.getObjectTypeId());
    }

    /**
     * True for uncommitted-savepoint markers that are not obsolete, i.e. still left to the reconciler.
     */
    static boolean isReconcilableMarker(VolatileObject vo) {
        // Used by the orphan-job cleanup to skip markers the reconciler still handles.
        return isUncommittedSavepointMarker(vo) && !vo.isObsolete();
    }

    private void processVolatileObjects() {
        // Read once per run and shared by every tenant processed below.
        final VolatileObjectProcessingConfiguration configuration = loadConfiguration();

        // The master tenant is included, and each tenant's work runs under a system identity for
        // that tenant via runAsSystemNoException.
        Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenantsWithMaster();
        for (final String tid : tenants.keySet()) {
            new RunAsClosureNoReturn() {
                @Override
                public void execute() throws Exception {
                    // let's double check if the tenant is still enabled
                    if (!MultitenancyInfoService.isEnabled(tid)) {
                        return;
                    }

                    // uncommitted-savepoint markers are reconciled before the obsolete cleanup below
                    reconcileUncommittedSavepointMarkers(configuration);

                    // Reconciliation ran just before, so a marker it turned OBSOLETE through
                    // STALE_TARGET can be picked up by this query in the same run.
                    List<VolatileObject> list = gr.getMultipleByAttribute(VolatileObject.class, null, "state", VolatileObject.STATE.OBSOLETE);
                    if (!list.isEmpty()) {
                        // Each row is still checked against canRemove inside, so rows in backoff
                        // are skipped until a later run.
                        removeObsoleteVolatileObjects(list, configuration);
                    }

                    // Additional condition:
                    // objects whose job no longer exists in database are removed as well.
                    List<Long> jobIds = gr.getUniqueValues(VolatileObject.class, "jobId");

                    // Distinct jobId values; a null value stands for rows without a job and is
                    // skipped.
                    for (Long jobId : jobIds) {
                        // When the job row is gone, all of that job's rows are removed whatever
                        // their state, CREATED included, except savepoint markers that are not
                        // obsolete.
                        if (jobId != null && !gr.exists(Job.class, jobId)) {
                            list = gr.getMultipleByAttribute(VolatileObject.class, null, "jobId", jobId).stream()
                                    // live savepoint markers are left to the reconciler
                                    .filter(vo -> !isReconcilableMarker(vo))
                                    .collect(Collectors.toList());
                            if (!list.isEmpty()) {
                                removeObsoleteVolatileObjects(list, configuration);
                            }
                        }
                    }
                }
            }.runAsSystemNoException(tid);
        }
    }

    /**
     * Runs the verdict ladder over UNKNOWN and CREATED uncommitted-savepoint markers: KEEP_TARGET and
     * NO_TARGET drop the marker; STALE_TARGET marks it obsolete for the regular cleanup; UNDECIDED keeps
     * the marker and counts a failure.
     */
    void reconcileUncommittedSavepointMarkers(VolatileObjectProcessingConfiguration configuration) {
        // Only markers still UNKNOWN or CREATED are considered; OBSOLETE markers are left to the
        // regular cleanup.
        List<VolatileObject> markers = gr.getMultipleByAttribute(VolatileObject.class, null,
                "objectTypeId", ResourceConstants.TYPE.UNCOMMITTED_SAVEPOINT.getTypeName(),
                "state", CollectionUtils.arl(VolatileObject.STATE.UNKNOWN, VolatileObject.STATE.CREATED));

        for (VolatileObject vo : markers) {
            // Each marker has its own try, so an error on one is logged and the rest are still
            // processed.
            try {
                // A CREATED marker whose job has a RUNNING execution is left untouched; an UNKNOWN
                // marker is reconciled even if its job is running.
                if (vo.getState() == VolatileObject.STATE.CREATED && isJobRunning(vo.getJobId())) {
                    // the owning job is still running
                    continue;
                }

                // firstFailure doubles as the start of the grace window here: the first run that
                // sees the marker only stamps the current time and saves it.
                if (vo.getFirstFailure() == null) {
                    // start the grace window
                    vo.setFirstFailure(DatetimeUtils.getCurrentDatetime());
                    gr.save(vo);
                    continue;
                }

                // without failures, wait out the grace window before the first verdict
                if ((vo.getFailureCount() == null || vo.getFailureCount() == 0)
                        && vo.getFirstFailure().plusMinutes(UNCOMMITTED_MARKER_GRACE_MINUTES).isAfterNow()) {
                    // Example: stamped at 10:00 with no failures, the marker is skipped by every
                    // run up to 10:30, and the first verdict comes with the first five-minute run
                    // after that point.
                    continue;
                }

                // After the grace window the removal backoff applies: under DEFAULT, failureCount
                // 0 is due at once, and after one UNDECIDED verdict the next is due 60 minutes
                // after firstFailure, then 120, then 240; the 240-hour TTL also makes it due.
                if (canRemove(vo, configuration)) {
                    reconcileMarker(vo);
                }
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Asks the hypervisor integration for a verdict and applies it; without an integration the
     * marker stays as it is and is looked at again on later runs.
     */
    private void reconcileMarker(VolatileObject vo) throws VolatileObjectServiceException {
        VolatileObjectServiceIntegration integration = integrationLocatorService
                .getIntegrations(VolatileObjectServiceIntegration.class).get(vo.getHvType());
        if (integration == null) {
            // no integration for this hypervisor type -- leave the marker alone
            return;
        }

        switch (integration.reconcile(vo)) {
            // KEEP_TARGET and NO_TARGET both end the marker: it is logged and its row removed,
            // with no further removal call from this service.
            case KEEP_TARGET:
                alerter.l7info("services.volatile.reconcile.committed", vo.getName());
                gr.removeAndFlush(vo);
                break;
            case NO_TARGET:
                alerter.l7info("services.volatile.reconcile.absent", vo.getName());
                gr.removeAndFlush(vo);
                break;
            case STALE_TARGET:
                // Failure fields are reset so the obsolete cleanup sees the row as due at once,
                // with no backoff pending.
                vo.setState(VolatileObject.STATE.OBSOLETE);
                vo.setFirstFailure(null);
                vo.setFailureCount(0);
                gr.save(vo);
                alerter.l7info("services.volatile.reconcile.stale", vo.getName());
                break;
            case UNDECIDED:
                if (vo.getFirstFailure() == null) {
                    vo.setFirstFailure(DatetimeUtils.getCurrentDatetime());
                    alerter.l7warn("services.volatile.reconcile.undecided", vo.getName());
                }
                // Raising failureCount lengthens the backoff before the next verdict through
                // canRemove; firstFailure is kept, so each delay counts from the same start.
                vo.setFailureCount(vo.getFailureCount() + 1);
                gr.save(vo);
                break;
        }
    }

    private boolean isJobRunning(Long jobId) {
        // An invalid job id counts as not running, so such a CREATED marker goes on to
        // reconciliation.
        if (!ValidationUtils.isValidId(jobId)) {
            return false;
        }

        Job job = gr.get(Job.class, jobId);
        // A job that no longer exists also counts as not running.
        return job != null && gr.exists(JobExecution.class, "job", job, "state", JobExecution.STATE.RUNNING);
    }

    /**
     * Attempts removal of each due row, its children before the row itself. The tenant id is read
     * from the current context and becomes part of the lock key in removeVolatileObject.
     */
    private void removeObsoleteVolatileObjects(List<VolatileObject> list,
                                               VolatileObjectProcessingConfiguration configuration) throws VolatileObjectServiceException {
        String tid = MultitenancyInfoService.getTenantIdentifier();

        // child VOs are processed together with their parents, possibly before their own turn
        // comes up in the outer loop; such children must not be acted on a second time
        Set<Long> processedThisRun = new HashSet<>();

        // newest first
        list.sort((o1, o2) -> (int) (o2.getId() - o1.getId()));

        // The list was sorted in place by descending id just above, so the caller's list must be
        // modifiable; for example ids 5, 12, 7 are visited as 12, 7, 5.
        for (VolatileObject vo : list) {
            // A row not due under canRemove is skipped for this run and retried on a later one.
            if (processedThisRun.contains(vo.getId()) || !canRemove(vo, configuration)) {
                continue;
            }

            // Parent object can have children that also must be removed, before the parent itself.
            List<VolatileObject> childItems = gr.getMultipleByAttribute(VolatileObject.class, null,
                    "parentVolatileObjectId", vo.getId());

            if (!childItems.isEmpty()) {
                alerter.l7info("services.volatile.vo.children", vo.getName(), childItems.size());

                try {
                    // Children are removed without a canRemove check and with failOnLock true, so
                    // a child already being removed elsewhere raises an error and its parent is
                    // skipped.
                    for (VolatileObject voChild : childItems) {
                        if (processedThisRun.contains(voChild.getId())) {
                            continue;
                        }

                        removeVolatileObject(tid, voChild, true, configuration);

                        processedThisRun.add(voChild.getId());
                    }
                } catch (Exception e) {
                    // With stopOnFirstFailure the first child error aborts the whole list;
                    // otherwise it is logged and only this parent is skipped.
                    if (configuration.isStopOnFirstFailure()) {
                        throw new VolatileObjectServiceException(e);
                    } else {
                        alerter.error(e);
                    }

                    // don't remove parent object if we couldn't remove children
                    continue;
                }
            }

            try {
                // For the row itself failOnLock follows stopOnFirstFailure: when false, a row
                // already being removed by another caller is skipped silently and still recorded
                // as processed.
                removeVolatileObject(tid, vo, configuration.isStopOnFirstFailure(), configuration);

                processedThisRun.add(vo.getId());
            } catch (Exception e) {
                if (configuration.isStopOnFirstFailure()) {
                    throw new VolatileObjectServiceException(e);
                } else {
                    alerter.error(e);
                }
            }
        }
    }

    /**
     * Whether the volatile object is due for a removal attempt under the configured processing type.
     */
    static boolean canRemove(VolatileObject vo, VolatileObjectProcessingConfiguration configuration) {
        // A configuration whose type is neither DEFAULT nor ALTERNATIVE raises
        // FeatureNotSupportedException.
        switch (configuration.getProcessingType()) {
            case DEFAULT:
                // DEFAULT uses fixed values: due once 240 hours have passed since the first
                // failure, or once a backoff of 60 minutes doubled per extra failure, capped at
                // 14400, has elapsed.
                return isTtlExpired(vo) || isRetryBackoffElapsed(vo, 60, 2, DEFAULT_MAX_BACKOFF_MINUTES);

            case ALTERNATIVE:
                Integer failureCount = vo.getFailureCount();

                // A row whose failureCount already exceeds retryCount is due at once regardless of
                // backoff; otherwise the configured interval and factor apply with no practical
                // cap.
                return (failureCount != null && failureCount > configuration.getRetryCount())
                        || isRetryBackoffElapsed(vo, configuration.getRetryInterval(),
                        configuration.getRetryIntervalFactor(), ALTERNATIVE_MAX_BACKOFF_MINUTES);

            default:
                throw new FeatureNotSupportedException("unsupported VO processing type: " + configuration.getProcessingType());
        }
    }

    static boolean isTtlExpired(VolatileObject vo) {
        // Measured from firstFailure, so a row with no recorded failure cannot expire.
        return vo.getFirstFailure() != null && vo.getFirstFailure().plusHours(240).isBeforeNow();
    }

    static boolean isValidAlternativeRetryTuple(int retryCount, int retryInterval,
                                                int retryIntervalFactor) {
        // A retry count of 0 is accepted; an interval below 1 minute or a factor below 1 is
        // rejected.
        return retryCount >= 0 && retryInterval >= 1 && retryIntervalFactor >= 1;
    }

    static boolean isRetryBackoffElapsed(VolatileObject vo, int interval, int factor,
                                         int maxDelayMinutes) {
        Integer failureCount = vo.getFailureCount();

        // No failure yet means due now; with failures, failureCount - 1 multiplications are
        // applied, so the first retry waits one plain interval.
        if (failureCount == null || failureCount == 0 || vo.getFirstFailure() == null) {
            return true;
        }

        int delayMinutes = backoffDelayMinutes(interval, factor, failureCount - 1, maxDelayMinutes);

        // The delay counts from the first failure, not the latest; for example interval 60, factor
        // 2 and failureCount 3 give 240 minutes after firstFailure.
        return vo.getFirstFailure().plusMinutes(delayMinutes).isBeforeNow();
    }

    private static int backoffDelayMinutes(int interval, int factor, int retries,
                                           int maxDelayMinutes) {
        // Intervals below 1 are raised to 1, and working in long keeps delay * factor from
        // overflowing before it is compared with the cap.
        long delay = Math.max(interval, 1);

        if (delay >= maxDelayMinutes) {
            return maxDelayMinutes;
        }
        // A factor of 1 or less gives a constant interval.
        if (factor <= 1) {
            return (int) delay;
        }

        // Example: interval 60, factor 2 and retries 3 step through 120, 240 and 480 minutes; with
        // the 14400 cap, retries 8 would reach 15360, so 14400 is returned.
        for (int i = 0; i < retries; i++) {
            delay *= factor;
            if (delay >= maxDelayMinutes) {
                return maxDelayMinutes;
            }
        }

        return (int) delay;
    }

    /**
     * Persists the failure count and first failure time in a new transaction, on the row locked
     * for writing.
     */
    void saveFailure(VolatileObject vo) throws Exception {
        // Copies only failureCount and firstFailure from the passed row onto the freshly locked
        // one, so other columns are taken from the database; a row deleted in the meantime is
        // ignored.
        gr.writeInNew(() -> {
            VolatileObject current = sessionFactory.getCurrentSession()
                    .get(VolatileObject.class, vo.getId(), LockMode.PESSIMISTIC_WRITE);
            if (current != null) {
                current.setFailureCount(vo.getFailureCount()).setFirstFailure(vo.getFirstFailure());
            }
        });
    }

    /**
     * Removes one row through its hypervisor integration and deletes the record on success, or
     * once the row has run out of TTL or retries. failOnLock decides whether finding the row
     * already in progress is an error or a silent skip.
     */
    private void removeVolatileObject(String tid, VolatileObject vo, boolean failOnLock,
                                      VolatileObjectProcessingConfiguration configuration) throws VolatileObjectServiceException {
        // synchronize over object to prevent removing same objects at the same time
        final String uuid = tid + vo.getId();
        // Checking and adding the key happen in one synchronized block, so two threads cannot both
        // claim it; the key joins tenant id and row id, so equal ids in different tenants do not
        // collide.
        synchronized (currentlyRemoved) {
            if (currentlyRemoved.contains(uuid)) {
                if (failOnLock) {
                    throw new VolatileObjectServiceException(Lang.get("services.volatile.busy", vo.getName()));
                } else {
                    return;
                }
            }

            currentlyRemoved.add(uuid);
        }

        try {
            // no integration => no removal and no remove from DB
            VolatileObjectServiceIntegration integration = integrationLocatorService.getIntegrations(VolatileObjectServiceIntegration.class).get(vo.getHvType());
            // A missing integration throws before the inner try, so no failure is counted and the
            // row stays for later runs.
            if (integration == null) {
                alerter.l7warn("services.volatile.no.strategy", vo.getHvType(), vo.getName());
                throw new VolatileObjectServiceException(Lang.get("services.volatile.no.strategy2", vo.getHvType()));
            }

            Job job = null;
            try {
                // The job is looked up only for a valid id and is used for log prefixes and the
                // integration request.
                if (ValidationUtils.isValidId(vo.getJobId())) {
                    job = gr.get(Job.class, vo.getJobId());
                }

                alerter.l7info(Options.prefixedBy(job), "services.volatile.vo.remove", String.valueOf(vo));

                RemoveIntegrationVolatileObjectRequest request = new RemoveIntegrationVolatileObjectRequest()
                        .setVolatileObject(vo)
                        .setJob(job);

                integration.remove(request);

                alerter.l7info(Options.prefixedBy(job), "services.volatile.vo.removed", vo.getName());
            } catch (VolatileObjectServiceException e) {
                // Only a VolatileObjectServiceException from this block counts as a failure; other
                // exceptions reach the outer catch with the failure fields untouched.
                alerter.l7info(Options.prefixedBy(job), "services.volatile.vo.cannot.remove", vo.getName());

                // Relies on failureCount being non-null, as create stores 0.
                int failureCount = vo.getFailureCount() + 1;

                // On the first failure the row records its start time and count and is rethrown
                // for a later attempt, whatever the processing type.
                if (vo.getFirstFailure() == null) {
                    vo.setFirstFailure(DatetimeUtils.getCurrentDatetime())
                            .setFailureCount(failureCount);

                    saveFailure(vo);

                    throw e;
                }

                // DEFAULT gives up once 240 hours have passed since the first failure; the record
                // is then deleted below even though the integration removal failed.
                if (configuration.getProcessingType() == CommonConstants.VO_PROCESSING_TYPE.DEFAULT && vo.getFirstFailure().plusHours(240).isBeforeNow()) {
                    // TTL reached: give up and drop the record
                    alerter.error(e);
                    alerter.l7warn("services.volatile.ttl.reached", vo.getName(), 240);
                } else if (configuration.getProcessingType() == CommonConstants.VO_PROCESSING_TYPE.ALTERNATIVE && failureCount > configuration.getRetryCount()) {
                    // retry limit reached: give up and drop the record as well
                    alerter.error(e);
                    // Example with retryCount 7: failures 1 to 7 are saved and rethrown, and the
                    // 8th makes failureCount 8 > 7, so the row is dropped.
                    alerter.l7warn("services.volatile.max.retry.count.reached", vo.getName(), failureCount);
                } else {
                    // Otherwise the new count is persisted under a row lock and the error
                    // rethrown, leaving the row for a later, backed-off attempt.
                    vo.setFailureCount(failureCount);
                    saveFailure(vo);

                    throw e;
                }
            }

            // Reached after a successful integration removal or after one of the give-up branches.
            gr.removeAndFlush(vo);
        } catch (Exception e) {
            // Wraps everything, including the rethrown failures above, in another
            // VolatileObjectServiceException.
            throw new VolatileObjectServiceException(e);
        } finally {
            synchronized (currentlyRemoved) {
                // The key is released on every exit path, so a failed attempt does not block later
                // ones.
                currentlyRemoved.remove(uuid);
            }
        }
    }

    /**
     * In case of invalid values defaults settings will be returned.
     */
    private VolatileObjectProcessingConfiguration loadConfiguration() {
        CommonConstants.VO_PROCESSING_TYPE processingType;
        try {
            // An unknown setting value makes valueOf throw IllegalArgumentException, which falls
            // back to DEFAULT.
            processingType = CommonConstants.VO_PROCESSING_TYPE.valueOf(
                    settingsService.getStringValue("system.volatile.object.processing.type", CommonConstants.VO_PROCESSING_TYPE.DEFAULT.name()));
        } catch (IllegalArgumentException e) {
            alerter.error(e);
            processingType = CommonConstants.VO_PROCESSING_TYPE.DEFAULT;
        }

        // Retry fields are filled only for ALTERNATIVE; DEFAULT uses the constants in canRemove.
        VolatileObjectProcessingConfiguration configuration = new VolatileObjectProcessingConfiguration(processingType, false);
        if (processingType == CommonConstants.VO_PROCESSING_TYPE.ALTERNATIVE) {
            try {
                // Read in the order count, interval, factor; a parse error, fewer than three
                // values or a failed sanity check all end in the catch below.
                List<String> values = settingsService.getValues(
                        "system.volatile.object.retry.count",
                        "system.volatile.object.retry.interval",
                        "system.volatile.object.exponential.retry.interval.factor"
                );

                int retryCount = Integer.parseInt(values.get(0));
                int retryInterval = Integer.parseInt(values.get(1));
                int retryIntervalFactor = Integer.parseInt(values.get(2));

                // sanity check: count >= 0, interval (minutes) >= 1, factor >= 1 (1 means a constant interval)
                if (isValidAlternativeRetryTuple(retryCount, retryInterval, retryIntervalFactor)) {
                    configuration.setRetryCount(retryCount)
                            .setRetryInterval(retryInterval)
                            .setRetryIntervalFactor(retryIntervalFactor);
                } else {
                    throw new IllegalArgumentException("invalid volatile-object retry settings: count=" + retryCount
                            + ", interval=" + retryInterval + ", factor=" + retryIntervalFactor);
                }
            } catch (Throwable t) {
                // The error is logged and ALTERNATIVE is kept with 7 retries, 60 minutes and
                // factor 2, the same interval and factor DEFAULT uses.
                alerter.error(t);

                // use default values
                configuration
                        .setRetryCount(7)
                        .setRetryInterval(60)
                        .setRetryIntervalFactor(2);
            }
        }
        return configuration;
    }

    /**
     * Removes the obsolete volatile objects of the given job and hypervisor types.
     */
    public void removeObsoleteVolatileObjectsByJob(Job job, List<CommonConstants.HvType> hvTypes,
                                                   VolatileObjectProcessingConfiguration configuration)
            throws VolatileObjectServiceException {
        try {
            // Selects OBSOLETE rows of this job whose hypervisor type is in hvTypes, all three
            // conditions joined with AND; job must be non-null.
            FilterCriterion criteria = new FilterCriterion()
                    .setType(FilterCriterion.TYPE.AND)
                    .setCriteria(
                            new FilterCriterion[]{
                                    FilterCriterion.create("jobId", FilterCriterion.TYPE.EQ, job.getId()),
                                    FilterCriterion.create("state", FilterCriterion.TYPE.EQ, VolatileObject.STATE.OBSOLETE),
                                    FilterCriterion.create("hvType", FilterCriterion.TYPE.IN, hvTypes)
                            }
                    );

            Filter filter = Filter.create(new FilterCriterion[]{criteria});
            ListResult result = gr.getListNoTotalCount(VolatileObject.class, filter);

            @SuppressWarnings("unchecked")
            List<VolatileObject> obsoleteObjects = result.getList();

            if (!obsoleteObjects.isEmpty()) {
                // Uses the caller's configuration, so its stopOnFirstFailure decides whether the
                // first error aborts the rest.
                removeObsoleteVolatileObjects(obsoleteObjects, configuration);
            }
        } catch (Throwable t) { throw new VolatileObjectServiceException(t); }
    }

}
