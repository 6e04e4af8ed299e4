// Stands in for the wearable support library's WearableListView: a vertical RecyclerView whose
// row taps go to the ClickListener and whose scrolling goes to WearableListView.OnScrollListeners.
package android.support.wearable.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class WearableListView extends RecyclerView {

    private ClickListener clickListener;
    private int centralPosition = NO_POSITION;

    public WearableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A plain linear list: the library's list snaps the nearest row to its centre when
        // scrolling stops, but here rows stay wherever the scroll ends.
        setLayoutManager(new LinearLayoutManager(context));
        final View.OnClickListener rowClick = new View.OnClickListener() {
            @Override
            public void onClick(View row) {
                clickListener.onClick((ViewHolder) getChildViewHolder(row));
            }
        };
        addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(rowClick);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void addOnScrollListener(final OnScrollListener listener) {
        super.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                listener.onScrollStateChanged(newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                listener.onScroll(dy);
                listener.onAbsoluteScrollChange(computeVerticalScrollOffset());
                View central = findChildViewUnder(getWidth() / 2f, getHeight() / 2f);
                int position = central == null ? NO_POSITION : getChildAdapterPosition(central);
                if (position != centralPosition) {
                    listener.onCentralPositionChanged(centralPosition = position);
                }
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public abstract static class Adapter extends RecyclerView.Adapter<ViewHolder> {
    }

    public interface ClickListener {
        void onClick(ViewHolder viewHolder);

        // Never called: rows start at the top, so there is no empty region above them.
        void onTopEmptyRegionClick();
    }

    public interface OnScrollListener {
        void onScroll(int scroll);

        void onAbsoluteScrollChange(int scroll);

        void onScrollStateChanged(int scrollState);

        void onCentralPositionChanged(int centralPosition);
    }
}
