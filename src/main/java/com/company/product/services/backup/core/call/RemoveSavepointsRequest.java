/*
 * Carries the inputs for removing savepoints from one backup object: the savepoint list, a stop
 * listener and the removal action fixed at construction. Lombok generates chained setters for the
 * mutable fields, while the final action gets only a getter.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class RemoveSavepointsRequest extends AsyncSupportedRequest {

    private BackupObject bo;
    private List<Savepoint> spList;
    private StopListener stopListener;
    final private BackupObject.REMOVE_ACTION removeAction;

    //<editor-fold desc="Methods">
    //======================================================================================================================

    public boolean isValid(){
        // False when the list is null or empty or the backup object is null; the stop listener and
        // action are not checked.
        return (spList !=null && !spList.isEmpty() && bo != null);
    }

    //</editor-fold>

    //<editor-fold desc="Constructor">
    //======================================================================================================================

    public RemoveSavepointsRequest(BackupObject.REMOVE_ACTION removeAction){
        this.removeAction = removeAction;
    }

    //</editor-fold>

}
