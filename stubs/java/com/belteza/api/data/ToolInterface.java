// Stand-in for the Belteza viewer's tool interface: a toolbar button the plug-in registers as a service.
package com.belteza.api.data;

import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.Icon;

public interface ToolInterface {

	void setActive(boolean active);

	boolean getActive();

	boolean isToggle();

	boolean isExclusive();

	Icon getIcon();

	String getToolName();

	String getEnglishToolName();

	void addPropertyChangeListener(PropertyChangeListener listener);

	String getLicense();

	List<ToolInterface> getSubTools();
}
