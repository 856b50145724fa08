/*
 * Binds a mixed list of TagChannel entries to a RecyclerView, drawing entries whose channel flag
 * is set as channel headers and all others as program rows. getItemViewType turns that flag into
 * view type 1 or 0, onCreateViewHolder inflates the matching layout, and the ViewHolder looks up
 * only the views that layout holds, so onBindViewHolder must branch on the same flag. Channel
 * headers get a logo from the channel FainoCore returns for the entry's channel_id. Program rows
 * show name and start time, turn grey once ended, show a star for alerted programs and report taps
 * to the listener.
 */
package com.lorretec.fainotv;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * {@link RecyclerView.Adapter} that can display a {@link TagChannel} and makes a call to the
 * specified {@link TagChannelFragment.OnListFragmentInteractionListener}.
 */
public class MyTagChannelRecyclerViewAdapter extends RecyclerView.Adapter<MyTagChannelRecyclerViewAdapter.ViewHolder> {

    /**
     * Held by reference as given, so the adapter shows whatever the caller's list currently
     * contains.
     */
    private final ArrayList<TagChannel> mValues;
    private final TagChannelFragment.OnListFragmentInteractionListener mListener;
    FainoCore core = FainoCore.newInstance();

    public MyTagChannelRecyclerViewAdapter(ArrayList<TagChannel> items, TagChannelFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }
    @Override
    public int getItemViewType(int position)
    {
        TagChannel tc =mValues.get(position);
        // Type 1 selects the channel header layout and 0 the program row layout;
        // onCreateViewHolder relies on exactly these two values.
        return (tc.channel)?1:0;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        boolean channel=false;
        if(viewType ==1)
        {

            channel=true;
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.tag_channel, parent, false);
        }
        else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.program, parent, false);
        }
        return new ViewHolder(view,channel);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        final TagChannel tc=holder.mItem;
        if(holder.mItem.channel)
        {
            holder.mNameView.setText(tc.channel_name);
            // A recycled header may still show the logo of the channel it last displayed, so the
            // icon and its tag are cleared before any new load.
            holder.mChannelIcon.setImageDrawable(null);
            holder.mChannelIcon.setTag(null);
            Channel channel= core.getChannelByChannelId(tc.channel_id);
            if(channel!=null)
            {
                String logoUrl=channel.logoUrl;
                // A logo is loaded only when the channel is known and has a URL; otherwise the
                // header stays without an image.
                if(logoUrl !=null && !Util.cmp(logoUrl,""))
                {
                    // The application context comes from the listener's activity, so this branch
                    // needs a non-null listener.
                    ImageLoader il=new ImageLoader(mListener.getActivity().getApplicationContext());
                    il.DisplayImage(logoUrl,holder.mChannelIcon);
                }
            }
        }
        else
        {

            holder.mNameView.setText(tc.name);
            holder.mTimeView.setText(tc.from);
            // One listener serves both the whole row and the star button, so either tap reports
            // this entry.
            View.OnClickListener clk=new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (null != mListener) {
                        // Notify the active callbacks interface (the activity, if the
                        // fragment is attached to one) that an item has been selected.
                        mListener.onListFragmentInteraction(tc);
                    }

                }
            };
            holder.mView.setOnClickListener(clk);
            holder.mProgramIcon.setOnClickListener(clk);
            final Calendar now= Calendar.getInstance();// current local time
            // A program whose end time is earlier than the current local time is drawn grey; one
            // still running or upcoming is drawn white.
            if(tc.to_cal.before(now))
            {
                holder.mView.setBackgroundColor(Color.GRAY);

            }
            else
                holder.mView.setBackgroundColor(Color.WHITE);
            if(tc.star)
            {
                holder.mProgramIcon.setImageResource(android.R.drawable.btn_star_big_on);
            }
            else
                holder.mProgramIcon.setImageResource(android.R.drawable.btn_star_big_off);
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * In a channel holder mTimeView and mProgramIcon stay null, and in a program holder
     * mChannelIcon does, which is why the binding code never mixes the two cases.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mNameView;
        public TextView mTimeView;
        public ImageButton mProgramIcon;
        public ImageView mChannelIcon;
        public TagChannel mItem;

        public ViewHolder(View view,boolean channel) {
            super(view);
            mView = view;
            if(channel)
            {
                mNameView = (TextView) view.findViewById(R.id.channel_name);
                mChannelIcon  = (ImageView) view.findViewById(R.id.channel_icon);
            }
            else
            {
                mTimeView = (TextView) view.findViewById(R.id.program_time);
                mNameView = (TextView) view.findViewById(R.id.program_name);
                mProgramIcon  = (ImageButton) view.findViewById(R.id.program_icon);
            }
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mNameView.getText() + "'";
        }


    }
}
