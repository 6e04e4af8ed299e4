/*
 * Wires a CommentListActivity's views into its fields and click handlers through ButterKnife. bind
 * looks up each view by id under source with the Finder, casts it to the target field's type and
 * stores it. The quoted description only names the field or method for the error raised when an id
 * is missing or the cast fails. Five views also get a debouncing click listener that calls a
 * no-argument method on the target. unbind clears the same fields bind filled, so bind must run
 * once a layout holding every listed id is in place, and unbind only after bind.
 */
package jp.co.quarorex.sppmbizapps.bizchat.activity;

import android.view.View;

import jp.co.quarorex.sppmbizapps.bizchat.R;

public class CommentListActivity$$ViewBinder<T extends jp.co.quarorex.sppmbizapps.bizchat.activity.CommentListActivity> implements butterknife.ButterKnife.ViewBinder<T> {
  @Override public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // One local is reused for every lookup, so each listener below has to be attached before the
    // next lookup overwrites view.
    view = finder.findRequiredView(source, R.id.keyboardEventLayout, "field 'keyboardEventLayout'");
    // castView checks the found view against the field's declared type, inferred from the
    // assignment, and raises an error naming the field if it does not match.
    target.keyboardEventLayout = finder.castView(view, R.id.keyboardEventLayout, "field 'keyboardEventLayout'");
    view = finder.findRequiredView(source, R.id.messageEdit, "field 'messageEdit'");
    target.messageEdit = finder.castView(view, R.id.messageEdit, "field 'messageEdit'");
    // The id and the field differ here: the view found under messagesContainer is stored as
    // commentListView, which is the name the error description reports.
    view = finder.findRequiredView(source, R.id.messagesContainer, "field 'commentListView'");
    target.commentListView = finder.castView(view, R.id.messagesContainer, "field 'commentListView'");
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = finder.castView(view, R.id.title, "field 'title'");
    view = finder.findRequiredView(source, R.id.refresh, "field 'mSwipeRefreshLayout'");
    target.mSwipeRefreshLayout = finder.castView(view, R.id.refresh, "field 'mSwipeRefreshLayout'");
    // The setting view is both kept as a field and given a click handler, and the description
    // lists both so a missing id names each use.
    view = finder.findRequiredView(source, R.id.setting, "field 'settingBtn' and method 'setting'");
    target.settingBtn = finder.castView(view, R.id.setting, "field 'settingBtn'");
    // DebouncingOnClickListener drops clicks that arrive before it re-enables itself on the main
    // thread, so a fast double tap calls setting once.
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          // target is final so the anonymous listener can capture it, and the listener holds a
          // reference to target for as long as the view keeps it.
          target.setting();
        }
      });
    view = finder.findRequiredView(source, R.id.container, "field 'container'");
    target.container = finder.castView(view, R.id.container, "field 'container'");
    view = finder.findRequiredView(source, R.id.bottom, "field 'bottomLayout'");
    target.bottomLayout = finder.castView(view, R.id.bottom, "field 'bottomLayout'");
    // Field and method share the name menuBtn: the field holds the view, and the method runs on
    // its click.
    view = finder.findRequiredView(source, R.id.menu_button, "field 'menuBtn' and method 'menuBtn'");
    target.menuBtn = finder.castView(view, R.id.menu_button, "field 'menuBtn'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.menuBtn();
        }
      });
    view = finder.findRequiredView(source, R.id.stamp_button, "field 'stampButton' and method 'onClickStampButton'");
    target.stampButton = finder.castView(view, R.id.stamp_button, "field 'stampButton'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onClickStampButton();
        }
      });
    view = finder.findRequiredView(source, R.id.comment_layout, "field 'commentLayout'");
    target.commentLayout = finder.castView(view, R.id.comment_layout, "field 'commentLayout'");
    view = finder.findRequiredView(source, R.id.destination_layout, "field 'destinationLayout'");
    target.destinationLayout = finder.castView(view, R.id.destination_layout, "field 'destinationLayout'");
    view = finder.findRequiredView(source, R.id.destination_table, "field 'destinationTable'");
    target.destinationTable = finder.castView(view, R.id.destination_table, "field 'destinationTable'");
    view = finder.findRequiredView(source, R.id.destination_folding_icon, "field 'destinationFoldingIcon'");
    target.destinationFoldingIcon = finder.castView(view, R.id.destination_folding_icon, "field 'destinationFoldingIcon'");
    view = finder.findRequiredView(source, R.id.stamp_layout, "field 'stampLayout'");
    target.stampLayout = finder.castView(view, R.id.stamp_layout, "field 'stampLayout'");
    view = finder.findRequiredView(source, R.id.stamp_tab, "field 'mTabLayout'");
    target.mTabLayout = finder.castView(view, R.id.stamp_tab, "field 'mTabLayout'");
    view = finder.findRequiredView(source, R.id.stamp_view_pager, "field 'mViewPager'");
    target.mViewPager = finder.castView(view, R.id.stamp_view_pager, "field 'mViewPager'");
    view = finder.findRequiredView(source, R.id.stamp_progress, "field 'mStampProgress'");
    target.mStampProgress = finder.castView(view, R.id.stamp_progress, "field 'mStampProgress'");
    view = finder.findRequiredView(source, R.id.new_comment, "field 'mNewCommentNotification'");
    target.mNewCommentNotification = finder.castView(view, R.id.new_comment, "field 'mNewCommentNotification'");
    view = finder.findRequiredView(source, R.id.menu_layout, "field 'menuLayout'");
    target.menuLayout = finder.castView(view, R.id.menu_layout, "field 'menuLayout'");
    view = finder.findRequiredView(source, R.id.audio_recorder_layout, "field 'recorderLayout'");
    target.recorderLayout = finder.castView(view, R.id.audio_recorder_layout, "field 'recorderLayout'");
    view = finder.findRequiredView(source, R.id.chronometer, "field 'mChronometer'");
    target.mChronometer = finder.castView(view, R.id.chronometer, "field 'mChronometer'");
    // The record and pause buttons are only stored; bind attaches no click handler to either of
    // them.
    view = finder.findRequiredView(source, R.id.btnRecord, "field 'mRecordButton'");
    target.mRecordButton = finder.castView(view, R.id.btnRecord, "field 'mRecordButton'");
    view = finder.findRequiredView(source, R.id.btnPause, "field 'mPauseButton'");
    target.mPauseButton = finder.castView(view, R.id.btnPause, "field 'mPauseButton'");
    // The send, file chooser and recorder cancel views are looked up only to attach handlers; they
    // get no field, so unbind has nothing of theirs to clear.
    view = finder.findRequiredView(source, R.id.send, "method 'sendMessage'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.sendMessage();
        }
      });
    view = finder.findRequiredView(source, R.id.file_chooser, "method 'onClickFileChooser'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onClickFileChooser();
        }
      });
    view = finder.findRequiredView(source, R.id.audio_recorder_cancel, "method 'cancelAudioRecorder'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.cancelAudioRecorder();
        }
      });
  }

  /**
   * Sets each of the 24 fields bind assigned back to null, in the same order. Click listeners set
   * in bind are not removed, so a view that is still attached can call the target's methods after
   * unbind.
   */
  @Override public void unbind(final T target) {
    target.keyboardEventLayout = null;
    target.messageEdit = null;
    target.commentListView = null;
    target.title = null;
    target.mSwipeRefreshLayout = null;
    target.settingBtn = null;
    target.container = null;
    target.bottomLayout = null;
    target.menuBtn = null;
    target.stampButton = null;
    target.commentLayout = null;
    target.destinationLayout = null;
    target.destinationTable = null;
    target.destinationFoldingIcon = null;
    target.stampLayout = null;
    target.mTabLayout = null;
    target.mViewPager = null;
    target.mStampProgress = null;
    target.mNewCommentNotification = null;
    target.menuLayout = null;
    target.recorderLayout = null;
    target.mChronometer = null;
    target.mRecordButton = null;
    target.mPauseButton = null;
  }
}
