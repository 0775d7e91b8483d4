// Stand-in for the Belteza viewer's keyboard shortcut: a key code with its modifiers.
package com.belteza.api.input.keyboard;

import java.awt.event.KeyEvent;

public class Shortcut {

	private final String id;
	private final String name;
	private final ShortcutKeyCode keyCode;
	private final boolean ctrl, shift, alt;

	public Shortcut(String id, String name, ShortcutKeyCode keyCode, boolean ctrl, boolean shift, boolean alt) {
		this.id = id;
		this.name = name;
		this.keyCode = keyCode;
		this.ctrl = ctrl;
		this.shift = shift;
		this.alt = alt;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public ShortcutKeyCode getKeyCode() {
		return keyCode;
	}

	// True for a key press of this key with exactly these modifiers.
	public boolean isEvent(KeyEvent e) {
		return e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == keyCode.getKeyCode()
				&& e.isControlDown() == ctrl && e.isShiftDown() == shift && e.isAltDown() == alt;
	}
}
