package com.branora.brisdroid.classes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * A ListView whose multiple choice mode drives an ActionBarSherlock action mode: the first checked
 * row starts it through the hosting SherlockActivity, unchecking the last row finishes it, and
 * ending it clears the checks.
 */
public class ABSListView extends ListView {

	public interface MultiChoiceModeListener extends ActionMode.Callback {
		void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked);
	}

	private MultiChoiceModeListener listener;
	private ActionMode actionMode;

	public ABSListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMultiChoiceModeListener(MultiChoiceModeListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {
		// In multiple choice mode the tap toggles the row's check here
		boolean handled = super.performItemClick(view, position, id);
		if (listener != null && getChoiceMode() == CHOICE_MODE_MULTIPLE) {
			boolean checked = isItemChecked(position);
			if (actionMode == null && checked) {
				actionMode = ((SherlockActivity) getContext()).startActionMode(new ModeCallback());
			}
			if (actionMode != null) {
				listener.onItemCheckedStateChanged(actionMode, position, id, checked);
				if (getCheckedItemCount() == 0) {
					actionMode.finish();
				}
			}
		}
		return handled;
	}

	private class ModeCallback implements ActionMode.Callback {
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			return listener.onCreateActionMode(mode, menu);
		}

		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return listener.onPrepareActionMode(mode, menu);
		}

		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return listener.onActionItemClicked(mode, item);
		}

		public void onDestroyActionMode(ActionMode mode) {
			listener.onDestroyActionMode(mode);
			actionMode = null;
			clearChoices();
			invalidateViews();
		}
	}
}
