// Stands in for VMware's vSphere Web Services SDK (vim25) fault InvalidGuestLogin: the guest rejected
// the login of a guest operation. Not VMware code.
package com.vmware.vim25;

public class InvalidGuestLogin extends GuestOperationsFault {
}
