/*
 * Carries the inputs for deploying a physical transporter: the target TransporterHost, a proxy
 * TransporterHost, login credentials, an SSH port, a progress listener and an AIX flag. Each
 * setter stores its argument unchanged and returns this, so a caller can fill the request in one
 * chained expression. Nothing is validated here, so any code reading the request must cope with
 * fields that were never set.
 */
package com.company.product.hypervisors.physical.transporter.core.integration.deploy.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public class DeployPhysicalTransporterRequest {

  private TransporterHost transporterHost;

  private ProgressListener progressListener;

  private EntranceCredentials entranceCredentials;

  /**
   * Boxed Integer, so it reads back as null until setSshPort is called, unlike the primitive
   * isAix, which starts as false.
   */
  private Integer sshPort;

  private TransporterHost proxyTransporterHost;

  private boolean isAix;

  public TransporterHost getTransporterHost() {
    return transporterHost;
  }

  public DeployPhysicalTransporterRequest setTransporterHost(TransporterHost transporterHost) {
    this.transporterHost = transporterHost;
    return this;
  }

  public ProgressListener getProgressListener() {
    return progressListener;
  }

  public DeployPhysicalTransporterRequest setProgressListener(ProgressListener progressListener) {
    this.progressListener = progressListener;
    return this;
  }

  public EntranceCredentials getEntranceCredentials() {
    return entranceCredentials;
  }

  public DeployPhysicalTransporterRequest setEntranceCredentials(EntranceCredentials entranceCredentials) {
    this.entranceCredentials = entranceCredentials;
    return this;
  }

  public Integer getSshPort() {
    return sshPort;
  }

  public DeployPhysicalTransporterRequest setSshPort(Integer sshPort) {
    this.sshPort = sshPort;
    return this;
  }

  public TransporterHost getProxyTransporterHost() {
    return proxyTransporterHost;
  }

  public DeployPhysicalTransporterRequest setProxyTransporterHost(TransporterHost proxyTransporterHost) {
    this.proxyTransporterHost = proxyTransporterHost;
    return this;
  }

  public boolean isAix() {
    return isAix;
  }

  /**
   * Returns this like the other setters, so the AIX flag can sit anywhere in a builder chain; the
   * parameter is named aix, so it does not shadow the field.
   */
  public DeployPhysicalTransporterRequest setAix(boolean aix) {
    isAix = aix;
    return this;
  }
}
