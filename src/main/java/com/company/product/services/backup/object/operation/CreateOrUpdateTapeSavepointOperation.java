/*
 * Records one tape-backed savepoint part for a backup object, creating the savepoint when none
 * matches yet and appending to it otherwise. addOrUpdateTapeSavepoint locks and reattaches the
 * backup object, then looks up the savepoint by backup object id and plugin creation time. It
 * builds the part with createPart, then either wraps a new savepoint through the hv-type
 * integration and attaches it to the object, or updates the type of the existing savepoint and
 * appends the part to it. Any failure rolls back the separate transaction and is rethrown as
 * BackupObjectServiceException.
 */
package com.company.product.services.backup.object.operation;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegration;
import com.company.product.services.tape.backup.core.model.TapeBackup;
import com.company.product.services.tape.cartridge.core.dao.TapeCartridgeEraseDao;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class CreateOrUpdateTapeSavepointOperation 
{
  @Autowired
  private GenericResolver gr;
  
  @Autowired
  private TapeCartridgeEraseDao tapeCartridgeEraseDao;

  @Autowired
  private IntegrationLocatorService integrationLocatorService;

  @Autowired
  @Qualifier("AlerterBackup")
  private Alerter alerter;

  @Autowired
  @Qualifier("AlerterBackupLifecycle")
  private Alerter alerterBackupLifecycle;
  
  /**
   * REQUIRES_NEW runs this in its own transaction, committed or rolled back independently of any
   * caller transaction; rollbackFor Throwable rolls back on checked exceptions too.
   */
  @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
  public Savepoint addOrUpdateTapeSavepoint(TapeCartridge tapeCartridge, BackupObject bo, AbstractPluginSavepoint sp_ptl) throws BackupObjectServiceException
  {
    try
    {
      // The lock is taken before reattaching and looking up the savepoint, so the find-or-create
      // below runs after it.
      tapeCartridgeEraseDao.lockBackupObject(bo.getId());
      
      bo = gr.reattach(bo);
      
      // Matching is on both backup object id and the plugin's created time, so two plugin
      // savepoints with the same created time resolve to one savepoint.
      Savepoint sp = gr.getSingleByAttribute(Savepoint.class, null, "backupObjectSavepointId", bo.getId(), "created", sp_ptl.getCreated());

      // The part is built before the null check, so on the create path it still holds a null
      // savepoint until it is set below.
      TapeBackup tb = createPart(tapeCartridge, bo, sp, sp_ptl);
            
      if(sp == null)
      {
        // The integration builds the savepoint from the plugin data; the part list is then
        // replaced by a one-element list holding the new part.
        sp = wrapTapeSavepoint(tapeCartridge, bo, sp_ptl);
             
        List<TapeBackup> tbs = new ArrayList<>(1);
        tb.setSavepoint(sp);
        tbs.add(tb);
        sp.setTapeBackups(tbs);

        bo.getSavepoints().add(sp);
        // The backup object takes the name of its newest-created savepoint, and saving the object
        // persists the new savepoint with it.
        bo.setName(sp.getName());
        gr.save(bo);
      }
      else
      {
        // Only the type is refreshed from the plugin data; other savepoint fields stay as stored.
        sp.setType(DtoHelperService.convertTo(Savepoint.TYPE.class, sp_ptl.getType()));   

        sp.getTapeBackups().add(tb);
        gr.save(sp);
      }
      
      return sp;
    }
    catch(Throwable t)
    {
      throw new BackupObjectServiceException(t);
    }
  }

  public TapeBackup createPart(TapeCartridge tapeCartridge, BackupObject bo, Savepoint sp, AbstractPluginSavepoint sp_ptl)
  {
    alerterBackupLifecycle.l7info("services.tape.bo.sp.part.lifecycle.discover", new Object[]
    {
      sp_ptl.getLast(), sp_ptl.getTapeBackupUuid(), bo.getUuid()
    });
    
    TapeBackup part = new TapeBackup()
      .setTapeCartridge(tapeCartridge)
      .setSavepoint(sp)
      .setInternalSavepointIdentifier(sp_ptl.getInternalSavepointIdentifier())
      .setLast(sp_ptl.getLast())      
      .setConsumedSize(sp_ptl.getConsumedSize())
      .setUncompressedSize(sp_ptl.getUncompressedSize());
    
    // Adding a part means the object is no longer treated as empty after being marked free.
    bo.setEmptyAfterMarkAsFree(false);
    
    return part;
  }

  /**
   * Overwrites the part's plugin-derived values and resets its check state to NEUTRAL, so any
   * earlier check result is discarded.
   */
  public void updatePart(TapeBackup existedTapeBackup, AbstractPluginSavepoint sp_ptl)
  {
    existedTapeBackup.setInternalSavepointIdentifier(sp_ptl.getInternalSavepointIdentifier()).setLast(sp_ptl.getLast())
      .setConsumedSize(sp_ptl.getConsumedSize()).setUncompressedSize(sp_ptl.getUncompressedSize()).setCheckState(Savepoint.CHECK_STATE.NEUTRAL);
  }
  
  private Savepoint wrapTapeSavepoint(TapeCartridge tapeCartridge, BackupObject bo, AbstractPluginSavepoint sp_ptl)
  {
    // Selects the savepoint integration registered for the backup object's hv type.
    SavepointProcessingIntegration savepointProcessingIntegration = integrationLocatorService
      .getIntegrations(SavepointProcessingIntegration.class).get(bo.getHvType());

    return savepointProcessingIntegration.wrapTapeSavepoint(tapeCartridge, sp_ptl);
  }
}
