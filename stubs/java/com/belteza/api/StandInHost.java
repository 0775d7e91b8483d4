// Stand-in for the Belteza viewer itself: starts Felix and the plug-in, and shows a plain main window.
package com.belteza.api;

import com.belteza.api.data.DataObject;
import com.belteza.api.data.DataObjectHandlerInterface;
import com.belteza.api.data.ToolInterface;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.ui.InfoPanel;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.pointcloud.Activator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.util.tracker.ServiceTracker;

public class StandInHost {

	private final JFrame frame = new JFrame("Belteza stand-in host");
	private final JPanel toolbars = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
	private final Map<String, JToolBar> toolbarByName = new HashMap<>();
	private final Map<ToolInterface, AbstractButton> buttons = new HashMap<>();
	private final DefaultListModel<DataObject> objectModel = new DefaultListModel<>();
	private final JList<DataObject> objectList = new JList<>(objectModel);
	private final JPanel sheetArea = new JPanel(new BorderLayout());
	private final ServiceTracker<DataObjectHandlerInterface, DataObjectHandlerInterface> handlers;

	public static void main(String[] args) throws Exception {
		Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		Framework framework = new Felix(config);
		framework.init();
		framework.start();
		BundleContext context = framework.getBundleContext();
		Activator activator = new Activator();
		activator.start(context);
		File[] files = new File[args.length];
		for (int i = 0; i < args.length; i++) {
			files[i] = new File(args[i]);
		}
		SwingUtilities.invokeAndWait(() -> new StandInHost(framework, activator, files));
	}

	private StandInHost(Framework framework, Activator activator, File[] files) {
		BundleContext context = framework.getBundleContext();
		handlers = new ServiceTracker<>(context, DataObjectHandlerInterface.class, null);
		handlers.open();
		new ServiceTracker<ToolInterface, ToolInterface>(context, ToolInterface.class, null) {
			@Override
			public ToolInterface addingService(ServiceReference<ToolInterface> reference) {
				ToolInterface tool = super.addingService(reference);
				Object toolbar = reference.getProperty("toolbar");
				long id = (Long) reference.getProperty(Constants.SERVICE_ID);
				SwingUtilities.invokeLater(() -> addTool(tool, toolbar == null ? "Tools" : toolbar.toString(), id));
				return tool;
			}

			@Override
			public void removedService(ServiceReference<ToolInterface> reference, ToolInterface tool) {
				SwingUtilities.invokeLater(() -> removeTool(tool));
				super.removedService(reference, tool);
			}
		}.open();
		new ServiceTracker<DataObject, DataObject>(context, DataObject.class, null) {
			@Override
			public DataObject addingService(ServiceReference<DataObject> reference) {
				DataObject object = super.addingService(reference);
				object.addPropertyChangeListener(e -> objectList.repaint());
				SwingUtilities.invokeLater(() -> objectModel.addElement(object));
				return object;
			}

			@Override
			public void removedService(ServiceReference<DataObject> reference, DataObject object) {
				SwingUtilities.invokeLater(() -> objectModel.removeElement(object));
				super.removedService(reference, object);
			}
		}.open();

		JButton open = new JButton("Open");
		open.addActionListener(e -> {
			DataObjectHandlerInterface handler = handlers.getService();
			if (handler != null) {
				handler.createObject(null, LocationHelper.getCenterPositionAsVector());
			}
		});
		toolbars.add(open);

		objectList.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
				super.getListCellRendererComponent(list, value, index, selected, focus);
				setIcon(((DataObject) value).getIcon());
				return this;
			}
		});
		objectList.addListSelectionListener(e -> {
			DataObject.selectedObjects.clear();
			DataObject.selectedObjects.addAll(objectList.getSelectedValuesList());
			sheetArea.removeAll();
			if (objectList.getSelectedValue() != null) {
				sheetArea.add(objectList.getSelectedValue().sheet, BorderLayout.CENTER);
			}
			sheetArea.revalidate();
			sheetArea.repaint();
		});
		objectList.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e)) {
					showContextMenu(e);
				}
			}
		});

		JSplitPane side = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(objectList), new JScrollPane(sheetArea));
		side.setDividerLocation(250);
		side.setPreferredSize(new Dimension(360, 0));
		JPanel status = new JPanel(new BorderLayout());
		status.add(LayoutHelper.getStatusLine(), BorderLayout.CENTER);
		status.add(InfoPanel.getInstance(), BorderLayout.EAST);
		frame.add(toolbars, BorderLayout.NORTH);
		frame.add(side, BorderLayout.WEST);
		frame.add(RenderSettings.getRenderingComponent(), BorderLayout.CENTER);
		frame.add(LayoutHelper.getEditorArea(), BorderLayout.EAST);
		frame.add(status, BorderLayout.SOUTH);
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				try {
					activator.stop(context);
					Api.applicationRunning = false;
					framework.stop();
					framework.waitForStop(5000);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				System.exit(0);
			}
		});
		frame.setSize(1200, 800);
		LayoutHelper.setMainFrame(frame);
		frame.setVisible(true);

		DataObjectHandlerInterface handler = handlers.getService();
		if (files.length > 0 && handler != null) {
			SwingUtilities.invokeLater(() -> handler.createObject(files, LocationHelper.getCenterPositionAsVector()));
		}
	}

	/** Adds the tool's button to its toolbar, in registration order. */
	private void addTool(ToolInterface tool, String toolbarName, long id) {
		JToolBar toolbar = toolbarByName.get(toolbarName);
		if (toolbar == null) {
			toolbar = new JToolBar(toolbarName);
			toolbarByName.put(toolbarName, toolbar);
			toolbars.add(toolbar);
		}
		AbstractButton button = tool.isToggle() ? new JToggleButton() : new JButton();
		button.addActionListener(e -> {
			tool.setActive(tool.isToggle() ? !tool.getActive() : true);
			showTool(button, tool);
		});
		tool.addPropertyChangeListener(e -> SwingUtilities.invokeLater(() -> showTool(button, tool)));
		showTool(button, tool);
		buttons.put(tool, button);
		button.putClientProperty(Constants.SERVICE_ID, id);
		int index = 0;
		while (index < toolbar.getComponentCount() && (Long) ((JComponent) toolbar.getComponent(index)).getClientProperty(Constants.SERVICE_ID) < id) {
			index++;
		}
		toolbar.add(button, index);
		toolbars.revalidate();
	}

	private void showTool(AbstractButton button, ToolInterface tool) {
		button.setIcon(tool.getIcon());
		button.setText(tool.getToolName());
		button.setSelected(tool.isToggle() && tool.getActive());
	}

	private void removeTool(ToolInterface tool) {
		AbstractButton button = buttons.remove(tool);
		if (button != null) {
			button.getParent().remove(button);
			toolbars.revalidate();
			toolbars.repaint();
		}
	}

	private void showContextMenu(MouseEvent e) {
		int row = objectList.locationToIndex(e.getPoint());
		if (row >= 0 && !objectList.isSelectedIndex(row)) {
			objectList.setSelectedIndex(row);
		}
		JPopupMenu menu = new JPopupMenu();
		for (DataObjectHandlerInterface handler : handlers.getServices(new DataObjectHandlerInterface[0])) {
			for (JMenuItem item : handler.getContextualItems(new ArrayList<>(DataObject.selectedObjects))) {
				menu.add(item);
			}
		}
		if (menu.getComponentCount() > 0) {
			menu.show(objectList, e.getX(), e.getY());
		}
	}
}
