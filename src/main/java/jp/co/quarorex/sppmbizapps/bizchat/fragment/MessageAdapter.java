/*
 * Feeds a fixed array of reply strings to a WearableListView, one row per string. Each row's
 * layout root is itself the TextView. ItemViewHolder keeps that TextView, so binding a position is
 * a single setText with the matching array element.
 */
package jp.co.quarorex.sppmbizapps.bizchat.fragment;

import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.quarorex.sppmbizapps.bizchat.R;

/**
 * 定型返信メッセージの一覧（一行一メッセージ）
 */
public class MessageAdapter extends WearableListView.Adapter {
    /**
     * The caller's array is stored without copying. Later changes to it show on the next bind, but
     * nothing notifies the list.
     */
    private final String[] mDataset;
    private final LayoutInflater mInflater;

    public MessageAdapter(Context context, String[] dataset) {
        mInflater = LayoutInflater.from(context);
        mDataset = dataset;
    }

    public static class ItemViewHolder extends WearableListView.ViewHolder {
        public TextView mItemTextView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            // The cast requires message_adapter_item's root view to be a TextView; any other root
            // throws ClassCastException here.
            mItemTextView = (TextView) itemView;
        }
    }

    @Override
    public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the list itself adds the row to the parent.
        return new ItemViewHolder(mInflater.inflate(R.layout.message_adapter_item, parent, false));
    }

    @Override
    public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
        ((ItemViewHolder) holder).mItemTextView.setText(mDataset[position]);
    }

    @Override
    public int getItemCount() {
        // The row count is the array length, so an empty array gives an empty list.
        return mDataset.length;
    }
}
