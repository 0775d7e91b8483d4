/*
 * Exports point clouds as PTS text: a first line with the point count, then one line per point
 * holding x, y, z, intensity, red, green and blue. writeData opens one file per cloud, or a single
 * file named after the first cloud when merging, writes the count line, and calls writeBatch for
 * every node. writeBatch appends the converted points of that node to the shared writer.
 */
package com.belteza.pointcloud.export;

import com.belteza.api.ui.BeltezaFileChooser;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LogHelper;
import com.belteza.api.ui.helpers.LongRunningProcesses;
import com.belteza.api.xstreamengine.XStreamEngineBridge;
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

public class PTSExporter extends PointExporter{

    /**
     * Progress counter shared across batches and files; it resets to 0 each time it reaches the
     * limit set by the base run.
     */
    private int count = 0;
    /**
     * Writer shared by writeData and writeBatch; a new one replaces it for each output file.
     */
    private BufferedWriter bos;

    public PTSExporter(List<PointCloudObject> pointClouds) {
        this.pointClouds = pointClouds;

        for(PointCloudObject pco : pointClouds){
            System.out.println("NodesPTS: " + XStreamEngineBridge.INSTANCE.getNodeCount(pco.getUID()));
        }
    }

    @Override
    public void run() {
        fileChooser = new BeltezaFileChooser(".pts",this.getClass());
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        super.run();
    }

    @Override
    protected void writeData(File outputFolder){
        try{
            if(mergeFiles){
                File outputFile = new File(outputFolder.getAbsolutePath() + "/" + pointClouds.get(0).getName() + ".pts");

                bos = new BufferedWriter(new FileWriter(outputFile));

                //Write the number of points to the file
                long total = 0L;
                // Summed as a long, so the merged count line is the total of every cloud's
                // reported point count.
                for(PointCloudObject pco : pointClouds) total += pco.getPointCount();

                //Write the total here
                bos.write(total + "\n");

                for(PointCloudObject pco : pointClouds){
                    for(int i = 0; i < XStreamEngineBridge.INSTANCE.getNodeCount(pco.getUID()); i++){
                        if(!isFinished()) writeBatch(pco, i);
                    }
                }

                bos.flush();
                bos.close();
            }
            else{

                for(PointCloudObject pco : pointClouds){
                    // Once the process is finished, the remaining clouds get no file at all.
                    if(!isFinished()) {
                        File outputFile = new File(outputFolder.getAbsolutePath() + "/" + pco.getName() + ".pts");

                        bos = new BufferedWriter(new FileWriter(outputFile));

                        //Write the number of points to the file
                        bos.write(pco.getPointCount() + "\n");

                        for (int i = 0; i < XStreamEngineBridge.INSTANCE.getNodeCount(pco.getUID()); i++) {
                            if(!isFinished()) writeBatch(pco, i);
                        }

                        bos.flush();
                        bos.close();
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            showError(e);
        }finally{
            // Closes the writer if an exception left it open; on success it is already closed, and
            // closing a closed BufferedWriter has no effect.
            close(bos);
            stop();
            LongRunningProcesses.removeLongRunningProcess(this);
        }
    }

    @Override
    protected void writeBatch(PointCloudObject pco, int nodeNumber){
        super.writeBatch(pco, nodeNumber);

        //Only write if points to write
        if(points.size() > 0){

            StringBuilder builder = new StringBuilder();

            for(KPoint point : points){
                if(!isFinished()) {
                    //Write point to the file with precision
                    builder.append(String.format(Locale.ENGLISH, "%.4f", point.x)); //x
                    builder.append(" ");
                    builder.append(String.format(Locale.ENGLISH, "%.4f", point.y)); //y
                    builder.append(" ");
                    builder.append(String.format(Locale.ENGLISH, "%.4f", point.z));//z
                    builder.append(" ");
                    // The intensity byte is masked to 0..255 and mapped linearly onto -2048..2032
                    // in steps of 16: 0 gives -2048, 128 gives 0, 255 gives 2032.
                    builder.append((point.intensity & 0xFF) * 16 - 2048);
                    builder.append(" ");
                    // Colours are printed as unsigned integers, so a stored byte of -1 appears as
                    // 255.
                    builder.append(point.r&0xFF);
                    builder.append(" ");
                    builder.append(point.g&0xFF);
                    builder.append(" ");
                    builder.append(point.b&0xFF);
                    builder.append("\n");

                    count++;

                    if(count == limit){
                        count = 0;
                        LayoutHelper.incrementProgressBar();
                    }
                }
            }

            try{
                // The whole batch goes out in one write; the IOException is logged and rethrown
                // unchecked because this override cannot declare it, and writeData's catch then
                // reports it to the user.
                bos.write(builder.toString());
            }catch(IOException e){
                LogHelper.logError(this.getClass(), e.getStackTrace());
                throw new UncheckedIOException(e);
            }
        }
    }
}
