/*
 * Shows a list of DirectoryBean entries as rows, with each row displaying the entry's name. A tap
 * on a row is not handled here: it is sent as a Message to the Handler given at construction, with
 * the entry's name as the payload. The adapter keeps the list reference it was given, and getData
 * can create an empty list in its place.
 */
package com.selnelor.dashcam.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selnelor.cameralib.struct.DirectoryBean;
import com.selnelor.dashcam.R;

import java.util.LinkedList;
import java.util.List;

public class LineSwitchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private Context context;
    private Handler uiHandler;
    private List<DirectoryBean> data;
    /**
     * The what code on every row-click message; whoever handles uiHandler tells these messages
     * apart by it.
     */
    private final int LINE_CHANGE_CLICK = 28;

    public LineSwitchAdapter(Context context, Handler handler, List<DirectoryBean> data) {
        this.context = context;
        this.uiHandler = handler;
        this.data = data;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_line_switch_list,null));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        View itemView = viewHolder.itemView;
        itemView.setTag(viewHolder);

        DirectoryBean directoryBean = data.get(position);
        // A new listener is set on each bind and captures the bean for this position, so a
        // recycled row reports the name of the item it was last bound to.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // obtainMessage takes a pooled Message whose target is already uiHandler; obj
                // carries only the name string.
                Message retMsg = uiHandler.obtainMessage();
                retMsg.what = LINE_CHANGE_CLICK;
                retMsg.obj = directoryBean.getName();
                uiHandler.sendMessage(retMsg);
            }
        });

        // The divider is hidden for every row.
        viewHolder.divider.setVisibility(View.GONE);
        viewHolder.lineName.setText(directoryBean.getName());
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows instead of failing.
        return data != null ? data.size() : 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView lineName;
        public TextView divider;
        public ViewHolder(View itemView) {
            super(itemView);
            lineName = (TextView) itemView.findViewById(R.id.line_name);
            divider = (TextView) itemView.findViewById(R.id.divider);
        }
    }

    /**
     * Creates an empty LinkedList when none was given, so callers always get a list they can add
     * to.
     */
    public List<DirectoryBean> getData() {
        if (data == null) {
            data = new LinkedList<>();
        }
        return data;
    }

    /**
     * Returns null for an empty list, otherwise the element at size minus one.
     */
    public DirectoryBean getLastItem() {
        if (getData().size() > 0)
            return getData().get(getData().size() - 1);
        else {
            return null;
        }
    }
}
