/*
 * Ignores the alert's OK click; the click still closes the dialog, and its dismiss listener then
 * sets the result index.
 */
package com.cytatra.mr_plugin;

import android.content.DialogInterface;

public final class NeutralButtonListener implements DialogInterface.OnClickListener {
    public final AlertDialogTask task;

    public NeutralButtonListener(AlertDialogTask task) {
        this.task = task;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
    }
}
