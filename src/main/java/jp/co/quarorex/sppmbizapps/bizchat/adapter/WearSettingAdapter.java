/*
 * Shows each reply message as a swipeable list row with a delete button. getView builds a fresh
 * row for each position and wires three listeners. The touch listener records where a press starts
 * and ends, and closes any other open row. The click listener uses those points to tell a tap from
 * a swipe before asking the activity to edit. The delete button asks the activity to remove that
 * position. Every row of the adapter shares the two touch coordinates.
 */
package jp.co.quarorex.sppmbizapps.bizchat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.daimajia.swipe.SwipeLayout;

import java.util.List;

import jp.co.quarorex.sppmbizapps.bizchat.R;
import jp.co.quarorex.sppmbizapps.bizchat.activity.WearSettingActivity;

public class WearSettingAdapter extends ArrayAdapter<String> {


    private LayoutInflater inflater;
    private Context mContext;

    /**
     * Holds the X coordinate of the last press, or -1 when that press only closed an already open
     * row. The -1 stops the following click from editing.
     */
    private float downPoint = 0f;
    private float upPoint = 0f;


    public WearSettingAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
        mContext = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    class ViewHolder {
        @Bind(R.id.message)
        TextView message;
        @Bind(R.id.delete_reply_message)
        TextView delBtn;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call rather than reusing convertView. Each row's
        // listeners therefore capture their own position and message. The layout root must be a
        // SwipeLayout placed inside a ListView, because the listeners cast to both.
        View itemView = inflater.inflate(R.layout.wear_setting_item, parent, false);
        ViewHolder holder = new ViewHolder(itemView);
        itemView.setTag(holder);


        final String message = getItem(position);
        holder.message.setText(message);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SwipeLayout.Status.Close == ((SwipeLayout) view).getOpenStatus()) {
                    // Edits only when the press moved less than 50 pixels to the right and was not
                    // used to close another row. For example, down at 100 and up at 130 gives 30
                    // and edits, while up at 200 gives 100 and does not.
                    if (upPoint - downPoint < 50f && downPoint != -1f){
                        ((WearSettingActivity) mContext).editMessage(position, message);
                    }
                }
            }
        });
        itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    ListView listView = (ListView) view.getParent();
                    int count = listView.getCount();
                    // Closes the first open row found among the visible children and marks the
                    // press with -1. The click that follows then does not open the editor.
                    for (int i = 0; i < count; i++) {
                        SwipeLayout viewTmp = (SwipeLayout) listView.getChildAt(i);
                        if (viewTmp != null) {
                            if (SwipeLayout.Status.Open == viewTmp.getOpenStatus()) {
                                viewTmp.close();
                                downPoint = -1f;
                                return false;
                            }
                        }
                    }
                    downPoint = motionEvent.getX();
                }
                else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                    upPoint = motionEvent.getX();

                }

                // Returning false lets the SwipeLayout and the click listener still receive the
                // event.
                return false;
            }
        });
        holder.delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((WearSettingActivity)mContext).deleteMessage(position);
            }
        });
        return itemView;
    }

    /**
     * callback
     */
    public interface Callback{
        public void editMessage(int position, String message);
        public void deleteMessage(int position);
    }
}
