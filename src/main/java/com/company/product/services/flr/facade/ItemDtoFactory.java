/*
 * Converts restorable items from the plugin model (filesystem and virtual-mount disks, partitions
 * and files, Exchange items, group, team, drive, SharePoint, MsAd and SQL objects) into recovery
 * DTOs, and converts item extended info into its DTO form. The two public create methods and
 * createExtendedInfo each test the input's runtime type in a fixed order and hand it to one
 * private builder. Anything that matches no test yields null. Item builders stamp each DTO with a
 * numeric type code chosen per kind of item, and disk and partition names come from the caller's
 * FilesystemObjectNameResolver. The class holds no fields, so calls share no state and may come in
 * any order.
 */
package com.company.product.services.flr.facade;

import com.company.product.api.plugin.features.flr.model.FlrDisk;
import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.flr.model.FlrFolder;
import com.company.product.api.plugin.features.flr.model.FlrFsObject;
import com.company.product.api.plugin.features.flr.model.FlrPartition;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.olr.exchange.model.Calendar;
import com.company.product.api.plugin.features.olr.exchange.model.CalendarExtendedInfo;
import com.company.product.api.plugin.features.olr.exchange.model.Contact;
import com.company.product.api.plugin.features.olr.exchange.model.ContactExtendedInfo;
import com.company.product.api.plugin.features.olr.exchange.model.ContactProperty;
import com.company.product.api.plugin.features.olr.exchange.model.DefaultItem;
import com.company.product.api.plugin.features.olr.exchange.model.DefaultItemInfo;
import com.company.product.api.plugin.features.olr.exchange.model.Email;
import com.company.product.api.plugin.features.olr.exchange.model.EmailAttachment;
import com.company.product.api.plugin.features.olr.exchange.model.EmailExtendedInfo;
import com.company.product.api.plugin.features.olr.exchange.model.Folder;
import com.company.product.api.plugin.features.olr.exchange.model.RecipientInfo;
import com.company.product.api.plugin.features.olr.model.ApplicationItemExtendedInfo;
import com.company.product.api.plugin.features.olr.model.BaseItem;
import com.company.product.api.plugin.features.olr.msad.model.ItemExtendedInfo;
import com.company.product.api.plugin.features.olr.msad.model.MsAdItem;
import com.company.product.api.plugin.features.olr.msad.model.Property;
import com.company.product.api.plugin.features.olr.mssql.model.RecordExtendedInfo;
import com.company.product.api.plugin.features.olr.mssql.model.Table;
import com.company.product.api.plugin.features.olr.o365team.TeamChannelTabItem;
import com.company.product.api.plugin.features.olr.o365team.TeamChatMessageItem;
import com.company.product.api.plugin.features.olr.o365team.TeamItem;
import com.company.product.api.plugin.features.olr.onedrive.Drive;
import com.company.product.api.plugin.features.olr.onedrive.DriveItem;
import com.company.product.api.plugin.features.olr.sharepoint.SharePointItem;
import com.company.product.api.plugin.features.olr.sharepoint.model.SharePointItemExtendedInfo;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDatabase;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFile;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFolder;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFsObject;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountPartition;
import com.company.product.api.services.recovery.dto.OlrExtendedInfoDto;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;
import com.company.product.api.services.recovery.dto.RecoverableItemImplDto;
import com.company.product.api.services.recovery.dto.exchange.CalendarDto;
import com.company.product.api.services.recovery.dto.exchange.CalendarExtendedInfoDto;
import com.company.product.api.services.recovery.dto.exchange.ContactDto;
import com.company.product.api.services.recovery.dto.exchange.ContactExtendedInfoDto;
import com.company.product.api.services.recovery.dto.exchange.ContactPropertyDto;
import com.company.product.api.services.recovery.dto.exchange.DefaultDto;
import com.company.product.api.services.recovery.dto.exchange.DefaultExtendedInfoDto;
import com.company.product.api.services.recovery.dto.exchange.EmailAttachmentDto;
import com.company.product.api.services.recovery.dto.exchange.EmailDto;
import com.company.product.api.services.recovery.dto.exchange.EmailExtendedInfoDto;
import com.company.product.api.services.recovery.dto.exchange.FolderDto;
import com.company.product.api.services.recovery.dto.exchange.RecipientInfoDto;
import com.company.product.api.services.recovery.dto.msad.ItemExtendedInfoDto;
import com.company.product.api.services.recovery.dto.msad.MsAdItemDto;
import com.company.product.api.services.recovery.dto.msad.PropertyDto;
import com.company.product.api.services.recovery.dto.mssql.DatabaseDto;
import com.company.product.api.services.recovery.dto.mssql.RecordDto;
import com.company.product.api.services.recovery.dto.mssql.RecordExtendedInfoDto;
import com.company.product.api.services.recovery.dto.mssql.TableDto;
import com.company.product.api.services.recovery.dto.o365group.BaseDto;
import com.company.product.api.services.recovery.dto.o365team.ChannelTabDto;
import com.company.product.api.services.recovery.dto.o365team.ChatMessageDto;
import com.company.product.api.services.recovery.dto.o365team.TeamDto;
import com.company.product.api.services.recovery.dto.onedrive.DriveDto;
import com.company.product.api.services.recovery.dto.sharepoint.SharePointExtendedInfoDto;
import com.company.product.api.services.recovery.dto.sharepoint.SharePointItemDto;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.flr.FlrConstants.RECOVERY_VIEW_TYPE;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.integration.ExchangeRecoveryIntegration;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Spring service bean with no fields, so one shared instance keeps nothing between calls.
 */
@Service
public class ItemDtoFactory {

    /**
     * Picks a builder by the first instanceof test that matches, so the order of the chain decides
     * which builder gets an object that passes more than one test. includePartitionsIntoDisk,
     * resolver and viewType matter only for disks and partitions, and dbName only for tables.
     * Returns null when no test matches.
     */
    public RecoverableItemDto create(RestorableItem object,
                                     FilesystemObjectNameResolver resolver,
                                     boolean includePartitionsIntoDisk,
                                     boolean addFullPath,
                                     String dbName,
                                     RECOVERY_VIEW_TYPE viewType) {

        RecoverableItemDto dto = null;

        // Filesystem folders and files are both cast to FlrFile and share one builder, which
        // checks for FlrFolder to pick the type code.
        if (object instanceof FlrFolder || object instanceof FlrFile) {
            dto = createFile((FlrFile) object);
        } else if (object instanceof FlrPartition) {
            dto = createPartition((FlrPartition) object, resolver, viewType);
        } else if (object instanceof FlrDisk) {
            dto = createHardDrive((FlrDisk) object, includePartitionsIntoDisk, resolver, viewType);
        } else if (object instanceof Email) {
            dto = createExchangeEmail((Email) object);
        } else if (object instanceof Folder) {
            dto = createExchangeFolder((Folder) object);
        } else if (object instanceof Calendar) {
            dto = createExchangeCalendar((Calendar) object);
        } else if (object instanceof Contact) {
            dto = createExchangeContact((Contact) object);
        } else if (object instanceof DefaultItem) {
            dto = createExchangeDefault((DefaultItem) object);
        } else if (object instanceof BaseItem) {
            dto = createGroup((BaseItem) object);
        } else if (object instanceof TeamItem) {
            dto = createTeam((TeamItem) object);
        } else if (object instanceof TeamChannelTabItem) {
            dto = createChannelTab((TeamChannelTabItem) object);
        } else if (object instanceof TeamChatMessageItem) {
            dto = createChatMessage((TeamChatMessageItem) object);
        } else if (object instanceof Drive) {
            dto = createDrive((Drive) object);
        } else if (object instanceof DriveItem) {
            dto = createDriveItem((DriveItem) object);
        } else if (object instanceof SharePointItem) {
            dto = createSharePointItemDto((SharePointItem) object);
        } else if (object instanceof MsAdItem) {
            dto = createMsAdItemDto((MsAdItem) object);
        } else if (object instanceof com.company.product.api.plugin.features.olr.mssql.model.Folder) {
            dto = createMsSqlFolder((com.company.product.api.plugin.features.olr.mssql.model.Folder) object);
        } else if (object instanceof Table) {
            dto = createMsSqlTable((Table) object, dbName);
        } else if (object instanceof com.company.product.api.plugin.features.olr.mssql.model.Record) {
            dto = createMsSqlRecord((com.company.product.api.plugin.features.olr.mssql.model.Record) object);
        } else if (object instanceof VirtualMountFile) {
            dto = createFile((VirtualMountFile) object);
        } else if (object instanceof VirtualMountDatabase) {
            dto = createMsSqlDatabase((VirtualMountDatabase) object);
        } else if (object instanceof VirtualMountDisk) {
            dto = createHardDrive((VirtualMountDisk) object, includePartitionsIntoDisk, resolver, viewType);
        } else if (object instanceof VirtualMountPartition) {
            dto = createPartition((VirtualMountPartition) object, resolver, viewType);
        }

        // With addFullPath set, filesystem and virtual-mount objects get their own path as parent
        // path, replacing any parent path the builder set; the null check keeps unmatched objects
        // returning null instead of failing.
        if (dto != null && object instanceof FlrFsObject && addFullPath) {
            dto.setParentPath(((FlrFsObject) object).getPath());
        }

        if (dto != null && object instanceof VirtualMountFsObject && addFullPath) {
            dto.setParentPath(((VirtualMountFsObject) object).getPath());
        }

        return dto;
    }

    /**
     * Maps the item kind to a type code: FOLDER gives 81, TASK gives 82, ONE_NOTE gives 90 to 92
     * depending on a flag bit, and any other kind gives 80. The flags are also copied onto the DTO
     * unchanged.
     */
    private RecoverableItemDto createGroup(BaseItem item) {
        float type;
        switch (item.getType()) {
            case FOLDER:
                type = 81.0F;
                break;
            case ONE_NOTE:
                // the flag bits tell which kind of OneNote element this is
                if ((item.getFlags() & 0x1000) != 0) {
                    type = 90.0F;
                    break;
                }
                // Bits are tested in the order 0x1000, 0x2000, 0x4000 and the first one set wins,
                // so flags 0x3000 carry both of the first two bits and yield 90.
                if ((item.getFlags() & 0x2000) != 0) {
                    type = 91.0F;
                    break;
                }
                if ((item.getFlags() & 0x4000) != 0) {
                    type = 92.0F;
                    break;
                }
                // Reached only when none of the three bits is set; create does not catch this
                // exception, so it fails the whole create call.
                throw new UnsupportedOperationException(String.format("OneNote type is not supported %s", item.getFlags()));
            case TASK:
                type = 82.0F;
                break;
            default:
                type = 80.0F;
                break;
        }

        return new BaseDto()
                .setUuid(item.getIdentifier())
                .setFlags(item.getFlags())
                .setName(item.getName())
                .setType(type);
    }

    /**
     * CHANNEL maps to 101, FOLDER to 102 and every other team item kind to 100. Unlike the group
     * builder, no flags are copied.
     */
    private RecoverableItemDto createTeam(TeamItem item) {
        float type;

        switch (item.getType()) {
            case CHANNEL:
                type = 101.0F;
                break;
            case FOLDER:
                type = 102.0F;
                break;
            default:
                type = 100.0F;
        }

        return new TeamDto()
                .setUuid(item.getIdentifier())
                .setName(item.getName())
                .setType(type);
    }

    /**
     * Channel tabs always get type 103 and also carry the tab type and URL from the item.
     */
    private RecoverableItemDto createChannelTab(TeamChannelTabItem item) {
        return new ChannelTabDto()
                .setTabType(item.getTabType())
                .setUrl(item.getUrl())
                .setUuid(item.getIdentifier())
                .setName(item.getName())
                .setType(103.0F);
    }

    /**
     * Chat messages always get type 104 and carry the author plus created and modified times; the
     * name is taken from the item as is.
     */
    private RecoverableItemDto createChatMessage(TeamChatMessageItem item) {
        return new ChatMessageDto()
                .setAuthor(item.getAuthor())
                .setCreated(item.getCreated())
                .setUuid(item.getIdentifier())
                .setName(item.getName())
                .setModified(item.getModified())
                .setType(104.0F);
    }

    /**
     * Drives always get type 60 and copy only identifier and name; items inside a drive go through
     * createDriveItem and get 61 or 62.
     */
    private RecoverableItemDto createDrive(Drive item) {
        return new DriveDto()
                .setUuid(item.getIdentifier())
                .setName(item.getName())
                .setType(60.0F);
    }

    /**
     * Narrow overload that builds only virtual-mount disks, through the two-argument
     * createHardDrive. Partitions are therefore never attached and the no-partition flag is never
     * set. Any other object yields null.
     */
    public RecoverableItemDto create(RestorableItem object,
                                     FilesystemObjectNameResolver resolver) {

        RecoverableItemDto result = null;

        if (object instanceof VirtualMountDisk) {
            result = createHardDrive((VirtualMountDisk) object, resolver);
        }

        return result;
    }

    /**
     * The type code is 15 plus the item type's enum position, so the third constant (ordinal 2)
     * gives 17.0. Reordering or inserting constants in that enum shifts every code after the
     * change. Description and type text go to the DTO constructor.
     */
    private RecoverableItemDto createMsAdItemDto(MsAdItem item) {
        return new MsAdItemDto(item.getName(), item.getDescription(), item.getTypeText())
                .setUuid(item.getIdentifier())
                .setType(15.0F + item.getType().ordinal());
    }

    /**
     * Chooses an info builder by the first instanceof test that matches and returns null when none
     * does. Every Throwable from the builders, including failed casts and errors, is rethrown
     * wrapped in ItemRecoveryServiceException, so callers see one checked exception type.
     */
    public OlrExtendedInfoDto createExtendedInfo(ApplicationItemExtendedInfo extendedInfo) throws ItemRecoveryServiceException {
        try {
            OlrExtendedInfoDto dto = null;
            if (extendedInfo instanceof CalendarExtendedInfo) {
                dto = createExchangeCalendarInfo(extendedInfo);
            } else if (extendedInfo instanceof ContactExtendedInfo) {
                dto = createExchangeContactInfo(extendedInfo);
            } else if (extendedInfo instanceof EmailExtendedInfo) {
                dto = createExchangeEmailInfo(extendedInfo);
            } else if (extendedInfo instanceof DefaultItemInfo) {
                dto = createExchangeDefaultInfo(extendedInfo);
            } else if (extendedInfo instanceof com.company.product.api.plugin.features.olr.msad.model.ItemExtendedInfo) {
                dto = createMsAdInfo(extendedInfo);
            } else if (extendedInfo instanceof RecordExtendedInfo) {
                dto = createMsSqlInfo(extendedInfo);
            } else if (extendedInfo instanceof SharePointItemExtendedInfo) {
                dto = createSharePointInfo(extendedInfo);
            }
            return dto;
        } catch (Throwable t) {
            throw new ItemRecoveryServiceException(t);
        }
    }

    /**
     * Builds the email preview. PLAIN and TEXT both become PLAIN, RTF and HTML keep their kind,
     * and anything else becomes OTHER. The chosen kind then decides both how attachments are
     * flagged and how the body bytes become text.
     */
    private EmailExtendedInfoDto createExchangeEmailInfo(ApplicationItemExtendedInfo extendedInfo) {
        EmailExtendedInfo info = (EmailExtendedInfo) extendedInfo;
        RecipientInfoDto[] recipientDtos = createRecipientDtos(info.getRecipients());
        EmailExtendedInfoDto.TYPE type;
        switch (info.getType()) {
            case PLAIN:
            case TEXT:
                type = EmailExtendedInfoDto.TYPE.PLAIN;
                break;
            case RTF:
                type = EmailExtendedInfoDto.TYPE.RTF;
                break;
            case HTML:
                type = EmailExtendedInfoDto.TYPE.HTML;
                break;
            default:
                type = EmailExtendedInfoDto.TYPE.OTHER;
                break;
        }
        // htmlPreview drives two things below: inline attachments lose their inline flag, and
        // bodies go through EmailHtmlSanitizer together with the attachment array instead of being
        // decoded directly.
        boolean htmlPreview = (type == EmailExtendedInfoDto.TYPE.HTML);
        EmailAttachmentDto[] attachmentDtos = createAttachmentDtos(info.getAttachments(), htmlPreview);
        String body;
        String bodyAlternative;
        if (htmlPreview) {
            // The main email body is the only call in this class that passes true as the
            // sanitizer's third argument; the alternative body here and all default and calendar
            // bodies pass false.
            body = EmailHtmlSanitizer.sanitize(info.getBody(), info.getAttachments(), true);
            bodyAlternative = EmailHtmlSanitizer.sanitize(info.getBodyAlternative(), info.getAttachments(), false);
        } else {
            // Non-HTML bodies are decoded as UTF-8, and a null byte array stays null rather than
            // becoming an empty string.
            body = info.getBody() == null ? null : new String(info.getBody(), StandardCharsets.UTF_8);
            bodyAlternative = info.getBodyAlternative() == null ? null : new String(info.getBodyAlternative(), StandardCharsets.UTF_8);
        }

        return new EmailExtendedInfoDto(
                info.getName(),
                attachmentDtos,
                type,
                body,
                bodyAlternative,
                info.getCc(),
                info.getBcc(),
                recipientDtos
        );
    }

    /**
     * Same flow as the email preview, but only PLAIN, RTF and HTML are matched here, so every
     * other kind becomes OTHER. Both HTML bodies pass false to the sanitizer, and the result also
     * carries the item's notes.
     */
    private DefaultExtendedInfoDto createExchangeDefaultInfo(ApplicationItemExtendedInfo extendedInfo) {
        DefaultItemInfo info = (DefaultItemInfo) extendedInfo;
        DefaultExtendedInfoDto.TYPE type;
        switch (info.getType()) {
            case PLAIN:
                type = DefaultExtendedInfoDto.TYPE.PLAIN;
                break;
            case RTF:
                type = DefaultExtendedInfoDto.TYPE.RTF;
                break;
            case HTML:
                type = DefaultExtendedInfoDto.TYPE.HTML;
                break;
            default:
                type = DefaultExtendedInfoDto.TYPE.OTHER;
                break;
        }

        boolean htmlPreview = (type == DefaultExtendedInfoDto.TYPE.HTML);
        EmailAttachmentDto[] attachmentDtos = createAttachmentDtos(info.getAttachments(), htmlPreview);
        String body;
        String bodyAlternative;
        if (htmlPreview) {
            body = EmailHtmlSanitizer.sanitize(info.getBody(), info.getAttachments(), false);
            bodyAlternative = EmailHtmlSanitizer.sanitize(info.getBodyAlternative(), info.getAttachments(), false);
        } else {
            body = info.getBody() == null ? null : new String(info.getBody(), StandardCharsets.UTF_8);
            bodyAlternative = info.getBodyAlternative() == null ? null : new String(info.getBodyAlternative(), StandardCharsets.UTF_8);
        }

        return new DefaultExtendedInfoDto(attachmentDtos, type, body, bodyAlternative, info.getNotes());
    }

    /**
     * Copies contact fields one to one. Phone, website and address lists become arrays through
     * createContactPropertyDtos, so a null list yields an empty array and not null.
     */
    private ContactExtendedInfoDto createExchangeContactInfo(ApplicationItemExtendedInfo extendedInfo) {
        ContactExtendedInfo info = (ContactExtendedInfo) extendedInfo;
        return new ContactExtendedInfoDto(
                info.getPosition(),
                info.getCompany(),
                info.getWebsite(),
                info.getIm(),
                info.getHomePhone(),
                info.getBusinessAddress(),
                info.getNotes(),
                info.getPhoto())
                .setName(info.getName())
                .setPhones(createContactPropertyDtos(info.getPhones()))
                .setWebSites(createContactPropertyDtos(info.getWebSites()))
                .setAddresses(createContactPropertyDtos(info.getAddresses()))
                .setSignificantOther(info.getSignificantOther())
                .setYomiCompany(info.getYomiCompany())
                .setYomiName(info.getYomiName())
                .setNickname(info.getNickname())
                .setOther(info.getOther())
                .setBirthday(info.getBirthday())
                .setAnniversary(info.getAnniversary())
                .setFirstName(info.getFirstName())
                .setLastName(info.getLastName())
                .setMiddleName(info.getMiddleName())
                .setSuffix(info.getSuffix())
                .setTitle(info.getTitle())
                .setManager(info.getManager())
                .setAssistant(info.getAssistant())
                .setDescription(info.getDescription());


    }

    /**
     * A null list is treated as empty, so the result is never null; each property keeps its type
     * and value, in list order.
     */
    private ContactPropertyDto[] createContactPropertyDtos(List<ContactProperty> contactProperties) {
        if (Objects.isNull(contactProperties)) {
            contactProperties = Collections.emptyList();
        }
        return contactProperties.stream()
                .map(r -> new ContactPropertyDto(r.getType(), r.getValue()))
                .toArray(ContactPropertyDto[]::new);
    }

    /**
     * Follows the email preview flow with PLAIN, RTF and HTML matched and other kinds mapped to
     * OTHER; both HTML bodies pass false to the sanitizer. Categories become a String array with
     * null kept as null, while absent recipients become an empty array.
     */
    private CalendarExtendedInfoDto createExchangeCalendarInfo(ApplicationItemExtendedInfo extendedInfo) {
        CalendarExtendedInfo info = (CalendarExtendedInfo) extendedInfo;
        RecipientInfoDto[] recipientDtos = createRecipientDtos(info.getRecipients());
        CalendarExtendedInfoDto.TYPE type;
        switch (info.getType()) {
            case PLAIN:
                type = CalendarExtendedInfoDto.TYPE.PLAIN;
                break;
            case RTF:
                type = CalendarExtendedInfoDto.TYPE.RTF;
                break;
            case HTML:
                type = CalendarExtendedInfoDto.TYPE.HTML;
                break;
            default:
                type = CalendarExtendedInfoDto.TYPE.OTHER;
        }
        boolean htmlPreview = (type == CalendarExtendedInfoDto.TYPE.HTML);
        EmailAttachmentDto[] attachmentDtos = createAttachmentDtos(info.getAttachments(), htmlPreview);
        String body;
        String bodyAlternative;
        if (htmlPreview) {
            body = EmailHtmlSanitizer.sanitize(info.getBody(), info.getAttachments(), false);
            bodyAlternative = EmailHtmlSanitizer.sanitize(info.getBodyAlternative(), info.getAttachments(), false);
        } else {
            body = info.getBody() == null ? null : new String(info.getBody(), StandardCharsets.UTF_8);
            bodyAlternative = info.getBodyAlternative() == null ? null : new String(info.getBodyAlternative(), StandardCharsets.UTF_8);
        }
        return new CalendarExtendedInfoDto(
                info.getStart(),
                info.getEnd(),
                info.getLocation(),
                info.getAttendees(),
                attachmentDtos,
                type,
                body,
                bodyAlternative,
                recipientDtos,
                info.getCategories() == null ? null : info.getCategories().toArray(new String[0]),
                info.getRemindMe(),
                info.getCalendar());
    }

    /**
     * A null recipient list yields an empty array; each entry keeps name, address and type, in
     * list order.
     */
    private RecipientInfoDto[] createRecipientDtos(List<RecipientInfo> recipients) {
        if (Objects.isNull(recipients)) {
            recipients = Collections.emptyList();
        }
        return recipients.stream()
                .map(r -> new RecipientInfoDto(r.getName(), r.getAddress(), r.getType()))
                .toArray(RecipientInfoDto[]::new);
    }

    /**
     * Maps each property to a name and value DTO, keeping list order, and wraps the resulting list
     * in the info DTO.
     */
    private ItemExtendedInfoDto createMsAdInfo(ApplicationItemExtendedInfo extendedInfo) {
        ItemExtendedInfo info = (ItemExtendedInfo) extendedInfo;
        List<Property> properties = info.getProperties();

        List<PropertyDto> dtoList = properties.stream().map(v -> new PropertyDto(v.getName(), v.getValue())).collect(Collectors.toList());

        return new ItemExtendedInfoDto(dtoList);
    }

    /**
     * Passes column names and values straight through, with no conversion or null handling here.
     */
    private RecordExtendedInfoDto createMsSqlInfo(ApplicationItemExtendedInfo extendedInfo) {
        RecordExtendedInfo info = (RecordExtendedInfo) extendedInfo;
        return new RecordExtendedInfoDto(
                info.getColumnNames(),
                info.getValues());
    }

    /**
     * Copies the SharePoint info fields one to one, except the item type, which is passed as its
     * enum constant name.
     */
    private SharePointExtendedInfoDto createSharePointInfo(ApplicationItemExtendedInfo extendedInfo) {
        SharePointItemExtendedInfo sharePointItemExtendedInfo = (SharePointItemExtendedInfo) extendedInfo;

        return new SharePointExtendedInfoDto(
                sharePointItemExtendedInfo.getId(),
                sharePointItemExtendedInfo.getName(),
                sharePointItemExtendedInfo.getPath(),
                sharePointItemExtendedInfo.getSize(),
                sharePointItemExtendedInfo.getFields(),
                sharePointItemExtendedInfo.getType().name(),
                sharePointItemExtendedInfo.isAttachments()
        );
    }

    /**
     * Returns null, not an empty array, when there are no attachments, so DTO consumers must
     * expect null. An attachment keeps its inline flag only when inlineImagesExpanded is false: an
     * inline image in an HTML preview is sent with inline false, while in a plain-text preview it
     * stays inline.
     */
    private EmailAttachmentDto[] createAttachmentDtos(EmailAttachment[] attachments, boolean inlineImagesExpanded) {
        if (attachments == null || attachments.length == 0) {
            return null;
        }
        EmailAttachmentDto[] attachmentDtos = new EmailAttachmentDto[attachments.length];
        for (int i = 0; i < attachments.length; i++) {
            boolean inline = attachments[i].isInline() && !inlineImagesExpanded;
            attachmentDtos[i] = new EmailAttachmentDto(
                    attachments[i].getUuid(),
                    attachments[i].getName(),
                    attachments[i].getSize(),
                    inline,
                    attachments[i].getContentId(),
                    attachments[i].getContentType(),
                    attachments[i].getContent()
            );
        }
        return attachmentDtos;
    }

    /**
     * Contacts get type 8. Email, business phone and cell phone go to the constructor, and the
     * parent folder path and disabled-selection flag are copied as given.
     */
    private RecoverableItemDto createExchangeContact(Contact object) {
        return new ContactDto(
                object.getEmailAddress(),
                object.getBusinessPhone(),
                object.getCellPhone())
                .setName(object.getName())
                .setUuid(object.getIdentifier())
                .setType(8.0F)
                .setParentPath(object.getParentFolderPath())
                .setDisabledSelection(object.isDisabledSelection());
    }

    /**
     * Default Exchange items get type 14, with the subject as first constructor argument.
     * Importance goes straight to DtoHelperService.convertTo, unlike the email and calendar
     * builders, which first fold it into LOW, HIGH or NORMAL.
     */
    private RecoverableItemDto createExchangeDefault(DefaultItem object) {
        return new DefaultDto(
                object.getSubject(),
                object.isAttachments(),
                object.isOutgoing(),
                DtoHelperService.convertTo(DefaultDto.IMPORTANCE.class, object.getImportance()),
                object.getTimestamp())
                .setSize(object.getSize())
                .setUuid(object.getIdentifier())
                .setType(14.0F)
                .setParentPath(object.getParentFolderPath());
    }

    /**
     * Calendar items get type 9 and take their name from the subject. Importance is first reduced
     * to LOW, HIGH or NORMAL, with any other value counted as NORMAL, and only then converted to
     * the DTO's importance type.
     */
    private RecoverableItemDto createExchangeCalendar(Calendar object) {
        ExchangeRecoveryIntegration.IMPORTANCE importance;
        switch (object.getImportance()) {
            case LOW:
                importance = ExchangeRecoveryIntegration.IMPORTANCE.LOW;
                break;
            case HIGH:
                importance = ExchangeRecoveryIntegration.IMPORTANCE.HIGH;
                break;
            default:
                importance = ExchangeRecoveryIntegration.IMPORTANCE.NORMAL;
        }

        return new CalendarDto(
                object.getOrganizer(),
                object.getTimestamp(),
                object.isAttachments(),
                DtoHelperService.convertTo(CalendarDto.IMPORTANCE.class, importance),
                object.isFlagged(),
                object.isReminder(),
                object.getStart(),
                object.getEnd(),
                object.getLocation(),
                object.getAttendees(),
                object.getCategories())
                .setName(object.getSubject())
                .setUuid(object.getIdentifier())
                .setType(9.0F)
                .setSize(object.getSize())
                .setFlags(object.getFlags())
                .setParentPath(object.getParentFolderPath());
    }

    /**
     * Email items get type 7 and are named by their subject. Importance is folded the same way as
     * for calendar items: LOW and HIGH stay, and everything else becomes NORMAL.
     */
    private RecoverableItemDto createExchangeEmail(Email object) {
        ExchangeRecoveryIntegration.IMPORTANCE importance;
        switch (object.getImportance()) {
            case LOW:
                importance = ExchangeRecoveryIntegration.IMPORTANCE.LOW;
                break;
            case HIGH:
                importance = ExchangeRecoveryIntegration.IMPORTANCE.HIGH;
                break;
            default:
                importance = ExchangeRecoveryIntegration.IMPORTANCE.NORMAL;
        }

        return new EmailDto(
                object.isRead(),
                object.isAttachments(),
                object.isOutgoing(),
                DtoHelperService.convertTo(EmailDto.IMPORTANCE.class, importance),
                object.getTimestamp(),
                object.getTo(),
                object.getFrom(),
                object.isFlagged())
                .setName(object.getSubject())
                .setUuid(object.getIdentifier())
                .setType(7.0F)
                .setSize(object.getSize())
                .setParentPath(object.getParentFolderPath());
    }

    /**
     * Folder type codes are DATABASE 10, USER_MAILBOX 5.1, OTHER_MAILBOX 5.2, FOLDER 6 and any
     * other kind 5. The well-known name and flags are copied along.
     */
    private RecoverableItemDto createExchangeFolder(Folder object) {
        float type;
        switch (object.getType()) {
            case DATABASE:
                type = 10.0F;
                break;
            case USER_MAILBOX:
                type = 5.1F;
                break;
            case OTHER_MAILBOX:
                type = 5.2F;
                break;
            case FOLDER:
                type = 6.0F;
                break;
            default:
                type = 5.0F;
                break;
        }

        return new FolderDto()
                .setWellKnownName(object.getWellKnownName())
                .setName(object.getName())
                .setFlags(object.getFlags())
                .setUuid(object.getIdentifier())
                .setType(type);

    }

    /**
     * The resolver turns the disk uuid into a display name, and that name becomes both the DTO
     * name and its uuid, so later lookups key on the resolved name. Flags become 1 when the
     * partition array is null or empty and are left unset otherwise.
     */
    private RecoverableItemDto createHardDrive(FlrDisk object,
                                               boolean includePartitionsIntoDisk,
                                               FilesystemObjectNameResolver resolver,
                                               RECOVERY_VIEW_TYPE viewType) {

        RecoverableItemImplDto result = new RecoverableItemImplDto();
        String name = resolver.diskToName(object.getUuid());
        result.setName(name)
                .setUuid(name)
                .setType(1.0F)
                .setSize(object.getSize());

        if (object.getPartitions() == null || object.getPartitions().length <= 0) {
            result.setFlags(1.0F);
        }

        // Children are attached only on request. A null partition array then gives an empty list,
        // and each partition is built with the same resolver and view type that create received.
        if (includePartitionsIntoDisk) {

            List<RecoverableItemDto> children;

            FlrPartition[] partitions = object.getPartitions();
            if (partitions != null) {
                children = new ArrayList<>(partitions.length);

                for (FlrPartition partition : partitions) {
                    children.add(createPartition(partition, resolver, viewType));
                }
            } else {
                children = Collections.emptyList();
            }

            result.setChildren(children);
        }

        return result;
    }

    /**
     * Same shape as the filesystem disk builder, for virtual-mount disks: the resolved name serves
     * as name and uuid, the flag is 1 when there are no partitions, and child partitions are added
     * only when includePartitionsIntoDisk is set.
     */
    private RecoverableItemDto createHardDrive(VirtualMountDisk object,
                                               boolean includePartitionsIntoDisk,
                                               FilesystemObjectNameResolver resolver,
                                               RECOVERY_VIEW_TYPE viewType) {

        RecoverableItemImplDto result = new RecoverableItemImplDto();
        String name = resolver.diskToName(object.getUuid());
        result.setName(name)
                .setUuid(name)
                .setType(1.0F)
                .setSize(object.getSize());

        if (object.getPartitions() == null || object.getPartitions().length <= 0) {
            result.setFlags(1.0F);
        }

        if (includePartitionsIntoDisk) {
            List<RecoverableItemDto> children;

            VirtualMountPartition[] partitions = object.getPartitions();
            if (partitions != null) {

                children = new ArrayList<>(partitions.length);

                for (VirtualMountPartition partition : partitions) {
                    children.add(createPartition(partition, resolver, viewType));
                }
            } else {
                children = Collections.emptyList();
            }

            result.setChildren(children);
        }

        return result;
    }

    /**
     * Unlike the other disk builders, this one keeps the raw disk uuid as the uuid and resolves
     * only the name; no flags and no children are set.
     */
    private RecoverableItemDto createHardDrive(VirtualMountDisk object,
                                               FilesystemObjectNameResolver resolver) {

        RecoverableItemImplDto result = new RecoverableItemImplDto();
        final String uuid = object.getUuid();
        String name = resolver.diskToName(uuid);
        result.setName(name)
                .setUuid(uuid)
                .setType(1.0F)
                .setSize(object.getSize());

        return result;
    }

    /**
     * In HARD_DRIVES_PARTITIONS view the resolver names the partition. In any other view the drive
     * letter is used, and a null result falls back to the resolver name. The chosen name is also
     * the uuid. Flags are 0 for supported partitions and 1 otherwise, and the mount error is
     * carried as the reason.
     */
    private RecoverableItemDto createPartition(FlrPartition object,
                                               FilesystemObjectNameResolver resolver,
                                               RECOVERY_VIEW_TYPE viewType) {

        String name = viewType == RECOVERY_VIEW_TYPE.HARD_DRIVES_PARTITIONS ? resolver.partitionToName(object.getUuid()) : object.getDriveLetter();
        if (name == null) {
            name = resolver.partitionToName(object.getUuid());
        }
        return new RecoverableItemImplDto()
                .setName(name)
                .setUuid(name)
                .setType(2.0F)
                .setpType(object.getType())
                .setReason(object.getMountError())
                .setSize(object.getSize())
                .setFlags(object.isSupported() ? 0f : 1.0F);

    }

    /**
     * Chooses the name like the filesystem partition builder but with no resolver fallback. If the
     * drive letter or resolved name is null, the display name falls back to the partition's own
     * name while the uuid is set from the null value. No mount error reason is set here.
     */
    private RecoverableItemDto createPartition(VirtualMountPartition object,
                                               FilesystemObjectNameResolver resolver,
                                               RECOVERY_VIEW_TYPE viewType) {

        String name = viewType == RECOVERY_VIEW_TYPE.HARD_DRIVES_PARTITIONS ? resolver.partitionToName(object.getUuid()) : object.getDriveLetter();

        return new RecoverableItemImplDto()
                .setName(name != null ? name : object.getName())
                .setUuid(name)
                .setType(2.0F)
                .setpType(object.getType())
                .setSize(object.getSize())
                .setFlags(object.isSupported() ? 0f : 1.0F);

    }

    /**
     * Files and folders share this builder: a FlrFolder gets type 3 and anything else type 4. The
     * parent path is left to create, which sets it only when addFullPath is true.
     */
    private RecoverableItemDto createFile(FlrFile object) {
        return new RecoverableItemImplDto()
                .setName(object.getName())
                .setUuid(object.getIdentifier())
                .setModified(object.getModified())
                .setSize(object.getSize())
                .setType(object instanceof FlrFolder ?
                        3.0F :
                        4.0F);
    }

    /**
     * Virtual-mount counterpart of the filesystem file builder: a VirtualMountFolder gets type 3
     * and any other file type 4, with the parent path again left to create.
     */
    private RecoverableItemDto createFile(VirtualMountFile object) {
        return new RecoverableItemImplDto()
                .setName(object.getName())
                .setUuid(object.getIdentifier())
                .setModified(object.getModified())
                .setSize(object.getSize())
                .setType(object instanceof VirtualMountFolder ?
                        3.0F :
                        4.0F);
    }

    /**
     * Drive items get 62 when the item type is FILE and 61 for any other type. Their own path
     * becomes the parent path here, whatever create's addFullPath says.
     */
    private RecoverableItemDto createDriveItem(DriveItem object) {
        return new RecoverableItemImplDto()
                .setName(object.getName())
                .setUuid(object.getIdentifier())
                .setModified(object.getModified())
                .setParentPath(object.getPath())
                .setSize(object.getSize())
                .setType(object.getType() == DriveItem.TYPE.FILE ?
                        62.0F :
                        61.0F);
    }

    /**
     * SITE, GROUP_SITE and PERSONAL_SITE map to 70, 70.1 and 70.2, SUBSITE to 71, DOCUMENT_LIBRARY
     * to 72, LIST to 73 and LIST_ITEM to 74. Any kind not listed keeps the initial 4. Only list
     * items pass their attachments flag on; every other kind sends false.
     */
    private SharePointItemDto createSharePointItemDto(SharePointItem object) {
        float type = 4.0F;
        boolean isAttachments = false;
        switch (object.getType()) {
            case SITE:
                type = 70.0F;
                break;
            case GROUP_SITE:
                type = 70.1F;
                break;
            case PERSONAL_SITE:
                type = 70.2F;
                break;
            case SUBSITE:
                type = 71.0F;
                break;
            case DOCUMENT_LIBRARY:
                type = 72.0F;
                break;
            case LIST:
                type = 73.0F;
                break;
            case LIST_ITEM:
                type = 74.0F;
                isAttachments = object.isAttachments();
                break;
        }

        return (SharePointItemDto) new SharePointItemDto(object.getFields(), isAttachments)
                .setName(object.getName())
                .setUuid(object.getIdentifier())
                .setSize(object.getSize())
                .setType(type);
    }

    /**
     * Virtual-mount databases get type 53 and size 0, with the name and identifier copied from the
     * mounted database.
     */
    private RecoverableItemDto createMsSqlDatabase(VirtualMountDatabase file) {
        return new DatabaseDto()
                .setName(file.getName())
                .setUuid(file.getIdentifier())
                .setType(53.0F)
                .setSize(0);
    }

    /**
     * SQL folders get type 50 and size 0; the uuid comes from getUuid rather than getIdentifier.
     */
    private RecoverableItemDto createMsSqlFolder(com.company.product.api.plugin.features.olr.mssql.model.Folder folder) {
        return new com.company.product.api.services.recovery.dto.mssql.FolderDto()
                .setName(folder.getName())
                .setUuid(folder.getUuid())
                .setType(50.0F)
                .setSize(0);
    }

    /**
     * Tables get type 51 and size 0. A null database name becomes an empty string, so the DTO
     * never holds null for it.
     */
    private RecoverableItemDto createMsSqlTable(Table table, String dbName) {
        return new TableDto()
                .setDbName(dbName == null ? "" : dbName)
                .setName(table.getName())
                .setUuid(table.getUuid())
                .setType(51.0F)
                .setSize(0);
    }

    /**
     * Records are named by their first value, so values {"42", "Alice"} give the name "42", and a
     * null or empty value array gives an empty name. All values also go to the DTO constructor,
     * with type 52 and size 0.
     */
    private RecoverableItemDto createMsSqlRecord(com.company.product.api.plugin.features.olr.mssql.model.Record record) {
        String firstValue = "";
        if (record.getValues() != null && record.getValues().length > 0) {
            firstValue = record.getValues()[0];
        }
        return new RecordDto(record.getValues())
                .setUuid(record.getUuid())
                .setName(firstValue)
                .setType(52.0F)
                .setSize(0);
    }

}
