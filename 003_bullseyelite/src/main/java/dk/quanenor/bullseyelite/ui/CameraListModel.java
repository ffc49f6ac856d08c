/*
 * Shows a list of Camera objects as a two-column table with one row per element: column 0 yields
 * the Camera itself and column 1 its running flag, the only editable cell. The list is held by
 * reference, so the row count follows its current size. An edit goes straight to the Camera and is
 * then announced to each registered listener.
 */
package dk.quanenor.bullseyelite.ui;

import dk.quanenor.bullseyelite.domain.Camera;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public final class CameraListModel implements TableModel {
   public CameraListModel(List cameras) {
      this.cameras = cameras;
      listeners = new ArrayList();
   }

   @Override
   public final int getRowCount() {
      return cameras.size();
   }

   @Override
   public final int getColumnCount() {
      return 2;
   }

   @Override
   public final String getColumnName(int columnIndex) {
      switch(columnIndex) {
      case 0:
         return "Camera";

      case 1:
         return "";
      }
      // Any column other than 0 or 1 lands here; getColumnClass, isCellEditable and getValueAt
      // likewise give Object, false and "n/a".
      return "n/a";
   }

   @Override
   public final Class getColumnClass(int columnIndex) {
      switch(columnIndex) {
      case 0:
         return String.class;

      case 1:
         return Boolean.class;
      }
      return Object.class;
   }

   @Override
   public final boolean isCellEditable(int rowIndex, int columnIndex) {
      switch(columnIndex) {
      case 0:
         return false;

      case 1:
         return true;
      }
      return false;
   }

   @Override
   public final Object getValueAt(int rowIndex, int columnIndex) {
      // The row is fetched before the column is checked, so a row outside the list throws even for
      // an unknown column.
      Camera camera = (Camera)cameras.get(rowIndex);
      switch(columnIndex) {
      case 0:
         return camera;

      case 1:
         return camera.getRunning();
      }
      return "n/a";
   }

   @Override
   public final void setValueAt(Object value, int rowIndex, int columnIndex) {
      Camera camera = (Camera)cameras.get(rowIndex);
      switch(columnIndex) {
      case 1:
         camera.setRunning(((Boolean)value).booleanValue());
         break;
      }
      // Each listener gets a one-cell event for (rowIndex, columnIndex) whatever the column,
      // including column 0, where nothing was written.
      for(TableModelListener listener : (List<TableModelListener>) listeners) {
         listener.tableChanged(new TableModelEvent(this, rowIndex, rowIndex, columnIndex));
      }

   }

   @Override
   public final void addTableModelListener(TableModelListener l) {
      listeners.add(l);
   }

   @Override
   public final void removeTableModelListener(TableModelListener l) {
      listeners.remove(l);
   }

   private final List cameras;
   private final List listeners;
}
