/*
 * Checks that AveragineTable.buildTable gives more than 2900 templates in strictly ascending
 * precursor m/z.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class AveragineTableTest {

    @Test
    void templatesStrictlyIncreaseInMass() {
        List<Spectrum2> templates = AveragineTable.buildTable();

        // The size is printed in the message so a failure shows how short the table is.
        assertTrue(templates.size() > 2900, "size " + templates.size());
        for (int i = 1; i < templates.size(); i++) {
            assertTrue(templates.get(i).getPrecursorMz() > templates.get(i - 1).getPrecursorMz(), "at " + i);
        }
    }
}
