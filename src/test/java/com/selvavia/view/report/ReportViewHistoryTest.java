/*
 * Checks which moves ReportViewHistory allows for each pair of constructor arguments. At (0, 1) it
 * allows none. At (1, 3) it allows undo, redo and remove. At (2, 3) it allows undo but not redo.
 */
package com.selvavia.view.report;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReportViewHistoryTest {

	@Test
	public void freshHistoryAllowsNothing() {
		ReportViewHistory history = new ReportViewHistory(0, 1);
		assertFalse(history.canUndo());
		assertFalse(history.canRedo());
		assertFalse(history.canRemove());
	}

	@Test
	public void middleStepAllowsAll() {
		ReportViewHistory history = new ReportViewHistory(1, 3);
		assertTrue(history.canUndo());
		assertTrue(history.canRedo());
		assertTrue(history.canRemove());
	}

	@Test
	public void lastStepCanOnlyGoBack() {
		ReportViewHistory history = new ReportViewHistory(2, 3);
		assertTrue(history.canUndo());
		assertFalse(history.canRedo());
	}
}
