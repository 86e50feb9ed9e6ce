/*
 * Lists file records in a RecyclerView, ordered by epoch time, showing a 1-based index, date,
 * time, size, name and a status icon in each row. The constructor sorts the given list in place
 * and loads one blink animation, which every row in the upload state shares. onBindViewHolder maps
 * each record's imgsts code to an icon and sets or clears the animation, because rows are recycled
 * between records.
 */
package in.pridetra.app.focus.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.pridetra.app.focus.Model.filePojo;
import in.pridetra.app.focus.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class uploadDataAdapter extends RecyclerView.Adapter<uploadDataAdapter.ViewHolder> implements Animation.AnimationListener{
     Context mContext;
     Animation animBlink;
    /**
     * The constructor replaces this with the caller's list and then reorders that same list in
     * place.
     */
    List<filePojo> mValues = new ArrayList<>();

    public uploadDataAdapter(Context context,List<filePojo> values)
    {
        mValues = values;
        mContext = context;
        // Oldest entries first
        Collections.sort(mValues, new Comparator<filePojo>() {
            @Override
            public int compare(filePojo s1, filePojo s2) {
                // Equal times return 0, and because Collections.sort is stable, records with the
                // same epoch time keep their incoming relative order.
                if (s1.getEpochtime() < s2.getEpochtime()) {
                    return -1;
                } else if (s1.getEpochtime() > s2.getEpochtime()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
        // Only one Animation instance is loaded, and it is attached to every status icon in state
        // 3, so all blinking rows share it.
        animBlink= AnimationUtils.loadAnimation(mContext, R.anim.blink);
        animBlink.setAnimationListener(this);
    }

    @Override
    public uploadDataAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,int viewType)
    {
        // Inflate the layout, initialize the View Holder
        View v =  LayoutInflater.from(mContext).inflate(R.layout.custom_upload_data_row,parent,false);
        uploadDataAdapter.ViewHolder viewHolder = new uploadDataAdapter.ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(uploadDataAdapter.ViewHolder holder, final int position)
    {
        // Set the data to the views here
        filePojo item=mValues.get(position);
        // The codes work as follows: 0, and any value outside 1 to 3, hides the icon. Code 1 shows
        // the excellent icon, 2 the need-attention icon, and 3 the upload icon with blinking.
        // Every branch except 3 clears the animation, so a recycled row that last showed an
        // uploading record stops blinking.
        if(item.getImgsts()==0){
            holder.img_sts.setVisibility(View.INVISIBLE);
            holder.img_sts.clearAnimation();
        } else if (item.getImgsts()==1) {
            holder.img_sts.setVisibility(View.VISIBLE);
            holder.img_sts.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_excellent));
            holder.img_sts.clearAnimation();
        } else if (item.getImgsts()==2){
            holder.img_sts.setVisibility(View.VISIBLE);
            holder.img_sts.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_need_attention));
            holder.img_sts.clearAnimation();
        }else if (item.getImgsts()==3){
            holder.img_sts.setVisibility(View.VISIBLE);
            holder.img_sts.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_upload));
            holder.img_sts.setAnimation(animBlink);
        }else{
            holder.img_sts.setVisibility(View.INVISIBLE);
            holder.img_sts.clearAnimation();
        }
        // Positions start at 0, so the first row shows 1 and the tenth shows 10.
        holder.txt_index.setText(String.valueOf(position+1));
        holder.txt_date.setText(item.getDate());
        holder.txt_time.setText(item.getTime());
        holder.txt_filesize.setText(item.getFilesize());
        holder.txt_filename.setText(item.getFilename());

    }

    @Override
    public int getItemCount()
    {
        return mValues.size();
    }


    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation==animBlink)
        animation = null;

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Create the view holder to represent individual list items
     */
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        ImageView img_sts;
        public TextView txt_index,txt_date,txt_time,txt_filesize,txt_filename;

        /**
         * Looks up the six views once per inflated row, so each bind only sets their contents.
         */
        public ViewHolder(View itemView)
        {
            super(itemView);
            img_sts=itemView.findViewById(R.id.img_sts);
            txt_index = itemView.findViewById(R.id.txt_index);
            txt_date = itemView.findViewById(R.id.txt_date);
            txt_time = itemView.findViewById(R.id.txt_time);
            txt_filesize = itemView.findViewById(R.id.txt_filesize);
            txt_filename = itemView.findViewById(R.id.txt_filename);

        }
    }
}
