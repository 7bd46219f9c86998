/*
 * Checked exception that keeps the username apart from its message; for example, username admin
 * yields the message: The "admin" user cannot run commands with sudo.
 */
package com.company.product.hypervisors.proxmox.discovery.core.exception;

public class ProxmoxSudoNotAllowedException extends Exception {

    private final String username;
    
    public ProxmoxSudoNotAllowedException(String username) {
        super("The \"" + username + "\" user cannot run commands with sudo");
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
