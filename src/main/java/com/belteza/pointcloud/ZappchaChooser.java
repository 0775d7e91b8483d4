/*
 * Shows the point cloud files reported by the native engine in a sortable, filterable, read-only
 * table, and holds a URL text field that a button can fill from the clipboard. listPointClouds
 * fetches a comma-separated list of name, timestamp and size triples, keeps the entries with a VPC
 * extension, and swaps them into the table model on the event thread. The model's column classes
 * select the renderers, so dates show as UTC day and time and sizes as scaled byte units. Filter
 * text drives the row sorter, and callers use the public methods to read the selected names or to
 * listen for selection and URL changes.
 */
package com.belteza.pointcloud;

import com.sun.jna.WString;
import com.belteza.api.Api;
import com.belteza.api.Language;
import com.belteza.api.xstreamengine.XStreamEngineBridge;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

/**
 * 
 * A chooser that lists the Zappcha point clouds and takes a Zappcha URL
 *
 */
public class ZappchaChooser extends javax.swing.JPanel {

    /**
     * Holds the listed files; created in the constructor after initComponents and refilled as a
     * whole by listPointClouds.
     */
    private MyTableModel model;
    /**
     * Translated once per instance and passed again on every setDataVector call, so the headers
     * survive each refresh.
     */
    private final String[] columnNames = { Language.getTranslatedText("PointCloud", "point_cloud"),
            Language.getTranslatedText("PointCloud", "date"), Language.getTranslatedText("PointCloud", "size") };
    /**
     * Wraps model so rows can be sorted and filtered; doSearch installs its row filter here.
     */
    private TableRowSorter sorter;

    /**
     * Creates new form ZappchaChooser
     */
    public ZappchaChooser() {
        initComponents();
        // The fetch runs here, but the table fill is queued with invokeLater and reads model only
        // when it runs. When the constructor runs on the event thread, that is after the
        // constructor has set model below.
        listPointClouds();
        // Refresh runs the same fetch again, replacing the table rows when the engine reports any
        // VPC entries.
        refreshButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                listPointClouds();
            }
        });
        refreshButton.setIcon(
                Api.resizeIcon(new ImageIcon(ZappchaChooser.class.getClassLoader().getResource("icons/zappcharefresh.png")), 24));
        pasteButton.setIcon(
                Api.resizeIcon(new ImageIcon(ZappchaChooser.class.getClassLoader().getResource("icons/paste-icon.png")), 24));
        // Replaces the placeholder four-column model set up in initComponents.
        model = new MyTableModel(new Object[][] {}, columnNames);
        pointTable.setModel(model);
        // Renderers are chosen by column class, which MyTableModel maps to Long for the size
        // column and Integer for the date column.
        pointTable.setDefaultRenderer(Long.class, new ZappchaCellRenderer());
        pointTable.setDefaultRenderer(Integer.class, new ZappchaDateRenderer());
        // Integer and Long are Comparable, so the sorter orders the date and size columns
        // numerically rather than as text.
        sorter = new TableRowSorter<>(model);
        pointTable.setRowSorter(sorter);
        ListSelectionModel selectionModel = pointTable.getSelectionModel();
        // Several rows may be selected at once, and getSelectedPointClouds returns them together.
        selectionModel.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        pasteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
                Transferable t = c.getContents(this);
                // With nothing on the clipboard the field is left as it is.
                if (t == null)
                    return;
                try {
                    // Non-text contents make getTransferData throw, which is caught below and
                    // leaves the field unchanged.
                    urlTextField.setText((String) t.getTransferData(DataFlavor.stringFlavor));
                } catch (Exception ef) {
                    ef.printStackTrace();
                }
            }
        });
    }

    /**
     * Selection events carry view indices, which differ from model rows once sorting or filtering
     * is active; getSelectedPointClouds does that conversion.
     */
    public void addTableListener(final ListSelectionListener listener) {
        pointTable.getSelectionModel().addListSelectionListener(listener);
    }

    /**
     * Returns the field text as typed or pasted, unchecked and possibly empty.
     */
    public String getZappchaURL() {
        return urlTextField.getText();
    }

    public void addURLListener(DocumentListener e) {
        urlTextField.getDocument().addDocumentListener(e);
    }

    /**
     * Case-insensitive suffix test: "Scan.VPCX" passes, "scan.vpc.bak" does not.
     */
    private static boolean isVPC(String fileName) {
        return fileName.toLowerCase().endsWith(".vpc") || fileName.toLowerCase().endsWith(".vpcx")
                || fileName.toLowerCase().endsWith(".vpcr");
    }

    /**
     * The native call runs on the calling thread; only parsing and the model update are posted to
     * the event thread, where Swing models must be changed.
     */
    private void listPointClouds() {
        final WString files = XStreamEngineBridge.INSTANCE.listZappchaFiles();
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                // Tokens come in name, timestamp, size groups, and integer division drops any
                // incomplete trailing group, so seven tokens give two entries. An empty reply
                // splits into one empty token, giving zero groups.
                String[] fileList = files.toString().split(",");
                // The first pass only counts matching names so the data array can be sized
                // exactly; the second pass reuses validSize as the write index.
                int validSize = 0;
                for (int i = 0; i < fileList.length / 3; i++) {
                    if (isVPC(fileList[i * 3 + 0]))
                        validSize++;
                }
                // When no entry qualifies the model is not touched, so the table keeps whatever
                // rows it showed before.
                if (validSize > 0) {
                    Object[][] data = new Object[validSize][3];
                    validSize = 0;
                    for (int i = 0; i < fileList.length / 3; i++) {
                        if (isVPC(fileList[i * 3 + 0])) {
                            data[validSize][0] = fileList[i * 3 + 0];
                            // Instant.parse needs an ISO-8601 instant; the epoch seconds are
                            // narrowed to int to match the Integer column class and the date
                            // renderer's cast. A malformed timestamp throws before setDataVector,
                            // leaving the table unchanged.
                            data[validSize][1] = (int) Instant.parse(fileList[i * 3 + 1]).getEpochSecond();
                            // The size must be a plain decimal byte count; anything else throws
                            // NumberFormatException, with the same effect as a bad timestamp.
                            data[validSize][2] = Long.parseLong(fileList[i * 3 + 2]);
                            validSize++;
                        }
                    }
                    model.setDataVector(data, columnNames);
                }
            }

        });
    }

    public List<String> getSelectedPointClouds() {
        List<String> pointClouds = new ArrayList<String>();
        // These are view rows; converting each one to a model row keeps the name correct while the
        // table is sorted or filtered.
        int[] rows = pointTable.getSelectedRows();
        for (int row : rows) {
            String result = (String) pointTable.getModel().getValueAt(pointTable.convertRowIndexToModel(row), 0);
            pointClouds.add(result);
        }
        return pointClouds;
    }

    /**
     * Read-only model whose column classes steer both rendering and sort order: column 0 String, 1
     * Integer, 2 Long, matching the values listPointClouds stores.
     */
    private static class MyTableModel extends DefaultTableModel {

        public MyTableModel(Object[][] data, Object[] columnNames) {
            super(data, columnNames);
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            return false;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            if (columnIndex == 2) {
                return Long.class;
            } else if (columnIndex == 1) {
                return Integer.class;
            }
            return String.class;
        }
    }

    /**
     * Each whitespace-separated token of the filter text becomes a case-insensitive regex, and all
     * of them must match for a row to stay, each possibly in a different column. With no column
     * indices the regex is tested against every column's string form, so dates match on epoch
     * seconds and sizes on raw byte counts. Empty text gives an empty filter list, which lets
     * every row through.
     */
    private void doSearch() {
        RowFilter<Object, Object> rf = null;

        try {
            List<RowFilter<Object, Object>> filters = new ArrayList<RowFilter<Object, Object>>();
            StringTokenizer tokenizer = new StringTokenizer(filterText.getText());

            while (tokenizer.hasMoreTokens()) {
                filters.add(RowFilter.regexFilter("(?i)" + tokenizer.nextToken()));
            }

            rf = RowFilter.andFilter(filters);
        } catch (java.util.regex.PatternSyntaxException e) {
            // An incomplete pattern such as "[" typed mid-word leaves the previous filter in
            // place.
            return;
        }

        sorter.setRowFilter(rf);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated
    // Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel2 = new javax.swing.JPanel();
        urlLabel = new javax.swing.JLabel();
        urlTextField = new javax.swing.JTextField();
        pasteButton = new javax.swing.JButton();
        jPanel1 = new javax.swing.JPanel();
        jScrollPane2 = new javax.swing.JScrollPane();
        pointTable = new javax.swing.JTable();
        jPanel3 = new javax.swing.JPanel();
        filterText = new javax.swing.JTextField();
        refreshButton = new javax.swing.JButton();

        setLayout(new java.awt.BorderLayout());

        jPanel2.setLayout(new java.awt.BorderLayout(5, 5));

        urlLabel.setText("URL : ");
        jPanel2.add(urlLabel, java.awt.BorderLayout.LINE_START);
        jPanel2.add(urlTextField, java.awt.BorderLayout.CENTER);
        jPanel2.add(pasteButton, java.awt.BorderLayout.EAST);

        add(jPanel2, java.awt.BorderLayout.SOUTH);

        jPanel1.setLayout(new java.awt.BorderLayout());

        // Placeholder model, replaced in the constructor.
        pointTable.setModel(new javax.swing.table.DefaultTableModel(
                new Object[][] { { null, null, null, null }, { null, null, null, null }, { null, null, null, null },
                        { null, null, null, null } },
                new String[] { "Title 1", "Title 2", "Title 3", "Title 4" }));
        jScrollPane2.setViewportView(pointTable);

        jPanel1.add(jScrollPane2, java.awt.BorderLayout.CENTER);

        jPanel3.setLayout(new java.awt.BorderLayout());

        // Filtering is recomputed after every released key, so the table narrows as the user
        // types.
        filterText.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                filterTextKeyReleased(evt);
            }
        });
        jPanel3.add(filterText, java.awt.BorderLayout.PAGE_START);
        jPanel3.add(refreshButton, java.awt.BorderLayout.PAGE_END);

        jPanel1.add(jPanel3, java.awt.BorderLayout.NORTH);

        add(jPanel1, java.awt.BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents

    private void filterTextKeyReleased(java.awt.event.KeyEvent evt) {// GEN-FIRST:event_filterTextKeyReleased
        doSearch();
    }// GEN-LAST:event_filterTextKeyReleased

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JTextField filterText;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JButton pasteButton;
    private javax.swing.JTable pointTable;
    private javax.swing.JButton refreshButton;
    private javax.swing.JLabel urlLabel;
    private javax.swing.JTextField urlTextField;
    // End of variables declaration//GEN-END:variables

    public class ZappchaCellRenderer extends DefaultTableCellRenderer {

        private static final long serialVersionUID = 1L;
        /**
         * Unit names indexed by the power of 1024, covering indices 0 to 4.
         */
        private final String[] sizes = { "Bytes", "KB", "MB", "GB", "TB" };

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                int row, int col) {
            // The super call applies selection colours; the label text is then replaced, unboxing
            // the Long the model stores for this column.
            Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
            ((JLabel) c).setText(bytesToSize((Long) value));
            return c;
        }

        /**
         * The unit is the floor of log base 1024 of bytes, and the scaled value is rounded to a
         * whole number: 1536 gives a log ratio of about 1.06, so unit 1, and 1536 / 1024 = 1.5
         * rounds to "2 KB"; 1023 gives unit 0 and "1023 Bytes".
         */
        private String bytesToSize(long bytes) {
            // Zero is handled first because the log of 0 is negative infinity.
            if (bytes == 0)
                return "0 Bytes";
            int unit = (int) Math.floor(Math.log(bytes) / Math.log(1024));
            return Math.round(bytes / Math.pow(1024, unit)) + " " + sizes[unit];
        }

    }

    /**
     * Shows the Integer epoch-second date column as day, month, year, hour and minute.
     */
    public class ZappchaDateRenderer extends DefaultTableCellRenderer {

        private static final long serialVersionUID = 2L;

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                int row, int col) {
            Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);

            // The value is the int epoch seconds stored by listPointClouds.
            Instant instant = Instant.ofEpochSecond((int) value);
            // Shown in UTC rather than the local time zone, so every machine displays the same
            // text.
            LocalDateTime datetime = LocalDateTime.ofInstant(instant, ZoneOffset.UTC);

            // Day comes before month, with a 24-hour clock and no seconds.
            String formatted = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").format(datetime);
            ((JLabel) c).setText(formatted);
            return c;
        }

    }

}
