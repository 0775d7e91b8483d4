/*
 * Exports one point cloud as a voxel model through the native engine, as OBJ, a Minecraft
 * schematic or STL. The constructor builds a shared dialog whose OK button hides it and asks for
 * an output folder. If the user approves, it submits a long-running task that calls
 * exportVoxelModel and starts a thread that polls getVoxelProgress to drive the progress bar. Call
 * export first: it sets the cloud and shows the dialog. The nested panel supplies the chosen
 * format, resolution, scale and intensity flag.
 */
package com.belteza.pointcloud.export;

import com.sun.jna.WString;
import com.belteza.api.Api;
import com.belteza.api.Language;
import com.belteza.api.ui.BeltezaFileChooser;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LongRunningProcess;
import com.belteza.api.ui.helpers.LongRunningProcesses;
import com.belteza.api.xstreamengine.XStreamEngineBridge;
import com.belteza.pointcloud.PointCloudObject;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;

public class VoxelExporter {

	/**
	 * The chooser and the dialog are static, so every instance shares them; each constructor call
	 * adds another chooser panel to the same dialog and replaces vdc.
	 */
	private static final BeltezaFileChooser voxelChooser = new BeltezaFileChooser(".obj", VoxelExporter.class);
	private static VoxelDimensionChooser vdc = null;
	private final static JDialog dialog = new JDialog();
	/**
	 * Set by export and read by this instance's OK listener when the task runs.
	 */
	private PointCloudObject pco;
	
	public VoxelExporter() {
		
		voxelChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		
		ActionListener al = new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
			
				dialog.setVisible(false);
				
				if (voxelChooser.showSaveDialog(LayoutHelper.getMainFrame()) == JFileChooser.APPROVE_OPTION) {
					
					LongRunningProcess lrp = new LongRunningProcess() {
										
						public void run() {
			
							try {
								
								LayoutHelper.setupProgressBar(Language.getTranslatedText("PointCloud", "process_files"), 100);
								
								// The index order follows the combo box items, so 0 gives .obj, 1
								// gives .schematic and 2 gives .stl.
								int type = vdc.getType(); // "OBJ", "Minecraft", "STL" (0,1,2)
								
								String extension = ".obj";
								
								if (type == 1) {
									
									extension = ".schematic";
									
								}
								else if (type == 2) {
									
									extension = ".stl";
									
								}
								
									
									String filename = voxelChooser.getSelectedFile().getAbsolutePath()+"/"+pco.getName()+extension;
									
									XStreamEngineBridge.INSTANCE.exportVoxelModel(pco.getUID(), type, vdc.getResolution(), new WString(filename), vdc.getIntensity(), vdc.getScale());
									
									
							} finally {
			
								// Resets the bar and marks the task stopped even if the native
								// export throws, which also lets the polling thread's loop end.
								LayoutHelper.setupProgressBar("", 0);
								
								stop();
								
							}
									
						}
			
					
						
					};
					
					LongRunningProcesses.submitLongRunningProcess(lrp);
					
					new Thread(new Runnable() {
										
						public void run() {
							
							// Polls every 100 ms, reading progress as a 0–1 fraction scaled to
							// whole percent, and advances the bar by the percent gained since the
							// last poll; going from 0.25 to 0.40 gives now 40, diff 15, so 15
							// steps. A difference of 0 or less, or of 100 or more, adds no steps.
							int before = 0;
							int now = 0;
							
							while(!lrp.isFinished()) {
								
								now = (int)(XStreamEngineBridge.INSTANCE.getVoxelProgress()*100.0);
								int diff = now - before;
								before = now;
								
								if ((100 > diff) && (diff > 0)) {
									for (int i = 0; i < diff; i++) {
										LayoutHelper.incrementProgressBar();
									}
								}
								
								Api.sleep(100);
								
							}
							
							LayoutHelper.setupProgressBar("", 0);
							
						}
							
					}).start();
										
					
					
				}
				
			}
			
		};
		
		vdc = new VoxelDimensionChooser(al);
		dialog.add(vdc);
		dialog.setTitle(Language.getTranslatedText("PointCloud", "format"));
		dialog.pack();
		dialog.setAlwaysOnTop(true);
		dialog.setIconImage(new ImageIcon(VoxelExporter.class.getClassLoader().getResource("icons/pointcloud.png")).getImage());
		
	}

	public void export(PointCloudObject pointCloud) {
		
		pco = pointCloud;
		
		dialog.setLocationRelativeTo(LayoutHelper.getMainFrame());
		dialog.setVisible(true);
		
	}
	
	private static class VoxelDimensionChooser extends JPanel {
		
		private final JSpinner dimensionSpinner;
		private final JSpinner scaleSpinner;
		private final JButton okButton;
		private final JCheckBox intensityCheckBox;
		private final JComboBox typeList;
		
		public VoxelDimensionChooser(ActionListener al) {
			
			// Both models are built from double values, so getValue returns a Double and the casts
			// in getResolution and getScale hold.
			dimensionSpinner = new JSpinner(new SpinnerNumberModel(0.5, 0.01, 10.0, 0.1));
			scaleSpinner = new JSpinner(new SpinnerNumberModel(1.0, 0.0001, 10000.0, 1.0));
			okButton = new JButton(Language.getTranslatedText("PointCloud", "ok"));
			intensityCheckBox = new JCheckBox(Language.getTranslatedText("PointCloud", "intensity"));
    		typeList = new JComboBox(new String[]{"OBJ", "Minecraft", "STL"});
    		
    		setLayout(new BorderLayout());
			((BorderLayout) getLayout()).setHgap(5);
			((BorderLayout) getLayout()).setVgap(5);
			setBorder(new EmptyBorder(10, 10, 10, 10));
			
			final JPanel innerPanel = new JPanel();
			innerPanel.setLayout(new GridLayout(3, 2, 5, 5));
    		
			innerPanel.add(new JLabel(Language.getTranslatedText("PointCloud", "format")+": "));
			innerPanel.add(typeList);
    		
    		innerPanel.add(new JLabel(Language.getTranslatedText("PointCloud", "resolution")+": "));
    		innerPanel.add(dimensionSpinner);
    		
    		innerPanel.add(new JLabel(Language.getTranslatedText("PointCloud", "scale")+": "));
    		innerPanel.add(scaleSpinner);
			
    		add(intensityCheckBox, BorderLayout.NORTH);
			add(innerPanel, BorderLayout.CENTER);
			add(okButton, BorderLayout.SOUTH);
			okButton.addActionListener(al);
			
			typeList.addItemListener(new ItemListener() {
				
				// The Minecraft format uses a fixed resolution of 1.
				public void itemStateChanged(ItemEvent evt) {
				  
				  // Fires for both the deselected and the newly selected item; choosing Minecraft
				  // disables the spinner and sets it to 1.
				  dimensionSpinner.setEnabled(((String)evt.getItem()).compareTo("Minecraft") != 0);
				  if (((String)evt.getItem()).compareTo("Minecraft") == 0) dimensionSpinner.setValue(1.00);
				  
				}
				
			});
			
		}
		
		public double getResolution() {
			
			// Index 1 (Minecraft) always reports 1.0, whatever the spinner shows.
			if (getType() == 1) return 1.0;
			else return (Double) dimensionSpinner.getValue();
			
		}
		
		public boolean getIntensity() {
			
			return intensityCheckBox.isSelected();
			
		}
		
		public double getScale() {
			
			return (Double) scaleSpinner.getValue();
			
		}
		
		public int getType() {
			
			return typeList.getSelectedIndex();
			
		}
		
	}
	
}
