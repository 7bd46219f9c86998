/*
 * Builds the SQL subquery that global search uses for backup repositories, and maps a stored
 * repository type number back to a type name. The subquery puts every repository row into a shared
 * column layout: id, name, category, hvType, uuid, type, subType and specificInfo. Without search
 * text it returns every row; with search text it adds a filter. When the filter is present, the
 * caller must bind the searchText and escapedSearchText parameters. convertSubType reads the
 * subType column back into a type name.
 */
package com.company.product.services.globalsearch.mining.repository;

import com.company.product.api.constants.ApiConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchDataMining;
import com.company.product.utils.StringUtils;

import org.springframework.stereotype.Service;

@Service
public class GlobalSearchRepositoryMiningIntegration implements GlobalSearchDataMining {

    /**
     * Opens a parenthesis that this constant leaves unclosed, so buildQuery must always append "
     * )". subType is the numeric o.type printed by to_char with the FM pattern, which drops the
     * padding, so convertSubType can parse it as a plain integer.
     */
    private static final String FROM =
            "("
                    + "SELECT "
                    + "o.id AS id, "
                    + "CAST(o.name AS VARCHAR) AS name, "
                    + "'" + GlobalSearchConstants.CATEGORY.BACKUP_REPOSITORY.toString() + "' AS category, "
                    + "CAST("+ CommonConstants.HvType.NONE.ordinal() +" AS VARCHAR) AS hvType, "
                    + "'' AS uuid, "
                    + "'" + ApiConstants.TYPE.BACKUP_REPOSITORY.toString() + "' AS type, "
                    + "CAST(to_char(o.type, 'FM999999999999999999') AS VARCHAR) AS subType, "
                    + "'' AS specificInfo "
                    + "FROM "
                    + "BackupRepositories AS o  ";

    /**
     * Matches the lower-cased name or path against both bound patterns, the second with backslash
     * as the escape character. The last condition keeps only rows with no federated id, or rows
     * whose federated id points to themselves.
     */
    private static final String WHERE =
            " WHERE "
                    + " (   "
                    + " lower(o.name) LIKE :searchText "
                    + "   OR lower(o.name) LIKE :escapedSearchText ESCAPE '\\' "
                    + "   OR lower(o.path) LIKE :searchText "
                    + "   OR lower(o.path) LIKE :escapedSearchText ESCAPE '\\' "
                    + " ) "
                    + " AND (o.federatedRepositoryId is NULL or o.federatedRepositoryId = o.id ) ";

    @Override
    public String buildQuery(String searchText) {
        // Empty search text leaves out WHERE, so all repositories are selected with no named
        // parameters to bind.
        return StringUtils.isEmpty(searchText) ? FROM + " )" : FROM + WHERE + " )";
    }

    @Override
    public String convertSubType(Object type) {
        String result = "";
        try {
            // The value is expected to be the String written by the subType column, for example
            // "2", which selects values()[2]; text that is not a number leaves the result as the
            // empty string.
            int i = Integer.parseInt((String) type);
            result = BackupRepository.TYPE.values()[i].toString();
        } catch (NumberFormatException e) {
            // ignore it
        }
        return result;
    }
}
