/*
 * Holds typed references to the views of the app_widget_main_layout resource. inflate inflates
 * that layout without attaching it, optionally adds it to a parent, and passes the root to bind.
 * bind looks up each required child by id in a fixed order and builds the object only if every
 * child is found. Otherwise it throws a NullPointerException that names the first missing id. The
 * root is a RelativeLayout and is exposed both through getRoot() and as widgetContainer.
 */
package com.alsario.whiteboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alsario.whiteboard.R;

public final class AppWidgetMainLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView emptyView;

  @NonNull
  public final FrameLayout flEmpty;

  @NonNull
  public final ImageView ivAdd;

  @NonNull
  public final ImageView ivAdd2;

  @NonNull
  public final TextView loginStatus;

  @NonNull
  public final RelativeLayout rlLarge;

  @NonNull
  public final RelativeLayout rlSmall;

  @NonNull
  public final RelativeLayout rlTaskList;

  @NonNull
  public final TextView tvDay;

  @NonNull
  public final TextView tvDayNum;

  @NonNull
  public final TextView tvDayNum2;

  /**
   * This is the root view itself, not a child that was looked up, so it is the same object that
   * getRoot() returns.
   */
  @NonNull
  public final RelativeLayout widgetContainer;

  @NonNull
  public final LinearLayout widgetListView;

  private AppWidgetMainLayoutBinding(@NonNull RelativeLayout rootView, @NonNull TextView emptyView,
      @NonNull FrameLayout flEmpty, @NonNull ImageView ivAdd, @NonNull ImageView ivAdd2,
      @NonNull TextView loginStatus, @NonNull RelativeLayout rlLarge, @NonNull RelativeLayout rlSmall,
      @NonNull RelativeLayout rlTaskList, @NonNull TextView tvDay, @NonNull TextView tvDayNum,
      @NonNull TextView tvDayNum2, @NonNull RelativeLayout widgetContainer,
      @NonNull LinearLayout widgetListView) {
    this.rootView = rootView;
    this.emptyView = emptyView;
    this.flEmpty = flEmpty;
    this.ivAdd = ivAdd;
    this.ivAdd2 = ivAdd2;
    this.loginStatus = loginStatus;
    this.rlLarge = rlLarge;
    this.rlSmall = rlSmall;
    this.rlTaskList = rlTaskList;
    this.tvDay = tvDay;
    this.tvDayNum = tvDayNum;
    this.tvDayNum2 = tvDayNum2;
    this.widgetContainer = widgetContainer;
    this.widgetListView = widgetListView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppWidgetMainLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the inflater has no container to build layout params for the root, so
    // the layout params declared on the root in XML are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AppWidgetMainLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated unattached. The parent only supplies layout params, and
    // attaching is done by hand below so the root view can still be returned.
    View root = inflater.inflate(R.layout.app_widget_main_layout, parent, false);
    if (attachToParent) {
      // If attachToParent is true, parent must be non-null, or this call throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AppWidgetMainLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks out of this labelled block while id still holds the id that
    // failed, and a success returns from inside the block. So the code after the block runs only
    // on failure. The label and the later String variable share the name missingId, which Java
    // allows because labels use a separate namespace.
    missingId: {
      id = R.id.empty_view;
      // findChildViewById searches only the descendants of rootView, not rootView itself.
      TextView emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.flEmpty;
      FrameLayout flEmpty = ViewBindings.findChildViewById(rootView, id);
      if (flEmpty == null) {
        break missingId;
      }

      id = R.id.ivAdd;
      ImageView ivAdd = ViewBindings.findChildViewById(rootView, id);
      if (ivAdd == null) {
        break missingId;
      }

      id = R.id.ivAdd2;
      ImageView ivAdd2 = ViewBindings.findChildViewById(rootView, id);
      if (ivAdd2 == null) {
        break missingId;
      }

      id = R.id.loginStatus;
      TextView loginStatus = ViewBindings.findChildViewById(rootView, id);
      if (loginStatus == null) {
        break missingId;
      }

      id = R.id.rlLarge;
      RelativeLayout rlLarge = ViewBindings.findChildViewById(rootView, id);
      if (rlLarge == null) {
        break missingId;
      }

      id = R.id.rlSmall;
      RelativeLayout rlSmall = ViewBindings.findChildViewById(rootView, id);
      if (rlSmall == null) {
        break missingId;
      }

      id = R.id.rlTaskList;
      RelativeLayout rlTaskList = ViewBindings.findChildViewById(rootView, id);
      if (rlTaskList == null) {
        break missingId;
      }

      id = R.id.tvDay;
      TextView tvDay = ViewBindings.findChildViewById(rootView, id);
      if (tvDay == null) {
        break missingId;
      }

      id = R.id.tvDayNum;
      TextView tvDayNum = ViewBindings.findChildViewById(rootView, id);
      if (tvDayNum == null) {
        break missingId;
      }

      id = R.id.tvDayNum2;
      TextView tvDayNum2 = ViewBindings.findChildViewById(rootView, id);
      if (tvDayNum2 == null) {
        break missingId;
      }

      // The root is cast rather than looked up because child lookups never match the root. A view
      // of any other type passed to bind fails here with a ClassCastException.
      RelativeLayout widgetContainer = (RelativeLayout) rootView;

      id = R.id.widget_list_view;
      LinearLayout widgetListView = ViewBindings.findChildViewById(rootView, id);
      if (widgetListView == null) {
        break missingId;
      }

      // Every reference here has passed its null check, which keeps the @NonNull promise on each
      // public field.
      return new AppWidgetMainLayoutBinding((RelativeLayout) rootView, emptyView, flEmpty, ivAdd,
          ivAdd2, loginStatus, rlLarge, rlSmall, rlTaskList, tvDay, tvDayNum, tvDayNum2,
          widgetContainer, widgetListView);
    }
    // Gives the full resource name, e.g. "com.alsario.whiteboard:id/tvDay", so the message names
    // the view.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is thrown instead of returning null, so callers never get a partly bound
    // object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
