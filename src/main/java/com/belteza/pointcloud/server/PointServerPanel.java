/*
 * Lists the servers from PointServerList and lets the user add, remove and edit them. The list
 * model is a separate copy, rebuilt by refreshServerList on the event thread after each add or
 * remove. The selection handler and the remove action use list indices directly as indices into
 * PointServerList.getAllPointServers(), so they rely on the model being filled in that list's
 * order. Selecting an entry fills the name and URL fields and makes them editable. Releasing a key
 * in either field writes the text into the selected PointServer and sets it back into the model.
 */
package com.belteza.pointcloud.server;

import com.belteza.api.Api;
import com.belteza.api.Language;
import com.belteza.api.server.PointServer;
import com.belteza.api.server.PointServerList;
import com.belteza.api.ui.helpers.LayoutHelper;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PointServerPanel extends javax.swing.JPanel
{

    /**
     * Scaled to 32 pixels for the confirm and input dialogs.
     */
    private final Icon icon = new ImageIcon(PointServerPanel.class.getClassLoader().getResource("icons/server.png"));
    /**
     * Filled only by refreshServerList, which clears it and copies every server from
     * PointServerList in order.
     */
    private final DefaultListModel<PointServer> listModel = new DefaultListModel<PointServer>();

    public PointServerPanel()
    {
        initComponents();
        addButton.setIcon(Api.resizeIcon(new ImageIcon(PointServerPanel.class.getClassLoader().getResource("icons/padd.png"))));
        removeButton.setIcon(Api.resizeIcon(new ImageIcon(PointServerPanel.class.getClassLoader().getResource("icons/premove.png"))));
        nameLabel.setText(Language.getTranslatedText("PointCloud", "name") + ":");
        urlLabel.setText(Language.getTranslatedText("PointCloud", "url") + ":");
        serverList.setModel(listModel);
        // Queued rather than run now, so the list is empty until the event thread runs the refill.
        refreshServerList();
        serverList.addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent e)
            {
                // The selected row index is used as an index into this fresh list, which matches
                // only while the model still mirrors it in the same order.
                List<PointServer> servers = PointServerList.getAllPointServers();
                // The fields and the remove button are locked first, so a cleared selection (index
                // -1) or a null entry leaves them read-only.
                nameTextField.setEditable(false);
                urlTextField.setEditable(false);
                removeButton.setEnabled(false);
                if (serverList.getSelectedIndex() >= 0) {
                    PointServer server = servers.get(serverList.getSelectedIndex());
                    // A null entry keeps the remove button disabled and leaves the fields
                    // unchanged.
                    removeButton.setEnabled(server != null);
                    if (server != null) {
                        nameTextField.setText(server.getName());
                        urlTextField.setText(server.getURL());
                        nameTextField.setEditable(true);
                        urlTextField.setEditable(true);
                    }
                }
            }
        });
    }

    /**
     * Runs through EventQueue.invokeLater, so the model is changed only on the event thread and
     * after any events already pending. Right after this returns, the model still holds the old
     * entries.
     */
    public void refreshServerList()
    {
        EventQueue.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                listModel.clear();
                List<PointServer> servers = PointServerList.getAllPointServers();
                for (PointServer server : servers) {
                    listModel.addElement(server);
                }
            }
        });

    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents()
    {

        scrollPane = new javax.swing.JScrollPane();
        serverList = new javax.swing.JList<PointServer>();
        jPanel1 = new javax.swing.JPanel();
        jPanel2 = new javax.swing.JPanel();
        addButton = new javax.swing.JButton();
        removeButton = new javax.swing.JButton();
        jPanel3 = new javax.swing.JPanel();
        jPanel4 = new javax.swing.JPanel();
        urlLabel = new javax.swing.JLabel();
        nameLabel = new javax.swing.JLabel();
        jPanel5 = new javax.swing.JPanel();
        urlTextField = new javax.swing.JTextField();
        nameTextField = new javax.swing.JTextField();

        setLayout(new java.awt.BorderLayout());

        scrollPane.setViewportView(serverList);

        add(scrollPane, java.awt.BorderLayout.CENTER);

        jPanel1.setLayout(new java.awt.BorderLayout());

        jPanel2.setLayout(new java.awt.BorderLayout());

        addButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                addButtonActionPerformed(evt);
            }
        });
        jPanel2.add(addButton, java.awt.BorderLayout.LINE_END);

        // Stays disabled until the selection listener finds a non-null server at the selected row.
        removeButton.setEnabled(false);
        removeButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                removeButtonActionPerformed(evt);
            }
        });
        jPanel2.add(removeButton, java.awt.BorderLayout.LINE_START);

        jPanel1.add(jPanel2, java.awt.BorderLayout.EAST);

        add(jPanel1, java.awt.BorderLayout.NORTH);

        jPanel3.setLayout(new java.awt.BorderLayout());

        // Two rows and any number of columns: URL comes first and name second, in both this grid
        // and the field grid, so each label sits beside its field.
        jPanel4.setLayout(new java.awt.GridLayout(2, 0));

        urlLabel.setText("URL:");
        jPanel4.add(urlLabel);

        nameLabel.setText("Name:");
        jPanel4.add(nameLabel);

        jPanel3.add(jPanel4, java.awt.BorderLayout.WEST);

        jPanel5.setLayout(new java.awt.GridLayout(2, 0));

        // Read-only until a server is selected, so typing cannot reach the key handlers with a
        // stale selection.
        urlTextField.setEditable(false);
        urlTextField.addKeyListener(new java.awt.event.KeyAdapter()
        {
            public void keyReleased(java.awt.event.KeyEvent evt)
            {
                urlTextFieldKeyReleased(evt);
            }
        });
        jPanel5.add(urlTextField);

        nameTextField.setEditable(false);
        nameTextField.addKeyListener(new java.awt.event.KeyAdapter()
        {
            public void keyReleased(java.awt.event.KeyEvent evt)
            {
                nameTextFieldKeyReleased(evt);
            }
        });
        jPanel5.add(nameTextField);

        jPanel3.add(jPanel5, java.awt.BorderLayout.CENTER);

        add(jPanel3, java.awt.BorderLayout.SOUTH);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * After the user confirms, removes every selected server from PointServerList and then reloads
     * the list.
     */
    private void removeButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_removeButtonActionPerformed
    {//GEN-HEADEREND:event_removeButtonActionPerformed
        // YES_OPTION has the same value as YES_NO_OPTION, so this dialog offers Yes and No, and
        // only Yes goes on to remove anything.
        if (JOptionPane.showConfirmDialog(
                LayoutHelper.getMainFrame(),
                Language.getTranslatedText("PointCloud", "remove_server") + "?",
                Language.getTranslatedText("PointCloud", "sure") + "?",
                JOptionPane.YES_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                Api.resizeIcon((ImageIcon) icon, 32)) == JOptionPane.YES_OPTION) {
            // With nothing selected this array is empty, so no server is removed and the list is
            // only reloaded.
            int[] selections = serverList.getSelectedIndices();
            List<PointServer> servers = PointServerList.getAllPointServers();
            // The server objects are collected before any is removed, because the indices refer to
            // the list as it was. For example, removing rows 1 and 2 one by one would make the
            // second removal hit the entry that had been at row 3.
            List<PointServer> serversCopy = new ArrayList<PointServer>();
            for (int i : selections) {
                serversCopy.add(servers.get(i));
            }
            for (PointServer server : serversCopy) {
                PointServerList.removeServer(server);
            }
            refreshServerList();
        }
    }//GEN-LAST:event_removeButtonActionPerformed

    /**
     * Asks for a URL and then a name. Cancelling either dialog or leaving the answer empty adds
     * nothing.
     */
    private void addButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_addButtonActionPerformed
    {//GEN-HEADEREND:event_addButtonActionPerformed
        String url = (String) JOptionPane.showInputDialog(
                LayoutHelper.getMainFrame(),
                "http://",
                Language.getTranslatedText("PointCloud", "add_server"),
                JOptionPane.QUESTION_MESSAGE,
                Api.resizeIcon((ImageIcon) icon, 32),
                null,
                "127.0.0.1:10123");
        if (url != null && url.isEmpty() == false) {
            String name = (String) JOptionPane.showInputDialog(
                    LayoutHelper.getMainFrame(),
                    Language.getTranslatedText("PointCloud", "name"),
                    Language.getTranslatedText("PointCloud", "add_server"),
                    JOptionPane.QUESTION_MESSAGE,
                    Api.resizeIcon((ImageIcon) icon, 32),
                    null,
                    "My Server");
            if (name != null && name.isEmpty() == false) {
                // The constructor takes the URL first and the name second.
                PointServer server = new PointServer(url, name);
                PointServerList.addServer(server);
                refreshServerList();
            }
        }
    }//GEN-LAST:event_addButtonActionPerformed

    /**
     * Each key release copies the whole field text into the selected server's URL. Nothing happens
     * when no row is selected.
     */
    private void urlTextFieldKeyReleased(java.awt.event.KeyEvent evt)//GEN-FIRST:event_urlTextFieldKeyReleased
    {//GEN-HEADEREND:event_urlTextFieldKeyReleased
        PointServer ps = serverList.getSelectedValue();
        if (ps != null) {
            ps.setURL(urlTextField.getText());
            // Setting the same object back makes the model fire a change event, so the list cell
            // redraws with the new text.
            listModel.set(serverList.getSelectedIndex(), ps);
        }
    }//GEN-LAST:event_urlTextFieldKeyReleased

    /**
     * Works the same way as the URL handler, but writes the field text into the server's name.
     */
    private void nameTextFieldKeyReleased(java.awt.event.KeyEvent evt)//GEN-FIRST:event_nameTextFieldKeyReleased
    {//GEN-HEADEREND:event_nameTextFieldKeyReleased
        PointServer ps = serverList.getSelectedValue();
        if (ps != null) {
            ps.setName(nameTextField.getText());
            listModel.set(serverList.getSelectedIndex(), ps);
        }
    }//GEN-LAST:event_nameTextFieldKeyReleased

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton addButton;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JLabel nameLabel;
    private javax.swing.JTextField nameTextField;
    private javax.swing.JButton removeButton;
    private javax.swing.JScrollPane scrollPane;
    private javax.swing.JList<PointServer> serverList;
    private javax.swing.JLabel urlLabel;
    private javax.swing.JTextField urlTextField;
    // End of variables declaration//GEN-END:variables
}
