package com.company.product.services.savepoint.core.call;

import com.company.product.services.savepoint.core.model.Savepoint;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The savepoint chosen for a run; none when no usable one exists. latestSavepointForced tells that
 * the latest savepoint was taken instead of the pinned one.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SavepointSelectionResponse {

    private Savepoint savepoint;
    private boolean latestSavepointForced;

    public boolean hasSavepoint() {
        return savepoint != null;
    }
}
