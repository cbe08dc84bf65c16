/*
 * Holds typed references to the views of the item_list layout, a LinearLayout row with an image
 * and a text. inflate inflates the layout without attaching it, adds it to the parent only when
 * asked, and hands the root to bind. bind finds the two children by id, or throws a
 * NullPointerException naming the first id that is missing.
 */
package com.alsario.whiteboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alsario.whiteboard.R;

public final class ItemListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView itemCheckbox;

  @NonNull
  public final TextView itemText;

  /**
   * This is the root itself, so it is the same object getRoot() returns.
   */
  @NonNull
  public final LinearLayout rlItem;

  private ItemListBinding(@NonNull LinearLayout rootView, @NonNull ImageView itemCheckbox,
      @NonNull TextView itemText, @NonNull LinearLayout rlItem) {
    this.rootView = rootView;
    this.itemCheckbox = itemCheckbox;
    this.itemText = itemText;
    this.rlItem = rlItem;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_list, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemListBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A missing child breaks out of this block with id set to the failing id. Only a full set of
    // children reaches the return inside the block.
    missingId: {
      id = R.id.item_checkbox;
      ImageView itemCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (itemCheckbox == null) {
        break missingId;
      }

      id = R.id.item_text;
      TextView itemText = ViewBindings.findChildViewById(rootView, id);
      if (itemText == null) {
        break missingId;
      }

      // The root cannot be found by a child lookup, so it is cast instead. A root that is not a
      // LinearLayout throws a ClassCastException here.
      LinearLayout rlItem = (LinearLayout) rootView;

      return new ItemListBinding((LinearLayout) rootView, itemCheckbox, itemText, rlItem);
    }
    // For example, "com.alsario.whiteboard:id/item_text".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
