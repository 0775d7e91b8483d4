/*
 * Extends the file chooser with a tabbed accessory holding a ZappchaChooser, which is rebuilt on
 * each showOpenDialog. Selecting table rows there turns each selected entry into a File named by
 * the entry plus ":ZAPPCHA" and makes those files the chooser's selection. Typing in the URL field
 * selects a file named by ZAPPCHA_URL_STRING, or clears the selection when the field is blank.
 * getZappchaPointClouds and getZappchaURL read the accessory, so showOpenDialog must have run
 * first.
 */
package com.belteza.pointcloud;

import com.belteza.api.ui.BeltezaFileChooser;

import java.awt.Component;
import java.awt.HeadlessException;
import java.io.File;
import java.util.List;

import javax.swing.JTabbedPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PointFileChooser extends BeltezaFileChooser {

    private ZappchaChooser zappchaChooser;

    public static final String ZAPPCHA_URL_STRING = "ZappchaURL";

    public PointFileChooser(String defaultExtension, Class callingClass) {
        super(defaultExtension, callingClass);
    }

    @Override
    public int showOpenDialog(Component parent) throws HeadlessException {

        zappchaChooser = new ZappchaChooser();
        zappchaChooser.addTableListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                try {
                    File[] files = new File[zappchaChooser.getSelectedPointClouds().size()];

                    int counter = 0;
                    for (String url : zappchaChooser.getSelectedPointClouds()) {
                        // Example: entry abc becomes the File abc:ZAPPCHA.
                        files[counter] = new File(url + ":ZAPPCHA");
                        counter++;
                    }

                    setSelectedFiles(files);

                } catch (Exception f) {
                    // A failure here is printed and setSelectedFiles is skipped, leaving the
                    // previous selection.
                    f.printStackTrace();
                }
            }
        });
        zappchaChooser.addURLListener(new DocumentListener() {

            @Override
            public void changedUpdate(DocumentEvent e) {
                warn();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                warn();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                warn();
            }

            public void warn() {

                // Called on every edit of the URL field; an empty or whitespace-only field clears
                // the selection.
                if (!zappchaChooser.getZappchaURL().isBlank()) {
                    setSelectedFile(new File(ZAPPCHA_URL_STRING));
                } else {
                    setSelectedFile(null);
                }
            }
        });

        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.add("Zappcha", zappchaChooser);

        setAccessory(tabbedPane);

        // Listeners and the accessory must be in place before the dialog opens.
        return super.showOpenDialog(parent);
    }

    public List<String> getZappchaPointClouds() {
        return zappchaChooser.getSelectedPointClouds();
    }

    public String getZappchaURL() {
        return zappchaChooser.getZappchaURL();
    }
}
