package com.company.product.services.externaldatabase.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What the database to move to holds.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CheckTargetDatabaseResponse {
    private boolean existing;
    private boolean empty;
    /**
     * Whether it holds the data of a product that this one can move to.
     */
    private boolean compatible;
    /**
     * Whether it is the current database, whose credentials alone change.
     */
    private boolean updateCredentials;
}
