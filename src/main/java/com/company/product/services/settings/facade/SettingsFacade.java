package com.company.product.services.settings.facade;

import com.company.product.api.services.settings.SettingsManagement;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Remote facade for reading settings. An MSP reads the settings that shape the pages of a remote
 * tenant from that tenant.
 */
@Service
@RemotingApiAction(SettingsManagement.class)
public class SettingsFacade implements SettingsManagement {

    /**
     * The settings that can be read remotely: those the pages are built with. Any other setting,
     * credentials above all, stays on this server.
     */
    private static final Set<String> READABLE_SETTINGS = CollectionUtils.set(
            "system.live.chat.enable",
            "system.deprecate.saas",
            "ui.hidden.features"
    );

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Returns the stored value, or the default as a string when none is stored or it can't be
     * read; null when neither exists. A setting outside the readable ones is refused.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_USER")
    public String getValue(String key, Object defaultValue) {
        if (key == null || !READABLE_SETTINGS.contains(key)) {
            throw new AccessDeniedException(Lang.get("common.access.is.denied"));
        }
        return settingsService.getStringValue(key, defaultValue == null ? null : String.valueOf(defaultValue));
    }
}
