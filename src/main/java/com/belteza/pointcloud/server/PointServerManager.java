/*
 * Exposes a point-server manager as an exclusive, non-toggle tool whose activation shows a
 * server-list panel as the editor. setActive stores the flag, asks the panel to reload its list,
 * passes the panel to LayoutHelper.setEditor with the new state, and then notifies registered
 * listeners of an "active" change. The panel is static, so every instance of this tool shows the
 * same panel and list.
 */
package com.belteza.pointcloud.server;

import com.belteza.api.Language;
import com.belteza.api.data.ToolInterface;
import com.belteza.api.ui.helpers.LayoutHelper;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.ImageIcon;

public class PointServerManager implements ToolInterface
{

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private boolean active = false;
    /**
     * Built once when the class loads; its constructor already queues a first load of the server
     * list.
     */
    private final static PointServerPanel psp = new PointServerPanel();

    @Override
    public boolean isToggle()
    {
        return false;
    }

    @Override
    public String getToolName()
    {
        return Language.getTranslatedText("PointCloud", "point_server_manager");
    }

    @Override
    public String getEnglishToolName()
    {
        return Language.getTranslatedText("PointCloud", "point_server_manager", Locale.ENGLISH);
    }

    @Override
    public boolean isExclusive()
    {
        return true;
    }

    @Override
    public boolean getActive()
    {
        return active;
    }

    @Override
    public void setActive(boolean newValue)
    {
        active = newValue;
        // The reload is queued on the event thread, so the list may still show old entries while
        // the editor is being swapped.
        psp.refreshServerList();
        LayoutHelper.setEditor(active, psp, this);
        // The old value is given as the negation of the new one, so the two always differ and
        // listeners get an event on every call, even when the flag did not change.
        pcs.firePropertyChange("active", !active, active);
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        pcs.addPropertyChangeListener(listener);
    }

    @Override
    public javax.swing.Icon getIcon()
    {
        return new ImageIcon(PointServerManager.class.getClassLoader().getResource("icons/server.png"));
    }

    @Override
    public String getLicense()
    {
        return "";
    }

    @Override
    public java.util.List<ToolInterface> getSubTools()
    {
        return new ArrayList<ToolInterface>();
    }

}
