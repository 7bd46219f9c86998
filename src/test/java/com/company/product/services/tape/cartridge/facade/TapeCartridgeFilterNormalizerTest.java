package com.company.product.services.tape.cartridge.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.ui.api.filter.DataFilterCriterion.TYPE;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * Empty dropdown selections of the tape cartridge grid must not filter the cartridges away.
 */
class TapeCartridgeFilterNormalizerTest {

    private static DataFilterCriterion in(String name, String... values) {
        return new DataFilterCriterion().setType(TYPE.IN).setName(name).setValues(Arrays.asList(values));
    }

    @Test
    void emptyDropdownSelectionsAreDroppedAndOthersKept() {
        DataFilterCriterion text = new DataFilterCriterion().setType(TYPE.IN).setName("NAME").setValues(Arrays.asList(""));
        DataFilterCriterion pool = in("mediapool_id", "3", "4");
        DataFilter filter = new DataFilter().setStart(20).setCount(10).setSort("NAME")
                .setCriteria(List.of(in("STATUS", "", null), text, pool, in("TYPE", "LTO", "")));

        DataFilter normalized = TapeCartridgeFilterNormalizer.normalize(filter);
        List<DataFilterCriterion> criteria = normalized.getCriteria();
        assertEquals(3, criteria.size());
        assertSame(text, criteria.get(0));
        assertSame(pool, criteria.get(1));
        assertEquals(List.of("LTO"), criteria.get(2).getValues());
        assertEquals(20, normalized.getStart());
        assertEquals(10, normalized.getCount());
        assertEquals("NAME", normalized.getSort());
    }

    @Test
    void groupsArePrunedOneLevelDeepAndUnchangedFiltersReturnedAsIs() {
        DataFilterCriterion emptyGroup = new DataFilterCriterion().setType(TYPE.OR).setCriteria(List.of(in("DEVICE_ID", "")));
        DataFilterCriterion group = new DataFilterCriterion().setType(TYPE.AND)
                .setCriteria(List.of(in("LOCATION_ID", "", "9"), in("NAME", "a")));
        DataFilter normalized = TapeCartridgeFilterNormalizer.normalize(new DataFilter().setCriteria(List.of(emptyGroup, group)));
        assertEquals(1, normalized.getCriteria().size());
        DataFilterCriterion kept = normalized.getCriteria().get(0);
        assertEquals(TYPE.AND, kept.getType());
        assertEquals(List.of("9"), kept.getCriteria().get(0).getValues());

        DataFilter clean = new DataFilter().setCriteria(List.of(in("STATUS", "FULL")));
        assertSame(clean, TapeCartridgeFilterNormalizer.normalize(clean));
        assertNull(TapeCartridgeFilterNormalizer.normalize(null));
    }
}
