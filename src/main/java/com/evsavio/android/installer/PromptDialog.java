package com.evsavio.android.installer;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A dialog fragment whose dialog is built by {@link #createDialog(Bundle)}.
 */
public abstract class PromptDialog extends DialogFragment {
  @Override
  public Dialog onCreateDialog(final Bundle savedState) {
    return createDialog(savedState);
  }

  public abstract Dialog createDialog(Bundle savedState);
}
