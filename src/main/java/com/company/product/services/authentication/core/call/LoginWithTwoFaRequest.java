/*
 * Mutable holder for a two-factor login: key code, caller identifier and source host, with
 * chainable setters.
 */
package com.company.product.services.authentication.core.call;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class LoginWithTwoFaRequest {
  private String  keyCode;
  private String  callerIdentifier;
  private String  sourceHost;
}
