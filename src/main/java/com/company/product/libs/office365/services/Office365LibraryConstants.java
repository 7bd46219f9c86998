package com.company.product.libs.office365.services;

import java.util.List;

/**
 * The application permissions an app registration needs for each kind of Office 365 item. The
 * names are those of the Microsoft Graph, Exchange Online and SharePoint Online APIs.
 */
public final class Office365LibraryConstants {

    /** Microsoft Graph permissions to read users and back up and restore their mailboxes. */
    public static final List<String> USER_MAILBOX_PERMISSIONS = List.of(
            "User.Read.All", "Mail.ReadWrite", "MailboxSettings.Read", "Calendars.ReadWrite", "Contacts.ReadWrite");

    /** Microsoft Graph permissions for mailbox content that is backed up when granted. */
    public static final List<String> OPTIONAL_MAILBOX_PERMISSIONS = List.of("Tasks.ReadWrite.All");

    /** Microsoft Graph permissions to read groups and their mailboxes. */
    public static final List<String> GROUP_MAILBOX_PERMISSIONS = List.of("Group.Read.All", "Group.ReadWrite.All");

    /** Microsoft Graph permissions to back up and restore OneDrives. */
    public static final List<String> ONE_DRIVE_PERMISSIONS = List.of("User.Read.All", "Files.ReadWrite.All");

    /** Microsoft Graph permissions to back up and restore SharePoint sites. */
    public static final List<String> SHARE_POINT_PERMISSIONS = List.of("Sites.FullControl.All");

    /** Microsoft Graph permissions to back up and restore teams and their channels. */
    public static final List<String> TEAM_PERMISSIONS = List.of(
            "Team.ReadBasic.All", "TeamMember.Read.All", "Channel.ReadBasic.All", "ChannelMember.Read.All",
            "ChannelMessage.Read.All", "Group.ReadWrite.All");

    /** Exchange Online API permission for the mailbox items that Graph does not expose. */
    public static final List<String> OPTIONAL_EXCHANGE_ONLINE_PERMISSIONS = List.of("full_access_as_app");

    /** SharePoint Online API permission to read site members and settings. */
    public static final List<String> OPTIONAL_SHAREPOINT_ONLINE_PERMISSIONS = List.of("Sites.FullControl.All");

    private Office365LibraryConstants() {
    }
}
