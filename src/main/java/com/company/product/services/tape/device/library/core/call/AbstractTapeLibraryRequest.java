/*
 * Base request for tape library operations that adds an error action and an optional queue
 * registration to the device request. The registration is held in transient fields and its getter
 * is hidden from Jackson, so it is not serialized by either mechanism.
 */
package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.device.library.core.TapeLibraryOperationService;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class AbstractTapeLibraryRequest extends AbstractTapeDeviceRequest {

    //region Error Handling
    private ErrorInfoRequest.ACTION errorAction;

    public ErrorInfoRequest.ACTION getErrorAction() {
        return errorAction;
    }

    /**
     * Returns this so the error action can be chained with other setters.
     */
    public AbstractTapeLibraryRequest setErrorAction(ErrorInfoRequest.ACTION errorAction) {
        this.errorAction = errorAction;
        return this;
    }
    //endregion

    private transient boolean queueRegistrationSet;
    /**
     * queueRegistrationSet records that the setter was called, apart from the registration value
     * itself.
     */
    private transient TapeLibraryOperationService.QueueRegistration queueRegistration;

    //region Queue Registration
    public void setQueueRegistration(TapeLibraryOperationService.QueueRegistration queueRegistration) {
        this.queueRegistration = queueRegistration;
        queueRegistrationSet = true;
    }

    /**
     * Still true after setQueueRegistration(null), so it reports that a registration was set, not
     * that a non-null one exists.
     */
    public boolean hasQueueRegistration() {
        return queueRegistrationSet;
    }

    @JsonIgnore
    public TapeLibraryOperationService.QueueRegistration getQueueRegistration() {
        return queueRegistration;
    }
    //endregion
}
