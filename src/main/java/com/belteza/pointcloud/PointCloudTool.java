/*
 * Loads point clouds into the scene and supplies their toolbar tools and context menu actions.
 * Native .vpc, .vpcr and .vpcx files are read directly, while other formats go to a
 * KDTreeGenerator that writes a .vpcr beside the source. Each cloud that is read is registered as
 * a DataObject service, kept in the inherited objects map and handed to pcRenderer; unload takes
 * it out of the renderer again. Menu items, chosen by selection size and cloud version, act on
 * selectedObjects. Snap, magnification and cloud ID share static state, so turning snap off turns
 * the other two off and turning either of them on turns snap on.
 */
package com.belteza.pointcloud;

import com.sun.jna.WString;
import com.belteza.api.Api;
import com.belteza.api.Language;
import com.belteza.api.SystemSettings;
import com.belteza.api.data.DataObject;
import com.belteza.api.data.DataObjectHandler;
import com.belteza.api.data.DataObjectHandlerInterface;
import com.belteza.api.data.ToolInterface;
import com.belteza.api.data.management.DBManager;
import com.belteza.api.data.management.DBNode;
import com.belteza.api.data.management.DBResource;
import com.belteza.api.history.HistoryTracker;
import com.belteza.api.input.keyboard.KeyboardShortcutManager;
import com.belteza.api.input.keyboard.Shortcut;
import com.belteza.api.input.keyboard.ShortcutKeyCode;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.BeltezaFXRenderer;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.api.ui.helpers.LogHelper;
import com.belteza.api.ui.helpers.LongRunningProcess;
import com.belteza.api.ui.helpers.LongRunningProcesses;
import com.belteza.api.xstreamengine.XStreamEngineBridge;
import com.belteza.pointcloud.export.ASCIIExporter;
import com.belteza.pointcloud.export.E57Exporter;
import com.belteza.pointcloud.export.LASExporter;
import com.belteza.pointcloud.export.OUSDAExporter;
import com.belteza.pointcloud.export.PTSExporter;
import com.belteza.pointcloud.export.PointExporter;
import com.belteza.pointcloud.export.SPLATExporter;
import com.belteza.pointcloud.export.VoxelExporter;
import com.belteza.pointcloud.protection.ProtectionPanel;
import com.belteza.pointcloud.server.PointServerManager;
import com.belteza.pointcloud_api.DeleteUndo;
import com.belteza.pointcloud_api.PaintUndo;
import com.belteza.pointcloud_generator.FileInterface;
import com.belteza.pointcloud_generator.KDTreeGenerator;
import com.belteza.pointcloud_generator.ProcessDetails;
import com.belteza.pointcloud_generator.fileformats.ASCII;
import com.belteza.pointcloud_generator.fileformats.E57Java;
import com.belteza.pointcloud_generator.fileformats.Gaussian;
import com.belteza.pointcloud_generator.fileformats.LAS_Reader;
import com.belteza.pointcloud_generator.fileformats.LCC;
import com.belteza.pointcloud_generator.fileformats.LCC2;
import com.belteza.pointcloud_generator.fileformats.LGSx;
import com.belteza.pointcloud_generator.fileformats.PTS;
import com.belteza.pointcloud_generator.fileformats.PTX;
import com.belteza.pointcloud_generator.fileformats.RCP;

import gov.nasa.worldwind.geom.Quaternion;
import gov.nasa.worldwind.geom.Vec4;

import java.awt.KeyEventPostProcessor;
import java.awt.KeyboardFocusManager;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * Relies on the inherited objects, selectedObjects, context, fileChooser, icon and name fields.
 * Several loops here cast every key of objects to PointCloudObject without a check, so only clouds
 * may ever be put into that map.
 */
public class PointCloudTool extends DataObjectHandler {

	/**
	 * One shared instance, registered on the toolbar and consulted by every load path. Its
	 * getState decides which colour override a newly added cloud receives.
	 */
	private final PointColour pointColourTool = new PointColour();

	/**
	 * Each menu item is created once, gets its single listener in the constructor and is reused by
	 * every getContextualItems call.
	 */
	private final JMenuItem exportPointItem = new JMenuItem(Language.getTranslatedText("PointCloud", "export_point_cloud"));
	private final JMenuItem restorePointItem = new JMenuItem(Language.getTranslatedText("PointCloud", "restore_point_cloud"));

	private final JMenuItem alignCloudItem = new JMenuItem(Language.getTranslatedText("PointCloud", "align_registered"));
	private final JMenuItem protectionItem = new JMenuItem(Language.getTranslatedText("PointCloud", "file_protection"));
	private final JMenuItem zappchaItem = new JMenuItem(Language.getTranslatedText("PointCloud", "upload_zappcha"));
	private final JMenuItem voxelItem = new JMenuItem(Language.getTranslatedText("PointCloud", "export_voxel_model"));
	private final JMenuItem colourItem = new JMenuItem("Bake Colour Grading");

	/**
	 * These start with the default number keys and are replaced in the constructor by the copies
	 * returned from syncShortcut. The key processor reads the static fields at each event, so it
	 * matches whatever keys were synced.
	 */
	private static Shortcut pointSize1 = new Shortcut("point_size_1", Language.getTranslatedText("PointCloud", "point_size")+" 1", new ShortcutKeyCode(KeyEvent.VK_1), false, false, false);
	private static Shortcut pointSize2 = new Shortcut("point_size_2", Language.getTranslatedText("PointCloud", "point_size")+" 2", new ShortcutKeyCode(KeyEvent.VK_2), false, false, false);
	private static Shortcut pointSize3 = new Shortcut("point_size_3", Language.getTranslatedText("PointCloud", "point_size")+" 3", new ShortcutKeyCode(KeyEvent.VK_3), false, false, false);
	private static Shortcut pointSize4 = new Shortcut("point_size_4", Language.getTranslatedText("PointCloud", "point_size")+" 4", new ShortcutKeyCode(KeyEvent.VK_4), false, false, false);
	private static Shortcut pointSize5 = new Shortcut("point_size_5", Language.getTranslatedText("PointCloud", "point_size")+" 5", new ShortcutKeyCode(KeyEvent.VK_5), false, false, false);

	/**
	 * Static so that the static nested tools and enableSnapTool can reach each other. Cloud ID and
	 * magnification call enableSnapTool, and SnapTool calls back into both of them.
	 */
	private static final SnapTool snapTool = new SnapTool();
	private static final CloudIDTool idTool = new CloudIDTool();
	private static final PointMagnification magTool = new PointMagnification();

	/**
	 * Not static, because BackgroundTool drives this handler's own pcRenderer.
	 */
	private final BackgroundTool backTool = new BackgroundTool();

	/**
	 * These labels are the entries shown in the export format dialog, and exportPointClouds
	 * switches on the same constants. Renaming one changes both the dialog text and the case it
	 * selects.
	 */
	private static final String LAS_TYPE = "LAS";
	private static final String OUSDA_TYPE = "USDA";
	private static final String PTS_TYPE = "PTS";
	private static final String RCP_TYPE = "ReCap";
	private static final String ASCII_TYPE = "ASCII";
	private static final String ASCII_META_TYPE = "ASCII++";
	private static final String E57_TYPE = "E57";
	private static final String SPZ_TYPE = "SPZ";
	private static final String PLY_TYPE = "PLY";

	/**
	 * Windows offers E57, LAS and PLY, while other systems get the longer list. Any choice without
	 * its own case in the switch, E57 for example, falls through to the default E57Exporter.
	 */
	private static final String[] EXPORT_ITEMS = {E57_TYPE, LAS_TYPE, PLY_TYPE};
	private static final String[] EXPORT_ITEMS_OSX = {OUSDA_TYPE, E57_TYPE, LAS_TYPE, PTS_TYPE, ASCII_TYPE, ASCII_META_TYPE};

	/**
	 * Added as a render layer in the constructor. Every cloud put into objects is also added here,
	 * and unload removes it.
	 */
	private final PointCloudRenderer pcRenderer = new PointCloudRenderer();

	/**
	 * Holds the most recently started export. A new export starts only when this is null or
	 * reports finished, so at most one export job from this handler runs at a time.
	 */
	private PointExporter pExporter = null;
	private KeyEventPostProcessor keyProcessor;

	/**
	 * Static flag set by createObjectWithProperties and read by readFile on the loader thread.
	 * loadData clears it once its whole batch of files is done.
	 */
	private static boolean openColour = false;

	private static final VoxelExporter voxelExporter = new VoxelExporter();

	/**
	 * The engine is initialised before any cloud can be created. The chooser and its filters exist
	 * before setupDragDrop, which runs last, uses fileChooser.accept.
	 */
	public PointCloudTool(BundleContext context) {
		super(context);
		XStreamEngineBridge.INSTANCE.initEngine("00000000-0000-0000-0000-000000000000");
		requiresFile = true;
		name = Language.getTranslatedText("PointCloud", "point_cloud");
		englishName = Language.getTranslatedText("PointCloud", "point_cloud", Locale.ENGLISH);
		icon = new ImageIcon(PointCloudTool.class.getClassLoader().getResource("icons/pointcloud.png"));
		fileChooser = new PointFileChooser(".vpc", this.getClass());
		// The Windows chooser also lists .vpcr, .vpcx, .lcc, .lcc2, .lgsx, .rcp, .rcs, .ply and
		// .spz. In both branches the first filter added covers every extension named by the later
		// ones.
		if (Api.isWindowsOS()) {
			fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("All Supported Formats", "vpc", "vpcr", "vpcx", "e57", "las", "lcc", "lcc2", "lgsx", "ptx", "rcp", "rcs", "xyz", "pts", "ply", "spz"));
			fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("Belteza Point Cloud (.vpc, .vpcr, .vpcx)", "vpc", "vpcr", "vpcx"));
			fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("XGRIDS Lixel Cyber Color (.lcc, .lcc2)", "lcc", "lcc2"));
			fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("Gaussian Splat (.ply, .spz)", "ply", "spz"));
			fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("E57 (.e57)", "e57"));
			fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("LAS (.las)", "las"));
			fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("Leica (.lgsx, .ptx)", "lgsx", "ptx"));
			fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("Recap (.rcp, .rcs)", "rcp", "rcs"));
			fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("ASCII (.xyz, .pts)", "xyz", "pts"));
		} else {
			fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("All Supported Formats", "vpc", "e57", "las", "ptx", "xyz", "pts"));
			fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("Belteza Point Cloud (.vpc)", "vpc"));
			fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("E57 (.e57)", "e57"));
			fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("LAS (.las)", "las"));
			fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("Leica (.ptx)", "ptx"));
			fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("ASCII (.xyz, .pts)", "xyz", "pts"));
		}
		// With multi-selection, a chooser pick of several files reaches one loadData call and is
		// processed on one thread, one file after another.
		fileChooser.setMultiSelectionEnabled(true);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		RenderSettings.addRenderLayer(pcRenderer);
		exportPointItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exportPointClouds();
			}
		});
		restorePointItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				restorePointCloud();
			}
		});
		alignCloudItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				alignPointClouds();
			}
		});
		protectionItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				protectClouds();
			}
		});
		zappchaItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				zappchaClouds();
			}
		});
		voxelItem.setEnabled(true);
		voxelItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exportVoxelModel();
			}
		});
		colourItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				bakeColours();
			}
		});
		// Each tool is registered as a ToolInterface service with the properties returned by
		// Api.addToolbarComponent. LASTool is skipped in stand-alone mode, and magnification and
		// cloud ID are registered only when SystemSettings.isProfessional is true.
		context.registerService(ToolInterface.class, new PointFilling(), Api.addToolbarComponent(LayoutHelper.TOOLBAR_POINT_CLOUD, false));
		context.registerService(ToolInterface.class, pointColourTool, Api.addToolbarComponent(LayoutHelper.TOOLBAR_POINT_CLOUD, false));
		if (!Api.isStandAlone()) {
			context.registerService(ToolInterface.class, new LASTool(), Api.addToolbarComponent(LayoutHelper.TOOLBAR_POINT_CLOUD, false));
		}
		context.registerService(ToolInterface.class, snapTool, Api.addToolbarComponent(LayoutHelper.TOOLBAR_POINT_CLOUD, false));
		context.registerService(ToolInterface.class, backTool, Api.addToolbarComponent(LayoutHelper.TOOLBAR_POINT_CLOUD, false));
		context.registerService(ToolInterface.class, new PointServerManager(), Api.addToolbarComponent(LayoutHelper.TOOLBAR_POINT_CLOUD, false));
		if (SystemSettings.isProfessional()) {
			context.registerService(ToolInterface.class, magTool, Api.addToolbarComponent(LayoutHelper.TOOLBAR_POINT_CLOUD, false));
			context.registerService(ToolInterface.class, idTool, Api.addToolbarComponent(LayoutHelper.TOOLBAR_POINT_CLOUD, false));
		}
		// Acts only while the rendering component has focus. A match sets the same size on every
		// loaded cloud; for example, pressing the key synced to point_size_3 sets size 3 on all of
		// them. Returning true means no later KeyEventPostProcessor is notified of that key, and
		// false passes it on.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventPostProcessor(keyProcessor = new KeyEventPostProcessor() {
			@Override
			public boolean postProcessKeyEvent(KeyEvent e) {
				// A size of -1 means no point-size shortcut matched this event.
				float size = -1;
				if (pointSize1.isEvent(e) && RenderSettings.getRenderingComponent().hasFocus()) {
					size = 1;
				} else if (pointSize2.isEvent(e) && RenderSettings.getRenderingComponent().hasFocus()) {
					size = 2;
				} else if (pointSize3.isEvent(e) && RenderSettings.getRenderingComponent().hasFocus()) {
					size = 3;
				} else if (pointSize4.isEvent(e) && RenderSettings.getRenderingComponent().hasFocus()) {
					size = 4;
				} else if (pointSize5.isEvent(e) && RenderSettings.getRenderingComponent().hasFocus()) {
					size = 5;
				}
				if (size != -1) {
					Iterator<Map.Entry<DataObject, ServiceRegistration>> it = objects.entrySet().iterator();
					while (it.hasNext()) {
						PointCloudObject po = (PointCloudObject) it.next().getKey();
						po.setPointSize(size);
					}
					return true;
				}
				return false;
			}
		});
		// From here on the static fields hold the manager's copies, which may carry keys different
		// from the defaults above.
		pointSize1 = KeyboardShortcutManager.getInstance().syncShortcut(pointSize1);
		pointSize2 = KeyboardShortcutManager.getInstance().syncShortcut(pointSize2);
		pointSize3 = KeyboardShortcutManager.getInstance().syncShortcut(pointSize3);
		pointSize4 = KeyboardShortcutManager.getInstance().syncShortcut(pointSize4);
		pointSize5 = KeyboardShortcutManager.getInstance().syncShortcut(pointSize5);
		// Every 10000 ms this thread asks each cloud to refreshHeader. If at least one reports
		// true, it forces a single UI refresh for the whole pass instead of one per cloud. The
		// daemon flag keeps this thread from holding the JVM open. Api.applicationRunning is
		// checked before each sleep, so a pass already in progress still completes.
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (Api.applicationRunning) {
					Api.sleep(10000);
					Iterator<Map.Entry<DataObject, ServiceRegistration>> it = objects.entrySet().iterator();
					boolean refresh = false;
					while (it.hasNext()) {
						PointCloudObject po = (PointCloudObject) it.next().getKey();
						if (po.refreshHeader()) {
							refresh = true;
						}
					}
					if (refresh) {
						DBManager.forceUIRefresh();
					}
				}
			}
		});
		t.setDaemon(true);
		t.start();
		setupDragDrop();
	}

	/**
	 * Replaces the rendering component's drop target. A dropped file is loaded only if it is a
	 * regular file that the chooser's active filter accepts; folders and rejected files are only
	 * logged. Any exception prints its trace and ends handling of the rest of that drop.
	 */
	private void setupDragDrop() {
		RenderSettings.getRenderingComponent().setDropTarget(new DropTarget(RenderSettings.getRenderingComponent(), new DropTargetAdapter() {
			@Override
			public void drop(DropTargetDropEvent dtde) {
				try {
					// The drop is accepted as a copy before the transferable is read.
					dtde.acceptDrop(DnDConstants.ACTION_COPY);
					Transferable transferable = dtde.getTransferable();
					if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
						@SuppressWarnings("unchecked")
						List<File> droppedFiles = (List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
						if (droppedFiles != null && !droppedFiles.isEmpty()) {
							for (File file : droppedFiles) {
								if (file.isFile() && fileChooser.accept(file)) {
									System.out.println("Processing valid file: " + file.getAbsolutePath());
									// Each accepted file gets its own loadData call, and so its
									// own loader thread. Files dropped together therefore load
									// concurrently, unlike a multi-file pick from the chooser. All
									// of them are placed with the view centre as the selected
									// position.
									loadData(new File[] {file}, LocationHelper.getCenterPositionAsVector());
									continue;
								}
								System.out.println("Ignored invalid file or folder: " + file.getName());
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}));
	}

	@Override
	public void close() {
		// Every cloud is closed and the map emptied before the base handler closes. The point-size
		// keys go with the handler.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventPostProcessor(keyProcessor);
		for (DataObject obj : objects.keySet()) {
			obj.close();
		}
		objects.clear();
		super.close();
	}

	/**
	 * Only clouds from the selection reach the panel, and other objects are skipped. The dialog is
	 * modal, so setVisible blocks here until the user closes it.
	 */
	private void protectClouds() {
		List<PointCloudObject> pointClouds = new ArrayList<>();
		for (DataObject dob : selectedObjects) {
			if (dob instanceof PointCloudObject) {
				pointClouds.add((PointCloudObject) dob);
			}
		}
		ProtectionPanel panel = new ProtectionPanel(pointClouds);
		JDialog dialog = new JDialog((JFrame) LayoutHelper.getMainFrame(), Language.getTranslatedText("PointCloud", "file_protection"), true);
		dialog.setAlwaysOnTop(true);
		dialog.setSize(800, 600);
		dialog.getContentPane().add(panel);
		dialog.setLocationRelativeTo((JFrame) LayoutHelper.getMainFrame());
		dialog.setVisible(true);
	}

	/**
	 * Clouds the engine reports as protected are left out silently, and if none remain nothing
	 * happens. The first remaining cloud decides the path: if it is Gaussian, no dialog is shown
	 * and the whole list goes to a SPLATExporter.
	 */
	private void exportPointClouds() {
		if (pExporter == null || pExporter.isFinished()) {
			ArrayList<PointCloudObject> clouds = new ArrayList<>();
			for (DataObject object : selectedObjects) {
				if (object instanceof PointCloudObject) {
					PointCloudObject pco = (PointCloudObject) object;
					if (!XStreamEngineBridge.INSTANCE.isProtected(pco.getUID())) {
						clouds.add(pco);
					}
				}
			}
			if (!clouds.isEmpty()) {
				if (clouds.get(0).isGaussian()) {
					pExporter = new SPLATExporter(clouds, false);
				} else {
					// Shows the OS-specific format list and returns the chosen label, or null on
					// cancel, which ends the export without changing pExporter.
					Object type = JOptionPane.showInputDialog(LayoutHelper.getMainFrame(), Language.getTranslatedText("PointCloud", "format"), Language.getTranslatedText("PointCloud", "export"), JOptionPane.QUESTION_MESSAGE, Api.resizeIcon(icon, 32), Api.isWindowsOS() ? EXPORT_ITEMS : EXPORT_ITEMS_OSX, null);
					if (type == null) {
						return;
					}
					// For example, choosing PLY builds the same SPLATExporter as the Gaussian
					// path, and E57 reaches the default case.
					pExporter = switch ((String) type) {
					case LAS_TYPE -> new LASExporter(clouds);
					case PTS_TYPE -> new PTSExporter(clouds);
					case ASCII_TYPE -> new ASCIIExporter(clouds, false);
					case ASCII_META_TYPE -> new ASCIIExporter(clouds, true);
					case OUSDA_TYPE -> new OUSDAExporter(clouds);
					case PLY_TYPE -> new SPLATExporter(clouds, false);
					default -> new E57Exporter(clouds);
					};
				}
				// The exporter runs as a long-running process. pExporter keeps it so the
				// isFinished check above can refuse a second export while this one is busy.
				LongRunningProcesses.submitLongRunningProcess(pExporter);
			}
		}
	}

	/**
	 * Exports each selected cloud in turn through the single shared voxelExporter, on the calling
	 * thread. Non-cloud objects are skipped.
	 */
	private void exportVoxelModel() {
		for (DataObject object : selectedObjects) {
			if (object instanceof PointCloudObject) {
				PointCloudObject pco = (PointCloudObject) object;
				voxelExporter.export(pco);
			}
		}
	}

	/**
	 * The upload loop runs as a long-running process. Only the first selected cloud that is not a
	 * network cloud is uploaded, because the break after its wait loop ends the scan. The finally
	 * block resets the progress bar even after an exception or a stop.
	 */
	private void zappchaClouds() {
		LongRunningProcess lrp = new LongRunningProcess() {
			public void run() {
				try {
					LayoutHelper.setupProgressBar("Zappcha", 100);
					for (DataObject object : selectedObjects) {
						if (object instanceof PointCloudObject) {
							PointCloudObject pco = (PointCloudObject) object;
							if (!pco.isNetwork()) {
								// Uses the cloud's first resource file, so a local cloud is
								// expected to have at least one resource.
								LogHelper.logMessage("Zaapcha Upload: " + pco.getResources().get(0).getFileName());
								LogHelper.logMessage(pco.getResources().get(0).getFile().getAbsolutePath());
								XStreamEngineBridge.INSTANCE.uploadZappchaFile(new WString(pco.getResources().get(0).getFile().getAbsolutePath()));
								int previous = 0;
								// Polls every 2000 ms until the engine reports progress 1 or abort
								// is set. The engine gives a fraction, which is turned into a
								// whole percent, and the bar moves by the gain since the last
								// poll. For example, with previous at 30 and a reading of 0.45, v
								// is 45 and the bar gets 15 increments. If a reading is lower than
								// the one before, the inner loop runs zero times.
								while (XStreamEngineBridge.INSTANCE.getZappchaUploadProgress() != 1 && !abort) {
									Api.sleep(2000);
									int v = (int) (XStreamEngineBridge.INSTANCE.getZappchaUploadProgress() * 100F);
									LogHelper.logMessage("Zaapcha Upload: " + v + "%");
									for (int i = previous; i < v; i++) {
										LayoutHelper.incrementProgressBar();
									}
									previous = v;
								}
								break;
							}
						}
					}
				} finally {
					LayoutHelper.setupProgressBar("", 0);
				}
			}

			// Besides the base stop, the engine is told to abort the upload so the native transfer
			// ends too.
			@Override
			public void stop() {
				super.stop();
				XStreamEngineBridge.INSTANCE.abortZappchaUpload();
			}
		};
		LongRunningProcesses.submitLongRunningProcess(lrp);
	}

	/**
	 * Acts on the first selected cloud of version 13 or later, then stops. The engine restore is
	 * wrapped in history recording, and a DeleteUndo is pushed only when stopHistoryRecording
	 * returns true. The view is redrawn either way.
	 */
	private void restorePointCloud() {
		for (DataObject object : selectedObjects) {
			if (object instanceof PointCloudObject) {
				if (((PointCloudObject) object).getVersion() >= 13) {
					XStreamEngineBridge.INSTANCE.startHistoryRecording(new WString(Api.ARENA_PROCESSING_FOLDER), 1);
					XStreamEngineBridge.INSTANCE.restorePointCloud(((PointCloudObject) object).getUID());
					if (XStreamEngineBridge.INSTANCE.stopHistoryRecording()) {
						HistoryTracker.addToHistory(new DeleteUndo());
					}
					LayoutHelper.forceRedraw();
					break;
				}
			}
		}
	}

	/**
	 * If any object is not a cloud, the base handler builds the whole menu. With more or fewer
	 * than one object, including an empty list, the menu offers align, export when the selection
	 * is not mixed, protection, and bake if any cloud has version 20 or 21. The export check uses
	 * checkSelectedPointClouds, which reads selectedObjects rather than this parameter.
	 */
	@Override
	public JMenuItem[] getContextualItems(ArrayList<DataObject> objects) {
		for (DataObject object : objects) {
			if (!(object instanceof PointCloudObject)) {
				return super.getContextualItems(objects);
			}
		}
		List<JMenuItem> items = new ArrayList<>();
		if (objects.size() != 1) {
			items.add(alignCloudItem);
			if (checkSelectedPointClouds()) {
				items.add(exportPointItem);
			}
			items.add(protectionItem);
			for (DataObject pco : objects) {
				if (pco instanceof PointCloudObject) {
					int version = ((PointCloudObject) pco).getVersion();
					if (version == 20 || version == 21) {
						items.add(colourItem);
						break;
					}
				}
			}
		} else if (objects.get(0) instanceof PointCloudObject) {
			PointCloudObject pco = (PointCloudObject) objects.get(0);
			if (!pco.isNetwork()) {
				items.add(zappchaItem);
			}
			if (checkSelectedPointClouds()) {
				items.add(exportPointItem);
			}
			items.add(voxelItem);
			if (pco.getVersion() >= 13) {
				items.add(restorePointItem);
				items.add(protectionItem);
			}
			if (pco.getVersion() == 20 || pco.getVersion() == 21) {
				items.add(colourItem);
			}
		}
		return items.toArray(new JMenuItem[0]);
	}


	/**
	 * Bakes the renderer's current grading values (lift, gain, offset and gamma as x, y, z, then
	 * contrast, pivot, saturation, hue, temperature and the ACES flag) into every selected local
	 * cloud. The values are read from static renderer fields at bake time. Each cloud gets its own
	 * history recording followed by a PaintUndo, which is pushed whatever stopHistoryRecording
	 * returns, unlike in restorePointCloud.
	 */
	private void bakeColours() {
		LongRunningProcess lrp = new LongRunningProcess() {
			public void run() {
				try {
					LayoutHelper.setupProgressBar("Bake Colours", -1);
					for (DataObject object : selectedObjects) {
						if (object instanceof PointCloudObject) {
							PointCloudObject pco = (PointCloudObject) object;
							if (!pco.isNetwork()) {
								LogHelper.logMessage("Baking Colours: " + pco.getResources().get(0).getFileName());
								LogHelper.logMessage(pco.getResources().get(0).getFile().getAbsolutePath());
								XStreamEngineBridge.INSTANCE.startHistoryRecording(new WString(Api.ARENA_PROCESSING_FOLDER), 2);
								XStreamEngineBridge.INSTANCE.bakeColours(pco.getUID(), BeltezaFXRenderer.uLift.x, BeltezaFXRenderer.uLift.y, BeltezaFXRenderer.uLift.z, BeltezaFXRenderer.uGain.x, BeltezaFXRenderer.uGain.y, BeltezaFXRenderer.uGain.z,
										BeltezaFXRenderer.uOffset.x, BeltezaFXRenderer.uOffset.y, BeltezaFXRenderer.uOffset.z, BeltezaFXRenderer.uGamma.x, BeltezaFXRenderer.uGamma.y, BeltezaFXRenderer.uGamma.z, BeltezaFXRenderer.uContrast,
										BeltezaFXRenderer.uContrastPivot, BeltezaFXRenderer.uSaturation, BeltezaFXRenderer.uHue, BeltezaFXRenderer.uTemperature, BeltezaFXRenderer.enableACES);
								XStreamEngineBridge.INSTANCE.stopHistoryRecording();
								HistoryTracker.addToHistory(new PaintUndo());
							}
						}
					}
				}
				finally {
					// The progress bar started with -1 is reset here even if a bake throws.
					LayoutHelper.setupProgressBar("", 0);
				}
				
			}

			@Override
			public void stop() {
				super.stop();
				XStreamEngineBridge.INSTANCE.abortZappchaUpload();
			}
		};
		LongRunningProcesses.submitLongRunningProcess(lrp);
	}

	/**
	 * Picks a reader by asking each format's supportsFile in this fixed order: the first match
	 * wins, and ASCII takes anything unmatched. The output name drops the last 4 characters and
	 * appends .vpcr, so data/scan.las becomes data/scan.vpcr. LGSx and LCC2 drop 5 characters
	 * instead, so site.lcc2 becomes site.vpcr. The generator is only built here; loadData submits
	 * it.
	 */
	private KDTreeGenerator convertFile(File file) {
		ProcessDetails processDetails = new ProcessDetails();
		processDetails.combine = false;
		processDetails.outputName = file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - 4) + ".vpcr";
		processDetails.compressionMode = 0;
		FileInterface[] fi = new FileInterface[1];
		if (LAS_Reader.supportsFile(file)) {
			fi[0] = new LAS_Reader(file);
		} else if (E57Java.supportsFile(file)) {
			fi[0] = new E57Java(file);
		} else if (PTS.supportsFile(file)) {
			fi[0] = new PTS(file);
		} else if (PTX.supportsFile(file)) {
			fi[0] = new PTX(file);
		} else if (RCP.supportsFile(file)) {
			fi[0] = new RCP(file);
		} else if (LGSx.supportsFile(file)) {
			fi[0] = new LGSx(file);
			processDetails.outputName = file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - 5) + ".vpcr";
		} else if (Gaussian.supportsFile(file)) {
			fi[0] = new Gaussian(file);
		} else if (LCC.supportsFile(file)) {
			fi[0] = new LCC(file);
		} else if (LCC2.supportsFile(file)) {
			fi[0] = new LCC2(file);
			processDetails.outputName = file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - 5) + ".vpcr";
		} else {
			fi[0] = new ASCII(file);
		}
		return new KDTreeGenerator(context, fi, processDetails, true);
	}

	/**
	 * Case-insensitive suffix test. For example, Scan.VPCX passes, so that file is read directly
	 * and not converted.
	 */
	private boolean supportedVPC(String path) {
		return path.toLowerCase().endsWith(".vpc") || path.toLowerCase().endsWith(".vpcr") || path.toLowerCase().endsWith(".vpcx");
	}

	/**
	 * Works on a new thread so the sleeps and dialog waits stay off the caller's thread. Files are
	 * handled strictly in order, and each conversion must finish before the next file starts.
	 */
	protected void loadData(File[] files, Vec4 selectedPosition) {
		new Thread(new Runnable() {
			public void run() {
				boolean shown = false;
				for (File file : files) {
					if (supportedVPC(file.getAbsolutePath())) {
						readFile(file, selectedPosition);
					} else {
						// The generator is submitted before the message dialog. The dialog appears
						// once per call, for the first converted file, and blocks this thread
						// until closed, so the wait for the conversion to finish begins only after
						// that.
						KDTreeGenerator generator = convertFile(file);
						LongRunningProcesses.submitLongRunningProcess(generator);
						if (!shown) {
							JOptionPane.showMessageDialog(LayoutHelper.getMainFrame(), "Generating Belteza Point Cloud(s)..", file.getName(), JOptionPane.INFORMATION_MESSAGE);
							shown = true;
						}
						while (!generator.isFinished()) {
							try {
								Thread.sleep(100);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// Clears the processing indicator after each converted file, not only
						// after the last one.
						LayoutHelper.setProcessing(false, "");
					}
				}
				// Reset after the whole batch, so a colour request from createObjectWithProperties
				// covers every file of that call.
				openColour = false;
			}
		}).start();
	}

	/**
	 * A Boolean true turns on forced colour mode for this batch. False or any other property
	 * leaves openColour as it already is.
	 */
	@Override
	public void createObjectWithProperties(final File[] files, final Vec4 selectedPosition, Object properties) {
		if (properties instanceof Boolean) {
			if ((Boolean) properties) {
				openColour = true;
			}
		}
		createObject(files, selectedPosition);
	}

	/**
	 * Every registered DataObjectHandlerInterface service, this one included, is first asked to
	 * cancel a pending add, and each reference is released afterwards. Any failure there is logged
	 * and loading goes on. With no files the chooser opens on the event thread; files passed in go
	 * straight to loadData.
	 */
	@Override
	public void createObject(final File[] files, final Vec4 selectedPosition) {
		try {
			// cancel dropping data object
			ServiceReference[] handlers = context.getAllServiceReferences(DataObjectHandlerInterface.class.getName(), null);
			for (ServiceReference reference : handlers) {
				((DataObjectHandlerInterface) context.getService(reference)).cancelAddingDataObject();
				context.ungetService(reference);
			}
		} catch (Exception e) {
			LogHelper.logError(this.getClass(), e.getStackTrace());
		}
		if (fileChooser != null && files == null) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (fileChooser.showOpenDialog(LayoutHelper.getMainFrame()) == JFileChooser.APPROVE_OPTION) {
						// A selected file named ZappchaURL stands for one URL cloud. A non-empty
						// URL list from the chooser comes next, and otherwise the selected files
						// are loaded from disk. URL clouds are added here directly, with the same
						// steps as readFile, except that openColour is not consulted.
						if (fileChooser.getSelectedFile().getName().compareTo("ZappchaURL") == 0) {
							PointCloudObject tree = new PointCloudObject(context, ((PointFileChooser) fileChooser).getZappchaURL());
							positionPointCloud(tree, selectedPosition);
							objects.put(tree, context.registerService(DataObject.class.getName(), tree, null));
							pcRenderer.addPointCloud(tree);
							if (pointColourTool.getState() == PointColour.COLOUR_MODE) {
								tree.setColourMode("COLOUR");
							}
							tree.enableHistoryTracking(true);
							pointColourTool.refreshTrees();
						} else if (!((PointFileChooser) fileChooser).getZappchaPointClouds().isEmpty()) {
							for (String url : ((PointFileChooser) fileChooser).getZappchaPointClouds()) {
								PointCloudObject tree = new PointCloudObject(context, url);
								positionPointCloud(tree, selectedPosition);
								objects.put(tree, context.registerService(DataObject.class.getName(), tree, null));
								pcRenderer.addPointCloud(tree);
								if (pointColourTool.getState() == PointColour.COLOUR_MODE) {
									tree.setColourMode("COLOUR");
								}
								tree.enableHistoryTracking(true);
								pointColourTool.refreshTrees();
							}
						} else {
							loadData(fileChooser.getSelectedFiles(), selectedPosition);
						}
					}
				}
			});
		} else {
			loadData(files, selectedPosition);
		}
	}

	/**
	 * Places the cloud at its own stored origin.
	 */
	private void positionPointCloud(PointCloudObject cloud, Vec4 selectedPosition) {
		cloud.setLocationAsVec4(cloud.getOriginAsVec4());
	}

	/**
	 * Synchronized so loader threads, such as those from separate drops, add clouds to objects and
	 * the renderer one at a time. A cloud whose UID is -1 is discarded: it is not registered,
	 * rendered or kept. refreshTrees then applies the colour tool's current override to every
	 * cloud, this one included.
	 */
	private synchronized void readFile(File file, Vec4 selectedPosition) {
		DBResource resource = new DBResource(file.toURI());
		PointCloudObject tree = new PointCloudObject(context, file.getName(), resource);
		if (tree.getUID() != -1) {
			positionPointCloud(tree, selectedPosition);
			objects.put(tree, context.registerService(DataObject.class.getName(), tree, null));
			pcRenderer.addPointCloud(tree);
			if (openColour || (pointColourTool.getState() == PointColour.COLOUR_MODE)) {
				tree.setColourMode("COLOUR");
			}
			tree.enableHistoryTracking(true);
			pointColourTool.refreshTrees();
		}
	}

	/**
	 * Only runs when more than one cloud is selected. The input dialog returns the chosen
	 * reference cloud, or null on cancel. The reference is removed from the list and every other
	 * cloud is moved into its frame.
	 */
	private void alignPointClouds() {
		ArrayList<PointCloudObject> pointCloudObjects = new ArrayList<>();
		for (DataObject dobj : selectedObjects) {
			if (dobj instanceof PointCloudObject) {
				pointCloudObjects.add((PointCloudObject) dobj);
			}
		}
		if (pointCloudObjects.size() > 1) {
			PointCloudObject referenceCloud = (PointCloudObject) JOptionPane.showInputDialog(LayoutHelper.getMainFrame(), Language.getTranslatedText("PointCloud", "reference_cloud") + ":", Language.getTranslatedText("PointCloud", "align_registered"), JOptionPane.INFORMATION_MESSAGE, Api.resizeIcon(icon, 32), pointCloudObjects.toArray(new PointCloudObject[0]), pointCloudObjects.get(0));
			if (referenceCloud != null) {
				pointCloudObjects.remove(referenceCloud);
				for (PointCloudObject pco : pointCloudObjects) {
					// A history snapshot is taken before the moves. Tracking and peer notification
					// stay off while the location is set several times and are turned back on at
					// the end.
					pco.historySnapshot();
					pco.setNotifySelectedPeers(false);
					pco.enableHistoryTracking(false);
					// The cloud's origin offset from the reference origin, rotated by the
					// reference's rotation.
					Vec4 offset = pco.getOriginAsVec4().subtract3(referenceCloud.getOriginAsVec4());
					offset = offset.transformBy3(referenceCloud.getRotationQuaternion());
					pco.setRotationQuaternion(Quaternion.IDENTITY);
					pco.setLocationAsVec4(pco.getOriginAsVec4());
					// The reference rotation is read with its earth correction switched off, and
					// the flag is put back right after. The offset above was computed with the
					// flag in its normal state.
					boolean earth = referenceCloud.getCorrectForEarth();
					referenceCloud.setCorrectForEarth(false);
					pco.setRotationQuaternion(referenceCloud.getRotationQuaternion());
					referenceCloud.setCorrectForEarth(earth);
					// refT is how far the reference has been moved from its origin. Starting from
					// the cloud's own origin, adding refT minus the origin difference lands on the
					// reference location, and adding the offset then keeps the registered spacing.
					// For example, with reference origin (0,0,0) moved to (10,0,0), no rotation,
					// and cloud origin (5,0,0), the cloud ends at (15,0,0).
					Vec4 refT = referenceCloud.getLocationAsVec4().subtract3(referenceCloud.getOriginAsVec4());
					pco.setLocationAsVec4(pco.getLocationAsVec4().add3(refT.subtract3(pco.getOriginAsVec4().subtract3(referenceCloud.getOriginAsVec4()))));
					pco.setLocationAsVec4(pco.getLocationAsVec4().add3(offset));
					pco.setLocationAsVec4(pco.getLocationAsVec4());
					pco.enableHistoryTracking(true);
					pco.setNotifySelectedPeers(true);
				}
				LayoutHelper.forceRedraw();
			}
		}
	}

	/**
	 * Objects that are not clouds are ignored. The renderer drops the cloud before the base
	 * handler unloads it.
	 */
	@Override
	public void unload(DataObject object) {
		if (supports(object)) {
			pcRenderer.removePointCloud((PointCloudObject) object);
			super.unload(object);
			LayoutHelper.forceRedraw();
		}
	}

	@Override
	public boolean supports(DataObject object) {
		return object instanceof PointCloudObject;
	}

	/**
	 * Rebuilds a cloud from a saved node whose tag ID contains the cloud XML tag, and returns null
	 * for any other node. Unlike readFile, there is no UID check here. Colour and intensity modes
	 * are applied as overrides, while mixed mode leaves the cloud's own setting.
	 */
	@Override
	public DataObject createObjectDBNode(DBNode node) {
		if (node.getTagID().contains(PointCloudObject.getXMLTag())) {
			PointCloudObject object = new PointCloudObject(context, name, null);
			object.fromDBNode(node);
			objects.put(object, context.registerService(DataObject.class.getName(), object, null));
			pcRenderer.addPointCloud(object);
			if (pointColourTool.getState() == PointColour.COLOUR_MODE) {
				object.setColourOveride(PointColour.COLOUR_MODE);
			} else if (pointColourTool.getState() == PointColour.INTENSITY_MODE) {
				object.setColourOveride(PointColour.INTENSITY_MODE);
			}
			object.enableHistoryTracking(true);
			return object;
		}
		return null;
	}

	@Override
	public boolean isWorldWindOnly() {
		return false;
	}

	/**
	 * Inner class because it walks this handler's objects. Each call sets renderer smoothing and
	 * then has every loaded cloud reapply its engine properties. addPropertyChangeListener keeps
	 * no listener, so this tool sends no change events.
	 */
	private class PointFilling implements ToolInterface {
		private Icon icon = new ImageIcon(PointCloudTool.class.getClassLoader().getResource("icons/smooth.png"));
		private boolean isActive = false;

		@Override
		public void setActive(boolean active) {
			isActive = active;
			RenderSettings.toggleSmoothing(active);
			Iterator<Map.Entry<DataObject, ServiceRegistration>> it = objects.entrySet().iterator();
			while (it.hasNext()) {
				PointCloudObject po = (PointCloudObject) it.next().getKey();
				po.setEngineProperties(true);
			}
		}

		@Override
		public boolean isToggle() {
			return true;
		}

		@Override
		public Icon getIcon() {
			return icon;
		}

		@Override
		public String getToolName() {
			return Language.getTranslatedText("PointCloud", "filling");
		}

		@Override
		public String getEnglishToolName() {
			return Language.getTranslatedText("PointCloud", "filling", Locale.ENGLISH);
		}

		@Override
		public boolean isExclusive() {
			return false;
		}

		@Override
		public boolean getActive() {
			return isActive;
		}

		@Override
		public void addPropertyChangeListener(PropertyChangeListener listener) {
		}

		@Override
		public String getLicense() {
			return "";
		}

		@Override
		public List<ToolInterface> getSubTools() {
			return new ArrayList<>();
		}

	}

	/**
	 * Its state is the static RenderSettings.magnification flag, so getActive reflects changes
	 * made elsewhere. Turning it on also turns snap on, and turning it off leaves snap alone.
	 * Because snap only switches this tool off, the two never call each other back and forth.
	 */
	private static class PointMagnification implements ToolInterface {
		@Override
		public void setActive(boolean active) {
			RenderSettings.magnification = active;
			if (active)
				enableSnapTool(active);
		}

		@Override
		public boolean isToggle() {
			return true;
		}

		@Override
		public Icon getIcon() {
			return new ImageIcon(PointCloudTool.class.getClassLoader().getResource("icons/magnify.png"));
		}

		@Override
		public String getToolName() {
			return Language.getTranslatedText("PointCloud", "magnify");
		}

		@Override
		public String getEnglishToolName() {
			return Language.getTranslatedText("PointCloud", "magnify", Locale.ENGLISH);
		}

		@Override
		public boolean isExclusive() {
			return false;
		}

		@Override
		public boolean getActive() {
			return RenderSettings.magnification;
		}

		@Override
		public void addPropertyChangeListener(PropertyChangeListener listener) {
		}

		@Override
		public String getLicense() {
			return "";
		}

		@Override
		public List<ToolInterface> getSubTools() {
			return new ArrayList<>();
		}

	}

	/**
	 * Not a toggle: each setActive call, whatever its argument, advances the mode through mixed 0,
	 * colour 1, intensity 2, then back to mixed. For example, from 2 the increment gives 3, which
	 * wraps to 0. The new mode is pushed to every cloud, the view is redrawn, and listeners get an
	 * event built from the passed value. getActive always returns false.
	 */
	public class PointColour implements ToolInterface {

		public static final int MIXED_MODE = 0;
		public static final int COLOUR_MODE = 1;
		public static final int INTENSITY_MODE = 2;
		private int colourMode = MIXED_MODE;
		private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

		@Override
		public void setActive(boolean active) {
			colourMode++;
			if (colourMode == 3)
				colourMode = MIXED_MODE;
			refreshTrees();
			LayoutHelper.forceRedraw();
			pcs.firePropertyChange("active", !active, active);
		}

		@Override
		public boolean isToggle() {
			return false;
		}

		/**
		 * Applies the current mode as an override to every loaded cloud. Each load path calls this
		 * after adding a cloud.
		 */
		public void refreshTrees() {
			Iterator<Map.Entry<DataObject, ServiceRegistration>> iterator = objects.entrySet().iterator();
			while (iterator.hasNext()) {
				PointCloudObject pco = (PointCloudObject) iterator.next().getKey();
				pco.setColourOveride(colourMode);
			}
		}

		public int getState() {
			return colourMode;
		}

		/**
		 * The icon follows the current mode, and any value other than 0 or 1 shows the intensity
		 * icon.
		 */
		@Override
		public Icon getIcon() {
			if (colourMode == MIXED_MODE) {
				return new ImageIcon(PointCloudTool.class.getClassLoader().getResource("icons/mixed.png"));
			} else if (colourMode == COLOUR_MODE) {
				return new ImageIcon(PointCloudTool.class.getClassLoader().getResource("icons/colour.png"));
			} else {
				return new ImageIcon(PointCloudTool.class.getClassLoader().getResource("icons/intensity.png"));
			}
		}

		@Override
		public String getToolName() {
			return Language.getTranslatedText("PointCloud", "colouring");
		}

		@Override
		public String getEnglishToolName() {
			return Language.getTranslatedText("PointCloud", "colouring", Locale.ENGLISH);
		}

		@Override
		public boolean isExclusive() {
			return false;
		}

		@Override
		public boolean getActive() {
			return false;
		}

		@Override
		public void addPropertyChangeListener(PropertyChangeListener listener) {
			pcs.addPropertyChangeListener(listener);
		}

		@Override
		public String getLicense() {
			return "";
		}

		@Override
		public List<ToolInterface> getSubTools() {
			return new ArrayList<>();
		}
	}

	private class LightingTool implements ToolInterface {

		@Override
		public void setActive(boolean active) {
		}

		@Override
		public boolean isToggle() {
			return false;
		}

		/**
		 * Picks its icon from RenderSettings.LIGHTING: 0 and 1 each have their own icon, and any
		 * other value gets the third one.
		 */
		@Override
		public Icon getIcon() {
			if (RenderSettings.LIGHTING == 0) {
				return new ImageIcon(LightingTool.class.getClassLoader().getResource("icons/norm.png"));
			}
			if (RenderSettings.LIGHTING == 1) {
				return new ImageIcon(LightingTool.class.getClassLoader().getResource("icons/light.png"));
			}
			return new ImageIcon(LightingTool.class.getClassLoader().getResource("icons/bw.png"));
		}

		@Override
		public String getToolName() {
			return Language.getTranslatedText("PointCloud", "lighting");
		}

		@Override
		public String getEnglishToolName() {
			return Language.getTranslatedText("PointCloud", "lighting", Locale.ENGLISH);
		}

		@Override
		public boolean isExclusive() {
			return false;
		}

		@Override
		public boolean getActive() {
			return false;
		}

		@Override
		public void addPropertyChangeListener(PropertyChangeListener listener) {
		}

		@Override
		public String getLicense() {
			return "";
		}

		@Override
		public List<ToolInterface> getSubTools() {
			return new ArrayList<>();
		}

	}

	/**
	 * Turning snap off first turns off cloud ID and magnification, the two tools that switch snap
	 * on when they start. Turning snap on leaves them as they are. The renderer flag is set before
	 * the field and the change event.
	 */
	private static class SnapTool implements ToolInterface {
		private boolean active = false;
		private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

		@Override
		public void setActive(boolean active) {
			if (!active) {
				idTool.setActive(active);
				magTool.setActive(active);
			}
			RenderSettings.setSnap(active);
			this.active = active;
			pcs.firePropertyChange("active", !active, active);
		}

		@Override
		public boolean isToggle() {
			return true;
		}

		@Override
		public Icon getIcon() {
			return new ImageIcon(PointCloudTool.class.getClassLoader().getResource("icons/snaptopoint.png"));
		}

		@Override
		public String getToolName() {
			return Language.getTranslatedText("PointCloud", "snap_to");
		}

		@Override
		public String getEnglishToolName() {
			return Language.getTranslatedText("PointCloud", "snap_to", Locale.ENGLISH);
		}

		@Override
		public boolean isExclusive() {
			return false;
		}

		@Override
		public boolean getActive() {
			return active;
		}

		@Override
		public void addPropertyChangeListener(PropertyChangeListener listener) {
			pcs.addPropertyChangeListener(listener);
		}

		@Override
		public String getLicense() {
			return "";
		}

		@Override
		public List<ToolInterface> getSubTools() {
			return new ArrayList<>();
		}

	}

	/**
	 * Static entry used by magnification and cloud ID. It goes through SnapTool.setActive, so
	 * snap's field and listeners stay in step with the renderer.
	 */
	public static void enableSnapTool(boolean enable) {
		snapTool.setActive(enable);
	}

	/**
	 * Inner class because it sets render-first on this handler's pcRenderer. The local flag only
	 * mirrors the last call.
	 */
	private class BackgroundTool implements ToolInterface {
		private boolean active = false;
		private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

		@Override
		public void setActive(boolean active) {
			pcRenderer.setRenderFirst(active);
			this.active = active;
			pcs.firePropertyChange("active", !active, active);
		}

		@Override
		public boolean isToggle() {
			return true;
		}

		@Override
		public Icon getIcon() {
			return new ImageIcon(PointCloudTool.class.getClassLoader().getResource("icons/background.png"));
		}

		@Override
		public String getToolName() {
			return Language.getTranslatedText("PointCloud", "background");
		}

		@Override
		public String getEnglishToolName() {
			return Language.getTranslatedText("PointCloud", "background", Locale.ENGLISH);
		}

		@Override
		public boolean isExclusive() {
			return false;
		}

		@Override
		public boolean getActive() {
			return active;
		}

		@Override
		public void addPropertyChangeListener(PropertyChangeListener listener) {
			pcs.addPropertyChangeListener(listener);
		}

		@Override
		public String getLicense() {
			return "";
		}

		@Override
		public List<ToolInterface> getSubTools() {
			return new ArrayList<>();
		}

	}

	/**
	 * Drives a static renderer flag. Turning it on also turns snap on, and the event fires after
	 * both updates.
	 */
	private static class CloudIDTool implements ToolInterface {
		private boolean active = false;
		private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

		@Override
		public void setActive(boolean active) {
			PointCloudRenderer.setIDCloud(active);
			this.active = active;
			if (active)
				enableSnapTool(active);
			pcs.firePropertyChange("active", !active, active);
		}

		@Override
		public boolean isToggle() {
			return true;
		}

		@Override
		public Icon getIcon() {
			return new ImageIcon(PointCloudTool.class.getClassLoader().getResource("icons/cloudid.png"));
		}

		@Override
		public String getToolName() {
			return Language.getTranslatedText("PointCloud", "point_cloud_id");
		}

		@Override
		public String getEnglishToolName() {
			return Language.getTranslatedText("PointCloud", "point_cloud_id", Locale.ENGLISH);
		}

		@Override
		public boolean isExclusive() {
			return false;
		}

		@Override
		public boolean getActive() {
			return active;
		}

		@Override
		public void addPropertyChangeListener(PropertyChangeListener listener) {
			pcs.addPropertyChangeListener(listener);
		}

		@Override
		public String getLicense() {
			return "";
		}

		@Override
		public List<ToolInterface> getSubTools() {
			return new ArrayList<>();
		}

	}

	/**
	 * Exclusive toggle that shows or hides its ClassificationPanel through LayoutHelper.setEditor.
	 * The panel is built once, with the bundle context, when the tool is created, which happens
	 * only outside stand-alone mode.
	 */
	public class LASTool implements ToolInterface {

		private final ClassificationPanel lasPanel = new ClassificationPanel(context);
		private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
		private boolean active = false;

		@Override
		public void setActive(boolean active) {
			this.active = active;
			LayoutHelper.setEditor(active, lasPanel, this);
			pcs.firePropertyChange("active", !active, active);
		}

		@Override
		public boolean isToggle() {
			return true;
		}

		@Override
		public Icon getIcon() {
			return new ImageIcon(PointCloudTool.class.getClassLoader().getResource("icons/las.png"));
		}

		@Override
		public String getToolName() {
			return Language.getTranslatedText("PointCloud", "class");
		}

		@Override
		public String getEnglishToolName() {
			return Language.getTranslatedText("PointCloud", "class", Locale.ENGLISH);
		}

		@Override
		public boolean isExclusive() {
			return true;
		}

		@Override
		public boolean getActive() {
			return active;
		}

		@Override
		public void addPropertyChangeListener(PropertyChangeListener listener) {
			pcs.addPropertyChangeListener(listener);
		}

		@Override
		public String getLicense() {
			return "";
		}

		@Override
		public List<ToolInterface> getSubTools() {
			return new ArrayList<>();
		}
	}

	/**
	 * True only when every selected object is a cloud and they are all of one kind. Any non-cloud
	 * returns false at once. For example, two Gaussian clouds and one point cloud give false, and
	 * three point clouds give true. An empty selection leaves both counts at 0, so the result is
	 * true.
	 */
	private boolean checkSelectedPointClouds() {
		int gaussianCount = 0;
		int pointCount = 0;
		for (DataObject object : selectedObjects) {
			if (!(object instanceof PointCloudObject)) {
				return false;
			} else {
				if (((PointCloudObject) object).isGaussian()) {
					gaussianCount++;
				} else {
					pointCount++;
				}
			}
		}
		return gaussianCount == 0 || pointCount == 0;
	}
}
