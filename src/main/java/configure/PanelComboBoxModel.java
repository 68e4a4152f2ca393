/*
 * Combo box model filled from a fixed string array, with no behaviour beyond DefaultComboBoxModel.
 */
package configure;

import javax.swing.DefaultComboBoxModel;

class PanelComboBoxModel
    extends DefaultComboBoxModel {

  public PanelComboBoxModel(String[] data) {
    super(data);
  }
}
