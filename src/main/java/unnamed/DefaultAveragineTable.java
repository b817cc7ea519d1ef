/*
 * Builds a MassTemplateTable from the averagine templates of AveragineTable.buildTable.
 */
package unnamed;

public final class DefaultAveragineTable extends MassTemplateTable {
    public DefaultAveragineTable() {
        super(AveragineTable.buildTable());
    }
}
