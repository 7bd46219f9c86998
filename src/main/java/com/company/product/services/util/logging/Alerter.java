package com.company.product.services.util.logging;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.GenericEventListener;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * The logging and alerting entry point of one server area (Main, Backup, Discovery, ...). Log lines
 * go to the area's logger, prefixed with the objects set for the current thread; l7 methods take a
 * message key and render it in the current language. Events and alarms are handed to the event
 * service, which stores them and notifies its listeners.
 */
public class Alerter {

    private final String name;
    private final Logger logger;
    private final Logger exceptionLogger;
    private final Supplier<EventService> eventServiceSupplier;
    private final ThreadLocal<String> logPrefix = new ThreadLocal<>();

    public Alerter(String name, Logger logger, Logger exceptionLogger, Supplier<EventService> eventServiceSupplier) {
        this.name = name;
        this.logger = logger;
        this.exceptionLogger = exceptionLogger;
        this.eventServiceSupplier = eventServiceSupplier;
    }

    public String getName() {
        return name;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * The logger that receives full stack traces of the errors reported here.
     */
    public Logger getExceptionLogger() {
        return exceptionLogger;
    }

    private EventService events() {
        return eventServiceSupplier.get();
    }

    //region log prefix

    public String getLogPrefix() {
        return logPrefix.get();
    }

    public void setLogPrefix(String prefix) {
        if (prefix == null || prefix.isEmpty()) {
            logPrefix.remove();
        } else {
            logPrefix.set(prefix);
        }
    }

    public void setLogPrefix(Options options) {
        setLogPrefix(options == null ? null : options.getPrefix());
    }

    /**
     * Sets the prefix for the current thread and returns the one it replaces.
     */
    public String replaceLogPrefix(Options options) {
        String previous = getLogPrefix();
        setLogPrefix(options);
        return previous;
    }

    public void resetLogPrefix() {
        logPrefix.remove();
    }

    private String prefixed(Options options, String message) {
        String prefix = options != null ? options.getPrefix() : logPrefix.get();
        return prefix == null || prefix.isEmpty() ? message : prefix + message;
    }

    /**
     * A message with arguments is rendered like a message key: a key is looked up, any other
     * text is used as the pattern.
     */
    private static String format(String message, Object... arguments) {
        if (message == null || arguments == null || arguments.length == 0) {
            return message;
        }
        return Lang.get(message, arguments);
    }

    //endregion

    //region plain logging

    public void info(String message, Object... arguments) {
        if (logger.isInfoEnabled()) {
            logger.info(prefixed(null, format(message, arguments)));
        }
    }

    public void info(Options options, String message, Object... arguments) {
        if (logger.isInfoEnabled()) {
            logger.info(prefixed(options, format(message, arguments)));
        }
    }

    public void info(Throwable t) {
        logger.info(prefixed(null, String.valueOf(t)));
    }

    public void warn(String message, Object... arguments) {
        logger.warn(prefixed(null, format(message, arguments)));
    }

    public void warn(String message, Throwable t) {
        logger.warn(prefixed(null, message), t);
    }

    public void warn(Options options, String message, Object... arguments) {
        logger.warn(prefixed(options, format(message, arguments)));
    }

    public void warn(Throwable t) {
        logger.warn(prefixed(null, String.valueOf(t)), t);
    }

    public void debug(String message, Object... arguments) {
        if (logger.isDebugEnabled()) {
            logger.debug(prefixed(null, format(message, arguments)));
        }
    }

    public void error(String message, Object... arguments) {
        logger.error(prefixed(null, format(message, arguments)));
    }

    public void error(String message, Throwable t) {
        logger.error(prefixed(null, message), t);
        exceptionLogger.error(prefixed(null, message), t);
    }

    /**
     * Logs the error's description to the area log and its stack trace to the exception log too.
     */
    public void error(Throwable t) {
        logger.error(prefixed(null, String.valueOf(t)), t);
        exceptionLogger.error(prefixed(null, String.valueOf(t)), t);
    }

    //endregion

    //region localized logging

    public void l7info(String key, Object... arguments) {
        l7info(null, key, arguments);
    }

    public void l7info(Options options, String key, Object... arguments) {
        if (logger.isInfoEnabled()) {
            logger.info(prefixed(options, Lang.get(key, arguments)));
        }
    }

    public void l7warn(String key, Object... arguments) {
        l7warn(null, key, arguments);
    }

    public void l7warn(Options options, String key, Object... arguments) {
        logger.warn(prefixed(options, Lang.get(key, arguments)));
    }

    public void l7error(String key, Object... arguments) {
        l7error(null, key, arguments);
    }

    public void l7error(Options options, String key, Object... arguments) {
        logger.error(prefixed(options, Lang.get(key, arguments)));
    }

    public void l7debug(String key, Object... arguments) {
        l7debug(null, key, arguments);
    }

    public void l7debug(Options options, String key, Object... arguments) {
        if (logger.isDebugEnabled()) {
            logger.debug(prefixed(options, Lang.get(key, arguments)));
        }
    }

    public void l7(PlatformEventConstants.SEVERITY severity, String key, Object... arguments) {
        l7(severity, null, key, arguments);
    }

    public void l7(PlatformEventConstants.SEVERITY severity, Options options, String key, Object... arguments) {
        switch (severity) {
            case ERROR:
                l7error(options, key, arguments);
                break;
            case WARNING:
                l7warn(options, key, arguments);
                break;
            default:
                l7info(options, key, arguments);
        }
    }

    /**
     * A stream whose text is logged line by line at the given severity; closing it logs the last,
     * unterminated line.
     */
    public OutputStream getOutputStream(final PlatformEventConstants.SEVERITY severity) {
        return new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public void write(int b) {
                if (b == '\n') {
                    flushLine();
                } else if (b != '\r') {
                    line.write(b);
                }
            }

            @Override
            public void close() {
                flushLine();
            }

            private void flushLine() {
                if (line.size() == 0) {
                    return;
                }
                String text = prefixed(null, line.toString(StandardCharsets.UTF_8));
                line.reset();
                switch (severity) {
                    case ERROR:
                        logger.error(text);
                        break;
                    case WARNING:
                        logger.warn(text);
                        break;
                    default:
                        logger.info(text);
                }
            }
        };
    }

    //endregion

    //region events and alarms

    public Event event(PlatformEventConstants.SEVERITY severity, EventConstants.SOURCE source, BasicEvent event) {
        return events().event(severity, source, event);
    }

    public Event eventInfo(EventConstants.SOURCE source, BasicEvent event) {
        return events().eventInfo(source, event);
    }

    public Event eventWarning(EventConstants.SOURCE source, BasicEvent event) {
        return events().eventWarning(source, event);
    }

    public Event eventError(EventConstants.SOURCE source, BasicEvent event) {
        return events().eventError(source, event);
    }

    public Event alarmInfo(EventConstants.SOURCE source, BasicEvent alarm) {
        return events().alarmInfo(source, alarm);
    }

    public Event alarmWarning(EventConstants.SOURCE source, BasicEvent alarm) {
        return events().alarmWarning(source, alarm);
    }

    public Event alarmError(EventConstants.SOURCE source, BasicEvent alarm) {
        return events().alarmError(source, alarm);
    }

    /**
     * Raises the warning alarm unless one of the same kind is already open and not dismissed.
     */
    public Event alarmWarningLazy(EventConstants.SOURCE source, BasicEvent alarm) {
        return events().alarmWarningLazy(source, alarm);
    }

    public void updateProgressAndDescription(Event event, int progress, String description) throws EventServiceException {
        events().updateProgressAndDescription(event, progress, description);
    }

    public void updateTitleAndDescriptionNotDismissed(Class<?> eventClass, String title, String description) throws EventServiceException {
        events().updateTitleAndDescriptionNotDismissed(eventClass, title, description);
    }

    public boolean exist(Class<?> eventClass) {
        return events().exist(eventClass);
    }

    public boolean existNotDismissed(Class<?> eventClass) {
        return events().existNotDismissed(eventClass);
    }

    public boolean existNotDismissed(BasicEvent event) {
        return events().existNotDismissed(event);
    }

    public boolean existNotDismissed(Identifiable item, Class<?> eventClass) {
        return events().existNotDismissed(item, eventClass);
    }

    public boolean existNotDismissed(Long lParam, Long rParam, Class<?> eventClass) {
        return events().existNotDismissed(lParam, rParam, eventClass);
    }

    public Event getLastEvent(Class<?> eventClass) {
        return events().getLastEvent(eventClass);
    }

    public Event getLastEventFor(Identifiable item, Class<?> eventClass) {
        return events().getLastEventFor(item, eventClass);
    }

    public void dismissAlarm(Event alarm) {
        events().dismissAlarm(alarm);
    }

    public void dismissAlarmsWithName(Class<?>... eventClasses) {
        for (Class<?> eventClass : eventClasses) {
            events().dismissAlarmsWithName(eventClass);
        }
    }

    /**
     * Dismisses the alarms with the given event names.
     */
    public void dismissAlarmsWithName(String... eventNames) {
        events().dismissAlarmsWithNames(Arrays.asList(eventNames));
    }

    /**
     * Dismisses the item's alarms of the given kinds.
     */
    public void dismissAlarmsWithName(Identifiable item, Class<?>... eventClasses) {
        events().clearAlarmsForItem(item, eventClasses);
    }

    public void removeAlarmsWithName(Class<?> eventClass) {
        events().removeAlarmsWithName(eventClass);
    }

    public void clearAlarmsForItem(Identifiable item) {
        events().clearAlarmsForItem(item);
    }

    public void clearAlarmsForItem(Identifiable item, Class<?>... eventClasses) {
        events().clearAlarmsForItem(item, eventClasses);
    }

    public void clearAlarmsWithPreservedEventsForItem(Identifiable item, Class<?>... preservedEventClasses) {
        events().clearAlarmsWithPreservedEventsForItem(item, preservedEventClasses);
    }

    public void clearAlarmsForItemByLParamAndType(Long lParam, HasTypeId type, Class<?> eventClass) {
        events().clearAlarmsForItemByLParamAndType(lParam, type, eventClass);
    }

    public void clearAlarmsByLRParam(Long lParam, Long rParam) {
        events().clearAlarmsByLRParam(lParam, rParam);
    }

    public void removeAlarmsByLRParam(Long lParam, Long rParam) {
        events().removeAlarmsByLRParam(lParam, rParam);
    }

    //endregion

    //region job info and listeners

    public EventJobInfo getJobInfo() {
        return events().getJobInfo();
    }

    public void setJobInfo(EventJobInfo jobInfo) {
        events().setJobInfo(jobInfo);
    }

    public void resetJobInfo() {
        events().resetJobInfo();
    }

    public void addListenersForInstance(Object instance) {
        events().addListenersForInstance(instance);
    }

    public void on(Class<?> eventClass, GenericEventListener listener) {
        events().on(eventClass, listener);
    }

    public void un(Class<?> eventClass, GenericEventListener listener) {
        events().un(eventClass, listener);
    }

    public void suspendListeners() {
        events().suspendListeners();
    }

    public void resumeListeners() {
        events().resumeListeners();
    }

    //endregion

    @Override
    public String toString() {
        return "Alerter" + name;
    }
}
