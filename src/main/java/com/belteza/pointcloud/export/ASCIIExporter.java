/*
 * Writes point clouds as plain text, one line per point: x, y and z to four decimals, then red,
 * green, blue and intensity as 0 to 255, and optionally classification metadata. run sets up a
 * directory-only .xyz chooser and hands over to the inherited run. writeData opens either one file
 * for all clouds, named after the first, or one file per cloud, and visits every node of each
 * cloud through writeBatch. writeBatch reads the points the inherited writeBatch leaves in points,
 * builds the node's text and appends it to the writer held in bos.
 */
package com.belteza.pointcloud.export;

import com.belteza.api.ui.BeltezaFileChooser;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LogHelper;
import com.belteza.api.ui.helpers.LongRunningProcesses;
import com.belteza.api.xstreamengine.XStreamEngineBridge;
import com.belteza.pointcloud.ClassificationPanel;
import com.belteza.pointcloud.PointCloudObject;
import com.belteza.pointcloud_api.KPoint;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Locale;

import javax.swing.JFileChooser;

/**
 * 
 * Class that exports the point clouds to ASCII
 *
 */
public class ASCIIExporter extends PointExporter {

    /**
     * Points written since the last progress step; not reset between nodes or clouds, so each step
     * stands for exactly limit points.
     */
    private int count;
    private final boolean metadata;
    /**
     * The writer currently open; writeData sets it before calling writeBatch, which writes to it.
     */
    private BufferedWriter bos;

    public ASCIIExporter(List<PointCloudObject> pointClouds, boolean metadata) {
        this.pointClouds = pointClouds;
        this.count = 0;
        this.metadata = metadata;
        for (PointCloudObject pco : pointClouds) {
            // Logs each cloud's node count, which is the number of writeBatch calls that cloud
            // will take.
            System.out.println("NodesASCII: " + XStreamEngineBridge.INSTANCE.getNodeCount(pco.getUID()));
        }
    }

    @Override
    public void run() {
        // Set before the inherited run; only folders can be picked, and writeData builds file
        // names from cloud names inside the chosen folder.
        fileChooser = new BeltezaFileChooser(".xyz", this.getClass());
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        super.run();
    }

    @Override
    protected void writeData(File outputFolder) {
        try {
            if (mergeFiles) {
                // Needs at least one cloud, as get(0) throws on an empty list; the merged file
                // takes the first cloud's name.
                File outputFile = new File(outputFolder.getAbsolutePath() + "/" + pointClouds.get(0).getName() + ".xyz");
                bos = new BufferedWriter(new FileWriter(outputFile));
                for (PointCloudObject pco : pointClouds) {
                    // The node count is fetched again on every pass; once isFinished is true the
                    // remaining nodes are skipped, but the loop still runs to its end.
                    for (int i = 0; i < XStreamEngineBridge.INSTANCE.getNodeCount(pco.getUID()); i++) {
                        if (!isFinished())
                            writeBatch(pco, i);
                    }
                }
                bos.flush();
                bos.close();
            } else {
                for (PointCloudObject pco : pointClouds) {
                    File outputFile = new File(outputFolder.getAbsolutePath() + "/" + pco.getName() + ".xyz");
                    // FileWriter truncates an existing file, so clouds sharing a name end up with
                    // only the last one's points.
                    bos = new BufferedWriter(new FileWriter(outputFile));
                    for (int i = 0; i < XStreamEngineBridge.INSTANCE.getNodeCount(pco.getUID()); i++) {
                        if (!isFinished())
                            writeBatch(pco, i);
                    }
                    bos.flush();
                    bos.close();
                }
            }
        } catch (Exception e) {
            // This also catches the UncheckedIOException that writeBatch throws on a failed write,
            // and reports it through showError.
            e.printStackTrace();
            showError(e);
        } finally {
            // Runs on success or failure, so the file is closed and the process is always stopped
            // and deregistered.
            close(bos);
            stop();
            LongRunningProcesses.removeLongRunningProcess(this);
        }
    }

    @Override
    protected void writeBatch(PointCloudObject pco, int nodeNumber) {
        super.writeBatch(pco, nodeNumber);
        // points is read after the inherited call, which loads the points of node nodeNumber; an
        // empty node writes nothing.
        if (points.size() > 0) {
            final StringBuilder builder = new StringBuilder();
            for (KPoint p : points) {
                if (!isFinished()) {
                    // Locale.ENGLISH fixes the decimal separator as a dot, so the space-separated
                    // fields stay parseable under any default locale; 1.23456 becomes 1.2346.
                    builder.append(String.format(Locale.ENGLISH, "%.4f", p.x));
                    builder.append(" ");
                    builder.append(String.format(Locale.ENGLISH, "%.4f", p.y));
                    builder.append(" ");
                    builder.append(String.format(Locale.ENGLISH, "%.4f", p.z));
                    builder.append(" ");
                    // Masking turns the signed byte into 0 to 255, so byte -1 prints as 255.
                    builder.append(p.r & 0xFF);
                    builder.append(" ");
                    builder.append(p.g & 0xFF);
                    builder.append(" ");
                    builder.append(p.b & 0xFF);
                    builder.append(" ");
                    builder.append(p.intensity & 0xFF);
                    if (metadata) {
                        // Each metadata string for the point's classification becomes one more
                        // space-separated field.
                        for (String string : ClassificationPanel.getMetaData(p.classification)) {
                            builder.append(" ");
                            builder.append(string);
                        }
                    }
                    builder.append("\n");
                    count++;
                    // One progress step per limit points, counted across nodes and clouds.
                    if (count == limit) {
                        count = 0;
                        LayoutHelper.incrementProgressBar();
                    }
                }
            }
            try {
                // The whole node's text is written in one call.
                bos.write(builder.toString());
            } catch (IOException e) {
                // A failed write is logged and ends the export.
                LogHelper.logError(this.getClass(), e.getStackTrace());
                throw new UncheckedIOException(e);
            }
        }
    }

}
