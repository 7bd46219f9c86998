/*
 * Carries the inputs for upgrading a physical transporter: the target TransporterHost, a proxy
 * host, credentials, SSH port, a progress listener, an AIX flag and a repair flag. The fields are
 * plain mutable state with chained setters that return this. Unlike the key and removal requests
 * in the same package, it does not extend AsyncSupportedRequest.
 */
package com.company.product.hypervisors.physical.transporter.core.integration.deploy.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public class UpgradePhysicalTransporterRequest {

  private TransporterHost transporterHost;

  private ProgressListener progressListener;

  private EntranceCredentials entranceCredentials;

  /**
   * Boxed Integer, so it reads back as null when setSshPort was never called, whereas the two
   * booleans below cannot be left unset in the same way.
   */
  private Integer sshPort;

  private TransporterHost proxyTransporterHost;

  /**
   * Primitive, so a request built without calling setRepair has repair false.
   */
  private boolean repair;

  private boolean isAix;

  public boolean isRepair() {
    return repair;
  }

  /**
   * Returns this like every other setter, so setRepair can be placed anywhere in a builder chain.
   */
  public UpgradePhysicalTransporterRequest setRepair(boolean repair) {
    this.repair = repair;
    return this;
  }

  public TransporterHost getTransporterHost() {
    return transporterHost;
  }

  public UpgradePhysicalTransporterRequest setTransporterHost(TransporterHost transporterHost) {
    this.transporterHost = transporterHost;
    return this;
  }

  public ProgressListener getProgressListener() {
    return progressListener;
  }

  public UpgradePhysicalTransporterRequest setProgressListener(ProgressListener progressListener) {
    this.progressListener = progressListener;
    return this;
  }

  public EntranceCredentials getEntranceCredentials() {
    return entranceCredentials;
  }

  public UpgradePhysicalTransporterRequest setEntranceCredentials(EntranceCredentials entranceCredentials) {
    this.entranceCredentials = entranceCredentials;
    return this;
  }

  public Integer getSshPort() {
    return sshPort;
  }

  public UpgradePhysicalTransporterRequest setSshPort(Integer sshPort) {
    this.sshPort = sshPort;
    return this;
  }

  public TransporterHost getProxyTransporterHost() {
    return proxyTransporterHost;
  }

  public UpgradePhysicalTransporterRequest setProxyTransporterHost(TransporterHost proxyTransporterHost) {
    this.proxyTransporterHost = proxyTransporterHost;
    return this;
  }

  public boolean isAix() {
    return isAix;
  }

  public UpgradePhysicalTransporterRequest setAix(boolean aix) {
    isAix = aix;
    return this;
  }
}
