package com.company.product.services.multitenancy.core;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.web.CrossTenantAccessGuard;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.role.core.call.SaveRoleRequest;
import com.company.product.services.security.role.core.model.Role;

import java.util.Objects;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;

/**
 * Vérifie qu'une opération demandée reste bien dans la tenant-boundary de l'appelant.
 */
@Service

public class TenantScopeCheckService {

	@Autowired
	GenericResolver gr;

	/** Le tenant visé doit être celui de l'appelant (sinon Access Denied). */
	public void assertTenantInScope(final String tenantUuid) {
		// A null scope means no tenant restriction is enforced, so any tenant UUID passes, null
		// included; otherwise it must match exactly.
		final String scope = CrossTenantAccessGuard.enforcedTenantScope();
		if (scope != null && !scope.equals(tenantUuid))
			throw new AccessDeniedException(Lang.get("common.access.is.denied"));
	}

	/**
	 * L'appelant ne peut gérer qu'un rôle NORMAL de son propre tenant.
	 */
	public void assertRoleOwned(final Long roleId) {
		// A null id passes unchecked, as does any id when no scope is enforced.
		if (roleId == null)
			return;
		final String scope = CrossTenantAccessGuard.enforcedTenantScope();
		if (scope == null)
			return; // aucune portée imposée
		final RoleOwnership o = readRoleOwnership(roleId);
		// A scoped caller only manages NORMAL roles of its own tenant, so unknown, ALL and MASTER
		// roles are all denied.
		if (o == null
				|| !Objects.equals(Role.TENANT_TYPE.NORMAL, o.tenantType)
				|| !Objects.equals(scope, o.tenantUuid))
			throw new AccessDeniedException(Lang.get("common.access.is.denied"));
	}

	/**
	 * L'appelant peut LIRE un rôle de son tenant ou un rôle ALL. Mais
	 * ne
	 * peut pas voir un rôle d'un autre tenant ({@link #assertRoleOwned} pour
	 * enregistrer).
	 */
	public void assertRoleReadable(final Long roleId) {
		if (roleId == null)
			return;
		final String scope = CrossTenantAccessGuard.enforcedTenantScope();
		if (scope == null)
			return;
		final RoleOwnership o = readRoleOwnership(roleId);
		if (o == null)
			throw new AccessDeniedException(Lang.get("common.access.is.denied"));
		// ALL roles are readable from any scope; MASTER and NORMAL roles must carry the caller's
		// tenant UUID.
		if (Role.TENANT_TYPE.ALL.equals(o.tenantType))
			return; // ALL tenants visible
		if (!Objects.equals(scope, o.tenantUuid))
			throw new AccessDeniedException(Lang.get("common.access.is.denied"));
	}

	/** Tous les groupes AD listés doivent appartenir au tenant de l'appelant. */
	public void assertGroupsInScope(final Long... groupIds) {
		if (groupIds == null || groupIds.length == 0)
			return;
		final String scope = CrossTenantAccessGuard.enforcedTenantScope();
		if (scope == null)
			return;
		for (final Long gid : groupIds) {
			// A null or empty array is skipped, but a null entry inside it is denied.
			if (gid == null)
				throw new AccessDeniedException(Lang.get("common.access.is.denied"));
			final String[] gTenant = readAsMaster(() -> {
				final ADGroup g = gr.get(ADGroup.class, gid);
				// Wrapping the UUID in an array separates a group with no tenant (null element)
				// from a missing group (null array), which is denied.
				return g != null ? new String[] { this.tenantUuidOf(g.getTenant()) } : null;
			});
			if (gTenant == null
					|| !Objects.equals(scope, gTenant[0]))
				throw new AccessDeniedException(Lang.get("common.access.is.denied"));
		}
	}

	/**
	 * Force le TENANT_UUID et le flag master du DTO à la portée RÉELLE du rôle
	 * (source de vérité = base).
	 */
	public void pinOwnership(final Long roleId, final SaveRoleRequest req) {
		if (roleId == null || req == null)
			return;
		if (CrossTenantAccessGuard.enforcedTenantScope() == null)
			return; // aucune portée imposée
		final RoleOwnership o = readRoleOwnership(roleId);
		if (o == null)
			throw new AccessDeniedException(Lang.get("common.access.is.denied"));
		// The request's tenant fields are overwritten from the stored role, whatever the client
		// sent; MASTER is pinned to "0" with the master flag set.
		if (Role.TENANT_TYPE.ALL.equals(o.tenantType))
			req.setTenantUuid(null).setMasterTenant(false);
		else if (Role.TENANT_TYPE.MASTER.equals(o.tenantType))
			req.setTenantUuid("0").setMasterTenant(true); // master : tenantUuid "0"
		else
			req.setTenantUuid(o.tenantUuid).setMasterTenant(false);
	}

	/**
	 * Affectation AD : le rôle doit pouvoir s'appliquer à TOUS les groupes AD.
	 */
	public void assertRoleApplicableToGroups(final Long roleId, final Long... groupIds) {
		if (roleId == null || groupIds == null || groupIds.length == 0)
			return;
		// Runs even when no tenant scope is enforced; an unknown role, or one with no tenant type,
		// is denied.
		final RoleOwnership r = this.requireRoleOwnership(roleId);
		for (final Long gid : groupIds) {
			final String[] gTenant = readAsMaster(() -> {
				final ADGroup g = gr.get(ADGroup.class, gid);
				return g != null ? new String[] { this.tenantUuidOf(g.getTenant()) } : null;
			});
			if (gTenant == null
					|| !this.isApplicableTo(r, gTenant[0]))
				throw new AccessDeniedException(Lang.get("common.access.is.denied"));
		}
	}

	/**
	 * Le rôle posé en remplacement doit couvrir au moins le domaine du rôle qu'il
	 * remplace.
	 */
	public void assertRoleCoversDomainOf(final Long newRoleId, final Long oldRoleId) {
		if (newRoleId == null || oldRoleId == null)
			return;
		final RoleOwnership nw = this.requireRoleOwnership(newRoleId);
		final RoleOwnership old = this.requireRoleOwnership(oldRoleId);
		// && binds tighter than ||, so a NORMAL role may be replaced by an ALL role or by a NORMAL
		// role of the same tenant. tenantType is never null here, so the switch cannot throw.
		final boolean ok = switch (old.tenantType) {
			case ALL -> Role.TENANT_TYPE.ALL.equals(nw.tenantType);
			case MASTER -> Role.TENANT_TYPE.ALL.equals(nw.tenantType)
					|| Role.TENANT_TYPE.MASTER.equals(nw.tenantType);
			case NORMAL -> Role.TENANT_TYPE.ALL.equals(nw.tenantType)
					|| Role.TENANT_TYPE.NORMAL.equals(nw.tenantType)
					&& Objects.equals(old.tenantUuid, nw.tenantUuid);
		};
		if (!ok)
			throw new AccessDeniedException(Lang.get("common.access.is.denied"));
	}

	private boolean isApplicableTo(final RoleOwnership r, final String groupTenantUuid) {
		return switch (r.tenantType) {
			case ALL -> true;
			case MASTER -> groupTenantUuid == null; // groupes sans tenant seulement
			case NORMAL -> Objects.equals(r.tenantUuid, groupTenantUuid);
		};
	}

	private RoleOwnership requireRoleOwnership(final Long roleId) {
		final RoleOwnership o = readRoleOwnership(roleId);
		if (o == null || o.tenantType == null)
			throw new AccessDeniedException(Lang.get("common.access.is.denied"));
		return o;
	}

	private String tenantUuidOf(final Tenant t) {
		return t != null ? t.getUuid() : null;
	}

	private record RoleOwnership(Role.TENANT_TYPE tenantType, String tenantUuid) {
	};

	/**
	 * Returns null for an unknown role; a role that exists may still carry a null tenant type.
	 */
	private RoleOwnership readRoleOwnership(final Long roleId) {
		return readAsMaster(() -> {
			final Role r = gr.get(Role.class, roleId);
			return r != null ? new RoleOwnership(r.getTenantType(), this.tenantUuidOf(r.getTenant())) : null;
		});
	}
/** Lecture dans une nouvelle transaction, exécutée en tant que master. */
	private <T> T readAsMaster(Supplier<T> reader) {
		return (new RunAsClosure() {
			@Override
			public <R> R execute() throws Exception {
				
				return gr.readAndReturnInNew(new ExecuteAndReturnClosure() {
					@Override
					public <V> V execute() {
						// Unchecked cast; the result type is inferred at the call site.
						return (V) reader.get();
					}
				});
			}
		}).runAsMasterNoException();
	}
}
