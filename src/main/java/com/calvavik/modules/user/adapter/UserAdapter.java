/*
 * Feeds a RecyclerView showing one user's profile: a header row with photo, nick and sign, then a
 * title row, then one row per Mood. Positions 0 and 1 are fixed extra rows, so a mood's list index
 * is its adapter position minus MIN_SIZE. getItemCount, the content click handler and content
 * binding all apply this offset. Header and title read the owning UserActivity's userInfo at bind
 * time, so the activity must set it and then refresh the adapter. Content rows lay out a Mood's
 * semicolon-separated image URLs in a FlowLayout, and tapping a row or an image opens a detail or
 * image viewer.
 */
package com.calvavik.modules.user.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calvavik.R;
import com.calvavik.component.utils.SharedPreferencesUtil;
import com.calvavik.component.utils.Time;
import com.calvavik.component.widget.FlowLayout;
import com.calvavik.modules.image.ImageActivity;
import com.calvavik.modules.image.ImageActivitySingle;
import com.calvavik.modules.oldtime.MoodDetailsActivity;
import com.calvavik.modules.oldtime.fragment.domain.Mood;
import com.calvavik.modules.user.UserActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class UserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final String TAG = UserAdapter.class.getSimpleName();
    /**
     * View type codes only need to differ from one another. getItemViewType returns them, and both
     * onCreateViewHolder and onBindViewHolder switch on them.
     */
    private final int TYPE_TOP = 334;
    private final int TYPE_TITLE = 335;
    private final int TYPE_CONTENT = 336;
    /**
     * Number of rows placed ahead of the moods (header and title), which shifts every mood index
     * by two.
     */
    private final int MIN_SIZE = 2;
    /**
     * Texts with at least this many characters get a trailing marker in loadText.
     */
    private final int TEXT_MAX_LENGTH = 150;

    /**
     * Stored as passed, not copied. getItemCount calls size() on it, so it has to be non-null.
     */
    private ArrayList<Mood> moods;
    private UserActivity activity;

    public UserAdapter(UserActivity activity, ArrayList<Mood> moods) {
        this.moods = moods;
        this.activity = activity;
    }

    /**
     * Row for a single Mood. The listener is set once per holder and looks up the mood from the
     * holder's position at click time, so a recycled holder opens the mood it currently shows.
     */
    class ViewHolderContent extends RecyclerView.ViewHolder {
        FlowLayout flowLayout;
        TextView time;
        TextView content;

        public ViewHolderContent(View itemView) {
            super(itemView);
            flowLayout = (FlowLayout) itemView.findViewById(R.id.flow);
            time = (TextView) itemView.findViewById(R.id.text_time);
            content = (TextView) itemView.findViewById(R.id.text_content);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Position 2 maps to moods index 0, position 3 to index 1, and so on. The
                    // user_id and content_id of that mood go to MoodDetailsActivity as extras.
                    int index = getAdapterPosition() - MIN_SIZE;
                    Intent intent = new Intent(activity, MoodDetailsActivity.class);
                    intent.putExtra("user_id", moods.get(index).user_id);
                    intent.putExtra("content_id", moods.get(index).content_id);
                    activity.startActivity(intent);
                }
            });
        }
    }

    class ViewHolderTop extends RecyclerView.ViewHolder {
        CircleImageView photo;
        TextView nick;
        TextView sign;

        public ViewHolderTop(View itemView) {
            super(itemView);
            photo = (CircleImageView) itemView.findViewById(R.id.photo);
            nick = (TextView) itemView.findViewById(R.id.nick);
            sign = (TextView) itemView.findViewById(R.id.sign);
        }
    }

    class ViewHolderTitle extends RecyclerView.ViewHolder {
        TextView title;

        public ViewHolderTitle(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
        }
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        switch (position) {
            case 0:
                type = TYPE_TOP;
                break;
            case 1:
                type = TYPE_TITLE;
                break;
            default:
                type = TYPE_CONTENT;
                break;
        }
        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case TYPE_TOP:
                viewHolder = new ViewHolderTop(LayoutInflater.from(activity)
                        .inflate(R.layout.recycler_view_user_top, parent, false));
                break;
            case TYPE_TITLE:
                viewHolder = new ViewHolderTitle(LayoutInflater.from(activity)
                        .inflate(R.layout.recycler_view_user_title, parent, false));
                break;
            case TYPE_CONTENT:
                viewHolder = new ViewHolderContent(LayoutInflater.from(activity)
                        .inflate(R.layout.recycler_view_user_content, parent, false));
                break;
            default:
                viewHolder = new ViewHolderContent(LayoutInflater.from(activity)
                        .inflate(R.layout.recycler_view_user_content, parent, false));
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The casts below hold because getItemViewType is a pure function of position, so the type
        // recomputed here matches the one the holder was created for.
        switch (getItemViewType(position)) {
            case TYPE_TOP:
                ViewHolderTop holderTop = (ViewHolderTop) holder;
                // With no userInfo yet, the header keeps whatever text and image it already had.
                if (activity.userInfo != null) {
                    holderTop.nick.setText(activity.userInfo.nick);
                    holderTop.sign.setText(activity.userInfo.sign);

                    final String url = activity.userInfo.photo;
                    // Glide shows the shared default photo when the load fails.
                    Glide.with(activity)
                            .load(url)
                            .error(R.mipmap.user_photo_public)
                            .into(holderTop.photo);
                    // The tap-to-enlarge listener is only attached when there is a non-empty URL.
                    // url is final so the listener can capture it.
                    if (url != null && !url.isEmpty()) {
                        holderTop.photo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(activity, ImageActivitySingle.class);
                                intent.putExtra("url", url);
                                activity.startActivity(intent);
                                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            }
                        });
                    }
                }
                break;
            case TYPE_TITLE:
                ViewHolderTitle holderTitle = (ViewHolderTitle) holder;
                if (activity.userInfo != null) {
                    // Compares the logged-in id saved in preferences with the profile's id to
                    // choose between the two title texts.
                    if (SharedPreferencesUtil.getUserId() == activity.userInfo.id) {
                        holderTitle.title.setText("我公开的");
                    } else {
                        holderTitle.title.setText("TA公开的");
                    }
                }
                break;
            case TYPE_CONTENT:
                ViewHolderContent holderContent = (ViewHolderContent) holder;
                int index = position - MIN_SIZE;
                // Skips binding when moods is null or the offset index is below zero.
                if (moods != null && index >= 0) {
                    // create_time is formatted through Time.getDIYTime with a month, day, hour and
                    // minute pattern.
                    holderContent.time.setText(Time.getDIYTime("MM月dd日  HH:mm", moods.get(index).create_time));
                    loadImg(holderContent.flowLayout, moods.get(index).img_url);
                    loadText(holderContent.content, moods.get(index).text);
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Two fixed rows plus one per mood, e.g. 3 moods give 5 rows and an empty list gives 2.
        return moods.size() + MIN_SIZE;
    }

    private void loadText(TextView textView, String text) {
        // Visibility is set in both branches because holders are recycled and may have been hidden
        // by an earlier mood. A 150-character text gets the trailing dots, a 149-character one
        // does not.
        if (text == null || text.isEmpty()) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            if (text.length() >= TEXT_MAX_LENGTH) {
                textView.setText(text + "..");
            } else {
                textView.setText(text);
            }
        }
    }

    private void loadImg(FlowLayout flowLayout, String urls) {
        // Clears images left from a previously bound mood before adding this mood's images.
        flowLayout.removeAllViews();

        if (urls == null || "".equals(urls)) {
            flowLayout.setVisibility(View.GONE);
        } else {
            flowLayout.setVisibility(View.VISIBLE);
            // For example "a.jpg;b.jpg;c.jpg" yields three URLs, so each image uses the
            // three-column item layout.
            String[] urlArray = urls.split(";");
            for (final String url : urlArray) {
                // The layout depends only on the total count, so every image of one mood uses the
                // same layout.
                int layout = getLayoutByImg(urlArray.length);
                addImgFlowLayout(flowLayout, url, urlArray, layout);
            }
        }
    }

    /**
     * Maps image count to item layout: 1 uses the single layout; 3, 5 and 6 use the three layout;
     * every other count (2, 4, 7 and more) keeps the two layout.
     */
    public int getLayoutByImg(int size) {
        int layout = R.layout.flow_mood_recycler_view_two;
        switch (size) {
            case 1:
                layout = R.layout.flow_mood_recycler_view_one;
                break;
            case 3:
            case 5:
            case 6:
                layout = R.layout.flow_mood_recycler_view_three;
                break;
        }
        return layout;
    }

    private void addImgFlowLayout(FlowLayout flowLayout, final String url, final String[] urls, int layout) {
        // Each image gets its own inflated FrameLayout, which is added to the flow before the
        // ImageView inside it is looked up.
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout frameLayout = (FrameLayout) inflater.inflate(layout, null);
        flowLayout.addView(frameLayout);

        final ImageView imageView = (ImageView) frameLayout.findViewById(R.id.imageView);
        Glide.with(activity)
                .load(url)
                .centerCrop()
                .into(imageView);
        // Tapping any image opens ImageActivity with the whole URL array plus the tapped URL, so
        // the viewer can start on that image.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("urls", urls);
                intent.putExtra("current_url", url);
                intent.setClass(activity, ImageActivity.class);
                activity.startActivity(intent);
                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
    }
}
