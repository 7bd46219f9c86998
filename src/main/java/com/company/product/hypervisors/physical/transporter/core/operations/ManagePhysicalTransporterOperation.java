/*
 * Builds, stores and updates physical transporter host records from request objects. deploy and
 * add both copy the request's identity, network, port-range and load settings into a new
 * TransporterHost. They attach optional physical-machine and Oracle RMAN deployment info, reset
 * its state to OK, save it through the inherited gr repository and log the creation; only add also
 * publishes a TransporterAddedEvent. updateDeploymentInfo overrides a base-operation hook and
 * merges a machine or RMAN discovery item from an UpdatePhysicalTransporterRequest into an
 * existing host. Failures are wrapped in this module's exception types.
 */
package com.company.product.hypervisors.physical.transporter.core.operations;

import com.company.product.hypervisors.oraclerman.transporter.core.model.OracleRmanDeploymentInfo;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterServiceException;
import com.company.product.hypervisors.physical.transporter.core.call.AddPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.call.DeployPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.call.UpdatePhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.model.PhysicalDeploymentInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.core.call.AddTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.event.TransporterAddedEvent;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.core.operation.AbstractManageTransporterOperation;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean; gr, alerter and assertCanAdd come from the base operation, not from
 * this class.
 */
@Component
public class ManagePhysicalTransporterOperation extends AbstractManageTransporterOperation {


  /**
   * Creates a host starting from the deployment-state template and publishes no event; any
   * Throwable, errors included, reaches callers as a PhysicalTransporterServiceException.
   */
  public EditTransporterResponse deploy(DeployPhysicalTransporterRequest request) throws PhysicalTransporterServiceException {
    try {
      // Runs before anything is built, so if it throws, nothing is saved and the failure is
      // wrapped by the catch below.
      assertCanAdd();

      TransporterHost th = new TransporterHost();
      th.setType(TransporterHost.TYPE.PHYSICAL)
          .setName(request.getName())
          .setDescription(request.getDescription())
          .setHost(request.getHost())
          .setPort(request.getPort())
          .setDataPortRangeStart(request.getDataPortRangeStart())
          .setDataPortRangeEnd(request.getDataPortRangeEnd())
          .setLoadFactor(request.getLoadFactor())
          .setAdditionalLoadFactor(request.getAdditionalLoadFactor())
          .setLoggingLevel(request.getLoggingLevel());

      // Its alert, status, state and progress are overwritten after applyEditChanges, so only its
      // other fields survive from this template.
      StateInfo si = StateInfo.createAfterInitialDeploymentState();

      OracleRmanDeploymentInfo oracleRmanDeploymentInfo = null;
      PhysicalDeploymentInfo physicalDeploymentInfo = null;
      // The two infos are independent: a request may carry a machine, a discovery item, both or
      // neither, and a missing one stays null on the host.
      if (request.getPhysicalMachine() != null) {
        physicalDeploymentInfo = new PhysicalDeploymentInfo();
        physicalDeploymentInfo.setPhysicalMachine(request.getPhysicalMachine());
      }
      if (request.getOracleRmanDiscoveryItem() != null) {
        oracleRmanDeploymentInfo = new OracleRmanDeploymentInfo();
        oracleRmanDeploymentInfo.addDiscoveryItem(request.getOracleRmanDiscoveryItem());
      }

      RuntimeInfo ri = new RuntimeInfo();
      // Address-change monitoring reuses the request's local flag, so a local host is monitored
      // and a non-local one is not.
      th.setPhysicalDeploymentInfo(physicalDeploymentInfo)
          .setOracleRmanDeploymentInfo(oracleRmanDeploymentInfo)
          .setStateInfo(si)
          .setRuntimeInfo(ri)
          .setLocal(request.getLocal())
          .setMonitorAddressChanges(request.getLocal())
          .setPreventModification(request.getPreventModification())
          .setFirewalled(request.getFirewalled())
          .setAdded(DatetimeUtils.getCurrentDatetime());

      // Called only after every field above is set, and before the Updated stamp and the state
      // reset.
      th.applyEditChanges();

      // Added and Updated come from separate clock reads, so they can differ slightly.
      th.setUpdated(DatetimeUtils.getCurrentDatetime());

      // Forces a clean state whatever the template held: no alert, status NONE, state OK, progress
      // 0.
      th.getStateInfo().setAlert(null)
          .setStatus(StateInfo.STATUS.NONE)
          .setState(Stateful.STATE.OK)
          .setProgress(0);

      // The instance returned by save replaces the built one, so the log line and the response
      // describe what was stored.
      th = gr.save(th);

      alerter.l7info(Options.prefixedBy(new Identifiable[]{th}), "services.transporter.created", th.getName(), th.toString());

      return new EditTransporterResponse(th);
    } catch (Throwable t) {
      throw new PhysicalTransporterServiceException(t);
    }
  }

  /**
   * Same construction as deploy, but starts from the creation-state template and also publishes a
   * TransporterAddedEvent after saving.
   */
  public EditTransporterResponse add(AddPhysicalTransporterRequest request) throws PhysicalTransporterServiceException {
    try {
      assertCanAdd();

      TransporterHost th = new TransporterHost();
      th.setType(TransporterHost.TYPE.PHYSICAL)
          .setName(request.getName())
          .setDescription(request.getDescription())
          .setHost(request.getHost())
          .setPort(request.getPort())
          .setDataPortRangeStart(request.getDataPortRangeStart())
          .setDataPortRangeEnd(request.getDataPortRangeEnd())
          .setLoadFactor(request.getLoadFactor())
          .setAdditionalLoadFactor(request.getAdditionalLoadFactor())
          .setLoggingLevel(request.getLoggingLevel());

      StateInfo si = StateInfo.createAfterInitialCreationState();

      OracleRmanDeploymentInfo oracleRmanDeploymentInfo = null;
      PhysicalDeploymentInfo physicalDeploymentInfo = null;
      if (request.getPhysicalMachine() != null) {
        physicalDeploymentInfo = new PhysicalDeploymentInfo();
        physicalDeploymentInfo.setPhysicalMachine(request.getPhysicalMachine());
      }
      if (request.getOracleRmanDiscoveryItem() != null) {
        oracleRmanDeploymentInfo = new OracleRmanDeploymentInfo();
        oracleRmanDeploymentInfo.addDiscoveryItem(request.getOracleRmanDiscoveryItem());
      }

      RuntimeInfo ri = new RuntimeInfo();
      th.setPhysicalDeploymentInfo(physicalDeploymentInfo)
          .setOracleRmanDeploymentInfo(oracleRmanDeploymentInfo)
          .setStateInfo(si)
          .setRuntimeInfo(ri)
          .setLocal(request.getLocal())
          .setMonitorAddressChanges(request.getLocal())
          .setPreventModification(request.getPreventModification())
          .setFirewalled(request.getFirewalled())
          .setAdded(DatetimeUtils.getCurrentDatetime());

      th.applyEditChanges();

      th.setUpdated(DatetimeUtils.getCurrentDatetime());

      th.getStateInfo().setAlert(null)
          .setStatus(StateInfo.STATUS.NONE)
          .setState(Stateful.STATE.OK)
          .setProgress(0);

      th = gr.save(th);

      alerter.l7info(Options.prefixedBy(new Identifiable[]{th}), "services.transporter.created", th.getName(), th.toString());

      // Published after save, so the event carries the stored host.
      alerter.eventInfo(EventConstants.SOURCE.TRANSPORTER, new TransporterAddedEvent(th));
      return new EditTransporterResponse(th);
    } catch (Throwable t) {
      throw new PhysicalTransporterServiceException(t);
    }
  }

  @Override
  protected void updateDeploymentInfo(final TransporterHost th, AddTransporterRequest request) throws TransporterServiceException {
    // Any other request type falls to the else branch and is rejected with a localized message.
    if (request instanceof UpdatePhysicalTransporterRequest) {
      UpdatePhysicalTransporterRequest updateRequest = (UpdatePhysicalTransporterRequest) request;
      if (updateRequest.getPhysicalMachine() != null) {
        // If the host already has RMAN info, its name, host and modification lock are left
        // unchanged by a machine update.
        if (th.getOracleRmanDeploymentInfo() == null) {
          th.setName(updateRequest.getName())
              .setHost(updateRequest.getHost())
              .setPreventModification(updateRequest.getPreventModification());
        }
        // Existing machine info is kept; a machine in the request is only attached when the host
        // has none.
        if (th.getPhysicalDeploymentInfo() == null) {
          PhysicalDeploymentInfo physicalDeploymentInfo = new PhysicalDeploymentInfo()
              .setPhysicalMachine(updateRequest.getPhysicalMachine());
          th.setPhysicalDeploymentInfo(physicalDeploymentInfo);
        }
      }
      if (updateRequest.getOracleRmanDiscoveryItem() != null) {
        try {
          // This check can see machine info attached moments earlier in this same call. Example: a
          // host with neither info receiving both a machine and a discovery item gets its name
          // copied once in the machine branch, after which this test is false and the copy is
          // skipped.
          if (th.getPhysicalDeploymentInfo() == null) {
            th.setName(updateRequest.getName())
                .setHost(updateRequest.getHost())
                .setPreventModification(updateRequest.getPreventModification());
          }
          OracleRmanDeploymentInfo deploymentInfo;
          // A host with no RMAN info gets a fresh one holding only the new discovery item.
          if (th.getOracleRmanDeploymentInfo() == null) {
            deploymentInfo = new OracleRmanDeploymentInfo();
          } else {
            // Reattach the host so its discovery items can be loaded
            deploymentInfo = (OracleRmanDeploymentInfo) gr.readAndReturn(new ExecuteAndReturnClosure() {
              @Override
              public <T> T execute() {
                TransporterHost localTh = gr.reattach(th);
                // Loads the items inside the read so the returned info can still be appended to
                // after the closure finishes.
                gr.initialize(localTh.getOracleRmanDeploymentInfo().getDiscoveryItems());
                // Hands back the reattached host's info object, which then replaces th's own
                // reference at the set below.
                return (T) localTh.getOracleRmanDeploymentInfo();
              }
            });
          }
          // Appends to any items already loaded rather than replacing them.
          deploymentInfo.addDiscoveryItem(updateRequest.getOracleRmanDiscoveryItem());
          th.setOracleRmanDeploymentInfo(deploymentInfo);
        } catch (Throwable t) {
          // Name or host changes made earlier in this method are not undone when this is thrown.
          throw new TransporterServiceException(t);
        }
      }
    } else {
      // Rejects the request without touching the host.
      throw new TransporterServiceException(Lang.get("services.transporter.is.not.instance.of"));
    }
  }
}
