/*
 * Holds the shared helpers for repository events about verification, self-heal, space reclaim,
 * repair, refresh, detach and attach jobs. Subclasses call getAction to turn an ACTION_TYPE into
 * localized wording, and call capFailedMembers to keep the list of failed members short before
 * using it.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.i18n.Lang;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

public class AbstractFiJobRepositoryEvent extends AbstractRepositoryEvent {
    /**
     * Upper bound on listed failed members; anything past it is collapsed into one summary entry.
     */
    private static final int MAX_FAILED_MEMBERS = 20;

    public enum ACTION_TYPE {
        VERIFICATION,
        SELF_HEAL,
        SPACE_RECLAIM,
        REPAIR,
        REFRESH,
        DETACH,
        ATTACH
    }

    /**
     * One failed item as a path plus a reason; Lombok generates accessors, chained setters and
     * both constructors.
     */
    @Data
    @Accessors(chain = true)
    @AllArgsConstructor
    @NoArgsConstructor
    public static class FailedMember {
        private String path;
        private String reason;
    }

    /**
     * If there are more than {@link #MAX_FAILED_MEMBERS} failed members, returns a list containing the first
     * {@link #MAX_FAILED_MEMBERS} failed members plus a placeholder FailedMember telling how many were left out.
     */
    protected static List<FailedMember> capFailedMembers(List<FailedMember> failedMembers) {
        // Null lists and lists of 20 or fewer are returned as the same instance, unchanged.
        if (failedMembers != null && failedMembers.size() > MAX_FAILED_MEMBERS) {
            // For example, 25 members leave 5 remaining, giving 20 copied entries plus one summary
            // entry, 21 in total.
            int remaining = failedMembers.size() - MAX_FAILED_MEMBERS;
            // Copied into a new ArrayList because subList is a view, and adding to it would write
            // into the caller's list.
            List<FailedMember> capped = new ArrayList<>(failedMembers.subList(0, MAX_FAILED_MEMBERS));
            // The summary entry carries the localized count text in its path slot and an empty
            // reason.
            capped.add(new FailedMember(
                    Lang.get("event.fi.job.repo.failed.members.truncated", remaining), ""));
            return capped;
        }
        return failedMembers;
    }

    protected String getAction(ACTION_TYPE actionType) {
        // Every constant has a case, so the empty default is returned only for a constant added
        // without one; a null actionType makes the switch throw NullPointerException.
        String action = "";
        switch (actionType) {
            case VERIFICATION:
                action = Lang.get("event.fi.job.repo.action.verify");
                break;
            case SELF_HEAL:
                action = Lang.get("event.fi.job.repo.action.self.healing");
                break;
            case SPACE_RECLAIM:
                action = Lang.get("event.fi.job.repo.action.space.reclaim");
                break;
            case REPAIR:
                action = Lang.get("event.fi.job.repo.action.repair");
                break;
            case REFRESH:
                action = Lang.get("event.fi.job.repo.action.refresh");
                break;
            case DETACH:
                action = Lang.get("event.fi.job.repo.action.detach");
                break;
            case ATTACH:
                action = Lang.get("event.fi.job.repo.action.attach");
                break;
        }
        return action;
    }
}
