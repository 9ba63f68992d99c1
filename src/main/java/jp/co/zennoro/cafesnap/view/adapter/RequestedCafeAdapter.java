/*
 * Shows CafeDetail rows for cafes in two modes chosen at construction. Mode 0 shows the updated
 * date as a registration date and hides the type label. Any other mode shows the created date as
 * an application date and labels each row as new when its cafeId is 0, or as an update otherwise.
 * A tap on a row with a nonzero cafeId is reported through OnCafeSelectedListener. A tap on a row
 * with cafeId 0 instead shows a dialog saying the store is not yet registered and is awaiting
 * review.
 */
package jp.co.zennoro.cafesnap.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import jp.co.zennoro.cafesnap.R;
import jp.co.zennoro.cafesnap.api.model.CafeDetail;

public class RequestedCafeAdapter extends RecyclerView.Adapter<RequestedCafeAdapter.RequestedCafeViewHolder>
        implements View.OnClickListener {

    private List<CafeDetail> items;
    private Context context;
    private int mode;
    private OnCafeSelectedListener listener;

    /**
     * Receives only the id of the tapped cafe, never a cafeId of 0.
     */
    public interface OnCafeSelectedListener {

        void onCafeSelected(int cafeId);
    }

    /**
     * The caller's list is kept itself, not copied, so addItems changes the caller's list too.
     */
    public RequestedCafeAdapter(Context context, List<CafeDetail> items, int mode) {
        this.items = new ArrayList<>();
        this.context = context;
        this.items = items;
        this.mode = mode;
    }

    /**
     * Appends without notifying the RecyclerView; the caller must refresh it.
     */
    public void addItems(List<CafeDetail> newItems) {
        this.items.addAll(newItems);
    }

    /**
     * Optional; with no listener, taps on registered cafes do nothing.
     */
    public void setListener(OnCafeSelectedListener listener) {
        this.listener = listener;
    }

    public class RequestedCafeViewHolder extends RecyclerView.ViewHolder {

        public RequestedCafeViewHolder(View itemView) {
            super(itemView);

            this.rootView = itemView;
            cafeNameView = (TextView) itemView.findViewById(R.id.txt_cafe_name);
            areaView = (TextView) itemView.findViewById(R.id.txt_area_name);
            dateView = (TextView) itemView.findViewById(R.id.txt_date);
            typeView = (TextView) itemView.findViewById(R.id.txt_type);
        }

        private View rootView;

        private TextView cafeNameView;
        private TextView areaView;
        private TextView dateView;
        private TextView typeView;
    }

    @Override
    public RequestedCafeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.list_item_requested_cafe, parent, false);
        return new RequestedCafeViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RequestedCafeViewHolder holder, int position) {
        final CafeDetail item = items.get(position);

        // Listener and tag are set on every bind so a recycled row reports the cafe it now shows.
        holder.rootView.setOnClickListener(this);
        holder.rootView.setTag(item);

        holder.cafeNameView.setText(item.getCafeName());
        holder.areaView.setText(item.getAreaName());
        // For example, in mode 1 a cafe with cafeId 0 shows a visible gray_600 label reading new
        // and its created date as the application date.
        if (mode == 0) {
            holder.typeView.setVisibility(View.GONE);
            holder.dateView.setText("登録日：" + item.getUpdatedDate());
        } else {
            holder.typeView.setVisibility(View.VISIBLE);
            holder.dateView.setText("申請日：" + item.getCreatedDate());
            // A cafeId of 0 marks a request that has no registered cafe yet; onClick uses the same
            // test.
            if (item.getCafeId() == 0) {
                holder.typeView.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_600));
                holder.typeView.setText("新規");
            } else {
                holder.typeView.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_800));
                holder.typeView.setText("更新");
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onClick(View v) {
        CafeDetail item = (CafeDetail) v.getTag();
        // Only registered cafes are passed on; unregistered requests get the dialog instead.
        if (item.getCafeId() != 0) {
            if (listener != null) {
                listener.onCafeSelected(item.getCafeId());
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("未登録の店舗です");
            builder.setMessage("審査が完了するまで、もうしばらくお待ち下さい。");
            // The OK button has no handler, so pressing it only closes the dialog.
            builder.setPositiveButton("OK", null);
            builder.create();
            builder.show();
        }

    }
}
