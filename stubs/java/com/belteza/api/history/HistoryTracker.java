// Stand-in for the Belteza viewer's undo history: a list of entries.
package com.belteza.api.history;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HistoryTracker {

	private static final List<Object> history = new ArrayList<>();

	public static synchronized void addToHistory(Object entry) {
		history.add(entry);
	}

	public static synchronized void removeAllTypesFromHistory(Class<?> type) {
		history.removeIf(type::isInstance);
	}

	public static synchronized List<Object> getHistory() {
		return Collections.unmodifiableList(new ArrayList<>(history));
	}
}
