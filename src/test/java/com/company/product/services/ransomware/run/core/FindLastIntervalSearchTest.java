package com.company.product.services.ransomware.run.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

class FindLastIntervalSearchTest {

    /** Points 0 (newest) to 9; those below firstClean are infected, the excluded ones cannot be scanned. */
    private static Optional<Integer> search(int firstClean, Set<Integer> excluded, List<Integer> scanned) {
        FindLastIntervalSearch<Integer> search = new FindLastIntervalSearch<>(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9));
        while (search.hasNext()) {
            int point = search.next();
            scanned.add(point);
            if (excluded.contains(point)) {
                search.exclude();
            } else if (point >= firstClean) {
                search.onClean();
            } else {
                search.onNotClean();
            }
        }
        assertEquals(0, search.getRemainingCount());
        return search.getResult();
    }

    @Test
    void findsTheNewestCleanPointByHalving() {
        List<Integer> scanned = new ArrayList<>();
        assertEquals(Optional.of(6), search(6, Set.of(), scanned));
        assertTrue(scanned.size() <= 4, scanned.toString());
        assertEquals(Optional.of(0), search(0, Set.of(), new ArrayList<>()));
        assertEquals(Optional.empty(), search(10, Set.of(), new ArrayList<>()));
    }

    @Test
    void excludedPointsAreSkippedWithoutLosingTheInterval() {
        assertEquals(Optional.of(7), search(6, Set.of(5, 6), new ArrayList<>()));
    }

    @Test
    void resultsMustMatchAPendingScan() {
        FindLastIntervalSearch<String> search = new FindLastIntervalSearch<>(List.of("a", "b"));
        assertThrows(IllegalStateException.class, search::onClean);
        search.next();
        assertFalse(search.hasNext());
        assertThrows(IllegalStateException.class, search::next);
        search.onNotClean();
        assertThrows(IllegalStateException.class, search::onClean);
        assertFalse(new FindLastIntervalSearch<String>(List.of()).hasNext());
    }
}
