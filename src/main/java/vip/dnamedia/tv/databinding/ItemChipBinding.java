/*
 * Wraps the item_chip layout, whose root is a single Button exposed both as the root and as chip.
 * bind performs no id lookups; it only checks the root for null and casts it.
 */
package vip.dnamedia.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import vip.dnamedia.tv.R;

public final class ItemChipBinding implements ViewBinding {
  @NonNull
  private final Button rootView;

  @NonNull
  public final Button chip;

  private ItemChipBinding(@NonNull Button rootView, @NonNull Button chip) {
    this.rootView = rootView;
    this.chip = chip;
  }

  @Override
  @NonNull
  public Button getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChipBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; attachToParent set to true needs a non-null parent
    // for the addView below.
    View root = inflater.inflate(R.layout.item_chip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChipBinding bind(@NonNull View rootView) {
    // With no child lookups to fail, this is the only check, and a null root ends here with the
    // message rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a Button fails here with ClassCastException. chip and rootView end up as
    // the same object.
    Button chip = (Button) rootView;

    return new ItemChipBinding((Button) rootView, chip);
  }
}
