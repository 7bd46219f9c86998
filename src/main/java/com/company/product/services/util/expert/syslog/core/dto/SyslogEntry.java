package com.company.product.services.util.expert.syslog.core.dto;

import lombok.Getter;

/**
 * An event as a JSON syslog message carries it.
 */
@Getter
public class SyslogEntry {

    private final String name;
    private final String tenant;
    private final String login;
    private final String title;
    private final String description;

    public SyslogEntry(String name, String tenant, String login, String title, String description) {
        this.name = name;
        this.tenant = tenant;
        this.login = login;
        this.title = title;
        this.description = description;
    }
}
