/*
 * Shows DataModel entries as tappable cards and also paints each card's inner layout with the
 * entry's color string. Rows are inflated from the recycler_view_item layout and bound per
 * position. A tap hands that position's entry to the ItemListener supplied at construction.
 */
package in.pridetra.app.focus.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import in.pridetra.app.focus.Model.DataModel;
import in.pridetra.app.focus.R;

import java.util.ArrayList;
import java.util.List;

public class uploadFileAdapter extends RecyclerView.Adapter<uploadFileAdapter.ViewHolder> {
    Context mContext;
    protected ItemListener mListener;

    /**
     * The constructor replaces this with the caller's list and makes no copy, so getItemCount
     * reports that list's size at each layout.
     */
    List<DataModel> mValues = new ArrayList<>();

    public uploadFileAdapter(Context context,List<DataModel> values, ItemListener itemListener)
    {
        mValues = values;
        mContext = context;
        mListener = itemListener;
    }

    @Override
    public uploadFileAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,int viewType)
    {
        // Inflate the layout, initialize the View Holder
        View v =  LayoutInflater.from(mContext).inflate(R.layout.recycler_view_item,parent,false);
        uploadFileAdapter.ViewHolder viewHolder = new uploadFileAdapter.ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(uploadFileAdapter.ViewHolder holder, final int position)
    {
        // Set the data to the views here
        DataModel item=mValues.get(position);
        holder.textView.setText(item.text);
        holder.imageView.setImageResource(item.drawable);
        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB", so "#FF0000" paints the
        // layout red. A string it cannot parse throws IllegalArgumentException during binding.
        holder.relativeLayout.setBackgroundColor(Color.parseColor(item.color));

        // The listener is set again on each bind, so a recycled card reports the entry at the
        // position it was last bound to.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Pass the clicked data back
                mListener.onItemClick(mValues.get(position));

            }
        });
    }

    @Override
    public int getItemCount()
    {
        return mValues.size();
    }

    // Allows the calling class to 'listen' when a list item is clicked
    public interface ItemListener
    {
        /**
         * Called from the card's click handler with the tapped entry.
         */
        public void onItemClick(DataModel item);
    }

    /**
     * Create the view holder to represent individual list items
     */
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView textView;
        public ImageView imageView;
        public RelativeLayout relativeLayout;
        CardView cardView;
        public ViewHolder(View itemView)
        {
            super(itemView);
            textView = itemView.findViewById(R.id.textView);
            imageView = itemView.findViewById(R.id.imageView);
            relativeLayout = itemView.findViewById(R.id.relativeLayout);
            cardView = itemView.findViewById(R.id.cardView);

        }
    }
}
