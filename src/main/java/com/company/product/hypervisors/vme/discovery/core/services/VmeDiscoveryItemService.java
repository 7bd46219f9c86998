/*
 * Persists lifecycle changes of VME discovery items and reads lists of them through the DAO. Every
 * mutator first passes the given item through gr.reattach and works on the returned instance, so
 * callers may hand in an item obtained elsewhere. Methods marked transactional roll back on any
 * Throwable. The state-changing methods (setDiscovered, setState, setInaccessible,
 * setInaccessibleWithAlert) also reset status to NONE and progress to 0, so an item that has
 * finished or become unreachable carries no leftover in-progress values.
 */
package com.company.product.hypervisors.vme.discovery.core.services;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vme.discovery.core.dao.VmeDiscoveryDao;
import com.company.product.hypervisors.vme.discovery.core.model.VmeDiscoveryItem;
import com.company.product.hypervisors.vme.discovery.core.model.VmeStateInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class VmeDiscoveryItemService {
    @Autowired
    private GenericResolver gr;
    @Autowired
    private VmeDiscoveryDao dao;

    @Transactional(rollbackFor = Throwable.class)
    public void setStatus(VmeDiscoveryItem di, VmeStateInfo.STATUS status) {
        // The reattached instance, not the argument, is modified and saved, so changes made only
        // to the caller's copy would not reach the save below.
        di = gr.reattach(di);
        di.getStateInfo().setStatus(status);
        // Only a NONE status keeps the current alert. Any other status clears it, so moving into a
        // working status drops an alert left by an earlier failure.
        if (!VmeStateInfo.STATUS.NONE.equals(status)) {
            di.getStateInfo().setAlert(null);
        }
        gr.saveAndFlush(di.getStateInfo());
    }

    @Transactional(rollbackFor = Throwable.class)
    public void setProgress(VmeDiscoveryItem di, int percent) {
        di = gr.reattach(di);
        // Clamps to the range 0..100 before storing: 150 is saved as 100 and -5 as 0.
        di.getStateInfo().setProgress(Math.max(0, Math.min(100, percent)));
        gr.saveAndFlush(di.getStateInfo());
    }

    @Transactional(rollbackFor = Throwable.class)
    public void setDiscovered(VmeDiscoveryItem di) {
        di = gr.reattach(di);
        // Marks discovery as finished: state becomes OK, and status, change status, alert and
        // progress are all reset, so an earlier alert is removed as well.
        di.getStateInfo()
                .setState(Stateful.STATE.OK)
                .setStatus(VmeStateInfo.STATUS.NONE)
                .setChangeStatus(VmeStateInfo.CHANGE_STATUS.NONE)
                .setAlert(null)
                .setProgress(0);
        gr.saveAndFlush(di.getStateInfo());
    }

    @Transactional(readOnly = true)
    public List<VmeDiscoveryItem> findDuplicates(Long diId, String host, Integer port) {
        return dao.findOthersByHostAndPort(diId, host, port);
    }

    @Transactional(readOnly = true)
    public List<VmeDiscoveryItem> getInIntermediateStatuses() {
        return dao.getInIntermediateStatuses();
    }


    @Transactional(rollbackFor = Throwable.class)
    public void setState(VmeDiscoveryItem di, Stateful.STATE state) {
        di = gr.reattach(di);
        di.getStateInfo()
                .setState(state)
                .setStatus(VmeStateInfo.STATUS.NONE)
                .setChangeStatus(VmeStateInfo.CHANGE_STATUS.NONE)
                .setProgress(0);
        // Unlike setDiscovered, any existing alert is left in place here.
        gr.save(di.getStateInfo());
    }

    @Transactional(rollbackFor = Throwable.class)
    public void setConfirmToProceed(VmeDiscoveryItem di, Boolean confirmToProceed, CommonConstants.CONFIRM_REASON confirmReason) {
        di = gr.reattach(di);
        di.setConfirmToProceed(confirmToProceed)
                .setConfirmReason(confirmReason);
        gr.save(di);
    }

    public void setVersion(VmeDiscoveryItem di, String version) {
        di = gr.reattach(di);
        di.setVersion(version);
        gr.save(di);
    }

    @Transactional(rollbackFor = Throwable.class)
    public void setInaccessible(VmeDiscoveryItem di) {
        di = gr.reattach(di);
        // Change status and alert are not touched, so an earlier alert stays visible;
        // setInaccessibleWithAlert replaces it with a new one.
        di.getStateInfo()
                .setState(Stateful.STATE.INACCESSIBLE)
                .setStatus(VmeStateInfo.STATUS.NONE)
                .setProgress(0);
        gr.save(di.getStateInfo());
    }

    @Transactional(rollbackFor = Throwable.class)
    public void setInaccessibleWithAlert(VmeDiscoveryItem di, String title, String description) {
        di = gr.reattach(di);
        di.getStateInfo()
                .setState(Stateful.STATE.INACCESSIBLE)
                .setStatus(VmeStateInfo.STATUS.NONE)
                .setAlert(new Alert(0L, title, description))
                .setProgress(0);
        gr.save(di.getStateInfo());
    }

    @Transactional(rollbackFor = Throwable.class)
    public void updateLastViewed(Long id) {
        // An id with no matching item is ignored silently instead of raising an error.
        VmeDiscoveryItem di = gr.get(VmeDiscoveryItem.class, id);
        if (di != null) {
            di.setViewed(DateTime.now());
            gr.save(di);
        }
    }



}
