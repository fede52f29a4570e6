/*
 * Binds each public mood in the fragment's moodList to a row view: formatted time, text, a grid of
 * images, like and comment counts, and the poster's nick and photo. The adapter holds the same
 * list object as the fragment, so getItemCount and every bind read its current contents. Taps open
 * other screens: the row opens mood details through the fragment's activity, the photo opens
 * UserActivity, and each image opens ImageActivity. A like tap updates the MoodPublic in place and
 * asks the fragment to send the like.
 */
package com.calvavik.modules.oldtime.fragment.adapter;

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
import com.calvavik.component.utils.Time;
import com.calvavik.component.widget.FlowLayout;
import com.calvavik.modules.image.ImageActivity;
import com.calvavik.modules.oldtime.fragment.OldTimePublicFragment;
import com.calvavik.modules.oldtime.fragment.domain.MoodPublic;
import com.calvavik.modules.user.UserActivity;

import java.util.List;

public class PublicAdapter extends RecyclerView.Adapter<PublicAdapter.ViewHolder> {

    /**
     * Length at or above which loadText appends ".." to the text; the text itself is still shown
     * in full.
     */
    private final int TEXT_MAX_LENGTH = 150;
    private final String TAG = PublicAdapter.class.getSimpleName();
    private OldTimePublicFragment fragment;
    private List<MoodPublic> moods;

    public PublicAdapter(OldTimePublicFragment fragment) {
        this.fragment = fragment;
        moods = fragment.moodList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false: RecyclerView adds the row itself, while the parent
        // still supplies the layout params.
        return new ViewHolder(LayoutInflater.from(fragment.getContext()).inflate(R.layout.recycler_view_oldtime_public, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.time.setText(Time.getDIYTime("MM月dd日  HH:mm", moods.get(position).create_time));
        loadText(holder.content, moods.get(position).text);
        // img_url holds several URLs joined by ';', which loadImg splits.
        loadImg(holder.flowLayout, moods.get(position).img_url);

        holder.likeText.setText(String.valueOf(moods.get(position).like));
        holder.commentsText.setText(String.valueOf(moods.get(position).comment));

        // A new listener is set on every bind, replacing the one left from the row this holder
        // showed before.
        holder.like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getAdapterPosition(); // the row may have moved since it was bound
                // The isLike flag only blocks a second tap within this list. The first tap turns
                // the icon red, calls addContentLike with the content id, and increments the
                // stored count before showing it, so 4 becomes 5 at once.
                if (moods.get(position).isLike) {
                    fragment.oldTimeActivity.showTipSnack("你已经赞过了！");
                } else {
                    holder.like.setImageResource(R.mipmap.like_red);
                    fragment.addContentLike(moods.get(position).content_id);
                    moods.get(position).isLike = true;
                    holder.likeText.setText(String.valueOf(++moods.get(position).like));
                }
            }
        });

        // Both branches are needed because holders are recycled: without the else, a red icon from
        // an earlier liked row would stay.
        if (moods.get(position).isLike) {
            holder.like.setImageResource(R.mipmap.like_red);
        } else {
            holder.like.setImageResource(R.mipmap.like);
        }

        //设置用户信息
        if (moods.get(position).userInfo != null) {
            holder.nick.setText("" + moods.get(position).userInfo.nick);

            // A null or empty photo URL falls back to the bundled default avatar.
            if (moods.get(position).userInfo.photo != null && !moods.get(position).userInfo.photo.isEmpty()) {
                Glide.with(fragment.getActivity())
                        .load(moods.get(position).userInfo.photo)
                        .centerCrop()
                        .into(holder.photo);
            } else {
                Glide.with(fragment.getActivity())
                        .load(R.mipmap.user_photo_public)
                        .centerCrop()
                        .into(holder.photo);
            }

            holder.photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = holder.getAdapterPosition(); // the row may have moved since it was bound
                    Intent intent = new Intent(fragment.getActivity(), UserActivity.class);
                    intent.putExtra("userId", moods.get(position).user_id);
                    fragment.getActivity().startActivity(intent);
                }
            });
        } else {
            // Cleared so a recycled holder does not keep the previous row's nick.
            holder.nick.setText("");
            Glide.with(fragment.getActivity())
                    .load(R.mipmap.user_photo_public)
                    .centerCrop()
                    .into(holder.photo);
        }
    }

    @Override
    public int getItemCount() {
        return moods.size();
    }


    private void loadText(TextView textView, String text) {
        // Null or empty text hides the view with GONE so it takes no space; otherwise it is made
        // visible again, which a recycled holder may need.
        if (text != null && !text.isEmpty()) {
            textView.setVisibility(View.VISIBLE);
            if (text.length() >= TEXT_MAX_LENGTH) {
                textView.setText(text + "..");
            } else {
                textView.setText(text);
            }
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    private void loadImg(FlowLayout flowLayout, String urls) {
        // Images from the previous binding are removed first; without this, a recycled row would
        // add its images after the old ones.
        flowLayout.removeAllViews();
        if (urls != null && !"".equals(urls)) {
            flowLayout.setVisibility(View.VISIBLE);
            // String.split drops trailing empty parts, so "a;b;" gives two URLs. Every image gets
            // the same layout, chosen from the total count.
            String[] urlArray = urls.split(";");
            for (String url : urlArray) {
                addImgFlowLayout(flowLayout, url, urlArray, getLayoutByImg(urlArray.length));
            }
        } else {
            flowLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 根据图片数量选择展示类型
     */
    public int getLayoutByImg(int imgNum) {
        // Counts not listed, such as 0 or 7 and above, keep this default. Example: three URLs pick
        // flow_mood_recycler_view_three, four pick flow_mood_recycler_view_two.
        int layout = R.layout.flow_mood_recycler_view_two;
        switch (imgNum) {
            case 1:
                layout = R.layout.flow_mood_recycler_view_one;
                break;
            case 2:
            case 4:
                layout = R.layout.flow_mood_recycler_view_two;
                break;
            case 3:
            case 5:
            case 6:
                layout = R.layout.flow_mood_recycler_view_three;
                break;
        }
        return layout;
    }

    /**
     * 添加图片到FlowLayout中
     */
    private void addImgFlowLayout(FlowLayout flowLayout, final String url, final String[] urls, int layout) {
        LayoutInflater inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The root of each flow layout is cast to FrameLayout and must hold a view with id
        // imageView.
        FrameLayout frameLayout = (FrameLayout) inflater.inflate(layout, null);
        flowLayout.addView(frameLayout);

        ImageView imageView = (ImageView) frameLayout.findViewById(R.id.imageView);
        Glide.with(fragment.getActivity())
                .load(url)
                .centerCrop()
                .into(imageView);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ImageActivity gets the whole URL array as "urls" and the tapped one as
                // "current_url", and opens with a fade in and fade out.
                Intent intent = new Intent();
                intent.putExtra("urls", urls);
                intent.putExtra("current_url", url);
                intent.setClass(fragment.getActivity(), ImageActivity.class);
                fragment.getActivity().startActivity(intent);
                fragment.getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
    }

    /**
     * Looks up the row's views once per inflated row. The row click is set here because it needs
     * no per-bind data: it reads the position when tapped.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView nick;
        TextView time;
        TextView content;
        FlowLayout flowLayout;
        ImageView photo;
        ImageView like;
        TextView likeText;
        ImageView comments;
        TextView commentsText;

        public ViewHolder(View itemView) {
            super(itemView);
            content = (TextView) itemView.findViewById(R.id.text_content);
            nick = (TextView) itemView.findViewById(R.id.user_nick);
            time = (TextView) itemView.findViewById(R.id.text_time);
            flowLayout = (FlowLayout) itemView.findViewById(R.id.flow);
            photo = (ImageView) itemView.findViewById(R.id.photo);
            like = (ImageView) itemView.findViewById(R.id.img_like);
            likeText = (TextView) itemView.findViewById(R.id.text_like);
            comments = (ImageView) itemView.findViewById(R.id.img_comments);
            commentsText = (TextView) itemView.findViewById(R.id.text_comments);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the poster's user id, the content id, the current position and this
                    // fragment's simple class name to the activity.
                    fragment.oldTimeActivity.startMoodDetailsActivity(
                            moods.get(getAdapterPosition()).user_id,
                            moods.get(getAdapterPosition()).content_id,
                            getAdapterPosition(),
                            OldTimePublicFragment.class.getSimpleName());
                }
            });
        }
    }


}
