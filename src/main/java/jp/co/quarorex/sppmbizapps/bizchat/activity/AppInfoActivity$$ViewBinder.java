/*
 * Binds AppInfoActivity's build and version text views to its fields, and clears them on unbind.
 */
package jp.co.quarorex.sppmbizapps.bizchat.activity;

import android.view.View;

import butterknife.ButterKnife;

import jp.co.quarorex.sppmbizapps.bizchat.R;

public class AppInfoActivity$$ViewBinder<T extends AppInfoActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    // Each lookup fails with the given description if the layout lacks that id.
    view = finder.findRequiredView(source, R.id.build_info, "field 'buildInfoTextView'");
    target.buildInfoTextView = finder.castView(view, R.id.build_info, "field 'buildInfoTextView'");
    view = finder.findRequiredView(source, R.id.version, "field 'versionTextView'");
    target.versionTextView = finder.castView(view, R.id.version, "field 'versionTextView'");
  }

  @Override
  public void unbind(T target) {
    // Clearing both fields drops the activity's references to the views.
    target.buildInfoTextView = null;
    target.versionTextView = null;
  }
}
