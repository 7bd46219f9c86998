package com.company.product.api.services.recovery.dto.exchange;

import com.company.product.api.services.recovery.dto.OlrExtendedInfoDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Details of a contact.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ContactExtendedInfoDto extends OlrExtendedInfoDto {

    private final String position;
    private final String company;
    private final String website;
    private final String im;
    private final String homePhone;
    private final String businessAddress;
    private final String notes;
    private final String photo;
    private String name;
    private ContactPropertyDto[] phones;
    private ContactPropertyDto[] webSites;
    private ContactPropertyDto[] addresses;
    private String significantOther;
    private String yomiCompany;
    private String yomiName;
    private String nickname;
    private String other;
    private String birthday;
    private String anniversary;
    private String firstName;
    private String lastName;
    private String middleName;
    private String suffix;
    private String title;
    private String manager;
    private String assistant;
    private String description;

    public ContactExtendedInfoDto(String position, String company, String website, String im, String homePhone,
                                  String businessAddress, String notes, String photo) {
        this.position = position;
        this.company = company;
        this.website = website;
        this.im = im;
        this.homePhone = homePhone;
        this.businessAddress = businessAddress;
        this.notes = notes;
        this.photo = photo;
    }
}
