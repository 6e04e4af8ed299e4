/*
 * ButterKnife view binder for PreviewActivity. bind looks up each of the four views by id in the
 * source and casts it into the matching target field, and unbind sets those fields back to null.
 * findRequiredView raises an error that names the quoted field when a view is missing, so the
 * layout must contain all four ids.
 */
package jp.co.quarorex.sppmbizapps.bizchat.activity;

import android.view.View;

import butterknife.ButterKnife;

import jp.co.quarorex.sppmbizapps.bizchat.R;

public class PreviewActivity$$ViewBinder<T extends PreviewActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.preview, "field 'preview'");
        // castView converts the found view to the field's declared type, here a PhotoView.
        target.preview = finder.castView(view, R.id.preview, "field 'preview'");
        view = finder.findRequiredView(source, R.id.bottom_layout, "field 'bottomLayout'");
        target.bottomLayout = finder.castView(view, R.id.bottom_layout, "field 'bottomLayout'");
        view = finder.findRequiredView(source, R.id.download_button, "field 'downloadButton'");
        target.downloadButton = finder.castView(view, R.id.download_button, "field 'downloadButton'");
        view = finder.findRequiredView(source, R.id.share_button, "field 'shareButton'");
        target.shareButton = finder.castView(view, R.id.share_button, "field 'shareButton'");
    }

    @Override
    public void unbind(T target) {
        // Dropping the references stops the activity from holding views after it is unbound.
        target.preview = null;
        target.bottomLayout = null;
        target.downloadButton = null;
        target.shareButton = null;
    }
}
