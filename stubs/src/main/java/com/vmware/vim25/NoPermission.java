// Stands in for VMware's vSphere Web Services SDK (vim25) fault NoPermission: the session lacks a
// privilege the call needs. Not VMware code.
package com.vmware.vim25;

public class NoPermission extends RuntimeFault {
}
