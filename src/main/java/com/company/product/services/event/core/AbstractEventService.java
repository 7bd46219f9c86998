package com.company.product.services.event.core;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.DeferredAlarmDelivery;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.dto.EventMetadata;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.CustomInfoAware;
import com.company.product.services.event.core.interfaces.GenericEventListener;
import com.company.product.services.event.core.interfaces.JobAware;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.interfaces.RelatedEntityAware;
import com.company.product.services.event.core.interfaces.TransientAware;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.util.logging.Alerter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.util.ReflectionUtils;

/**
 * Raises events: saves those that are not transient as {@link Event} rows and passes every event to
 * its listeners. A listener is either a {@link GenericEventListener} registered for a class, or a
 * method annotated with {@link EventListener} that takes the event class as its only parameter; the
 * methods of every Spring bean are found when the context starts, and an instance can register its
 * own with {@link #addListenersForInstance(Object)}. Listeners of {@link Event} receive every event.
 * Inside a transaction, listeners run after the commit.
 *
 * @param <S> the enum of event sources
 */
public abstract class AbstractEventService<S extends Enum<S>> {

    /**
     * The job info events of the current thread belong to; setJobInfo pushes, resetJobInfo pops.
     */
    private static final ThreadLocal<Deque<EventJobInfo>> JOB_INFO = ThreadLocal.withInitial(ArrayDeque::new);

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterEvent")
    protected Alerter alerter;

    @Autowired
    protected EventDao eventDao;

    @Autowired
    private ApplicationContext applicationContext;

    private final Map<Class<?>, CopyOnWriteArrayList<GenericEventListener<BasicEvent>>> listeners = new ConcurrentHashMap<>();
    private final Map<Class<?>, List<MethodListener>> methodListeners = new ConcurrentHashMap<>();
    private final Set<Object> registeredInstances = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
    private final Map<Class<?>, Alerter> customAlerters = new ConcurrentHashMap<>();
    private volatile boolean listenersSuspended;

    private record MethodListener(Object target, Method method) {
    }

    // Hooks of the concrete service.

    protected abstract void sendExternalNotification(Event event, BasicEvent eventObject, EventJobInfo jobInfo);

    protected abstract HasTypeId resolveType(Identifiable item);

    protected abstract Long getCurrentUserId();

    protected abstract boolean isNotificationAllowed(PlatformEventConstants.SEVERITY severity);

    protected abstract boolean isSaveAllowed(Event event);

    protected abstract void onEventSaved(Event event, EventMetadata metadata);

    public abstract void registerDeferredAlarmDelivery(DeferredAlarmDelivery handle);

    public abstract void unregisterDeferredAlarmDelivery(DeferredAlarmDelivery handle);

    public abstract void supersedeDeferredAlarms(long stepId) throws EventServiceException;

    public abstract void releaseDeferredAlarms(long stepId) throws EventServiceException;

    public abstract int removeOlderThan(DateTime killAllBefore) throws EventServiceException;

    // Raising events.

    public Event event(PlatformEventConstants.SEVERITY severity, S source, BasicEvent event) {
        return raise(PlatformEventConstants.TYPE.EVENT, severity, source, event);
    }

    public Event eventInfo(S source, BasicEvent event) {
        return raise(PlatformEventConstants.TYPE.EVENT, PlatformEventConstants.SEVERITY.INFO, source, event);
    }

    public Event eventWarning(S source, BasicEvent event) {
        return raise(PlatformEventConstants.TYPE.EVENT, PlatformEventConstants.SEVERITY.WARNING, source, event);
    }

    public Event eventError(S source, BasicEvent event) {
        return raise(PlatformEventConstants.TYPE.EVENT, PlatformEventConstants.SEVERITY.ERROR, source, event);
    }

    public Event alarmInfo(S source, BasicEvent alarm) {
        return raise(PlatformEventConstants.TYPE.ALARM, PlatformEventConstants.SEVERITY.INFO, source, alarm);
    }

    public Event alarmWarning(S source, BasicEvent alarm) {
        return raise(PlatformEventConstants.TYPE.ALARM, PlatformEventConstants.SEVERITY.WARNING, source, alarm);
    }

    public Event alarmError(S source, BasicEvent alarm) {
        return raise(PlatformEventConstants.TYPE.ALARM, PlatformEventConstants.SEVERITY.ERROR, source, alarm);
    }

    /**
     * A warning alarm that is raised only when no undismissed alarm of its kind exists for the same
     * parameters; otherwise the existing alarm is returned.
     */
    public Event alarmWarningLazy(S source, BasicEvent alarm) {
        Event existing = findLast(alarm, true);
        return existing != null ? existing : alarmWarning(source, alarm);
    }

    private Event raise(PlatformEventConstants.TYPE type, PlatformEventConstants.SEVERITY severity, S source, BasicEvent eventObject) {
        EventObject annotation = eventObject.getClass().getAnnotation(EventObject.class);
        Boolean transientFlag = eventObject instanceof TransientAware ? ((TransientAware) eventObject).getTransient() : null;
        boolean isTransient = transientFlag != null ? transientFlag : annotation == null || annotation.isTransient();
        EventMetadata metadata = new EventMetadata(annotation, isTransient);
        EventJobInfo jobInfo = resolveJobInfo(eventObject);

        log(severity, eventObject);

        Event saved = null;
        if (!isTransient) {
            try {
                saved = save(type, severity, source, eventObject, metadata, jobInfo);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
        if (saved != null && isNotificationAllowed(severity)) {
            sendExternalNotification(saved, eventObject, jobInfo);
        }
        dispatch(source, eventObject, saved);
        return saved;
    }

    private Event save(PlatformEventConstants.TYPE type, PlatformEventConstants.SEVERITY severity, S source, BasicEvent eventObject,
                       EventMetadata metadata, EventJobInfo jobInfo) throws Exception {
        Event event = toEvent(type, severity, source, eventObject, metadata, jobInfo);
        if (!isSaveAllowed(event)) {
            return null;
        }
        return gr.writeAndReturn(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                Event result = event;
                if (metadata.isUnique() && type == PlatformEventConstants.TYPE.ALARM) {
                    // A unique alarm replaces the text of the undismissed one of its kind instead of adding a row.
                    Event existing = eventDao.getLast(event.getName(), event.getlParam(), event.getrParam(), event.getJobId(), true);
                    if (existing != null) {
                        existing.setTitle(event.getTitle()).setDescription(event.getDescription())
                                .setSeverity(event.getSeverity()).setUpdated(event.getUpdated()).setCustomInfo(event.getCustomInfo());
                        return (T) gr.save(existing);
                    }
                }
                result = gr.save(result);
                onEventSaved(result, metadata);
                return (T) result;
            }
        });
    }

    private Event toEvent(PlatformEventConstants.TYPE type, PlatformEventConstants.SEVERITY severity, S source, BasicEvent eventObject,
                          EventMetadata metadata, EventJobInfo jobInfo) {
        DateTime now = DateTime.now();
        Event event = new Event()
                .setName(nameOf(eventObject.getClass()))
                .setUuid(metadata.getUuid())
                .setType(type)
                .setSeverity(severity)
                .setSource((com.company.product.services.event.EventConstants.SOURCE) (Enum<?>) source)
                .setTitle(eventObject.getTitle())
                .setDescription(eventObject.getDescription())
                .setDismissible(type == PlatformEventConstants.TYPE.ALARM && metadata.isDismissible())
                .setDismissed(false)
                .setHidden(metadata.isSilent())
                .setIsCritical(metadata.isCritical())
                .setAdded(now)
                .setUpdated(now)
                .setTriggeredByUserId(getCurrentUserId());
        if (eventObject instanceof ParameterAware) {
            event.setlParam(((ParameterAware) eventObject).getLParam());
            event.setrParam(((ParameterAware) eventObject).getRParam());
        }
        if (eventObject instanceof CustomInfoAware) {
            event.setCustomInfo(((CustomInfoAware) eventObject).getCustomInfo());
        }
        if (eventObject instanceof RelatedEntityAware) {
            event.setRelatedVids(((RelatedEntityAware) eventObject).getRelatedVids());
        }
        if (jobInfo != null && jobInfo != EventJobInfo.EMPTY) {
            event.setJobId(jobInfo.getJobId());
            event.setJobExecutionId(jobInfo.getJobExecutionId());
            if (jobInfo.getInitiatedByUserId() != null) {
                // Events of a run that a user started show that user, not the system account the
                // run works under.
                event.setTriggeredByUserId(jobInfo.getInitiatedByUserId());
            }
        }
        return event;
    }

    private EventJobInfo resolveJobInfo(BasicEvent eventObject) {
        if (eventObject instanceof JobAware) {
            EventJobInfo own = ((JobAware) eventObject).getJobInfo();
            EventJobInfo scope = getJobInfo();
            if (own != null) {
                // The scope's deferral frame goes with the event when both name the same job.
                return scope != null && scope.getDeferredAlarmDelivery() != null && java.util.Objects.equals(scope.getJobId(), own.getJobId())
                        ? own.withDeferredAlarmDelivery(scope.getDeferredAlarmDelivery()) : own;
            }
        }
        return getJobInfo();
    }

    private void log(PlatformEventConstants.SEVERITY severity, BasicEvent eventObject) {
        Alerter target = customAlerters.getOrDefault(eventObject.getClass(), alerter);
        String text = eventObject.getClass().getSimpleName() + ": " + eventObject.getTitle() + " - " + eventObject.getDescription();
        switch (severity) {
            case ERROR -> target.error(text);
            case WARNING -> target.warn(text);
            case DEBUG -> target.debug(text);
            default -> target.info(text);
        }
    }

    /**
     * The stored name of an event class: the id of its @EventObject, else its simple name.
     */
    protected static String nameOf(Class<?> eventClass) {
        EventObject annotation = eventClass.getAnnotation(EventObject.class);
        return annotation != null && !annotation.id().isEmpty() ? annotation.id() : eventClass.getSimpleName();
    }

    // Updating and querying saved events.

    /**
     * A failure to store the update is thrown, for the caller to report; progress reporting must
     * not end the work it reports on.
     */
    public void updateProgressAndDescription(Event event, int progress, String description) throws EventServiceException {
        if (event == null) {
            return;
        }
        try {
            gr.write(() -> {
                Event local = gr.get(Event.class, event.getId());
                if (local != null) {
                    local.setProgress(progress).setUpdated(DateTime.now());
                    if (description != null) {
                        local.setDescription(description);
                    }
                    gr.save(local);
                }
            });
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    public void updateTitleAndDescriptionNotDismissed(Class<?> eventClass, String title, String description) throws EventServiceException {
        try {
            gr.write(() -> {
                for (Event event : eventDao.findAlarms(Collections.singleton(nameOf(eventClass)), null, null, null, null, null, true)) {
                    gr.save(event.setTitle(title).setDescription(description).setUpdated(DateTime.now()));
                }
            });
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    public boolean exist(Class<?> eventClass) {
        return Boolean.TRUE.equals(read(() -> eventDao.getLast(nameOf(eventClass), null, null, null, false) != null));
    }

    public boolean existNotDismissed(Class<?> eventClass) {
        return Boolean.TRUE.equals(read(() -> eventDao.getLast(nameOf(eventClass), null, null, null, true) != null));
    }

    public boolean existNotDismissed(BasicEvent event) {
        return findLast(event, true) != null;
    }

    public boolean existNotDismissed(Identifiable item, Class<?> eventClass) {
        return Boolean.TRUE.equals(read(() -> eventDao.getLast(nameOf(eventClass), item.getId(), resolveType(item).getTypeUuid(), null, true) != null));
    }

    public boolean existNotDismissed(Long lParam, Long rParam, Class<?> eventClass) {
        return Boolean.TRUE.equals(read(() -> eventDao.getLast(nameOf(eventClass), lParam, rParam, null, true) != null));
    }

    public Event getLastEvent(Class<?> eventClass) {
        return read(() -> eventDao.getLast(nameOf(eventClass), null, null, null, false));
    }

    public Event getLastEventFor(Identifiable item, Class<?> eventClass) {
        return read(() -> eventDao.getLast(nameOf(eventClass), item.getId(), resolveType(item).getTypeUuid(), null, false));
    }

    private Event findLast(BasicEvent event, boolean undismissedOnly) {
        Long lParam = event instanceof ParameterAware ? ((ParameterAware) event).getLParam() : null;
        Long rParam = event instanceof ParameterAware ? ((ParameterAware) event).getRParam() : null;
        EventJobInfo jobInfo = resolveJobInfo(event);
        Long jobId = jobInfo == null ? null : jobInfo.getJobId();
        return read(() -> eventDao.getLast(nameOf(event.getClass()), lParam, rParam, jobId, undismissedOnly));
    }

    private <T> T read(java.util.function.Supplier<T> query) {
        try {
            return gr.readAndReturn(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <R> R execute() {
                    return (R) query.get();
                }
            });
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    // Dismissing and removing alarms.

    public void dismissAlarm(Event alarm) {
        if (alarm != null) {
            dismiss(Collections.singletonList(alarm.getId()));
        }
    }

    public void dismissAlarmsWithName(Class<?> eventClass) {
        clear(Collections.singleton(nameOf(eventClass)), null, null, null, null, null, true);
    }

    public void removeAlarmsWithName(Class<?> eventClass) {
        clear(Collections.singleton(nameOf(eventClass)), null, null, null, null, null, false);
    }

    /**
     * Dismisses the alarms with the given event names.
     */
    public void dismissAlarmsWithNames(Collection<String> eventNames) {
        if (eventNames != null && !eventNames.isEmpty()) {
            clear(new HashSet<>(eventNames), null, null, null, null, null, true);
        }
    }

    public void clearAlarmsForItem(Identifiable item) {
        clear(null, null, item.getId(), resolveType(item).getTypeUuid(), null, null, true);
    }

    public void clearAlarmsForItem(Identifiable item, Class<?>... eventClasses) {
        clear(namesOf(eventClasses), null, item.getId(), resolveType(item).getTypeUuid(), null, null, true);
    }

    public void clearAlarmsWithPreservedEventsForItem(Identifiable item, Class<?>... preservedEventClasses) {
        clear(null, namesOf(preservedEventClasses), item.getId(), resolveType(item).getTypeUuid(), null, null, true);
    }

    public void clearAlarmsForItemByLParamAndType(Long lParam, HasTypeId type, Class<?> eventClass) {
        clear(Collections.singleton(nameOf(eventClass)), null, lParam, type.getTypeUuid(), null, null, true);
    }

    public void clearAlarmsByLRParam(Long lParam, Long rParam) {
        clear(null, null, lParam, rParam, null, null, true);
    }

    public void removeAlarmsByLRParam(Long lParam, Long rParam) {
        clear(null, null, lParam, rParam, null, null, false);
    }

    /**
     * Alarms of an item type: of the item with the id, or of every item of the type when id is null.
     */
    public void clearAlarms(HasTypeId type, Long id, PlatformEventConstants.SEVERITY severity, boolean dismiss) {
        clear(null, null, id, type.getTypeUuid(), null, severity, dismiss);
    }

    public void clearAllJobAlarms(boolean dismiss) {
        clearJobs(null, null, dismiss);
    }

    public void clearJobAlarms(PlatformEventConstants.SEVERITY severity, boolean dismiss, Long... jobIds) {
        clearJobs(Arrays.asList(jobIds), severity, dismiss);
    }

    public void dismissAlarmWithSource(Integer source, List<PlatformEventConstants.SEVERITY> severities, Long lParam) {
        try {
            gr.write(() -> eventDao.clearAlarms(eventDao.findAlarmsBySource(source, severities, lParam).stream()
                    .map(Event::getId).collect(Collectors.toList())));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Hides the alarms of a job while it is disabled, and shows them again when it is enabled.
     */
    public void toggleJobAlarms(boolean hide, Long jobId) {
        try {
            gr.write(() -> eventDao.setJobAlarmsHidden(jobId, hide));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private void clearJobs(List<Long> jobIds, PlatformEventConstants.SEVERITY severity, boolean dismiss) {
        try {
            gr.write(() -> apply(eventDao.findJobAlarms(jobIds, severity), dismiss));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private void clear(Set<String> names, Set<String> excludedNames, Long lParam, Long rParam, Long jobId,
                       PlatformEventConstants.SEVERITY severity, boolean dismiss) {
        try {
            gr.write(() -> apply(eventDao.findAlarms(names, excludedNames, lParam, rParam, jobId, severity, dismiss), dismiss));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private void apply(List<Event> alarms, boolean dismiss) {
        if (dismiss) {
            eventDao.clearAlarms(alarms.stream().map(Event::getId).collect(Collectors.toList()));
        } else {
            alarms.forEach(gr::remove);
        }
    }

    private void dismiss(List<Long> ids) {
        try {
            gr.write(() -> eventDao.clearAlarms(ids));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private static Set<String> namesOf(Class<?>... eventClasses) {
        return Arrays.stream(eventClasses).map(AbstractEventService::nameOf).collect(Collectors.toSet());
    }

    // The job info of the current thread.

    public EventJobInfo getJobInfo() {
        return JOB_INFO.get().peek();
    }

    public void setJobInfo(EventJobInfo jobInfo) {
        JOB_INFO.get().push(jobInfo == null ? EventJobInfo.EMPTY : jobInfo);
    }

    public void resetJobInfo() {
        Deque<EventJobInfo> stack = JOB_INFO.get();
        stack.poll();
        if (stack.isEmpty()) {
            JOB_INFO.remove();
        }
    }

    // Listeners.

    /**
     * Logs the events of the classes through the given alerter instead of the event service's own.
     */
    public void setCustomAlerterFor(Alerter customAlerter, Class<?>[] eventClasses) {
        for (Class<?> eventClass : eventClasses) {
            customAlerters.put(eventClass, customAlerter);
        }
    }

    @SuppressWarnings("unchecked")
    public void on(Class<?> eventClass, GenericEventListener<?> listener) {
        listeners.computeIfAbsent(eventClass, key -> new CopyOnWriteArrayList<>()).addIfAbsent((GenericEventListener<BasicEvent>) listener);
    }

    public void un(Class<?> eventClass, GenericEventListener<?> listener) {
        CopyOnWriteArrayList<GenericEventListener<BasicEvent>> registered = listeners.get(eventClass);
        if (registered != null) {
            registered.remove(listener);
        }
    }

    public void suspendListeners() {
        listenersSuspended = true;
    }

    public void resumeListeners() {
        listenersSuspended = false;
    }

    /**
     * Registers the @EventListener methods of the instance (of its class and superclasses), once per
     * instance.
     */
    public void addListenersForInstance(Object instance) {
        Object target = AopProxyUtils.getSingletonTarget(instance);
        Object listener = target != null ? target : instance;
        if (!registeredInstances.add(listener)) {
            return;
        }
        ReflectionUtils.doWithMethods(AopProxyUtils.ultimateTargetClass(listener), method -> {
            ReflectionUtils.makeAccessible(method);
            methodListeners.computeIfAbsent(method.getParameterTypes()[0], key -> new CopyOnWriteArrayList<>())
                    .add(new MethodListener(listener, method));
        }, method -> method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1);
    }

    /**
     * Registers the @EventListener methods of every singleton bean once the context has started.
     */
    @org.springframework.context.event.EventListener(ContextRefreshedEvent.class)
    public void onContextRefreshed(ContextRefreshedEvent contextEvent) {
        if (contextEvent.getApplicationContext() != applicationContext) {
            return;
        }
        for (String name : applicationContext.getBeanDefinitionNames()) {
            Class<?> type = applicationContext.getType(name);
            if (type == null || !hasListenerMethods(AopProxyUtils.ultimateTargetClass(type)) || !applicationContext.isSingleton(name)) {
                continue;
            }
            try {
                addListenersForInstance(applicationContext.getBean(name));
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    private static boolean hasListenerMethods(Class<?> type) {
        List<Method> found = new ArrayList<>();
        ReflectionUtils.doWithMethods(type, found::add, method -> method.isAnnotationPresent(EventListener.class));
        return !found.isEmpty();
    }

    private void dispatch(S source, BasicEvent eventObject, Event saved) {
        if (listenersSuspended) {
            return;
        }
        Runnable delivery = () -> deliver(source, eventObject, saved);
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCommit() {
                    delivery.run();
                }
            });
        } else {
            delivery.run();
        }
    }

    private void deliver(S source, BasicEvent eventObject, Event saved) {
        for (Map.Entry<Class<?>, CopyOnWriteArrayList<GenericEventListener<BasicEvent>>> entry : listeners.entrySet()) {
            if (entry.getKey() == Event.class || entry.getKey().isInstance(eventObject)) {
                for (GenericEventListener<BasicEvent> listener : entry.getValue()) {
                    try {
                        listener.onEvent(source, eventObject, saved);
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                }
            }
        }
        for (Map.Entry<Class<?>, List<MethodListener>> entry : methodListeners.entrySet()) {
            if (entry.getKey().isInstance(eventObject)) {
                for (MethodListener listener : entry.getValue()) {
                    try {
                        listener.method().invoke(listener.target(), eventObject);
                    } catch (InvocationTargetException e) {
                        alerter.error(e.getCause());
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                }
            }
        }
    }
}
