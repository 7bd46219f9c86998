package com.company.product.services.registration.core;

import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.call.LicenseInfoResponse;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.productusage.core.ProductUsageService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The registration of the product: whether the first account has been registered, and the CRM
 * bundle (the contact data of the registered user with the product and licence it runs) sent to
 * the maker once, right after the user first opens the configuration, and again a day later.
 */
@Service
public class RegistrationService {

    static final String SETTING_ACCOUNT_COMPLETED = "system.registration.account.completed";
    static final String SETTING_CRM_SENT_TO = "system.registration.crm.bundle.sent.to";
    static final String SETTING_CRM_SCHEDULED = "system.registration.crm.bundle.scheduled.time";

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private AuthenticationService authenticationService;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private ProductUsageService productUsageService;

    /**
     * Whether the first account of the product has been registered: a master tenant user with an
     * email exists. Once true, the answer is kept in the settings.
     */
    public boolean isRegisterAccountCompleted() {
        try {
            if (Boolean.TRUE.equals(settingsService.getBooleanValue(SETTING_ACCOUNT_COMPLETED, false))) {
                return true;
            }
            if (authenticationService.getOldestMasterTenantUserWithEmail() != null) {
                settingsService.setValueSilent(SETTING_ACCOUNT_COMPLETED, Boolean.TRUE.toString());
                return true;
            }
            return false;
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }

    /**
     * Whether the CRM bundle of the user is due: the user has an email, data collection is allowed
     * and the bundle has not gone out for that email yet. With scheduledOnly, it is due only once
     * the time set by {@link #scheduleSendCrmBundleIn24h(User)} has passed; without, only when no
     * send is scheduled yet.
     */
    public boolean isReadyToSendCrmBundle(User user, boolean scheduledOnly) {
        try {
            if (user == null || StringUtils.isBlank(user.getEmail()) || !MultitenancyInfoService.isMasterTenant()) {
                return false;
            }
            if (productUsageService.isDisableDataCollection()) {
                return false;
            }
            String scheduled = settingsService.getValue(SETTING_CRM_SCHEDULED);
            if (scheduledOnly) {
                return StringUtils.isNotBlank(scheduled) && !DateTime.parse(scheduled).isAfterNow();
            }
            String sentTo = settingsService.getValue(SETTING_CRM_SENT_TO);
            return StringUtils.isBlank(scheduled) && !user.getEmail().trim().equalsIgnoreCase(StringUtils.trimToEmpty(sentTo));
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }

    /**
     * Sends the CRM bundle of the user to the maker. A scheduled send is cleared once it went
     * out, so it is sent once more at most.
     */
    public void createAndSendCrmBundle(User user, boolean scheduled) throws RegistrationServiceException {
        ProductVersion productVersion = VersionService.getProductVersion();
        String url = productVersion.getCrmUploadUrl();
        if (StringUtils.isBlank(url)) {
            throw new RegistrationServiceException(Lang.get("services.registration.no.crm.url"));
        }
        try {
            LicenseInfoResponse license = licensingService.getLicenseInfo();
            JsonObject bundle = new JsonObject();
            bundle.addProperty("email", user.getEmail().trim());
            bundle.addProperty("name", StringUtils.defaultIfBlank(user.getFullName(), user.getLogin()));
            bundle.addProperty("productName", productVersion.getProductName());
            bundle.addProperty("productUuid", productVersion.getProductUuid());
            bundle.addProperty("version", productVersion.getVersion());
            bundle.addProperty("licenseType", license.getType() == null ? null : license.getType().name());
            bundle.addProperty("licenseSerial", license.getSerial());
            bundle.addProperty("licenseClient", license.getClient());
            bundle.addProperty("repeated", scheduled);
            bundle.addProperty("sent", DatetimeUtils.getCurrentDatetime().toString());

            HttpPost post = new HttpPost(url);
            post.setEntity(new StringEntity(bundle.toString(), ContentType.APPLICATION_JSON));
            try (CloseableHttpClient client = HttpClients.createSystem();
                 CloseableHttpResponse response = client.execute(post)) {
                int status = response.getStatusLine().getStatusCode();
                String answer = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                if (status < 200 || status >= 300) {
                    throw new RegistrationServiceException(Lang.get("services.registration.crm.rejected", status, answer));
                }
            }
            settingsService.setValues(SETTING_CRM_SENT_TO, user.getEmail().trim(),
                    SETTING_CRM_SCHEDULED, scheduled ? null : settingsService.getValue(SETTING_CRM_SCHEDULED));
            alerter.l7info("services.registration.crm.sent", user.getLogin());
        } catch (RegistrationServiceException e) {
            throw e;
        } catch (Throwable t) {
            alerter.l7warn("services.registration.crm.failed", Utils.getDescription(t));
            throw new RegistrationServiceException(t);
        }
    }

    /**
     * Schedules one more send of the user's CRM bundle, a day from now.
     */
    public void scheduleSendCrmBundleIn24h(User user) throws RegistrationServiceException {
        try {
            DateTime due = DatetimeUtils.getCurrentDatetime().plusHours(24);
            settingsService.setValue(SETTING_CRM_SCHEDULED, due.toString());
            alerter.l7info("services.registration.crm.scheduled", user.getLogin(), due);
        } catch (Throwable t) {
            throw new RegistrationServiceException(t);
        }
    }
}
