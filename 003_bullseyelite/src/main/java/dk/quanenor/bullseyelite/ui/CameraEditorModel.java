/*
 * Table model over the given rows and column names whose column 0 is a read-only String and column
 * 1 an editable Boolean.
 */
package dk.quanenor.bullseyelite.ui;

import javax.swing.table.DefaultTableModel;

final class CameraEditorModel extends DefaultTableModel {

   CameraEditorModel(MainFrame editor, Object tableData[][], Object columnNames[]) {
      super(tableData, columnNames);
   }

   @Override
   public final Class getColumnClass(int columnIndex) {
      return columnClasses[columnIndex];
   }

   @Override
   public final boolean isCellEditable(int rowIndex, int columnIndex) {
      return editableFlags[columnIndex];
   }

   /**
    * Both arrays are indexed by column number, so any index other than 0 or 1 throws
    * ArrayIndexOutOfBoundsException.
    */
   private Class       columnClasses[] = {
      String.class, Boolean.class
   };
   private boolean    editableFlags[] = {
      false, true
   };
}
