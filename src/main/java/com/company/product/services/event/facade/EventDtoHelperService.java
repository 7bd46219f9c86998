package com.company.product.services.event.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.event.dto.EventDto;
import com.company.product.api.services.event.dto.EventUserInfoDto;
import com.company.product.api.services.authentication.AuthenticationManagementException;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.AuthenticationServiceException;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.rendering.util.EventRenderingUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Turns saved events into what the event views show.
 */
@Service
public class EventDtoHelperService {

    @Autowired
    private AuthenticationInfoService authenticationInfoService;

    /**
     * The event as the views show it, with the user who raised it and the schedule of its job run.
     */
    public EventDto toDto(Event event, EventUserInfoDto user, String scheduleName) {
        return new EventDto()
                .setId(event.getId())
                .setName(event.getName())
                .setSeverity(DtoHelperService.convertTo(ApiConstants.EVENT_SEVERITY.class, event.getSeverity()))
                .setType(DtoHelperService.convertTo(ApiConstants.EVENT_TYPE.class, event.getType()))
                .setSource(DtoHelperService.convertTo(ApiConstants.EVENT_SOURCE.class, event.getSource()))
                .setUpdated(event.getUpdated())
                .setProgress(event.getProgress() == null ? 0 : event.getProgress())
                .setTitle(EventRenderingUtils.renderEventText(event.getTitle(), null, true))
                .setText(EventRenderingUtils.renderEventText(event.getDescription(), null, true))
                .setDismissible(Boolean.TRUE.equals(event.getDismissible()))
                .setDismissed(Boolean.TRUE.equals(event.getDismissed()))
                .setUser(user)
                .setScheduleName(scheduleName);
    }

    /**
     * The user with the id; null when there is no such user.
     */
    public EventUserInfoDto toDto(Long userId) throws AuthenticationManagementException {
        try {
            User user = userId == null ? null : authenticationInfoService.getUserById(userId);
            return user == null ? null : new EventUserInfoDto().setId(user.getId()).setName(user.getFullName());
        } catch (AuthenticationServiceException e) {
            throw (AuthenticationManagementException) new AuthenticationManagementException().initCause(e);
        }
    }
}
