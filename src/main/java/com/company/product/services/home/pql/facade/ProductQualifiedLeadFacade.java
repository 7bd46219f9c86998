/*
 * Remote API facade that gives the client the product qualified lead setup and records which
 * buttons have already auto-opened their popup. The config path checks the tenant mode and the
 * enable setting first, then loads the config from the service and turns it into a DTO. While
 * building the DTO it strips HTML tags from the displayed texts. Loading failures are logged as
 * warnings and produce null. The two button-state methods wrap any failure in
 * ProductQualifiedLeadManagementException.
 */
package com.company.product.services.home.pql.facade;

import com.company.product.api.services.home.pql.ProductQualifiedLeadManagement;
import com.company.product.api.services.home.pql.ProductQualifiedLeadManagementException;
import com.company.product.api.services.home.pql.dto.ProductQualifiedLeadButtonDto;
import com.company.product.api.services.home.pql.dto.ProductQualifiedLeadConfigDto;
import com.company.product.api.services.home.pql.dto.ProductQualifiedLeadPopupDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.home.pql.core.ProductQualifiedLeadService;
import com.company.product.services.home.pql.core.call.ProductQualifiedLeadButtonResponse;
import com.company.product.services.home.pql.core.call.ProductQualifiedLeadConfigResponse;
import com.company.product.services.home.pql.core.call.ProductQualifiedLeadHeaderResponse;
import com.company.product.services.home.pql.core.call.SaveProductQualifiedLeadButtonRequest;
import com.company.product.services.home.pql.core.expression.AbstractPqlExpression;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(ProductQualifiedLeadManagement.class)
public class ProductQualifiedLeadFacade implements ProductQualifiedLeadManagement {

    @Autowired
    private ProductQualifiedLeadService productQualifiedLeadService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * The non-greedy pattern removes each tag on its own, so "<b>Hi</b> there" becomes "Hi there";
     * it needs at least one character between the brackets, so "<>" is left in place.
     */
    private static final Pattern REMOVE_TAGS = Pattern.compile("<.+?>");

    @RemotingApiMethod(disableBuffering = true, isMasterTenantAllowed = true, disableBatching = true)
    @Secured("PERMISSION_PRODUCT_UPDATE_CHECK")
    @Override
    public ProductQualifiedLeadConfigDto getProductQualifiedLeadConfig() throws ProductQualifiedLeadManagementException {
        // Multi-tenant, only the master tenant gets the config
        if (MultitenancyInfoService.isMultitenancyModeEnabled() && !MultitenancyInfoService.isMasterTenant()) {
            // With multitenancy on, tenants other than the master always get null, so only the
            // master tenant shows the config.
            return null;
        }

        // Skip if product qualified lead is disabled
        boolean isEnabled = settingsService.getBooleanValue("system.product.qualified.lead.enable", false);
        if (!isEnabled) {
            return null;
        }

        // Load product qualified lead config
        try {
            ProductQualifiedLeadConfigResponse validResponse = productQualifiedLeadService.getAndRefineProductQualifiedLeadConfig();
            // A null response from the service is passed to the client as null, the same as
            // "feature off".
            if (validResponse == null)
                return null;

            return buildConfigDto(validResponse);
        } catch (Throwable t) {
            // Skip product qualified lead, not an urgent issue, don't throw target details
            alerter.l7warn("services.product.qualified.lead.load.error.skip", Utils.getDescription(t));
            return null;
        }
    }

    @RemotingApiMethod(disableBuffering = true, isMasterTenantAllowed = true)
    @Secured("PERMISSION_PRODUCT_UPDATE_CHECK")
    @Override
    public void setAutoOpenAlready(String buttonUuid) throws ProductQualifiedLeadManagementException {
        try {
            boolean isExisting = productQualifiedLeadService.checkProductQualifiedLeadButtonExisting(buttonUuid);
            // An unknown button uuid is silently ignored, so nothing is saved for buttons the
            // service does not know.
            if (!isExisting) {
                return;
            }
            // The request carries only the uuid; saving it marks that button as having
            // auto-opened.
            SaveProductQualifiedLeadButtonRequest request = new SaveProductQualifiedLeadButtonRequest().setUuid(buttonUuid);
            productQualifiedLeadService.save(request);
        } catch (Throwable t) {
            throw new ProductQualifiedLeadManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_PRODUCT_UPDATE_CHECK")
    @Override
    public List<String> getButtonsAutoOpenAlready() throws ProductQualifiedLeadManagementException {
        try {
            return productQualifiedLeadService.getButtonsAutoOpenPopupAlready();
        } catch (Throwable t) {
            throw new ProductQualifiedLeadManagementException(t);
        }
    }

    private ProductQualifiedLeadConfigDto buildConfigDto(ProductQualifiedLeadConfigResponse response) {
        // Build toolbar DTO, actually only one toolbar one time
        ProductQualifiedLeadConfigDto dto = new ProductQualifiedLeadConfigDto();
        List<ProductQualifiedLeadHeaderResponse> headers = response.getHeaders();
        // Each header overwrites the toolbar fields, so with several headers the last one wins.
        for (ProductQualifiedLeadHeaderResponse header : headers) {
            // Only the displayed texts go through removeTags; colors, links and image URLs are
            // passed through as they are.
            dto.setToolbarText(removeTags(header.getToolbarText()));
            dto.setToolbarColor(header.getToolbarColor());
            dto.setToolbarTextColor(header.getToolbarTextColor());
        }

        // Build buttons
        List<ProductQualifiedLeadButtonDto> buttonDtoList = new ArrayList<>();
        List<ProductQualifiedLeadButtonResponse> buttons = response.getButtons();
        for (ProductQualifiedLeadButtonResponse button : buttons) {
            ProductQualifiedLeadPopupDto popupDto = new ProductQualifiedLeadPopupDto()
                    .setPopupBtnColor(button.getPopupBtnColor())
                    .setPopupBtnLink(button.getPopupBtnLink())
                    .setPopupBtnText(removeTags(button.getPopupBtnText()))
                    .setPopupContent(removeTags(button.getPopupContent()))
                    .setPopupImageUrl(button.getPopupImageUrl())
                    .setPopupImageLink(button.getPopupImageLink())
                    .setPopupTitle(removeTags(button.getPopupTitle()))
                    .setPopupOpenOnPageLoad(AbstractPqlExpression.isTrue(button.getPopupOpenOnPageLoad()));

            ProductQualifiedLeadButtonDto buttonDto = new ProductQualifiedLeadButtonDto()
                    .setUuid(button.getUuid())
                    .setBtnImageUrl(button.getBtnImageUrl())
                    .setBtnText(removeTags(button.getBtnText()))
                    .setBtnTooltip(removeTags(button.getBtnTooltip()))
                    .setBtnIndex(button.getBtnIndex() != null ? Integer.valueOf(button.getBtnIndex()) : 999)
                    .setPopupDto(popupDto);

            buttonDtoList.add(buttonDto);
        }

        // With no buttons the whole config is dropped and null is returned, even if a header has
        // already filled in the toolbar fields.
        if (buttonDtoList.isEmpty()) {
            return null;
        }

        dto.setButtonDtoList(buttonDtoList);
        return dto;
    }

    private String removeTags(String input) {
        // Null and empty input is returned unchanged, so DTO fields stay null when the source
        // value was null.
        if (input == null || input.length() == 0)
            return input;

        Matcher m = REMOVE_TAGS.matcher(input);
        return m.replaceAll("");
    }

}
