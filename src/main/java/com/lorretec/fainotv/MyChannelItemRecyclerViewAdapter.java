/*
 * Binds each channel row with its title, the program on now, a logo loaded in the background, a
 * tap that plays the channel and a button that opens its program guide. A single class serves both
 * the vertical list and the horizontal featured strip, chosen by the featured flag. Both the count
 * and the rows come from channels(), so notifyDataSetChanged after a download is enough.
 */
package com.lorretec.fainotv;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * {@link RecyclerView.Adapter} that shows the channels of FainoCore.channelList, or of
 * FainoCore.featuredList, with logo, title and the program on now. The list is read on every
 * bind, since a download replaces the list object.
 */
public class MyChannelItemRecyclerViewAdapter extends RecyclerView.Adapter<MyChannelItemRecyclerViewAdapter.ViewHolder> {

    private final Activity activity;
    /**
     * Also makes onCreateViewHolder size each row to its content.
     */
    private final boolean featured;
    FainoCore core = FainoCore.newInstance();

    public MyChannelItemRecyclerViewAdapter(Activity activity, boolean featured) {
        this.activity = activity;
        this.featured = featured;
    }

    /**
     * getItemCount and onBindViewHolder both go through here, so they always agree on which list
     * they read.
     */
    private ArrayList<Channel> channels() {
        return featured ? FainoCore.featuredList : FainoCore.channelList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.channel_item, parent, false);
        // Items are sized to their content so several fit side by side in the horizontal strip.
        if (featured)
            view.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Channel channel = channels().get(position);
        holder.mTitleView.setText(channel.title);
        holder.mNowView.setText(programNow(channel));
        // Cleared first, so a recycled row never shows the previous channel's logo while the new
        // one loads or when this channel has none.
        holder.mLogoView.setImageDrawable(null);
        if (channel.logoUrl != null && !Util.cmp(channel.logoUrl, "")) {
            // Every ImageLoader shares one static pool of three threads, and the view's url tag
            // drops a logo that arrives after the row was bound to another channel.
            new ImageLoader(activity.getApplicationContext()).DisplayImage(channel.logoUrl, holder.mLogoView);
        }
        // Listeners are set again on every bind so they capture the channel now in this row.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                core.showVideo(activity, channel);
            }
        });
        holder.mProgramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                core.showProgramActivity(channel);
            }
        });
    }

    /**
     * The text of the channel's program that runs now; the EPG names each program after its
     * channel. Empty if there is none.
     */
    private String programNow(Channel channel) {
        // The start is inclusive and the end exclusive: a program from 20:00 to 21:00 shows from
        // 20:00 through 20:59 but not at 21:00. The first match in a linear scan wins.
        Calendar now = Calendar.getInstance();
        for (Program program : FainoCore.programList) {
            if (Util.cmp(program.name, channel.title) && !program.from_cal.after(now) && program.to_cal.after(now))
                return program.from + " " + program.text;
        }
        return "";
    }

    @Override
    public int getItemCount() {
        return channels().size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTitleView;
        public final TextView mNowView;
        public final ImageView mLogoView;
        public final View mProgramButton;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTitleView = (TextView) view.findViewById(R.id.channel_title);
            mNowView = (TextView) view.findViewById(R.id.channel_now);
            mLogoView = (ImageView) view.findViewById(R.id.channel_logo);
            mProgramButton = view.findViewById(R.id.channel_program);
        }
    }
}
