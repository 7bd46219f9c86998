package com.company.product.services.tape.device.library.core;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.features.tape.library.call.GetLibraryInfoResponse;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.i18n.keys.I18nKeyUtils;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.core.event.EventError184;
import com.company.product.services.tape.core.event.EventError228;
import com.company.product.services.tape.core.event.EventError257;
import com.company.product.services.tape.core.event.EventTape001;
import com.company.product.utils.Utils;

import org.springframework.stereotype.Service;

/**
 * Turns the failure of a tape action into the alert text shown on the device or cartridge and
 * the alarm raised for it.
 */
@Service
public class TapeLibraryExceptionProcessingService {

    /**
     * The alert is the failure's own description. The alarm depends on the plugin reason: an
     * unreachable or untrusted transporter gives error184, a drive that needs cleaning tape001, a
     * failure on a cartridge error228, and any other failure error257 on the device.
     */
    public ErrorInfoResponse getErrorInfo(ErrorInfoRequest request) {
        final Throwable t = request.getThrowable();
        final String alert = Utils.getDescription(t);
        final I18nKey actionName = I18nKeyUtils.i18nKey("services.tape.action." + request.getAction().name().toLowerCase());
        final TapeConstants.REASON reason = findReason(t);

        final BasicEvent alarm;
        if ((TapeConstants.REASON.TRANSPORTER_UNAVAILABLE == reason || TapeConstants.REASON.TRANSPORTER_UNTRUSTED == reason)
                && request.getTransporter() != null) {
            alarm = new EventError184(request.getJob(), request.getDevice(), request.getTransporter());
        } else if (TapeConstants.REASON.DEVICE_REQUIRES_CLEANING == reason) {
            alarm = new EventTape001(request.getJob(), request.getDevice(), actionName);
        } else if (request.getCartridge() != null) {
            alarm = new EventError228(request.getJob(), request.getDevice(), request.getCartridge(), actionName, alert);
        } else {
            alarm = new EventError257(request.getJob(), request.getDevice(), actionName, alert);
        }
        return new ErrorInfoResponse(alert, alarm);
    }

    /**
     * A library that answers without a response or without its slots has not done what was asked.
     */
    public void assertResponseOk(GetLibraryInfoResponse response) throws TapeException {
        if (response == null || response.getSlots() == null) {
            throw new TapeException(Lang.get("services.tape.reason.library.no.response"))
                    .setReason(TapeConstants.REASON.GENERIC_ERROR);
        }
    }

    /**
     * The reason of the first TapeException in the cause chain, or null when there is none.
     */
    private TapeConstants.REASON findReason(Throwable t) {
        for (Throwable current = t; current != null; current = current.getCause()) {
            if (current instanceof TapeException) {
                return ((TapeException) current).getReason();
            }
            if (current.getCause() == current) {
                break;
            }
        }
        return null;
    }
}
