// Stand-in for the Belteza viewer's shortcut manager: one registered shortcut per id.
package com.belteza.api.input.keyboard;

import java.util.concurrent.ConcurrentHashMap;

public class KeyboardShortcutManager {

	private static final KeyboardShortcutManager instance = new KeyboardShortcutManager();

	private final ConcurrentHashMap<String, Shortcut> shortcuts = new ConcurrentHashMap<>();

	public static KeyboardShortcutManager getInstance() {
		return instance;
	}

	// The first shortcut given for an id is kept; later ones get that copy back.
	public Shortcut syncShortcut(Shortcut shortcut) {
		Shortcut known = shortcuts.putIfAbsent(shortcut.getId(), shortcut);
		return known != null ? known : shortcut;
	}
}
