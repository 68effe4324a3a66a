/*
 * Binds a layout whose root is itself the chip TextView, so there are no children to look up, and
 * getRoot() and chip return the same view; both inflate methods end in bind.
 */
package vip.dnamedia.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import vip.dnamedia.tv.R;

public final class ItemSeasonChipBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView chip;

  private ItemSeasonChipBinding(@NonNull TextView rootView, @NonNull TextView chip) {
    this.rootView = rootView;
    this.chip = chip;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSeasonChipBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSeasonChipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_season_chip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSeasonChipBinding bind(@NonNull View rootView) {
    // A null root is rejected with the message rootView instead of failing later at the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a TextView throws ClassCastException here.
    TextView chip = (TextView) rootView;

    return new ItemSeasonChipBinding((TextView) rootView, chip);
  }
}
