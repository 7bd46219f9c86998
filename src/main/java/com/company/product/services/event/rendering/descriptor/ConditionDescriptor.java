package com.company.product.services.event.rendering.descriptor;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.i18n.keys.I18nKeyUtils;

/**
 * How events name the condition of an item.
 */
public final class ConditionDescriptor {

    private ConditionDescriptor() {
    }

    public static I18nKey render(Hierarchical.CONDITION condition) {
        return I18nKeyUtils.i18nKey("services.event.condition." + condition.name().toLowerCase());
    }
}
