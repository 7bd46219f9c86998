/*
 * Builds one sample instance of each non-transient event class found under this code's top three
 * package segments and stores them through the alerter. run first scans the classpath and records,
 * for each class carrying @EventObject, its id and which severities it supports. It then tries
 * every public constructor of those classes inside the gr.read callback. Arguments come from the
 * first stored row of a matching entity class (cached per class), from fixed or random dummy
 * values, or from a prebuilt per-type cache. The finished events are written with listeners
 * suspended, and each is saved as info, error alarm or warning alarm according to its recorded
 * severities.
 */
package com.company.product.services.event.core.operations;

import com.company.product.api.hypervisors.physical.bmr.dto.CreateBootableMediaRequestDto;
import com.company.product.api.hypervisors.physical.bmr.dto.GetIsoRequestDto;
import com.company.product.api.hypervisors.vmware.iofilter.dto.IoFilterDeploymentInfoDto;
import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.api.plugin.features.ransomware.model.RansomwareScanConstants;
import com.company.product.api.plugin.features.ransomware.model.RansomwareScanLog;
import com.company.product.api.services.recovery.call.FileLevelRecoveryRequest;
import com.company.product.api.services.recovery.call.NasRecoveryRequest;
import com.company.product.api.services.recovery.office365.call.Office365RecoveryRequest;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.O365Item;
import com.company.product.hypervisors.shared.event.TransporterCannotBeUsedAlarm;
import com.company.product.hypervisors.shared.event.TransporterConfirmationAlarm;
import com.company.product.hypervisors.vme.discovery.core.event.VmeSkipReason;
import com.company.product.hypervisors.vme.discovery.core.event.VmeSkippedVm;
import com.company.product.hypervisors.vme.discovery.core.event.VmeVmSkippedAlarm;
import com.company.product.hypervisors.vmware.iofilter.event.SetupRtrServiceCompletedEvent;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.autoupdate.core.event.UpdateRemoteTransportersFinishedEvent;
import com.company.product.services.backup.core.event.AbstractFiJobRepositoryEvent;
import com.company.product.services.backup.core.event.BackupObjectBulkRemovedEvent;
import com.company.product.services.backup.core.event.BackupObjectRemovedEvent;
import com.company.product.services.backup.core.event.EventError365;
import com.company.product.services.backup.core.event.FiJobRepository002Error;
import com.company.product.services.backup.core.event.FiJobRepository007Error;
import com.company.product.services.backup.core.event.SavepointBulkRemovedEvent;
import com.company.product.services.backup.core.event.SavepointRemoveFailedEvent;
import com.company.product.services.backup.core.event.SavepointRemovedEvent;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.datasecurity.interfaces.ItemMonitorable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.event.rendering.integration.EventRenderingIntegration;
import com.company.product.services.exportbackup.ExportBackupConstants;
import com.company.product.services.exportbackup.core.events.dto.CifsExportJsonDto;
import com.company.product.services.exportbackup.core.events.dto.LocalExportJsonDto;
import com.company.product.services.exportbackup.core.events.dto.NfsExportJsonDto;
import com.company.product.services.flr.core.events.dto.DownloadRequestDto;
import com.company.product.services.flr.core.events.dto.ExportRequestDto;
import com.company.product.services.flr.core.events.dto.ForwardRequestDto;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.hypervisor.interfaces.Volume;
import com.company.product.services.hypervisor.interfaces.storage.StorageType;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.i18n.keys.PrettyDate;
import com.company.product.services.ict.model.NotAvailableItemInfo;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.events.dto.SkippedJobRunEventInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.events.JobCannotLockEvent;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr10;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr13;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr14;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr4;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr5;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr7;
import com.company.product.services.job.run.processing.service.backupMode.FullBackupRunSettings;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransporterToHostConnectionsAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransporterToTransporterConnectionAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransportersAvailableAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransportersAvailableForVmAlarm;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.model.ProtectedUsageLimitInfo;
import com.company.product.services.licensing.events.JobLimitViolationHardAlarm;
import com.company.product.services.licensing.events.JobLimitViolationSoftAlarm;
import com.company.product.services.licensing.events.LicenseHasNotEnoughUnitsAlarm;
import com.company.product.services.licensing.events.LimitViolationHardAlarm;
import com.company.product.services.licensing.events.LimitVmProtectedViolationHardAlarm;
import com.company.product.services.licensing.license.LicenseService;
import com.company.product.services.licensing.license.exceptions.LicenseServiceException;
import com.company.product.services.msptenantdata.core.operation.dto.TenantDataCollectInfo;
import com.company.product.services.ransomware.run.core.call.RunRansomwareScanRequest;
import com.company.product.services.ransomware.run.core.dto.ExtendedSavepointInfo;
import com.company.product.services.ransomware.run.core.dto.RansomwareEventInfo;
import com.company.product.services.ransomware.run.core.events.RansomwareScanSkippedEvent;
import com.company.product.services.rts.msad.core.dto.MsAdRecoveryRequestDto;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.DiskMountRequestDto;
import com.company.product.services.rts.rts.core.events.dto.ExchangeRecoveryRequestDto;
import com.company.product.services.rts.rts.core.events.dto.FileRecoveryRequestDto;
import com.company.product.services.rts.rts.core.events.dto.SqlRecoveryRequestDto;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.selfbackup.core.event.BackupSystemFinishedEvent;
import com.company.product.services.selfbackup.core.event.BackupSystemStartedEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.clazz.ClassFilter;
import com.company.product.utils.clazz.ClassUtils;
import com.vmware.vapi.internal.util.StringUtils;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.RandomUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Spring creates this component, so the reflective Class.forName lookups in the field initializers
 * run when the application context starts.
 */
@Component
public class GenerateSampleEventsOperation {

    @Autowired
    private GenericResolver gr;

    /**
     * Read only when a JobTypeDescriptor parameter is met, to fetch the rendering integration bean
     * by its class.
     */
    @Autowired
    private ApplicationContext context;

    /**
     * Handed unchanged to any constructor parameter whose type is exactly BrandingResolver.
     */
    @Autowired
    private BrandingResolver brandingResolver;

    /**
     * Read once per createEvents call while the dummy cache is built, to supply the active
     * ProductLicense.
     */
    @Autowired
    private LicenseService licenseService;

    /**
     * Logs progress and per-constructor errors and also writes the sample events; saveEvents
     * suspends and resumes its listeners.
     */
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Being a fixed true, this always makes diClass the VMware discovery item class; the Hyper-V
     * class is still loaded and used directly for TransporterConfirmationAlarm.
     */
    private final boolean useVmware = true;  // switch between vmware and hyper-v

    /**
     * Each Class.forName here runs during construction, and a class missing from the classpath
     * makes the constructor throw ClassNotFoundException. This class stands in for Identifiable,
     * VirtualMachine and ItemMonitorable parameters and supplies the VM that JobTypeDescriptor
     * arguments describe.
     */
    private final Class<?> vmClass = Class.forName("com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine");

    /**
     * Supplies the entity wrapped in NotAvailableItemInfo and the type info used for every
     * TypeInfo parameter.
     */
    private final Class<?> hostClass = Class.forName("com.company.product.hypervisors.vmware.discovery.core.model.EsxHost");

    /**
     * The two discovery item classes are both loaded so resolveClassName can pick Hyper-V for one
     * event class while diClass serves the rest.
     */
    private final Class<?> diClassVmware = Class.forName("com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem");
    private final Class<?> diClassHyperv = Class.forName("com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem");
    private final Class<?> diClass = useVmware ? diClassVmware : diClassHyperv;

    /**
     * Concrete classes that replace the VmVirtualDisk, VmVirtualNic and Volume interfaces when an
     * entity of that kind is needed.
     */
    private final Class<?> vmDiskClass = Class.forName("com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk");

    private final Class<?> vmNicClass = Class.forName("com.company.product.hypervisors.vmware.discovery.core.model.VirtualNic");

    private final Class<?> vmVolumeClass = Class.forName("com.company.product.hypervisors.physical.discovery.core.model.Volume");

    private final Class<?> eventRenderingIntegrationClass = Class.forName("com.company.product.hypervisors.vmware.event.VmwareEventRenderingIntegration");  // TODO: what if vmware plugin is disabled?

    /**
     * Chosen by resolveClassName for StorageType parameters.
     */
    private final Class<?> repoClass = Class.forName("com.company.product.services.backup.repository.model.BackupRepository");

    /**
     * Source of the transporter entity used for detection verdicts and for the map argument of
     * NoTransporterToTransporterConnectionAlarm.
     */
    private final Class<?> transporterClass = Class.forName("com.company.product.services.transporter.transporterHost.model.TransporterHost");

    /**
     * Field initializers run in textual order, so hostClass is already loaded when this is
     * computed once at construction.
     */
    private final TypeInfo hostTypeInfo = InventoryTypeService.getTypeInfo(hostClass);

    /**
     * Empty body; it exists so the checked ClassNotFoundException from the field initializers can
     * propagate to the container.
     */
    public GenerateSampleEventsOperation() throws ClassNotFoundException {
    }

    @Data
    @AllArgsConstructor
    private static class EventInfo {
        String id;
        boolean event;
        boolean notification;
        boolean alarm;
    }

    /**
     * Drives the whole job: scan, build events inside the gr.read callback, save them after the
     * callback returns, then log the count. Any Throwable, including reflection and license
     * errors, is wrapped in EventServiceException, so callers see one exception type.
     */
    public void run() throws EventServiceException {
        try {
            Map<Class<?>, EventInfo> metadata = collectEventClassCandidates();

            // Ids are sorted case-insensitively for the log, so "alpha", "Beta" and "gamma" appear
            // in that order regardless of case.
            alerter.l7info("services.event.sample.start",
                Integer.valueOf(metadata.size()),
                metadata.values().stream().map(EventInfo::getId).sorted(String::compareToIgnoreCase).collect(Collectors.joining(", ")));

            // A lambda may not assign a local variable, so the list built inside the callback is
            // handed out through this one-element array.
            final List<BasicEvent>[] eventInstances = new List[1];
            gr.read(() -> eventInstances[0] = createEvents(metadata.keySet()));

            // Saving happens after gr.read has returned, so only creation runs inside the
            // callback.
            saveEvents(eventInstances, metadata);

            // This counts created events, not scanned classes: a class with two public
            // constructors adds two events, while skipped or failed constructors add none.
            alerter.l7info("services.event.sample.finish", Integer.valueOf(eventInstances[0].size()));
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * Chooses the severity per event. INFO support wins and gives an info event; otherwise ERROR
     * support gives an error alarm; anything else is saved as a warning. For example, a class
     * supporting WARNING and ERROR is saved via alarmError.
     */
    private void saveEvents(List<BasicEvent>[] eventInstances, Map<Class<?>, EventInfo> metadata) {
        try {
            // The finally block resumes listeners even when a save throws, so a failure cannot
            // leave them suspended.
            alerter.suspendListeners();  // listeners are not notified about the sample events/alarms

            for (BasicEvent event : eventInstances[0]) {
                // Lookup is by exact runtime class; every event was built from a key of this same
                // map, so an entry is always found.
                EventInfo info = metadata.get(event.getClass());

                if (info.event) {
                    alerter.eventInfo(EventConstants.SOURCE.DEFAULT, event);
                } else if (info.alarm) {
                    alerter.alarmError(EventConstants.SOURCE.DEFAULT, event);
                } else {
                    alerter.alarmWarning(EventConstants.SOURCE.DEFAULT, event);
                }
            }
        } finally {
            alerter.resumeListeners();
        }
    }

    /**
     * Tries each public constructor of each class and returns the events that could be built. A
     * constructor whose arguments cannot be supplied is skipped, and one that throws is logged and
     * counted as failed; neither stops the loop.
     */
    List<BasicEvent> createEvents(Collection<Class<?>> sourceClasses) throws Exception {
        // List.sort is stable, so classes sharing a simple name keep the order of the incoming key
        // set.
        List<Class<?>> eventClasses = new ArrayList<>(sourceClasses);  // keep classes sorted by their names to get events sorted "alphabetically" in the UI
        eventClasses.sort(Comparator.comparing(Class::getSimpleName));

        // Because of this cache, all events needing the same entity class receive the same
        // first-row instance.
        Map<Class<?>, Identifiable> databaseEntitiesCache = new HashMap<>();  // collect real entities which will be passed to event constructors
        Map<Class<?>, Object> otherEntitiesCache = createDummyCache();  // collect values suitable for other than db entities params

        List<BasicEvent> events = new ArrayList<>(100);

        // every public constructor is tried; constructors whose parameters cannot be supplied are counted as skipped
        int skipped = 0;
        // Counts constructors that threw, including a result that could not be cast to BasicEvent,
        // since the cast sits inside the same try.
        int failed = 0;

        for (Class<?> eventClass : eventClasses) {
            // getConstructors returns only public ones; a class without any yields no event and is
            // not counted as skipped.
            Constructor<?>[] ctors = eventClass.getConstructors();

            for (Constructor<?> ctor : ctors) {
                // A null result means at least one parameter type could not be satisfied, and the
                // whole constructor is skipped.
                Object[] args = createEventParameterValues(eventClass, ctor.getParameterTypes(), databaseEntitiesCache, otherEntitiesCache);

                if (args == null) {
                    skipped++;
                } else {
                    try {
                        events.add((BasicEvent)ctor.newInstance(args));
                    } catch (Throwable t) {
                        // Reflection wraps the constructor's own exception in
                        // InvocationTargetException, so the cause is unwrapped to report the real
                        // error.
                        Throwable cause = t instanceof InvocationTargetException && t.getCause() != null ? t.getCause() : t;
                        // The arguments are joined with commas so the log shows the exact
                        // combination that failed.
                        alerter.l7error("services.event.sample.failed", eventClass, StringUtils.join(args, ","), cause);
                        alerter.error(cause);
                        failed++;
                    }
                }
            }
        }

        // Each summary is logged only when its count is non-zero.
        if (skipped > 0) {
            alerter.l7info("services.event.sample.skipped", Integer.valueOf(skipped));
        }

        if (failed > 0) {
            alerter.l7warn("services.event.sample.failed.count", Integer.valueOf(failed));
        }
        return events;
    }

    Map<Class<?>, EventInfo> collectEventClassCandidates() throws IOException, ClassNotFoundException {
        final String className = getClass().getName();
        // For this class the prefix is "com.company.product", the text before the third dot of the
        // class name.
        final String name = className.substring(0, StringUtils.ordinalIndexOf(className, ".", 3));  // first three package segments

        Map<Class<?>, EventInfo> result = new HashMap<>();

        ClassUtils.getClasses(name, true, new ClassFilter[]{
            new ClassFilter() {  // collects the metadata into the result map and accepts no class

                // getAnnotation returns null for classes without @EventObject, which are then
                // ignored.
                public Boolean isValidClass(Class clazz) {
                    try {
                        Annotation annotation = clazz.getAnnotation(EventObject.class);

                        // save all non-transient events
                        if (annotation != null && !((EventObject)annotation).isTransient()) {
                            // Each flag is a membership test on supportedSeverities; for example
                            // {WARNING, ERROR} gives event=false, notification=true, alarm=true.
                            boolean isEvent = Arrays.asList(((EventObject)annotation).supportedSeverities()).contains(PlatformEventConstants.SEVERITY.INFO);
                            boolean canBeNotification = Arrays.asList(((EventObject)annotation).supportedSeverities()).contains(PlatformEventConstants.SEVERITY.WARNING);
                            boolean canBeAlarm = Arrays.asList(((EventObject)annotation).supportedSeverities()).contains(PlatformEventConstants.SEVERITY.ERROR);
                            String id = ((EventObject)annotation).id();

                            // The class is the key, so if the same class is visited twice the
                            // later entry replaces the earlier one.
                            result.put(clazz, new EventInfo(id, isEvent, canBeNotification, canBeAlarm));
                        }
                    } catch (Throwable t) {
                        // A failure on one class is logged and the scan moves on to the next
                        // class.
                        alerter.error(t);
                    }
                    return false;
                }
            }
        });

        return result;
    }

    /**
     * Builds the argument array for one constructor, or returns null as soon as any parameter
     * cannot be supplied. The branch order matters: entity types are checked first, then the
     * special value types, enums, Throwable and transporter map, and finally strings, numbers,
     * dates and the dummy cache.
     */
    private Object[] createEventParameterValues(Class<?> eventClass,
                                                Class<?>[] parameters,
                                                Map<Class<?>, Identifiable> databaseEntitiesCache,
                                                Map<Class<?>, Object> otherEntitiesCache) {
        // Every loop iteration either assigns its slot or returns null; a slot can still hold null
        // on purpose when the dummy cache maps that type to null.
        Object[] args = new Object[parameters.length];

        for (int i = 0; i < parameters.length; i++) {
            boolean isArray = parameters[i].isArray();
            // Collection covers List and Set alike, so any collection parameter takes the
            // single-element list path.
            boolean isList = List.class.isAssignableFrom(parameters[i]) || Collection.class.isAssignableFrom(parameters[i]);
            boolean isMap = Map.class.isAssignableFrom(parameters[i]);

            Class<?> parameterClass;

            // The element type decides which value is created; arrays use their component type, so
            // a String[] parameter is filled like a String.
            if (isArray) {
                parameterClass = parameters[i].getComponentType();
            } else if (isList) {
                ParameterizedType genericSuperclass = (ParameterizedType)parameters[i].getGenericSuperclass();

                // For interface types such as List or Set, Class.getGenericSuperclass returns
                // null, so the element type comes from resolveListType, keyed by event class and
                // parameter position.
                if (genericSuperclass == null || genericSuperclass.getActualTypeArguments().length == 0) {
                    parameterClass = resolveListType(eventClass, i);
                } else {
                    parameterClass = (Class<?>)genericSuperclass.getActualTypeArguments()[0];
                }
            } else {
                parameterClass = parameters[i];
            }

            // Entity parameters are mapped from their declared type to a concrete stored class,
            // and then the first stored row of that class is fetched.
            if (isDatabaseEntityClass(parameterClass)) {
                Class<?> targetClass = resolveClassName(parameterClass, eventClass);

                // A null here means resolveClassName has no concrete class for an interface.
                if (targetClass == null) {
                    logUnsupported(eventClass, parameterClass);

                    return null;
                }

                Identifiable entity = resolveEntity(eventClass, targetClass, databaseEntitiesCache);
                // An empty table gives no entity, so this constructor cannot be filled and is
                // skipped.
                if (entity == null) {
                    logWarning(eventClass, targetClass);

                    return null;
                }

                args[i] = wrapListValue(entity, parameterClass, isList, isArray);
            } else if (AccountInfo.class.isAssignableFrom(parameterClass)) {
                // Uses the account returned by BasicAccountInfo.createCurrent.
                args[i] = BasicAccountInfo.createCurrent();
            } else if (DiscoveryItemEventInfo.class.isAssignableFrom(parameterClass)) {
                Identifiable entity = resolveEntity(eventClass, diClass, databaseEntitiesCache);
                if (entity == null) {
                    logWarning(eventClass, diClass);

                    return null;
                }

                // Only the name comes from a real discovery item; title and item type are random
                // strings.
                args[i] = new DiscoveryItemEventInfo().setName(entity.getName()).setTitle(getString()).setItemType(getString());
            } else if (BrandingResolver.class.equals(parameterClass)) {
                args[i] = brandingResolver;
            } else if (TypeInfo.class.equals(parameterClass)) {
                args[i] = wrapListValue(hostTypeInfo, parameterClass, isList, isArray);
            } else if (NotAvailableItemInfo.class.equals(parameterClass)) {
                Identifiable entity = resolveEntity(eventClass, hostClass, databaseEntitiesCache);
                if (entity == null) {
                    logWarning(eventClass, hostClass);

                    return null;
                }

                // Pairs the first stored host with the INACCESSIBLE condition.
                NotAvailableItemInfo itemInfo = new NotAvailableItemInfo(entity, Hierarchical.CONDITION.INACCESSIBLE);
                args[i] = wrapListValue(itemInfo, parameterClass, isList, isArray);
            } else if (JobTypeDescriptor.class.equals(parameterClass)) {
                // The integration is fetched as the bean of the VMware rendering class and asked
                // to describe a backup of the first stored VM, identified by its vid.
                EventRenderingIntegration integration = (EventRenderingIntegration)context.getBean(eventRenderingIntegrationClass);
                Identifiable entity = resolveEntity(eventClass, vmClass, databaseEntitiesCache);
                if (entity == null) {
                    logWarning(eventClass, vmClass);

                    return null;
                }

                args[i] = integration.describe(EventConstants.ACTIVITY.BACKUP, InventoryTypeService.toVid(entity));
            } else if (parameterClass.isEnum()) {
                Object value = createEnumValue(eventClass, parameterClass);

                args[i] = wrapListValue(value, parameterClass, isList, isArray);
            } else if (Throwable.class.isAssignableFrom(parameterClass)) {
                // Any Throwable parameter receives a plain Exception carrying a fixed message.
                args[i] = wrapListValue(new Exception("dummy error"), parameterClass, isList, isArray);
            } else if (TransporterDetectionResponse.Verdict.class.isAssignableFrom(parameterClass)) {
                Identifiable entity = resolveEntity(eventClass, transporterClass, databaseEntitiesCache);
                if (entity == null) {
                    logWarning(eventClass, transporterClass);

                    return null;
                }

                // The verdict reports the first transporter as not available for the CANNOT_PING
                // reason.
                final TransporterDetectionResponse.Verdict verdict = TransporterDetectionResponse.Verdict.sourceTransporterNotAvailable(
                    (TransporterHost)entity, TransporterDetectionResponse.REASON.CANNOT_PING);

                args[i] = wrapListValue(verdict, parameterClass, isList, isArray);
            } else if (RunSiteRecoveryActionResponse.Verdict.class.isAssignableFrom(parameterClass)) {
                final RunSiteRecoveryActionResponse.Verdict verdict = new RunSiteRecoveryActionResponse.Verdict(getString(), getString());

                args[i] = wrapListValue(verdict, parameterClass, isList, isArray);
            } else if (ProtectedUsageLimitInfo.class.isAssignableFrom(parameterClass)) {
                // Built from fixed values with VM as the unit type.
                final ProtectedUsageLimitInfo value = new ProtectedUsageLimitInfo(1, 10, AllocationInfo.UNIT_TYPE.VM);

                args[i] = wrapListValue(value, parameterClass, isList, isArray);
            } else if (FileLevelRecoveryRequest.class.isAssignableFrom(parameterClass)) {
                // The two request DTOs below are passed as freshly constructed default instances.
                final FileLevelRecoveryRequest value = new FileLevelRecoveryRequest();

                args[i] = wrapListValue(value, parameterClass, isList, isArray);
            } else if (IoFilterDeploymentInfoDto.class.isAssignableFrom(parameterClass)) {
                final IoFilterDeploymentInfoDto value = new IoFilterDeploymentInfoDto();

                args[i] = wrapListValue(value, parameterClass, isList, isArray);
            } else if (isMap && eventClass.equals(NoTransporterToTransporterConnectionAlarm.class)) {
                Identifiable entity = resolveEntity(eventClass, transporterClass, databaseEntitiesCache);
                if (entity == null) {
                    logWarning(eventClass, transporterClass);

                    return null;
                }
                args[i] = CollectionUtils.map(entity, CollectionUtils.arl(entity));
            } else {
                // From here on, plain values are produced; any wrapping into a list or array is
                // done by wrapListValue.
                if (String.class.isAssignableFrom(parameterClass)) {
                    args[i] = wrapListValue(getString(), parameterClass, isList, isArray);
                } else if (Long.class.equals(parameterClass) || long.class.equals(parameterClass)) {
                    args[i] = wrapListValue(nextLong(), parameterClass, isList, isArray);
                } else if (Integer.class.equals(parameterClass) || int.class.equals(parameterClass)) {
                    args[i] = wrapListValue(nextInt(), parameterClass, isList, isArray);
                } else if (Double.class.equals(parameterClass) || double.class.equals(parameterClass)) {
                    args[i] = wrapListValue(nextDouble(), parameterClass, isList, isArray);
                } else if (Float.class.equals(parameterClass) || float.class.equals(parameterClass)) {
                    args[i] = wrapListValue(nextFloat(), parameterClass, isList, isArray);
                } else if (Boolean.class.equals(parameterClass) || boolean.class.equals(parameterClass)) {
                    // Booleans are always true, so flag-dependent rendering shows only its true
                    // branch.
                    args[i] = wrapListValue(true, parameterClass, isList, isArray);
                } else if (DateTime.class.equals(parameterClass)) {
                    args[i] = wrapListValue(DateTime.now(), parameterClass, isList, isArray);
                } else if (Object.class.equals(parameterClass)) {
                    // A parameter declared as Object receives a random string.
                    args[i] = wrapListValue(getString(), parameterClass, isList, isArray);
                } else if (otherEntitiesCache.containsKey(parameterClass)) {
                    args[i] = wrapListValue(otherEntitiesCache.get(parameterClass), parameterClass, isList, isArray);
                } else {
                    // Any other type is logged as unsupported and the whole constructor is
                    // skipped.
                    logUnsupported(eventClass, parameterClass);

                    return null;
                }
            }

            // wrapListValue always builds a list, so a Set parameter needs this conversion; the
            // instanceof test leaves non-collection values untouched.
            if (isList && Set.class.isAssignableFrom(parameters[i]) && args[i] instanceof Collection) {
                args[i] = new LinkedHashSet<>((Collection)args[i]);   // LinkedHashSet is a Set with predictable order
            }
        }

        return args;
    }

    /**
     * O365Item parameters take the entity path too; resolveClassName maps them to ExchangeMailbox.
     */
    private boolean isDatabaseEntityClass(Class<?> parameterClass) {
        return Identifiable.class.isAssignableFrom(parameterClass) || O365Item.class.isAssignableFrom(parameterClass);
    }

    /**
     * The choice depends only on the event class, so a listed event class gets the same constant
     * for each of its enum parameters. For all other classes the last constant is used; for an
     * enum {A, B, C} that is C.
     */
    private Object createEnumValue(Class<?> eventClass, Class<?> parameterClass) {
        Object[] enumConstants = parameterClass.getEnumConstants();

        if (eventClass.equals(JobLimitViolationSoftAlarm.class) || eventClass.equals(JobLimitViolationHardAlarm.class)) {
            return enumConstants[0];
        } else if (eventClass.equals(JobCannotLockEvent.class)) {
            return LockingConstants.LOCK_REASON.CREATE;
        } else if (eventClass.equals(SetupRtrServiceCompletedEvent.class)) {
            return Activity.STATUS.COMPLETED;
        } else if (eventClass.equals(TransporterConfirmationAlarm.class)) {
            return CommonConstants.CONFIRM_REASON.UPGRADE_PHYSICAL_AGENT_TO_TRANSPORTER;
        } else if (eventClass.equals(LimitViolationHardAlarm.class)) {
            return AllocationInfo.UNIT_TYPE.VM;
        } else {
            return enumConstants[enumConstants.length - 1];
        }
    }

    /**
     * Here parameterClass is the element type. A list parameter gets a one-element list, an array
     * parameter gets a one-element array, and anything else gets the value itself.
     */
    private Object wrapListValue(Object value, Class<?> parameterClass, boolean isList, boolean isArray) {
        if (isList) {
            return CollectionUtils.arl(value);  // some arguments are passed in collections instead of plain objects
        } else if (isArray) {
            // Array.newInstance gives the array the element's runtime type, for example String[]
            // rather than Object[], which reflection needs when it matches the constructor
            // parameter.
            Object[] array = (Object[])Array.newInstance(parameterClass, 1);
            array[0] = value;

            return array;
        } else {
            return value;
        }
    }

    /**
     * Supplies element types that cannot be read from a raw List or Collection parameter. The
     * position counts all parameters of the constructor, not only the collections: for
     * BackupObjectBulkRemovedEvent, position 0 yields BackupObject and position 1 yields Long.
     */
    private Class<?> resolveListType(Class<?> eventClass, int position) {
        Class<?> clazz = null;

        if (eventClass.equals(UpdateRemoteTransportersFinishedEvent.class) || eventClass.equals(NoTransportersAvailableForVmAlarm.class)) {
            clazz = TransporterHost.class;
        } else if (eventClass.equals(BackupSystemStartedEvent.class) || eventClass.equals(BackupSystemFinishedEvent.class)) {
            clazz = BackupRepository.class;
        } else if (eventClass.equals(NoTransportersAvailableAlarm.class) || eventClass.equals(NoTransporterToHostConnectionsAlarm.class)) {
            clazz = TransporterDetectionResponse.Verdict.class;
        } else if (eventClass.equals(AlarmSr4.class) || eventClass.equals(AlarmSr5.class) || eventClass.equals(AlarmSr7.class)
            || eventClass.equals(AlarmSr10.class) || eventClass.equals(AlarmSr13.class) || eventClass.equals(AlarmSr14.class)) {
            clazz = RunSiteRecoveryActionResponse.Verdict.class;
        } else if (eventClass.equals(JobCannotLockEvent.class)) {
            clazz = LockingConstants.LOCK_REASON.class;
        } else if (eventClass.equals(LicenseHasNotEnoughUnitsAlarm.class)) {
            clazz = ProtectedUsageLimitInfo.class;
        } else if (eventClass.equals(SavepointBulkRemovedEvent.class) || (eventClass.equals(SavepointRemovedEvent.class) && position == 0)
            || (eventClass.equals(SavepointRemoveFailedEvent.class) && position == 0)) {
            clazz = Savepoint.class;
        } else if (eventClass.equals(BackupObjectBulkRemovedEvent.class)) {
            clazz = position == 0 ? BackupObject.class : Long.class;
        } else if (eventClass.equals(EventError365.class)) {
            clazz = BackupObject.class;
        } else if (eventClass.equals(LimitViolationHardAlarm.class) || eventClass.equals(LimitVmProtectedViolationHardAlarm.class)) {
            clazz = Job.class;
        } else if (eventClass.equals(BackupObjectRemovedEvent.class)) {
            clazz = Long.class;
        } else if (eventClass.equals(FiJobRepository002Error.class) || eventClass.equals(FiJobRepository007Error.class)) {
            clazz = AbstractFiJobRepositoryEvent.FailedMember.class;
        } else if (eventClass.equals(VmeVmSkippedAlarm.class)) {
            clazz = VmeSkippedVm.class;
        } else if (eventClass.equals(RansomwareScanSkippedEvent.class)) {
            clazz = ExtendedSavepointInfo.UnsupportedReason.class;
        }

        // Any event class not listed gets String elements, filled with random strings.
        return clazz == null ? String.class : clazz;
    }

    /**
     * Keys and values alternate in the argument list. A null value means that type is accepted but
     * passed as null. The cache is rebuilt per createEvents call, so every event taking one of
     * these types shares the same instance, including the random strings drawn here. A
     * LicenseServiceException from the license lookup propagates to run.
     */
    private Map<Class<?>, Object> createDummyCache() throws LicenseServiceException {
        return CollectionUtils.map(
            SessionRequestDto.class, null,
            ExportRequestDto.class, null,
            AgentSessionRequestDto.class, null,
            MsAdRecoveryRequestDto.class, null,
            DownloadRequestDto.class, null,
            ForwardRequestDto.class, null,
            NasRecoveryRequest.class, null,
            DiskMountRequestDto.class, null,
            ExchangeRecoveryRequestDto.class, null,
            LocalExportJsonDto.class, new LocalExportJsonDto().setFormat(ExportBackupConstants.FORMAT.VMDK),
            CifsExportJsonDto.class, new CifsExportJsonDto().setPath("c:/").setFormat(ExportBackupConstants.FORMAT.VMDK),
            SqlRecoveryRequestDto.class, null,
            FileRecoveryRequestDto.class, null,
            Office365RecoveryRequest.class, null,
            NfsExportJsonDto.class, new NfsExportJsonDto().setPath("c:/").setFormat(ExportBackupConstants.FORMAT.VMDK),
            I18nKey.class, createI18nKey(),
            CreateBootableMediaRequestDto.class, null,
            GetIsoRequestDto.class, null,
            RansomwareScanLog.class, new RansomwareScanLog(
                null,
                getString(),
                getString(),
                Collections.emptyList(),
                getString(),
                DateTime.now(),
                getString(),
                getString(),
                getString(),
                getString(),
                null
            ),
            RansomwareEventInfo.class, createRansomwareEventInfo(),
            RunRansomwareScanRequest.class, new RunRansomwareScanRequest(),
            FullBackupRunSettings.class, new FullBackupRunSettings(JobOptions.RUN_SETTINGS_TYPE.EVERY, null, null, null, FullBackupRunSettings.SETTING.DAY_OF_WEEK, 1),
            VmeSkippedVm.class, new VmeSkippedVm(getString(), nextLong(), VmeSkipReason.NO_RESOLVABLE_HOST),
            AbstractFiJobRepositoryEvent.FailedMember.class, new AbstractFiJobRepositoryEvent.FailedMember(getString(), getString()),
            ProductLicense.class, licenseService.getActiveProductLicense(),
            TenantDataCollectInfo.class, new TenantDataCollectInfo(nextLong(), getString()),
            PrettyDate.class, new PrettyDate(DateTime.now(), LocaleUtils.getTimestampFormat3(), LocaleUtils.getTimestampFormat3En()),
            SkippedJobRunEventInfo.class, null
        );
    }

    /**
     * Describes an infected scan result with a fixed count of two infected files; all text fields
     * are random strings and the detection time is now.
     */
    private static RansomwareEventInfo createRansomwareEventInfo() {
        return new RansomwareEventInfo()
            .setScanResultType(RansomwareScanConstants.SCAN_RESULT_TYPE.INFECTED)
            .setInfectedFileCount(2)
            .setRepositoryVid(getString())
            .setBackupObjectVid(getString())
            .setSavepointId(nextLong())
            .setScanMethod(getString())
            .setDetectionTime(DateTime.now())
            .setAntivirusName(getString())
            .setScanServerName(getString())
            .setFirstInfectedFilePaths(CollectionUtils.arl(getString(), getString()))
            .setDetail(getString())
            .setScanLogPath(getString());
    }

    /**
     * The key is fixed and takes no arguments. Each rendering method ignores any arguments passed
     * in and returns Lang.get for that key.
     */
    private I18nKey createI18nKey() {
        return new I18nKey() {
            public String key() {
                return "services.event.sample.i18n.key";
            }

            public Object[] arguments() {
                return new Object[0];
            }

            @Override
            public String toString() {
                return Lang.get(key(), new Object[0]);
            }

            @Override
            public String toEnglishString() {
                return Lang.get(key(), new Object[0]);
            }

            public String getEnglish(Object[] newArguments) {
                return Lang.get(key(), new Object[0]);
            }

            public String get(Object[] newArguments) {
                return Lang.get(key(), new Object[0]);
            }
        };
    }

    /**
     * Produces "RND_" followed by five random printable characters, so each value is nine
     * characters long and easy to spot as sample data. It is static so the static ransomware
     * builder can call it.
     */
    private static String getString() {
        return "RND_" + RandomStringUtils.insecure().nextPrint(5);
    }

    /**
     * Maps declared entity types to a concrete stored class. Identifiable, VirtualMachine and
     * ItemMonitorable all become the VMware VM class. Any other interface not listed yields null
     * and is reported as unsupported, while a concrete class is returned as is.
     */
    private Class<?> resolveClassName(Class<?> parameterClass, Class<?> eventClass) {
        if (parameterClass.equals(Identifiable.class) || parameterClass.equals(VirtualMachine.class)) {
            return vmClass;
        } else if (parameterClass.equals(ItemMonitorable.class)) {
            return vmClass;
        } else if (parameterClass.equals(DiscoveryItem.class)) {
            // This alarm always gets the Hyper-V discovery item, whatever useVmware selects.
            if (eventClass.equals(TransporterConfirmationAlarm.class)) {
                return diClassHyperv;
            } else {
                return diClass;
            }
        } else if (parameterClass.equals(StorageType.class)) {   // TODO: it is interface
            return repoClass;
        } else if (parameterClass.equals(SourceObject.class)) {
            return JobObject.class;
        } else if (parameterClass.equals(VmVirtualDisk.class)) {
            return vmDiskClass;
        } else if (parameterClass.equals(VmVirtualNic.class)) {
            return vmNicClass;
        } else if (parameterClass.equals(Volume.class)) {
            return vmVolumeClass;
        } else if (parameterClass.equals(O365Item.class)) {
            return ExchangeMailbox.class;
        } else if (parameterClass.isInterface()) {
            return null;
        } else {
            return parameterClass;
        }
    }

    /**
     * Returns the entity to pass, or null when none exists. For TransporterCannotBeUsedAlarm it
     * queries by the "type" attribute for VMAGENT and bypasses the cache. Otherwise it reads only
     * the first row (range 0 to 1) and caches a hit per class. A miss is not cached, so an empty
     * table is queried again for each constructor that needs it.
     */
    private Identifiable resolveEntity(Class<?> eventClass, Class<?> targetClass, Map<Class<?>, Identifiable> cache) {
        if (eventClass.equals(TransporterCannotBeUsedAlarm.class)) {
            return (Identifiable)gr.getSingleByAttribute(targetClass, null, "type", TransporterHost.TYPE.VMAGENT);
        } else {
            final Identifiable entity;
            if (cache.containsKey(targetClass)) {
                entity = cache.get(targetClass);
            } else {
                ListResult result = gr.getList(targetClass, Filter.create().withRange(0, 1));
                List<?> list = result.getList();

                if (list.isEmpty()) {
                    return null;
                }

                // List.getFirst is a plain first-element read, safe here because emptiness was
                // checked above.
                entity = (Identifiable)list.getFirst();
                cache.put(targetClass, entity);
            }

            return entity;
        }
    }

    /**
     * Only logs; the caller returns null so the constructor counts as skipped.
     */
    private void logWarning(Class<?> eventClass, Class<?> targetClass) {
        alerter.l7warn("services.event.sample.skipping", eventClass, targetClass);  // skipping vacant event class TODO: clearly define notion of vacant
    }

    /**
     * Only logs, like logWarning; the caller returns null so the constructor counts as skipped.
     */
    private void logUnsupported(Class<?> eventClass, Class<?> parameterClass) {
        alerter.l7warn("services.event.sample.unsupported", eventClass, parameterClass);  // skipping unsupported class TODO: clearly define notion of unsupported
    }

    /**
     * These helpers wrap the commons-lang insecure generators; they are static so the static
     * ransomware builder can use them.
     */
    private static int nextInt() {
        return RandomUtils.insecure().randomInt();
    }

    private static long nextLong() {
        return RandomUtils.insecure().randomLong();
    }

    private static float nextFloat() {
        return RandomUtils.insecure().randomFloat();
    }

    private static double nextDouble() {
        return RandomUtils.insecure().randomFloat();
    }
}
