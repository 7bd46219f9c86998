package com.company.product.services.support.bundle.model;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An error met while a support bundle was made; a row of the bundle's error list.
 */
@Entity
@Table(name = "SupportBundleErrors")
@Access(value = AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class SupportBundleError {

    public enum TYPE {
        GENERIC
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Basic
    @Enumerated(EnumType.STRING)
    @Column(name = "Type")
    private TYPE type;

    @Lob
    @Column(name = "Text")
    private String text;
}
