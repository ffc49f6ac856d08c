/*
 * Builds and shows the program's single window: three stacked sections, each with input fields and
 * a Save button whose listener is given this frame. SaveTagSetListener and SaveGridListener read
 * the package-private text fields and the shared BullseyeTag generator off the frame at click
 * time, so a save uses the fields' current text. Everything is created, laid out, packed and shown
 * inside the constructor, and closing the window exits the JVM.
 */
package dk.quanenor.bullseyegenerator;

/**
 * A JFrame subclass whose only logic is the constructor; the save work happens in the listeners it
 * registers.
 */
public class BullseyeFrame extends javax.swing.JFrame {
    /**
     * Shared tag type; SaveTagSetListener reads its radius, ring spacing and tag id and calls
     * renderTag on it for each tag of the sheet.
     */
    final BullseyeTag generator;
    
    /**
     * The naming field's initial text. "Save Tag" in the main window names its file by it too.
     */
    static final String DEFAULT_NAMING = "bullseye-%tralala-%huttelifut-%mjaja-%id.png";
    
    /**
     * Expects a non-null generator, since the tag-set Save dereferences it on every click;
     * constructing the frame also makes it visible, so no separate show call is needed.
     */
    public BullseyeFrame(BullseyeTag generator) {
        
        // Swing mess below:
        
        gridTitleLabel = new javax.swing.JLabel();
        // Every component must exist before the layout groups below name it; GroupLayout adds each
        // component to the content pane when it is placed in a group, so there are no explicit add
        // calls.
        gridXLabel = new javax.swing.JLabel();
        gridXField = new javax.swing.JTextField();
        gridYLabel = new javax.swing.JLabel();
        gridYField = new javax.swing.JTextField();
        saveGridButton = new javax.swing.JButton();
        separatorTop = new javax.swing.JSeparator();
        pngTitleLabel = new javax.swing.JLabel();
        namingLabel = new javax.swing.JLabel();
        namingField = new javax.swing.JTextField();
        savePngsButton = new javax.swing.JButton();
        separatorBottom = new javax.swing.JSeparator();
        dotGridTitleLabel = new javax.swing.JLabel();
        dotGridXLabel = new javax.swing.JLabel();
        dotGridXField = new javax.swing.JTextField();
        dotGridYLabel = new javax.swing.JLabel();
        dotGridYField = new javax.swing.JTextField();
        saveDotGridButton = new javax.swing.JButton();
        startLabel = new javax.swing.JLabel();
        startField = new javax.swing.JTextField();

        // EXIT_ON_CLOSE calls System.exit when the window closes, ending the process rather than
        // only hiding the frame.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        gridTitleLabel.setText("Save as Grid");

        gridXLabel.setText("x:");

        // Defaults 10 by 5 with start 0 make the first tag-set save hold ids 0 to 49, as its
        // caption reports.
        gridXField.setText("10");

        gridYLabel.setText("y:");

        gridYField.setText("5");

        saveGridButton.setText("Save");
        // This first section's Save renders the tag sheet, using gridXField, gridYField and
        // startField.
        saveGridButton.addActionListener(new SaveTagSetListener(this));

        pngTitleLabel.setText("Save as PNGs");

        namingLabel.setText("Naming syntax:");

        namingField.setText(DEFAULT_NAMING);

        savePngsButton.setText("Save");
        savePngsButton.addActionListener(new SavePngsListener(this));

        dotGridTitleLabel.setText("Save as dot-grid");

        dotGridXLabel.setText("x:");

        // Defaults 10 by 5 give the dot-grid save a 400 by 200 pixel image of 50 dots.
        dotGridXField.setText("10");

        dotGridYLabel.setText("y:");

        dotGridYField.setText("5");

        saveDotGridButton.setText("Save");
        // SaveGridListener reads only dotGridXField and dotGridYField, so startField has no effect
        // on the dot grid.
        saveDotGridButton.addActionListener(new SaveGridListener(this));

        startLabel.setText("start:");

        // Holds the first id of the tag sheet; ids then rise by one per tag, row by row.
        startField.setText("0");

        // GroupLayout needs one horizontal and one vertical group over the same components; a
        // component placed on only one axis makes layout fail with an IllegalStateException.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Each row is a sequence across the width; the gaps with a Short.MAX_VALUE maximum soak up
        // extra width, so when the window widens the Save buttons stay at the right edge, the
        // separators stretch, and the fields keep their fixed widths of 84, 67 and 191 pixels.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(gridTitleLabel)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(gridXLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(gridXField, javax.swing.GroupLayout.PREFERRED_SIZE, 84, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(gridYLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(gridYField, javax.swing.GroupLayout.PREFERRED_SIZE, 67, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(startLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(startField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 112, Short.MAX_VALUE)
                        .addComponent(saveGridButton)))
                .addContainerGap())
            .addComponent(separatorTop, javax.swing.GroupLayout.DEFAULT_SIZE, 469, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(pngTitleLabel)
                .addContainerGap(367, Short.MAX_VALUE))
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(namingLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(namingField, javax.swing.GroupLayout.PREFERRED_SIZE, 191, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(149, Short.MAX_VALUE))
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(413, Short.MAX_VALUE)
                .addComponent(savePngsButton)
                .addContainerGap())
            .addComponent(separatorBottom, javax.swing.GroupLayout.DEFAULT_SIZE, 469, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(dotGridTitleLabel)
                .addContainerGap(347, Short.MAX_VALUE))
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(dotGridXLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(dotGridXField, javax.swing.GroupLayout.PREFERRED_SIZE, 84, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(dotGridYLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(dotGridYField, javax.swing.GroupLayout.PREFERRED_SIZE, 67, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 191, Short.MAX_VALUE)
                .addComponent(saveDotGridButton)
                .addContainerGap())
        );
        // Rows stack top to bottom, with each row's labels, fields and button baseline-aligned so
        // their text lines up; the closing gap, 67 pixels preferred and unbounded, takes any extra
        // height below the last row.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(gridTitleLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(gridXLabel)
                    .addComponent(gridXField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(gridYLabel)
                    .addComponent(gridYField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(saveGridButton)
                    .addComponent(startLabel)
                    .addComponent(startField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(separatorTop, javax.swing.GroupLayout.PREFERRED_SIZE, 10, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pngTitleLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(namingLabel)
                    .addComponent(namingField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(savePngsButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(separatorBottom, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(dotGridTitleLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(dotGridXLabel)
                    .addComponent(dotGridXField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(dotGridYLabel)
                    .addComponent(dotGridYField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(saveDotGridButton))
                .addContainerGap(67, Short.MAX_VALUE))
        );

        // pack sizes the window from the preferred sizes in both groups, so it has to come after
        // setHorizontalGroup and setVerticalGroup.
        pack();
        
        // keep reference to generator
        this.generator = generator;
        
        // Showing the frame last means frame.generator is already set before any button can be
        // clicked.
        setVisible(true);
    }

    
    
    /**
     * Labels, buttons and separators are used only in the constructor and stay private.
     */
    private javax.swing.JButton saveDotGridButton;
    private javax.swing.JButton saveGridButton;
    private javax.swing.JButton savePngsButton;
    private javax.swing.JLabel gridTitleLabel;
    private javax.swing.JLabel gridXLabel;
    private javax.swing.JLabel gridYLabel;
    private javax.swing.JLabel pngTitleLabel;
    private javax.swing.JLabel namingLabel;
    private javax.swing.JLabel dotGridTitleLabel;
    private javax.swing.JLabel dotGridXLabel;
    private javax.swing.JLabel dotGridYLabel;
    private javax.swing.JLabel startLabel;
    private javax.swing.JSeparator separatorTop;
    private javax.swing.JSeparator separatorBottom;
    // Package-private so that SavePngsListener can read it.
    javax.swing.JTextField namingField;
    /**
     * These five fields are parsed with Integer.parseInt at click time, so text that is not an
     * integer makes that click throw NumberFormatException instead of saving.
     */
    javax.swing.JTextField startField;
    javax.swing.JTextField dotGridXField;
    javax.swing.JTextField gridXField;
    javax.swing.JTextField dotGridYField;
    javax.swing.JTextField gridYField;
}
