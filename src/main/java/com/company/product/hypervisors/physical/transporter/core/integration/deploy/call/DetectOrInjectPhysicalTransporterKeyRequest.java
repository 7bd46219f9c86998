/*
 * Holds the parameters of a key detection or injection call against a physical host: the host as a
 * plain String, credentials, SSH port, a proxy TransporterHost and two OS flags. It extends
 * AsyncSupportedRequest, and every setter returns this so the fields can be filled in one chain.
 * No check ties the fields to each other.
 */
package com.company.product.hypervisors.physical.transporter.core.integration.deploy.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public class DetectOrInjectPhysicalTransporterKeyRequest extends AsyncSupportedRequest {

  private String host;

  private EntranceCredentials entranceCredentials;

  private Integer sshPort;

  /**
   * Set to false explicitly, so a request that never calls setDetectOnly reports isDetectOnly() as
   * false.
   */
  private boolean detectOnly = false;

  private TransporterHost proxyTransporterHost;

  /**
   * isLinux and isAix are independent primitives that both start false, and nothing in the class
   * stops both from being true or both from being false.
   */
  private boolean isLinux;

  private boolean isAix;

  public String getHost() {
    return host;
  }

  public DetectOrInjectPhysicalTransporterKeyRequest setHost(String host) {
    this.host = host;
    return this;
  }

  public EntranceCredentials getEntranceCredentials() {
    return entranceCredentials;
  }

  public DetectOrInjectPhysicalTransporterKeyRequest setEntranceCredentials(EntranceCredentials entranceCredentials) {
    this.entranceCredentials = entranceCredentials;
    return this;
  }

  public Integer getSshPort() {
    return sshPort;
  }

  /**
   * Boxed port, so getSshPort returns null when this setter was never called.
   */
  public DetectOrInjectPhysicalTransporterKeyRequest setSshPort(Integer sshPort) {
    this.sshPort = sshPort;
    return this;
  }

  public boolean isDetectOnly() {
    return detectOnly;
  }

  public DetectOrInjectPhysicalTransporterKeyRequest setDetectOnly(boolean detectOnly) {
    this.detectOnly = detectOnly;
    return this;
  }

  public TransporterHost getProxyTransporterHost() {
    return proxyTransporterHost;
  }

  public DetectOrInjectPhysicalTransporterKeyRequest setProxyTransporterHost(TransporterHost proxyTransporterHost) {
    this.proxyTransporterHost = proxyTransporterHost;
    return this;
  }

  public boolean isLinux() {
    return isLinux;
  }

  public DetectOrInjectPhysicalTransporterKeyRequest setLinux(final boolean linux) {
    isLinux = linux;
    return this;
  }

  public boolean isAix() {
    return isAix;
  }

  public DetectOrInjectPhysicalTransporterKeyRequest setAix(boolean aix) {
    isAix = aix;
    return this;
  }
}
