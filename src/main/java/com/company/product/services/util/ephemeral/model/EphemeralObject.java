package com.company.product.services.util.ephemeral.model;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.util.ephemeral.EphemeralCallback;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * One stored ephemeral entry: the object, who stored it, its ttl in minutes, when it expires and
 * whom to tell on expiry.
 */
@Getter
@Setter
@Accessors(chain = true)
public class EphemeralObject {

    private Object object;
    private BasicAccountInfo accountInfo;
    private int ttl;
    private DateTime expires;
    private EphemeralCallback callback;
}
