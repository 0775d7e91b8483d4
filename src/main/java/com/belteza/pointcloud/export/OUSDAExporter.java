/*
 * Exports point clouds as USD ASCII text. writeData opens one file per cloud, or a single file
 * named after the first cloud when merging, and writes a header that opens a root transform and a
 * Points primitive. It then walks every node twice. The first walk, with modeColour false, has
 * writeBatch emit the points array of positions. The second, with modeColour true, emits the
 * displayColor array in the same node and point order, so the i-th colour lines up with the i-th
 * position; writeFooter then closes the colour metadata and both braces.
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

public class OUSDAExporter extends PointExporter{

    /**
     * Progress counter kept across batches, both passes and all files; it resets to 0 whenever it
     * reaches the limit set by the base run.
     */
    private int count = 0;
    /**
     * Writer shared by writeData and writeBatch; a new one replaces it for each output file.
     */
    private BufferedWriter bos;
    /**
     * Selects what writeBatch emits: false for position tuples, true for colour tuples.
     */
    private boolean modeColour = false;

    public OUSDAExporter(List<PointCloudObject> pointClouds) {
        this.pointClouds = pointClouds;

        for(PointCloudObject pco : pointClouds){
            System.out.println("NodesASCII: " + XStreamEngineBridge.INSTANCE.getNodeCount(pco.getUID()));
        }
    }

    @Override
    public void run() {
        fileChooser = new BeltezaFileChooser(".usda",this.getClass());
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        super.run();
    }

    /**
     * The two braces opened here are closed only by writeFooter, so the two calls must bracket the
     * points and colour arrays.
     */
    private void writeHeader()
    {
        try
        {
            bos.write("#usda 1.0\n"); //All USDA files start with "#usda"
            bos.write("def Xform \"root\"\n"); //Define the root transform
            bos.write("{\n");
            // The root translate is zero, so the written coordinates are the converted values
            // unchanged.
            bos.write("double3 xformOp:translate = (0.0, 0.0, 0.0)\n");
            bos.write("uniform token[] xformOpOrder = [\"xformOp:translate\"]\n");
            bos.write("def Points \"points\"\n"); //Define the points primitive
            bos.write("{\n");
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void writeFooter()
    {
        try {
            // Written after the "] (" that follows the colour array, so the vertex interpolation
            // applies to the colours as metadata, one colour per point.
            bos.write("interpolation = \"vertex\"\n");
            bos.write(")\n");
            bos.write("}\n");
            bos.write("}\n");
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void writeData(File outputFolder){
        try{
            if(mergeFiles){
                File outputFile = new File(outputFolder.getAbsolutePath() + "/" + pointClouds.get(0).getName() + ".usda");

                bos = new BufferedWriter(new FileWriter(outputFile));
                writeHeader();
                bos.write("point3f[] points = [");
                // Positions pass: every node of every cloud is written before any colour.
                modeColour = false;
                for(PointCloudObject pco : pointClouds){
                    for(int i = 0; i < XStreamEngineBridge.INSTANCE.getNodeCount(pco.getUID()); i++){
                        if(!isFinished()) writeBatch(pco, i);
                    }
                }

                bos.write("]\n");
                bos.write("color3f[] primvars:displayColor = [");
                // The colour pass fetches the same nodes again, which repeats the node read and
                // coordinate conversion in the base writeBatch.
                modeColour = true;

                for(PointCloudObject pco : pointClouds){
                    for(int i = 0; i < XStreamEngineBridge.INSTANCE.getNodeCount(pco.getUID()); i++){
                        if(!isFinished()) writeBatch(pco, i);
                    }
                }
                bos.write("] (\n");

                writeFooter();
                bos.flush();
                bos.close();
            }
            else{

                for(PointCloudObject pco : pointClouds){
                    File outputFile = new File(outputFolder.getAbsolutePath() + "/" + pco.getName() + ".usda");

                    bos = new BufferedWriter(new FileWriter(outputFile));

                    writeHeader();

                    bos.write("point3f[] points = [");

                    modeColour = false;
                    for(int i = 0; i < XStreamEngineBridge.INSTANCE.getNodeCount(pco.getUID()); i++){
                        if(!isFinished()) writeBatch(pco,i);
                    }

                    bos.write("]\n");
                    bos.write("color3f[] primvars:displayColor = [\n");
                    modeColour = true;

                    for(int i = 0; i < XStreamEngineBridge.INSTANCE.getNodeCount(pco.getUID()); i++){
                        if(!isFinished()) writeBatch(pco,i);
                    }

                    bos.write("] (\n");

                    writeFooter();
                    bos.flush();
                    bos.close();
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

            //Each point is visited twice (positions, then colours), so progress is counted every second point
            boolean even = false;
            for(KPoint point : points){
                if(!isFinished()) {
                    //Write point to the file with precision
                    if (!modeColour) {
                        builder.append("(");
                        // Locale.ENGLISH keeps the decimal separator a dot whatever the default
                        // locale, so 1.5 becomes "1.5000" and never "1,5000", which would run into
                        // the commas that separate tuple values.
                        builder.append(String.format(Locale.ENGLISH, "%.4f", point.x)); //x
                        builder.append(",");
                        builder.append(String.format(Locale.ENGLISH, "%.4f", point.y)); //y
                        builder.append(",");
                        builder.append(String.format(Locale.ENGLISH, "%.4f", point.z));//z
                        // Every tuple is followed by a comma, including the last one in a batch.
                        builder.append("),");
                    } else {
                        builder.append("(");
                        // Masking turns the signed byte into 0..255 before scaling to 0..1; for
                        // example a byte of -1 gives 255/255 = "1.000", and -128 gives 128/255 =
                        // "0.502".
                        builder.append(String.format(Locale.ENGLISH, "%.3f", ((point.r)&0xFF) / 255.0f));
                        builder.append(",");
                        builder.append(String.format(Locale.ENGLISH, "%.3f", ((point.g)&0xFF) / 255.0f));
                        builder.append(",");
                        builder.append(String.format(Locale.ENGLISH, "%.3f", ((point.b)&0xFF) / 255.0f));
                        builder.append("),");
                    }

                    // The flag is local, so it restarts with each batch and count advances on the
                    // 1st, 3rd, 5th and later odd points; a 5-point batch adds 3 per pass.
                    even = !even;
                    if(even) count++;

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
