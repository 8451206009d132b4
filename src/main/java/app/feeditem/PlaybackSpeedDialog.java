/*
 * Shows a single-choice dialog of row layouts with the module's stored layout preselected. A pick
 * is saved through the database, and then the listener is told. The caller sets module, moduleId
 * and listener on the public fields before showing the dialog. These values live only on this
 * instance, not in its arguments.
 */
package app.feeditem;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.sales.deals.coupons.R;

import java.util.Arrays;

import app.ui.LayoutChangeListener;

/**
 * The layout chooser of an article list (menu "Layout"): lists the layouts that
 * FeedItemFragment.setupLayout builds, stores the one picked on the module and tells the listener.
 */
public class PlaybackSpeedDialog extends DialogFragment {
    public Long moduleId;
    public com.appyet.data.Module module;
    public SpeedListener listener;
    private DialogInterface.OnDismissListener onDismissListener;

    public static PlaybackSpeedDialog newInstance() {
        return new PlaybackSpeedDialog();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] layouts = getResources().getStringArray(R.array.feeditem_layout_values);
        // The values array and the entries array are matched by index, so they must stay in the
        // same order. No module, or a stored layout missing from the values, leaves nothing
        // checked (-1).
        int checked = module == null ? -1 : Arrays.asList(layouts).indexOf(module.getLayout());
        return new MaterialAlertDialogBuilder(getActivity())
                .setTitle(R.string.layout_chooser_title)
                .setSingleChoiceItems(R.array.feeditem_layout_entries, checked, (dialog, which) -> {
                    chooseLayout(layouts[which]);
                    // Dismissing after a choice also runs the onDismiss callback below.
                    dialog.dismiss();
                })
                .create();
    }

    public void chooseLayout(String layout) {
        // a list without a module (e.g. search over all articles) has nowhere to keep a layout
        if (module == null || moduleId == null) {
            return;
        }
        ApplicationContext appContext = (ApplicationContext) getActivity().getApplicationContext();
        // The layout is saved before the listener hears of it, so a listener that reloads the
        // module sees the new value.
        appContext.database.setModuleLayout(moduleId, layout);
        if (listener != null) {
            listener.onLayoutChanged(layout);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }

    /** The list whose layout is chosen. */
    public interface SpeedListener extends LayoutChangeListener {
    }
}
