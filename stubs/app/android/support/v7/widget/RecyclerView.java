package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * Stand-in for the support library's RecyclerView, which is not served: a scrolling list of the
 * adapter's rows, built on the platform's ListView, which recycles the row views.
 */
public class RecyclerView extends ListView {

    public static final int NO_POSITION = -1;

    /** A row to scroll to at the next layout, even when the data changes before it. */
    private int pendingPosition = NO_POSITION;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void scrollToPosition(int position) {
        pendingPosition = position;
        setSelection(position);
    }

    @Override
    protected void handleDataChanged() {
        super.handleDataChanged();
        if (pendingPosition != NO_POSITION) {
            setSelection(pendingPosition);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getChildCount() > 0) {
            pendingPosition = NO_POSITION;
        }
    }

    /** Rows are measured by the list itself, so a fixed size changes nothing here. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        layoutManager.recyclerView = this;
    }

    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
    }

    @Override
    public Adapter getAdapter() {
        return (Adapter) super.getAdapter();
    }

    /** Lays the rows out in the list; the adapter makes and binds a view holder for each row. */
    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> extends BaseAdapter {

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        @Override
        public final int getCount() {
            return getItemCount();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressWarnings("unchecked")
        public final View getView(int position, View convertView, ViewGroup parent) {
            VH holder = convertView != null ? (VH) convertView.getTag() : null;
            if (holder == null) {
                // View type is always 0 here; the support library asks getItemViewType.
                holder = onCreateViewHolder(parent, 0);
                holder.itemView.setTag(holder);
            }
            onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }
}
