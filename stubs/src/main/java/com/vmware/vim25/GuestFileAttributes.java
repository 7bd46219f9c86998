// Stands in for VMware's vSphere Web Services SDK (vim25) data object GuestFileAttributes: the
// attributes a file gets when it is transferred into a guest; unset ones keep the guest's defaults.
// Not VMware code; no server is contacted.
package com.vmware.vim25;

public class GuestFileAttributes {
}
