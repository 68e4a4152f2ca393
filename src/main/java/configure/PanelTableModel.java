/*
 * Table model that keeps all the behaviour of DefaultTableModel but refuses editing through the
 * table view.
 */
package configure;

import javax.swing.table.DefaultTableModel;

class PanelTableModel
    extends DefaultTableModel {

  public PanelTableModel(String[][] data, String[] columnNames) {
    super(data, columnNames);
  }

  public PanelTableModel(String[] columnNames) {
    super(columnNames, 0);
  }

  public PanelTableModel(int rowCount, int columnCount) {
    super(rowCount, columnCount);
  }

  public void addRow(String[] rowData) {
    super.addRow(rowData);
  }

  public PanelTableModel() {
    super();
  }

  public void removeRow(int row) {
    super.removeRow(row);
  }

  /**
   * Returning false for every cell keeps a JTable from opening cell editors; contents change only
   * through the model's own methods.
   */
  public boolean isCellEditable(int row, int col) {
    return false;
  }
}
