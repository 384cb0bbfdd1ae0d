/*
 * Walks a view tree depth first, visiting a parent before its children, either to find views by
 * type or to collect the texts a user would see. find and findAny share one private search that
 * stops at the first match; they differ only in whether the match must be shown. all collects
 * every match, and texts skips whole hidden branches.
 */
package com.selvavia;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Finds views in a shown view tree, as a user sees it. */
public final class Views {

	private Views() {
	}

	/** @return the first shown view of the type, depth first, or null */
	public static <T extends View> T find(View root, Class<T> type) {
		return find(root, type, true);
	}

	/** @return the first view of the type, shown or not, depth first, or null */
	public static <T extends View> T findAny(View root, Class<T> type) {
		return find(root, type, false);
	}

	private static <T extends View> T find(View root, Class<T> type, boolean shown) {
		// With shown set, a hidden view of the type is passed over but its children are still
		// searched. isShown also checks the ancestors, so nothing under a hidden view can match.
		if (type.isInstance(root) && (!shown || root.isShown())) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type, shown);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** @return all views of the type, shown or not, depth first */
	public static <T extends View> List<T> all(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// A matching view is still searched inside, so nested views of the type all end up in the
		// list, parents first.
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				found.addAll(all(group.getChildAt(i), type));
			}
		}
		return found;
	}

	/** @return the texts of the shown text views, in order */
	public static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		collect(root, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// isShown covers the ancestors too, so returning here drops the whole hidden branch.
		if (!view.isShown()) {
			return;
		}
		// Empty texts are left out, so blank labels and empty fields add nothing to the list.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}
}
