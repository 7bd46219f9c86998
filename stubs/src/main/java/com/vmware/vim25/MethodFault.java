// Stands in for VMware's vSphere Web Services SDK (vim25) MethodFault, the base of every fault a
// vSphere call raises. Like VMware's Java bindings it is a RemoteException. Not VMware code.
package com.vmware.vim25;

import java.rmi.RemoteException;

public class MethodFault extends RemoteException {

    public LocalizableMessage[] faultMessage;

    public LocalizableMessage[] getFaultMessage() {
        return faultMessage;
    }

    public void setFaultMessage(LocalizableMessage[] faultMessage) {
        this.faultMessage = faultMessage;
    }

    /** The fault type followed by its first message, if the server sent one. */
    @Override
    public String getMessage() {
        String text = getClass().getSimpleName();
        if (faultMessage != null && faultMessage.length > 0 && faultMessage[0].getMessage() != null) {
            text += ": " + faultMessage[0].getMessage();
        }
        return text;
    }
}
