/*
 * Shows a list of DataModel entries as cards, each with a text and an image, and hands a tapped
 * card's entry to the ItemListener given at construction. RecyclerView calls onCreateViewHolder to
 * inflate a row and cache its views in a ViewHolder. It then calls onBindViewHolder to fill that
 * row for a position, and getItemCount bounds the positions by the list's size.
 */
package in.pridetra.app.focus.Adapter;

import android.content.Context;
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

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>
{
    Context mContext;
    protected ItemListener mListener;

    /**
     * The constructor replaces this with the caller's list itself, so later changes to that list
     * show up here once the adapter is notified.
     */
    List<DataModel> mValues = new ArrayList<>();

    public RecyclerViewAdapter(Context context,List<DataModel> values, ItemListener itemListener)
    {
        mValues = values;
        mContext = context;
        mListener = itemListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,int viewType)
    {
        // Inflate the layout, initialize the View Holder
        View v =  LayoutInflater.from(mContext).inflate(R.layout.recycler_view_item,parent,false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position)
    {
        // Set the data to the views here
        DataModel item=mValues.get(position);
        // item.drawable is used as a drawable resource id, and the text is set as it is.
        holder.textView.setText(item.text);
        holder.imageView.setImageResource(item.drawable);

         // A new listener is set on every bind and replaces the one from the row's previous use,
         // so a recycled card reports the entry it now shows.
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
        /**
         * Each findViewById runs once per inflated row, so binding reuses the found views instead
         * of searching the layout each time.
         */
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
