/*
 * Lets the user pick a point server from a list, then one or more of its point clouds from a
 * filterable, sortable table. Selecting a server rebuilds the table model, row sorter and filter
 * from that server's clouds. Each key release in the filter field reapplies the filter. Callers
 * hook the table's selection through addTableListener and read the chosen clouds as URLs, taken
 * from the ServerCloud stored in column 0 of each selected row.
 */
package com.belteza.pointcloud;

import com.belteza.api.Language;
import com.belteza.api.server.PointServer;
import com.belteza.api.server.PointServerList;
import com.belteza.api.server.ServerCloud;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.DefaultListModel;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

public class ServerChooser extends javax.swing.JPanel {

    /**
     * listPointClouds replaces this model, and the sorter with it, each time it runs.
     */
    private MyTableModel model;
    
    private final String[] columnNames = {Language.getTranslatedText("PointCloud", "point_cloud"),Language.getTranslatedText("PointCloud", "folder"),  Language.getTranslatedText("PointCloud", "date")};
    /**
     * Rows of cloud, folder and date. They are kept between calls, so with no server selected the
     * table is rebuilt from the last rows, which are empty at start.
     */
    private Object[][] data = new Object[0][0];
    
    private TableRowSorter sorter;
    private javax.swing.JTextField filterText;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JSplitPane jSplitPane1;
    private javax.swing.JTable pointTable;
    private javax.swing.JList serverList;

    /**
     * Creates new form ServerChooser
     */
    public ServerChooser() {
        // Must run first, since it creates the list, table and filter field used below. The list
        // model it installs is replaced here by one filled with every known server.
        initComponents();
        DefaultListModel<PointServer> serverListModel = new DefaultListModel<PointServer>();
        
        serverList.setModel(serverListModel);
        
        for(PointServer server : PointServerList.getAllPointServers()){
            serverListModel.addElement(server);
        }

        serverList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                listPointClouds();
            }
        });
        
        // Initial fill; with nothing selected yet this gives an empty table.
        listPointClouds();
    }

    /**
     * Returns an empty string, not null, when no server is selected.
     */
    public String getSelectedServer(){
        if(serverList.getSelectedValue() != null){
            PointServer server = (PointServer) serverList.getSelectedValue();
            return server.getName();
        }
        
        return "";
    }
    
    /**
     * JTable.setModel keeps the same selection model, so a listener added here keeps firing after
     * the table is rebuilt for another server.
     */
    public void addTableListener(ListSelectionListener listener){
       pointTable.getSelectionModel().addListSelectionListener(listener);
    }
    
    private void listPointClouds() {

        if(serverList.getSelectedValue() != null){
            PointServer server = (PointServer) serverList.getSelectedValue();
            
            List<ServerCloud> pointClouds = server.getAvailablePointClouds();
            
            data = new Object[pointClouds.size()][3];
            
            for(int i = 0; i < pointClouds.size(); i++){
                // Column 0 holds the ServerCloud itself, shown through its toString;
                // getSelectedPointClouds casts it back to read the link.
                data[i][0] = pointClouds.get(i);
                data[i][1] = pointClouds.get(i).folder;
                // The date value is turned into a Date and stored as display text.
                data[i][2] = new java.util.Date(pointClouds.get(i).date).toString();
            }
        }
        
        model = new MyTableModel(data, columnNames);

        pointTable.setModel(model);
        model.fireTableDataChanged();

        // A sorter is bound to one model, so a new one is made for each model, and doSearch then
        // applies the current filter text to it.
        sorter = new TableRowSorter<MyTableModel>(model);
        pointTable.setRowSorter(sorter);
        // The new sorter takes the filter text too.
        doSearch();

        ListSelectionModel selectionModel = pointTable.getSelectionModel();
        selectionModel.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        pointTable.revalidate();
    }

    public PointServer getSelectedPointServer() {
        return (PointServer) serverList.getSelectedValue();
    }
    
    public List<URL> getSelectedPointClouds() {
        List<URL> pointClouds = new ArrayList<>();
        PointServer ps = (PointServer) serverList.getSelectedValue();
        if (ps != null) {
            int[] rows = pointTable.getSelectedRows();
            for (int row : rows) {
                // Sorting or filtering makes view rows differ from model rows, and
                // convertRowIndexToModel maps them back. Example: with the table sorted, view row
                // 0 may be model row 5.
                String result = ((ServerCloud) pointTable.getModel().getValueAt(pointTable.convertRowIndexToModel(row), 0)).link;
                
                try {
                    URL url = new URL(result);

                    pointClouds.add(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        
        return pointClouds;
    }

    /**
     * Table model whose cells can never be edited.
     */
    private static class MyTableModel extends DefaultTableModel {

        public MyTableModel(Object[][] data, Object[] columnNames) {
            super(data, columnNames);
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            return false;
        }
    }

    private void doSearch() {

        // Splits the filter text on whitespace and joins one case-insensitive regex filter per
        // token with andFilter. Each filter checks every column, so a row stays when each token is
        // found in some cell. Example: "oak 2021" keeps rows with one cell containing oak and one
        // containing 2021. Empty text gives no filters, which lets every row through.
        RowFilter<MyTableModel, Object> rf = null;
        //If current expression doesn't parse, don't update.
        try {
            // every whitespace-separated token must match (case-insensitive)
            List<RowFilter<Object, Object>> filters = new ArrayList<>();
            StringTokenizer st = new StringTokenizer(filterText.getText());

            while (st.hasMoreTokens()) {
                filters.add(RowFilter.regexFilter("(?i)" + st.nextToken()));
            }

            rf = RowFilter.andFilter(filters);
        } catch (java.util.regex.PatternSyntaxException e) {
            // An invalid token such as "[" throws, and the previous filter stays in place.
            return;
        }

        sorter.setRowFilter(rf);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // Builds a split pane with the server list on the left and, on the right, the filter field
        // above the scrolling table. The constructor and listPointClouds later replace the list
        // and table models set here.
        jSplitPane1 = new javax.swing.JSplitPane();
        jScrollPane1 = new javax.swing.JScrollPane();
        serverList = new javax.swing.JList<>();
        jPanel1 = new javax.swing.JPanel();
        filterText = new javax.swing.JTextField();
        jScrollPane2 = new javax.swing.JScrollPane();
        pointTable = new javax.swing.JTable();
        jPanel2 = new javax.swing.JPanel();
        jPanel3 = new javax.swing.JPanel();

        setLayout(new java.awt.BorderLayout());

        // Places the divider 200 pixels from the left edge.
        jSplitPane1.setDividerLocation(200);

        serverList.setModel(new javax.swing.AbstractListModel() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        jScrollPane1.setViewportView(serverList);

        jSplitPane1.setLeftComponent(jScrollPane1);

        jPanel1.setLayout(new java.awt.BorderLayout());

        filterText.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                filterTextKeyReleased(evt);
            }
        });
        jPanel1.add(filterText, java.awt.BorderLayout.PAGE_START);

        pointTable.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jScrollPane2.setViewportView(pointTable);

        jPanel1.add(jScrollPane2, java.awt.BorderLayout.CENTER);

        jSplitPane1.setRightComponent(jPanel1);

        add(jSplitPane1, java.awt.BorderLayout.CENTER);

        jPanel2.setLayout(new java.awt.BorderLayout());

        jPanel3.setLayout(new java.awt.BorderLayout());
        // jPanel2, with the empty jPanel3 on its east side, sits on the south edge with no other
        // content.
        jPanel2.add(jPanel3, java.awt.BorderLayout.EAST);

        add(jPanel2, java.awt.BorderLayout.SOUTH);
    }

    /**
     * Refilters after every key release in the filter field.
     */
    private void filterTextKeyReleased(java.awt.event.KeyEvent evt) {
 doSearch();    }
}
