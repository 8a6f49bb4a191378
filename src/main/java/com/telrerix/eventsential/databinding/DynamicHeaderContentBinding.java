/*
 * Binds the dynamic_header_content layout, whose RelativeLayout root holds a header image and
 * three decoration groups: geometric, ribbons and scalloped. Each group has a FrameLayout
 * container plus ImageViews. The inflate overloads produce the tree and pass it to bind, which
 * resolves all ten children by ID in alphabetical order and builds the holder with a
 * RelativeLayout-typed root. A missing child stops binding with a NullPointerException, and the
 * first one in lookup order is the one reported.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

public final class DynamicHeaderContentBinding implements ViewBinding {
  /**
   * Typed as RelativeLayout because bind casts the root to that class; a layout whose root is
   * another type fails that cast.
   */
  private final RelativeLayout rootView;

  public final ImageView geometricBackground;

  /**
   * Each container is found by its own ID; bind does not check that the ImageViews sharing its
   * prefix sit inside it, only that each ID exists somewhere under the root.
   */
  public final FrameLayout geometricContainer;

  public final ImageView geometricDecoration;

  public final ImageView headerImage;

  public final FrameLayout ribbonsContainer;

  public final ImageView ribbonsDecoration;

  public final ImageView ribbonsMask;

  public final FrameLayout scallopedContainer;

  public final ImageView scallopedDecoration;

  public final ImageView scallopedMask;

  private DynamicHeaderContentBinding(RelativeLayout rootView, ImageView geometricBackground,
      FrameLayout geometricContainer, ImageView geometricDecoration, ImageView headerImage,
      FrameLayout ribbonsContainer, ImageView ribbonsDecoration, ImageView ribbonsMask,
      FrameLayout scallopedContainer, ImageView scallopedDecoration, ImageView scallopedMask) {
    this.rootView = rootView;
    this.geometricBackground = geometricBackground;
    this.geometricContainer = geometricContainer;
    this.geometricDecoration = geometricDecoration;
    this.headerImage = headerImage;
    this.ribbonsContainer = ribbonsContainer;
    this.ribbonsDecoration = ribbonsDecoration;
    this.ribbonsMask = ribbonsMask;
    this.scallopedContainer = scallopedContainer;
    this.scallopedDecoration = scallopedDecoration;
    this.scallopedMask = scallopedMask;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DynamicHeaderContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DynamicHeaderContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToParent false; an attach request is honoured below by addView, and
    // passing true with a null parent throws there.
    View root = inflater.inflate(R.layout.dynamic_header_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DynamicHeaderContentBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Ten sequential lookups, each storing its ID first. If ribbonsMask is missing, the six
    // lookups before it succeed, the three after it never run, and id is left at R.id.ribbonsMask
    // for the error message.
    missingId: {
      id = R.id.geometricBackground;
      ImageView geometricBackground = rootView.findViewById(id);
      if (geometricBackground == null) {
        break missingId;
      }

      id = R.id.geometricContainer;
      FrameLayout geometricContainer = rootView.findViewById(id);
      if (geometricContainer == null) {
        break missingId;
      }

      id = R.id.geometricDecoration;
      ImageView geometricDecoration = rootView.findViewById(id);
      if (geometricDecoration == null) {
        break missingId;
      }

      id = R.id.headerImage;
      ImageView headerImage = rootView.findViewById(id);
      if (headerImage == null) {
        break missingId;
      }

      id = R.id.ribbonsContainer;
      FrameLayout ribbonsContainer = rootView.findViewById(id);
      if (ribbonsContainer == null) {
        break missingId;
      }

      id = R.id.ribbonsDecoration;
      ImageView ribbonsDecoration = rootView.findViewById(id);
      if (ribbonsDecoration == null) {
        break missingId;
      }

      id = R.id.ribbonsMask;
      ImageView ribbonsMask = rootView.findViewById(id);
      if (ribbonsMask == null) {
        break missingId;
      }

      id = R.id.scallopedContainer;
      FrameLayout scallopedContainer = rootView.findViewById(id);
      if (scallopedContainer == null) {
        break missingId;
      }

      id = R.id.scallopedDecoration;
      ImageView scallopedDecoration = rootView.findViewById(id);
      if (scallopedDecoration == null) {
        break missingId;
      }

      id = R.id.scallopedMask;
      ImageView scallopedMask = rootView.findViewById(id);
      if (scallopedMask == null) {
        break missingId;
      }

      // Argument order must match the private constructor's parameter list exactly; several
      // arguments share the ImageView or FrameLayout type, so a swap would compile and bind the
      // wrong views.
      return new DynamicHeaderContentBinding((RelativeLayout) rootView, geometricBackground,
          geometricContainer, geometricDecoration, headerImage, ribbonsContainer,
          ribbonsDecoration, ribbonsMask, scallopedContainer, scallopedDecoration, scallopedMask);
    }
    // The resource name turns the int ID into readable text such as package:id/ribbonsMask for the
    // exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
