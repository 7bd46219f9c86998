// Stands in for VMware's vSphere Web Services SDK (vim25) fault GuestPermissionDenied: the guest
// account lacks the rights a guest operation needs. Not VMware code.
package com.vmware.vim25;

public class GuestPermissionDenied extends GuestOperationsFault {
}
