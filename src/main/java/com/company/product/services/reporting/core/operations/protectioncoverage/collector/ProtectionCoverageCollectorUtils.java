/*
 * Sorts protection coverage table rows in place with a column-by-column, case-insensitive,
 * null-first comparison shared by the collectors in this package.
 */
package com.company.product.services.reporting.core.operations.protectioncoverage.collector;

import com.company.product.services.core.annotations.N;
import com.company.product.services.reporting.core.dto.ProtectionInfoDto;

import java.util.List;

class ProtectionCoverageCollectorUtils {

    /**
     * Null info is ignored; otherwise every column of each row is compared, since a column count
     * of 0 sets no limit.
     */
    public static void sortData(@N ProtectionInfoDto itemsInfo) {
        if (itemsInfo == null) {
            return;
        }
        sortRows(itemsInfo.getRows(), 0);
    }

    /**
     * Sorts rows case-insensitively column by column; nulls come first.
     * A positive column count limits the comparison to the leading columns.
     */
    public static void sortRows(final List<String[]> rows, final int columnCount) {
        rows.sort((final String[] items1, final String[] items2) -> {
            // The compared width comes from the first row only, so the second row must be at least
            // as long within that range; for example, rows ["a","B"] and ["A","c"] tie on the
            // first column and "B" sorts before "c".
            final int length = columnCount > 0 ? Math.min(columnCount, items1.length) : items1.length;
            for (int i = 0; i < length; i++) {
                final String item1 = items1[i];
                final String item2 = items2[i];

                if (item1 == null && item2 != null) {
                    return -1;
                }
                if (item1 != null && item2 == null) {
                    return 1;
                }
                // Two nulls count as equal here, and the loop moves on to the next column.
                if (item1 != null) {
                    final int result = item1.compareToIgnoreCase(item2);
                    if (result != 0) {
                        return result;
                    }
                }
            }
            return 0;
        });
    }

}
