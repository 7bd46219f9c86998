package com.company.product.services.event.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.ransomware.util.RansomwareEventCustomInfoUtil;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import com.company.product.services.event.PlatformEventConstants;
import org.joda.time.DateTime;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Type;

/**
 * A saved event or alarm, with its title and description rendered when it was raised. Up to five
 * related item vids are kept in their own columns so that queries can match them.
 */
@Entity
@Table(name = "Events")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class Event implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Getter(lombok.AccessLevel.NONE)
    @Setter(lombok.AccessLevel.NONE)
    private Long lParam;

    @Getter(lombok.AccessLevel.NONE)
    @Setter(lombok.AccessLevel.NONE)
    private Long rParam;

    private String relatedVid1;

    private String relatedVid2;

    private String relatedVid3;

    private String relatedVid4;

    private String relatedVid5;

    private String title;

    /**
     * The rendered description, which takes the reason of a failure in full (longer than 255 characters).
     */
    @Column(length = 65536)
    private String description;

    private String name;

    private PlatformEventConstants.TYPE type;

    private PlatformEventConstants.SEVERITY severity;

    private Boolean dismissible;

    private Boolean dismissed;

    private String jobScheduleName;

    private Long jobExecutionId;

    private Long jobId;

    private Long triggeredByUserId;

    /**
     * The serialized details of the event (CustomInfoAware), up to the size they may take.
     */
    @Column(length = RansomwareEventCustomInfoUtil.EVENTS_CUSTOMINFO_MAX_BYTES)
    private byte[] customInfo;

    private EventConstants.SOURCE source;

    private Boolean hidden;

    private Boolean isCritical;

    private String uuid;

    private Integer progress;

    public Long getlParam() {
        return lParam;
    }

    public Event setlParam(Long lParam) {
        this.lParam = lParam;
        return this;
    }

    public Long getrParam() {
        return rParam;
    }

    public Event setrParam(Long rParam) {
        this.rParam = rParam;
        return this;
    }

    public List<String> getRelatedVids() {
        return Arrays.asList(relatedVid1, relatedVid2, relatedVid3, relatedVid4, relatedVid5).stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Keeps the first five vids; the others are dropped.
     */
    public Event setRelatedVids(String... vids) {
        String[] five = Arrays.copyOf(vids == null ? new String[0] : vids, 5);
        relatedVid1 = five[0];
        relatedVid2 = five[1];
        relatedVid3 = five[2];
        relatedVid4 = five[3];
        relatedVid5 = five[4];
        return this;
    }
}
