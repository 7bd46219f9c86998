package com.company.product.libs.office365.services.graph.model.response;

import com.microsoft.graph.models.Team;

import java.util.List;

import lombok.Getter;

/**
 * The teams found in a tenant.
 */
@Getter
public class GetTeamsResponse {

    private final List<Team> teams;

    public GetTeamsResponse(List<Team> teams) {
        this.teams = teams;
    }

    public int getTotal() {
        return teams == null ? 0 : teams.size();
    }
}
