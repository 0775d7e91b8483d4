// Stand-in for the Belteza viewer's shortcut key code: a java.awt.event.KeyEvent key code.
package com.belteza.api.input.keyboard;

public class ShortcutKeyCode {

	private final int keyCode;

	public ShortcutKeyCode(int keyCode) {
		this.keyCode = keyCode;
	}

	public int getKeyCode() {
		return keyCode;
	}
}
