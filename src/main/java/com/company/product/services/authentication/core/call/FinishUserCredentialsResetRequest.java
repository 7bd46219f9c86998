/*
 * Request to complete a credentials reset with a token, tagged with the caller's identifier.
 */
package com.company.product.services.authentication.core.call;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class FinishUserCredentialsResetRequest {
    private String token;
    private String callerIdentifier;
}
