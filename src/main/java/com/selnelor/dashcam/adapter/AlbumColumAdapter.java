/*
 * Feeds a RecyclerView with one row per DirectoryBean. Each row shows a localized label for a
 * known directory name and marks the checked row by its divider colour. A click on a row other
 * than the last one clicked moves the checked flag in the shared list to the new row. It then
 * posts the row position and the raw name to the handler the owner supplied. The adapter keeps the
 * list reference it is given, so owner and adapter change the same beans.
 */
package com.selnelor.dashcam.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selnelor.cameralib.struct.DirectoryBean;
import com.selnelor.dashcam.R;

import java.util.LinkedList;
import java.util.List;

public class AlbumColumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Index of the last clicked row. It starts at 0, so a first click on row 0 posts nothing.
     */
    private int preClickPositon = 0;
    private Handler uiHandler;
    private List<DirectoryBean> data;

    public AlbumColumAdapter(Context context, Handler uiHandler, List<DirectoryBean> data){
        this.context = context;
        this.uiHandler = uiHandler;
        this.data = data;
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with a null parent, so the layout params on the row's root in the XML are not
        // applied.
        View view = LayoutInflater.from(context).inflate(R.layout.item_line_switch_list, null);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        final ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.itemView.setTag(viewHolder);
        final DirectoryBean directoryBean = data.get(position);
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View anchorView) {
                // A click on the row already checked is ignored. Only the flags in the data change
                // here, with no notify call, so divider colours update the next time rows are
                // bound.
                if (preClickPositon != position) {
                    data.get(preClickPositon).setChecked(false);
                    data.get(position).setChecked(true);
                    preClickPositon = position;

                    //send to parent
                    Message msg = uiHandler.obtainMessage();
                    // The handler gets what = 12, the clicked position in arg1, and in obj the raw
                    // directory name such as "front_emr", not the label shown.
                    msg.what = 12;
                    msg.arg1 = position;  //position
                    msg.obj = directoryBean.getName();  //info
                    uiHandler.sendMessage(msg);
                }
            }
        });

        // Each bind sets both visibility and colour, because a recycled holder keeps whatever the
        // previous row set.
        viewHolder.divider.setVisibility(View.VISIBLE);
        if (directoryBean.isChecked()) {
            viewHolder.divider.setBackgroundColor(context.getResources().getColor(R.color.download_delete_title));
        } else {
            viewHolder.divider.setBackgroundColor(context.getResources().getColor(R.color.white));
        }

        Log.e("--<>--","directoryBean.getName():" + directoryBean.getName());
        // Known directory names map to string resources. Any other name is shown as it is.
        if (directoryBean.getName().equals("emr")) {
            viewHolder.lineName.setText(context.getResources().getString(R.string.emr_tip));
        } else if (directoryBean.getName().equals("norm")) {
            viewHolder.lineName.setText(context.getResources().getString(R.string.norm_tip));
        } else if (directoryBean.getName().equals("photo")) {
            viewHolder.lineName.setText(context.getResources().getString(R.string.photo_tip));
        } else if (directoryBean.getName().equals("front_emr")) {
            viewHolder.lineName.setText(context.getResources().getString(R.string.emr_tip_1));
        } else if (directoryBean.getName().equals("back_emr")) {
            viewHolder.lineName.setText(context.getResources().getString(R.string.emr_tip_2));
        } else if (directoryBean.getName().equals("front_norm")) {
            viewHolder.lineName.setText(context.getResources().getString(R.string.norm_tip_1));
        } else if (directoryBean.getName().equals("back_norm")) {
            viewHolder.lineName.setText(context.getResources().getString(R.string.norm_tip_2));
        }else if (directoryBean.getName().equals("front_photo")) {
            viewHolder.lineName.setText(context.getResources().getString(R.string.photo_tip_1));
        } else if (directoryBean.getName().equals("back_photo")) {
            viewHolder.lineName.setText(context.getResources().getString(R.string.photo_tip_2));
        } else {
            viewHolder.lineName.setText(directoryBean.getName());
        }
    }

    @Override
    public int getItemCount() { return data != null ? data.size() : 0; }

    /**
     * Never returns null. A missing list is replaced by an empty LinkedList, so later calls and
     * getItemCount see size 0.
     */
    public List<DirectoryBean> getData() {
        if (data == null) {
            data = new LinkedList<DirectoryBean>();
        }
        return data;
    }

    /**
     * Returns null for an empty list instead of throwing.
     */
    public DirectoryBean getLastItem() {
        if (getData().size() > 0) {
            return getData().get(getData().size() - 1);
        }
        return null;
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
}
