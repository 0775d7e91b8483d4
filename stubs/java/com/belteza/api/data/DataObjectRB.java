// Stand-in for the Belteza viewer's data object resource bundle: display text of the base properties.
package com.belteza.api.data;

import java.util.ListResourceBundle;

public class DataObjectRB extends ListResourceBundle {

	@Override
	protected Object[][] getContents() {
		return new Object[][] { { "name", "Name" }, { "enabled", "Enabled" } };
	}
}
