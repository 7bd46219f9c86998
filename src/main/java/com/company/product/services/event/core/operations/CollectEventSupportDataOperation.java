package com.company.product.services.event.core.operations;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.core.model.EventSupportData;
import com.company.product.services.event.mining.EventDataMiningService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Collects the event data of a support bundle.
 */
@Component
public class CollectEventSupportDataOperation {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private EventDataMiningService eventDataMiningService;

    public EventSupportData run() throws EventServiceException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    List<Event> alarms = gr.getMultipleByAttribute(Event.class, null, "type", PlatformEventConstants.TYPE.ALARM, "dismissed", false);
                    return (T) new EventSupportData(eventDataMiningService.getEventDataMiningIntegration().getCountByType(),
                            eventDataMiningService.getEventDataMiningIntegration().getCountBySource(), alarms);
                }
            });
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }
}
