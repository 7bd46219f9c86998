/*
 * Holds the parameters for removing physical deployment information from a host: a host name
 * string, credentials, SSH port, a proxy TransporterHost, a Linux flag and a
 * PackageDeploymentService.OS value. It extends AsyncSupportedRequest and uses chained setters
 * that return this without validating anything.
 */
package com.company.product.hypervisors.physical.transporter.core.integration.deploy.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public class RemovePhysicalDeploymentInfoRequest extends AsyncSupportedRequest {

  private String host;

  private EntranceCredentials entranceCredentials;

  /**
   * Boxed, so it is null when setSshPort was never called.
   */
  private Integer sshPort;

  private TransporterHost proxyTransporterHost;

  /**
   * Set separately from os below, and the class does not keep the two consistent, so a request can
   * carry isLinux true alongside any os value.
   */
  private boolean isLinux;

  /**
   * An object reference with no default, so getOs returns null until setOs is called.
   */
  private PackageDeploymentService.OS os;

  public String getHost() {
    return host;
  }

  public RemovePhysicalDeploymentInfoRequest setHost(String host) {
    this.host = host;
    return this;
  }

  public EntranceCredentials getEntranceCredentials() {
    return entranceCredentials;
  }

  public RemovePhysicalDeploymentInfoRequest setEntranceCredentials(EntranceCredentials entranceCredentials) {
    this.entranceCredentials = entranceCredentials;
    return this;
  }

  public Integer getSshPort() {
    return sshPort;
  }

  public RemovePhysicalDeploymentInfoRequest setSshPort(Integer sshPort) {
    this.sshPort = sshPort;
    return this;
  }

  public TransporterHost getProxyTransporterHost() {
    return proxyTransporterHost;
  }

  public RemovePhysicalDeploymentInfoRequest setProxyTransporterHost(TransporterHost proxyTransporterHost) {
    this.proxyTransporterHost = proxyTransporterHost;
    return this;
  }

  public boolean isLinux() {
    return isLinux;
  }

  public RemovePhysicalDeploymentInfoRequest setLinux(final boolean linux) {
    isLinux = linux;
    return this;
  }

  public PackageDeploymentService.OS getOs() {
    return os;
  }

  public RemovePhysicalDeploymentInfoRequest setOs(PackageDeploymentService.OS os) {
    this.os = os;
    return this;
  }
}
