// Stands in for VMware's vSphere Web Services SDK (vim25) data object UserSession: a plain bean with only
// the properties this project reads or writes. Not VMware code; no server is contacted.
package com.vmware.vim25;

public class UserSession {

    public String key;

    public String userName;

    public String fullName;

    public String locale;

    public String messageLocale;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getMessageLocale() {
        return messageLocale;
    }

    public void setMessageLocale(String messageLocale) {
        this.messageLocale = messageLocale;
    }
}
