package com.evsavio.android.installer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;

import java.lang.reflect.Array;

/**
 * A prompt that lists its items by name. A click dismisses it onto the back stack under
 * {@link #getBackStackTag()}, so popping that entry shows the list again.
 */
public abstract class SelectDialog<T extends Parcelable> extends PromptDialog {
  public interface ItemClickListener {
    public void onClick(int which);
  }

  protected T[] items;

  public static <T extends Parcelable, D extends SelectDialog<T>> D newInstance(
      final Class<D> dialogClass, final T[] items) {
    final D dialog;
    try {
      dialog = dialogClass.newInstance();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    final Bundle arguments = new Bundle();
    arguments.putString("itemClass", items.getClass().getComponentType().getName());
    arguments.putParcelableArray("items", items);
    dialog.setArguments(arguments);
    return dialog;
  }

  @Override
  @SuppressWarnings("unchecked")
  public void onCreate(final Bundle savedState) {
    super.onCreate(savedState);
    final Bundle arguments = getArguments();
    try {
      final Class<?> itemClass = Class.forName(arguments.getString("itemClass"), true,
          getClass().getClassLoader());
      arguments.setClassLoader(itemClass.getClassLoader());
      final Parcelable[] parcelables = arguments.getParcelableArray("items");
      items = (T[]) Array.newInstance(itemClass, parcelables.length);
      System.arraycopy(parcelables, 0, items, 0, parcelables.length);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  protected AlertDialog.Builder createDialogBuilder() {
    return new AlertDialog.Builder(getActivity())
        .setItems(getItemNames(), new DialogInterface.OnClickListener() {
          public void onClick(final DialogInterface dialog, final int which) {
            final ItemClickListener listener = createItemClickListener();
            ((AbstractAppInstallActivity) getActivity()).dialogManager.dismissDialog(
                true, getBackStackTag());
            listener.onClick(which);
          }
        });
  }

  protected abstract String getBackStackTag();

  protected abstract String[] getItemNames();

  protected abstract ItemClickListener createItemClickListener();
}
