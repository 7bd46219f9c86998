/*
 * Base for events that carry a title and description in two forms. Each setL7 setter resolves an
 * i18n key twice: once through Lang.get for the current language and once through Lang.getEnglish.
 * Both results are stored, so toString and toEnglishString can print either one. Helpers build
 * I18nKey objects for reasons and initiators, which subclasses can pass as arguments to those
 * setters. A transient flag and an error code derived from the class complete the shared state.
 */
package com.company.product.services.event.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.DescriptionAware;
import com.company.product.services.event.core.interfaces.TitleAware;
import com.company.product.services.event.core.interfaces.TransientAware;
import com.company.product.services.i18n.FailureReasonLocalizer;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.i18n.keys.I18nKeyUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.utils.Utils;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractEvent implements BasicEvent, TitleAware, DescriptionAware, TransientAware {

    private String title;
    private String description;
    private String titleEnglish;
    private String descriptionEnglish;
    /**
     * Left null until setTransient is called, so getTransient can return null rather than false.
     */
    protected Boolean isTransient;

    public String getTitle() {return this.title;}

    /**
     * The arguments go through processArguments separately for each language, with the flag false
     * for the local title and true for the English one. Returns this so calls can be chained.
     */
    public BasicEvent setL7Title(String key, Object... arguments) {
        this.title = Lang.get(key, I18nKeyUtils.processArguments(arguments, false));
        this.titleEnglish = Lang.getEnglish(key, I18nKeyUtils.processArguments(arguments, true));
        return this;
    }

    // sets the 1st word of titles with a capital letter
    protected BasicEvent setL7CapitalizedTitle(String key, Object... arguments) {
        // Only the first character of each string is upper-cased, so "backup failed" becomes
        // "Backup failed". The description is left as is.
        setL7Title(key, arguments);
        title = StringUtils.capitalize(title);
        titleEnglish = StringUtils.capitalize(titleEnglish);
        return this;
    }

    public String getDescription() {return this.description;}

    public BasicEvent setL7Description(String key, Object... arguments) {
        this.description = Lang.get(key, I18nKeyUtils.processArguments(arguments, false));
        this.descriptionEnglish = Lang.getEnglish(key, I18nKeyUtils.processArguments(arguments, true));
        return this;
    }

    public String getEnglishDescription() {return this.descriptionEnglish;}

    public String getEnglishTitle() {return this.titleEnglish;}

    /**
     * Create a reason I18nKey, but be careful to not localize an i18nKey if appended to a sentence
     * (a description ending with ".." is not replaced by its localized key). A trailing dot is removed.
     */
    public Object getReason(Object description) {
        // Null and the empty string yield "" instead of a key. Any non-String value is wrapped in
        // the common.reason key unchanged.
        if (description != null && !(description instanceof String && ((String) description).isEmpty())) {

            if (description instanceof String) {
                String descriptionString = (String) description;
                Object localized = FailureReasonLocalizer.localize(descriptionString);
                // A String that the localizer maps to an I18nKey uses that key, with trailing dots
                // dropped when the text ends in a dot. Text ending in ".." keeps its raw form:
                // "Wait.." skips this branch and loses one dot below, giving "Wait.". An
                // unlocalized "Disk full." becomes "Disk full".
                if (localized instanceof I18nKey && !descriptionString.endsWith("..")) { // localized
                    description = descriptionString.endsWith(".") ? I18nKeyUtils.removeLastDots((I18nKey) localized) : localized;
                } else if (descriptionString.endsWith(".")) {
                    description = descriptionString.substring(0, descriptionString.length() - 1);
                }
            }
            return I18nKeyUtils.i18nKey("common.reason", description);
        }
        return "";
    }

    public Object getReason(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        // An exception without a message gives null, while a null throwable gives "", so the two
        // empty cases return different values.
        if (throwable.getMessage() == null) {
            return null;
        }
        return FailureReasonLocalizer.localize(Utils.getDescription(throwable));
    }

    /**
     * Convert the name of an item into a link to it.
     */
    public String toItemLink(Identifiable item) {
        // Unlike the other helpers, this returns an already localized String in the current
        // language, built from the item's vid and name.
        return Lang.get("common.itemLink", InventoryTypeService.toVid(item), item.getName());
    }

    /**
     * Convert initiator to an i18n key. Schedule and system initiators are shown as automatic.
     */
    protected Object getInitiatorTitle(AbstractRequest.INITIATOR initiator) {
        // This switch expression has no default, so it covers every INITIATOR constant; a null
        // initiator throws NullPointerException. The key is returned unresolved.
        String key = switch (initiator) {
            case USER -> "common.started.reason.user";
            case SCHEDULE, SYSTEM -> "common.started.reason.auto";
        };
        return I18nKeyUtils.i18nKey(key);
    }

    public String getLearnMoreTitle() {
        return Lang.get("common.learn.more");
    }

    public String getViewDetailTitle() {
        return Lang.get("common.view.detail");
    }

    public String getDescriptionHtml() {
        return getDescription();
    }

    @Override
    public BasicEvent setTransient(boolean isTransient) {
        this.isTransient = isTransient;
        return this;
    }

    @Override
    public BasicEvent makeTransient() {
        return setTransient(true);
    }

    @Override
    public Boolean getTransient() {
        return isTransient;
    }

    /**
     * Generic error code for this event type: the hash of the class name. It is not unique per item, only per event type.
     */
    public Long getErrorCode() {
        // String.hashCode is an int widened to Long, so the code can be negative.
        return Long.valueOf(getClass().getName().hashCode());
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "{" +
                "title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", transient='" + isTransient + '\'' +
                '}';
    }

    public String toEnglishString() {
        return this.getClass().getSimpleName() + "{" +
                "title='" + titleEnglish + '\'' +
                ", description='" + descriptionEnglish + '\'' +
                ", transient='" + isTransient + '\'' +
                '}';
    }

}
