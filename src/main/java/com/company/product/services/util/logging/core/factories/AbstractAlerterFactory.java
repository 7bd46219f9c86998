package com.company.product.services.util.logging.core.factories;

import com.company.product.services.event.core.EventService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.core.LoggingServiceImpl;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Base of the factories of the "Alerter..." beans: each creates the alerter of one server area,
 * logging under the area's name. The event service is looked up on first use, since it has an
 * alerter of its own.
 */
public abstract class AbstractAlerterFactory implements FactoryBean<Object>, ApplicationContextAware {

    static final String EXCEPTION_LOGGER_NAME = "Exceptions";

    private ApplicationContext applicationContext;
    private volatile EventService eventService;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    protected Alerter createAlerter(String name) {
        return new Alerter(
            name,
            LoggingServiceImpl.getLoggerByName(name),
            LoggingServiceImpl.getLoggerByName(EXCEPTION_LOGGER_NAME),
            this::getEventService
        );
    }

    private EventService getEventService() {
        if (eventService == null) {
            eventService = applicationContext.getBean(EventService.class);
        }
        return eventService;
    }

    @Override
    public Class<?> getObjectType() {
        return Alerter.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }
}
