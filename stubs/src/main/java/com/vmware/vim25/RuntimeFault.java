// Stands in for VMware's vSphere Web Services SDK (vim25) fault RuntimeFault. Not VMware code.
package com.vmware.vim25;

public class RuntimeFault extends MethodFault {
}
