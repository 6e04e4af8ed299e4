/*
 * Binds an upload progress row's title and progress bar into the holder's fields and routes clicks
 * on its cancel button to onCancelUploadClick, with repeat clicks debounced; unbind clears both
 * fields but leaves the listener attached.
 */
package jp.co.quarorex.sppmbizapps.bizchat.activity;

import android.view.View;

import jp.co.quarorex.sppmbizapps.bizchat.R;

public class CommentListActivity$UploadProgressViewHolder$$ViewBinder<T extends jp.co.quarorex.sppmbizapps.bizchat.activity.CommentListActivity.UploadProgressViewHolder> implements butterknife.ButterKnife.ViewBinder<T> {
  @Override public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.uploadTitle, "field 'uploadTitle'");
    target.uploadTitle = finder.castView(view, R.id.uploadTitle, "field 'uploadTitle'");
    view = finder.findRequiredView(source, R.id.uploadProgress, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.uploadProgress, "field 'progressBar'");
    // The cancel button is found only to attach the handler and is not kept in a field, so the
    // lookup still fails if the id is absent.
    view = finder.findRequiredView(source, R.id.cancelUploadButton, "method 'onCancelUploadClick'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onCancelUploadClick();
        }
      });
  }

  @Override public void unbind(final T target) {
    target.uploadTitle = null;
    target.progressBar = null;
  }
}
