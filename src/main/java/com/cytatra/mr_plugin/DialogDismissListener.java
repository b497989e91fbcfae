/*
 * Marks the alert as answered when it closes by any means: a still-negative alertButtonIdx on the
 * task's activity becomes 0.
 */
package com.cytatra.mr_plugin;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final AlertDialogTask task;

    public DialogDismissListener(AlertDialogTask task) {
        this.task = task;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // A value that is already zero or more stays as it is.
        if (task.activity.alertButtonIdx < 0) {
            task.activity.alertButtonIdx = 0;
        }
    }
}
