// Stands in for VMware's vSphere Web Services SDK (vim25) fault GuestOperationsFault, the base of the
// faults of guest operations. Not VMware code.
package com.vmware.vim25;

public class GuestOperationsFault extends MethodFault {
}
