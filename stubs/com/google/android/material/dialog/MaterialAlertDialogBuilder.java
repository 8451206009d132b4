// Stand-in for Material MaterialAlertDialogBuilder: the platform AlertDialog.Builder.
package com.google.android.material.dialog;

import android.app.AlertDialog;
import android.content.Context;

public class MaterialAlertDialogBuilder extends AlertDialog.Builder {
    public MaterialAlertDialogBuilder(Context context) {
        // No Material theme overlay is applied.
        super(context);
    }
}
