/*
 * Wraps another TableModel and shows its rows through an array that maps view rows to model rows.
 * The array is rebuilt whenever the wrapped model fires an event or a header is clicked. Cells are
 * compared as case-insensitive strings from String.valueOf, so a null cell sorts as the text
 * "null". Until a column is chosen, rows keep the model's own order.
 */
package se.elnolia.security.launcher.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * A table model that shows the rows of another model sorted by one column. A click on a column
 * header sorts by that column; a second click on the same column reverses the order.
 */
public class TableSorter extends AbstractTableModel implements TableModelListener
{
    private static final long serialVersionUID = -6014786342717153497L;

    private final TableModel tableModel;

    /** View row to model row. */
    private Integer[] viewToModel = new Integer[0];

    /**
     * -1 means no column has been chosen yet; sort() then keeps the identity mapping.
     */
    private int sortColumn = -1;

    private boolean ascending = true;

    public TableSorter(TableModel tableModel)
    {
        this.tableModel = tableModel;
        // Registering as a listener makes every later model change re-sort, and the wrapped model
        // keeps a reference to this sorter.
        tableModel.addTableModelListener(this);
        sort();
    }

    public TableModel getTableModel()
    {
        return tableModel;
    }

    /**
     * Makes a click on the header sort by the clicked column.
     */
    public void setTableHeader(final JTableHeader tableHeader)
    {
        tableHeader.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                // -1 means the click fell outside every column, for example to the right of the
                // last one.
                int column = tableHeader.getColumnModel().getColumnIndexAtX(e.getX());
                if (column < 0)
                {
                    return;
                }
                // The view index becomes the model index, so sorting still targets the right data
                // after columns are dragged into another order.
                column = tableHeader.getColumnModel().getColumn(column).getModelIndex();
                // Example: sorted ascending on column 2, a click on column 2 gives false || !true,
                // which is false, so the order is now descending; a click on column 0 gives true,
                // ascending.
                ascending = column != sortColumn || !ascending;
                sortColumn = column;
                sort();
                fireTableDataChanged();
            }
        });
    }

    private void sort()
    {
        // The array is rebuilt at full size each time, so the row count follows rows that were
        // inserted into or deleted from the model.
        viewToModel = new Integer[tableModel.getRowCount()];
        for (int i = 0; i < viewToModel.length; i++)
        {
            viewToModel[i] = Integer.valueOf(i);
        }
        if (sortColumn < 0)
        {
            return;
        }
        Arrays.sort(viewToModel, new Comparator<Integer>()
        {
            public int compare(Integer a, Integer b)
            {
                String va = String.valueOf(tableModel.getValueAt(a.intValue(), sortColumn));
                String vb = String.valueOf(tableModel.getValueAt(b.intValue(), sortColumn));
                int c = va.compareToIgnoreCase(vb);
                // Arrays.sort on objects is stable, so rows with equal values stay in model order
                // in both directions.
                return ascending ? c : -c;
            }
        });
    }

    public void tableChanged(TableModelEvent e)
    {
        sort();
        fireTableDataChanged();
    }

    public int getRowCount()
    {
        return viewToModel.length;
    }

    public int getColumnCount()
    {
        return tableModel.getColumnCount();
    }

    public String getColumnName(int column)
    {
        return tableModel.getColumnName(column);
    }

    public Object getValueAt(int row, int column)
    {
        // A row index past the last row throws, since it indexes the array directly.
        return tableModel.getValueAt(viewToModel[row].intValue(), column);
    }
}
