/*
 * Holds the inputs for generating a support bundle: the bundle, an optional attachment file and
 * name, a start and end time with a timezone id, and a flag for calls made from the UI. Lombok
 * generates chainable accessors.
 */
package com.company.product.services.support.core.call;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.support.bundle.model.SupportBundle;

import java.io.File;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Support bundle file create upload request.
 */
@Data
@Accessors(chain = true)
public class GenerateSupportBundleRequest extends AbstractRequest {
    private SupportBundle supportBundle;
    private File attachment;
    private String attachmentName;
    private DateTime startDate;
    private DateTime endDate;
    private String timezoneId;
    /**
     * Starts false, so a request counts as coming from the UI only when setFromUI(true) is called.
     */
    private boolean fromUI = false;
}
