/*
 * Carries the caller's choices for a new support bundle: description, contact and target
 * addresses, an optional attachment, a date range with timezone, and which data sources to
 * collect. Each source target defaults to NONE, while the collect option defaults to ALL. Lombok
 * generates the accessors, and chained setters return the request itself.
 */
package com.company.product.services.support.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.support.bundle.model.SupportBundle;

import java.io.File;

import lombok.Data;
import lombok.Getter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Data
@Accessors(chain = true)
public class CreateSupportBundleRequest extends AsyncSupportedRequest {

    private String description;

    private String backEmail;

    private SupportBundle.TARGET target;

    private String targetEmail;

    private String apiClientInfo;

    private File attachment;

    private String attachmentName;

    private DATABASE_COLLECTION_TARGET databaseCollectionTarget = DATABASE_COLLECTION_TARGET.NONE;
    private LOG_COLLECTION_TARGET logCollectionTarget = LOG_COLLECTION_TARGET.NONE;
    private SUBSYSTEM_COLLECTION_TARGET subsystemCollectionTarget = SUBSYSTEM_COLLECTION_TARGET.NONE;
    private REPOSITORY_METADATA_COLLECTION_TARGET repositoryMetadataCollectionTarget = REPOSITORY_METADATA_COLLECTION_TARGET.NONE;
    private SYSTEM_INFO_COLLECTION_TARGET systemInfoCollectionTarget = SYSTEM_INFO_COLLECTION_TARGET.NONE;

    private SupportBundle.COLLECT_SUPPORT_OPTION collectSupportOption = SupportBundle.COLLECT_SUPPORT_OPTION.ALL;

    private DateTime startDate;
    private DateTime endDate;
    private String timezoneId;

    private Boolean fromUI = false;

    /**
     * Lombok derives the getter isRemoteCollect() from this field; generateAndSend reads it to
     * skip sending a generated bundle.
     */
    @Getter
    private boolean isRemoteCollect;

    public enum DATABASE_COLLECTION_TARGET {
        NONE, CURRENT_TENANT, ALL_TENANTS
    }

    public enum LOG_COLLECTION_TARGET {
        NONE, CURRENT_TENANT, ALL_TENANTS
    }

    public enum SUBSYSTEM_COLLECTION_TARGET {
        NONE, CURRENT_TENANT, ALL_TENANTS
    }

    public enum REPOSITORY_METADATA_COLLECTION_TARGET {
        NONE, CURRENT_TENANT, ALL_TENANTS
    }

    public enum SYSTEM_INFO_COLLECTION_TARGET {
        NONE, ALL
    }

    /**
     * Returns the boxed flag, which starts as false.
     */
    public Boolean isFromUI() {
        return fromUI;
    }

    /**
     * Written by hand so it returns this for chaining; because it exists, Lombok does not generate
     * a setter of that name.
     */
    public CreateSupportBundleRequest setRemoteCollect(boolean remoteCollect) {
        isRemoteCollect = remoteCollect;
        return this;
    }
}
