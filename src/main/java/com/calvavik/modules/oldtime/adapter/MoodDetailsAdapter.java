/*
 * Feeds a RecyclerView that shows one mood post: a header row with the poster's nick and avatar,
 * and a content row with text, time, image grid and like button. When comments exist, a
 * comment-count title row follows, then one row per comment. The post and the poster are read from
 * the hosting MoodDetailsActivity on every bind, so the activity must hold them before it notifies
 * the adapter. While either is null, the rows that need it bind nothing. Taps on avatars, images
 * and the like button start other activities or call back into the host activity.
 */
package com.calvavik.modules.oldtime.adapter;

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
import com.calvavik.modules.oldtime.MoodDetailsActivity;
import com.calvavik.modules.oldtime.domain.Comment;
import com.calvavik.modules.oldtime.domain.MoodPublishResult;
import com.calvavik.modules.user.UserActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class MoodDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final String TAG = MoodDetailsAdapter.class.getSimpleName();

    /**
     * View type codes returned by getItemViewType; they only need to differ from each other so
     * onCreateViewHolder can pick a layout.
     */
    private final int TYPE_TOP = 234, TYPE_CONTENT = 235, TYPE_COMMENT = 236, TYPE_COMMENT_TITLE = 237;
    /**
     * Number of rows that always come before any comment: the header and the content row. When
     * comments exist, the title row follows, so the first comment sits at position MIN_SIZE + 1 =
     * 3.
     */
    private final int MIN_SIZE = 2;

    private MoodDetailsActivity activity;
    /**
     * The adapter keeps the caller's list itself, as the constructor assigns it. After changing
     * the list, the caller must notify the adapter, because getItemCount reads its size directly.
     */
    private ArrayList<Comment> comments;

    public MoodDetailsAdapter(MoodDetailsActivity activity, ArrayList<Comment> comments) {
        this.activity = activity;
        this.comments = comments;
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on position: 0 is the header, 1 the content, 2 the comment title,
        // and 3 onward the comments. Position 2 exists only when getItemCount counts the title
        // row, which happens when comments is not empty.
        int type;
        switch (position) {
            case 0:
                type = TYPE_TOP;
                break;
            case 1:
                type = TYPE_CONTENT;
                break;
            case 2:
                type = TYPE_COMMENT_TITLE;
                break;
            default:
                type = TYPE_COMMENT;
                break;
        }
        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each type inflates its own layout; any unrecognised type falls through to the comment
        // row.
        RecyclerView.ViewHolder viewHolder;
        switch (viewType) {
            case TYPE_TOP:
                viewHolder = new ViewHolderTop(LayoutInflater.from(activity).inflate(R.layout.recycler_view_oldtime_mood_top, parent, false));
                break;
            case TYPE_CONTENT:
                viewHolder = new ViewHolderContent(LayoutInflater.from(activity).inflate(R.layout.recycler_view_oldtime_mood_content, parent, false));
                break;
            case TYPE_COMMENT_TITLE:
                viewHolder = new ViewHolderCommentTitle(LayoutInflater.from(activity).inflate(R.layout.recycler_view_oldtime_mood_comment_title, parent, false));
                break;
            default:
                viewHolder = new ViewHolderComment(LayoutInflater.from(activity).inflate(R.layout.recycler_view_oldtime_mood_comment, parent, false));
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case TYPE_TOP:
                // Nothing is bound while user info is not loaded, so a recycled header keeps
                // whatever it showed before.
                if (activity.getUserInfo() != null) {
                    ViewHolderTop viewHolderTop = (ViewHolderTop) holder;
                    viewHolderTop.nick.setText(activity.getUserInfo().nick);

                    String photo = activity.getUserInfo().photo;
                    // An empty or null photo leaves the avatar view untouched rather than loading
                    // a placeholder.
                    if (photo != null && !photo.isEmpty()) {
                        Glide.with(activity)
                                .load(activity.getUserInfo().photo)
                                .centerCrop()
                                .into(viewHolderTop.photo);
                    }

                    // The listener calls getUserInfo() again at tap time, so it opens the profile
                    // of whoever is held then and passes their id as the userId extra.
                    viewHolderTop.photo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(activity, UserActivity.class);
                            intent.putExtra("userId", activity.getUserInfo().id);
                            activity.startActivity(intent);
                        }
                    });
                }

                break;
            case TYPE_CONTENT:
                if (activity.getMood() != null) {
                    final ViewHolderContent holderContent = (ViewHolderContent) holder;
                    String text = activity.getMood().text;
                    if (text != null && !text.isEmpty()) {
                        holderContent.content.setVisibility(View.VISIBLE);
                        holderContent.content.setText(text);
                    }
                    String time = activity.getMood().create_time;
                    if (time != null && !time.isEmpty()) {
                        holderContent.time.setText(Time.getDIYTime("MM月dd日  HH:mm", time));
                    }
                    String urls = activity.getMood().img_url;
                    if (urls != null && !urls.isEmpty()) {
                        holderContent.flowLayout.setVisibility(View.VISIBLE);
                        loadImg(holderContent.flowLayout, urls);
                    }

                    // A private post with zero likes hides both like views. The break leaves the
                    // whole switch, so the icon and count below are not set for such a post.
                    if (activity.getMood().attribute == MoodPublishResult.ATTRIBUTE_PRIVATE && activity.getMood().like == 0) {
                        holderContent.likeText.setVisibility(View.GONE);
                        holderContent.like.setVisibility(View.GONE);
                        break;
                    }

                    // The icon shows whether the current user already liked the post; the click
                    // handler in ViewHolderContent turns it red locally.
                    boolean isLike = activity.getMood().isLike;
                    if (isLike) {
                        holderContent.like.setImageResource(R.mipmap.like_red);
                    } else {
                        holderContent.like.setImageResource(R.mipmap.like);
                    }
                    holderContent.likeText.setText(String.valueOf(activity.getMood().like));
                }
                break;
            case TYPE_COMMENT_TITLE:
                if (activity.getMood() != null) {
                    ViewHolderCommentTitle holderCommentTitle = (ViewHolderCommentTitle) holder;
                    // The count comes from the mood's comment field, not from comments.size(), so
                    // the title can differ from the number of rows listed.
                    String num = String.valueOf(activity.getMood().comment);
                    holderCommentTitle.title.setText("评论 (" + num + ")");
                }
                break;
            default:
                final ViewHolderComment holderComment = (ViewHolderComment) holder;
                // The comment index is position - 3: position 3 reads comments.get(0) and position
                // 4 reads comments.get(1), matching the three fixed rows counted in getItemCount.
                holderComment.nick.setText(comments.get(position - MIN_SIZE - 1).nick);
                holderComment.time.setText(Time.getDIYTime("MM月dd日  HH:mm", comments.get(position - MIN_SIZE - 1).create_time));
                holderComment.content.setText(comments.get(position - MIN_SIZE - 1).text);
                String url = comments.get(position - MIN_SIZE - 1).photo;
                // A missing avatar URL loads the bundled default picture, so a recycled row never
                // keeps a previous commenter's photo.
                if (url != null && !url.isEmpty()) {
                    Glide.with(activity).load(url).centerCrop().into(holderComment.photo);
                } else {
                    Glide.with(activity).load(R.mipmap.user_photo_public).centerCrop().into(holderComment.photo);
                }

                // The commenter is read from the list using the bound position, and their user_id
                // is sent as the userId extra.
                holderComment.photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, UserActivity.class);
                        intent.putExtra("userId", comments.get(position - MIN_SIZE - 1).user_id);
                        activity.startActivity(intent);
                    }
                });

                break;
        }
    }

    @Override
    public int getItemCount() {
        // With no comments, only the header and content rows show, 2 in all. With comments, the
        // title row is added, so 4 comments give 4 + 2 + 1 = 7 rows.
        return comments.size() == 0 ? MIN_SIZE : comments.size() + MIN_SIZE + 1;
    }

    /**
     * 加载图片
     *
     * @param urls       服务器图片地址
     * @param flowLayout 容器
     */
    private void loadImg(FlowLayout flowLayout, final String urls) {
        // Clearing first stops images from piling up when a recycled content row is bound again.
        flowLayout.removeAllViews();
        if (urls != null && !"".equals(urls)) {
            // 绑定图片
            flowLayout.setVisibility(View.VISIBLE);
            // String.split drops trailing empty pieces, so a stored value like "a;b;" yields two
            // URLs. The layout is chosen from the full count, so every image in the post gets the
            // same cell layout.
            String[] urlArray = urls.split(";");
            for (final String url : urlArray) {
                addImgFlowLayout(flowLayout, url, urlArray, getLayoutByImg(urlArray.length));
            }
        } else {
            flowLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 根据图片个数，获取流容器view
     *
     * @param urlNum 图片个数
     */
    public int getLayoutByImg(int urlNum) {
        // The two-per-row layout is the default. One image uses the single layout, and 3, 5 or 6
        // images use the three-per-row layout. Any other count, such as 2, 4 or 9, keeps the
        // default.
        int layoutId = R.layout.flow_mood_recycler_view_two;
        switch (urlNum) {
            case 1:
                layoutId = R.layout.flow_mood_recycler_view_one;
                break;
            case 3:
            case 5:
            case 6:
                layoutId = R.layout.flow_mood_recycler_view_three;
                break;
        }
        return layoutId;
    }

    /**
     * 添加图片到流容器
     *
     * @param flowLayout 流容器
     * @param url        此图片地址
     * @param urls       同一容器的所有图片地址
     */
    private void addImgFlowLayout(FlowLayout flowLayout, final String url, final String[] urls, int layoutId) {
        // The cell is inflated without a parent and then added to the flow container. Its layout
        // must contain an ImageView with id imageView.
        FrameLayout frameLayout = (FrameLayout) ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutId, null);
        flowLayout.addView(frameLayout);
        ImageView imageView = (ImageView) frameLayout.findViewById(R.id.imageView);
        Glide.with(activity).load(url).into(imageView);

        // A tap opens the image viewer with every URL of the post plus the tapped one, using a
        // fade transition.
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

    class ViewHolderTop extends RecyclerView.ViewHolder {
        TextView nick;
        CircleImageView photo;

        public ViewHolderTop(View itemView) {
            super(itemView);
            nick = (TextView) itemView.findViewById(R.id.nick);
            photo = (CircleImageView) itemView.findViewById(R.id.photo);
        }
    }

    class ViewHolderContent extends RecyclerView.ViewHolder {
        TextView content;
        TextView time;
        FlowLayout flowLayout;
        ImageView like;
        TextView likeText;

        public ViewHolderContent(View itemView) {
            super(itemView);
            content = (TextView) itemView.findViewById(R.id.content);
            time = (TextView) itemView.findViewById(R.id.text_time);
            flowLayout = (FlowLayout) itemView.findViewById(R.id.flow);
            like = (ImageView) itemView.findViewById(R.id.img_like);
            likeText = (TextView) itemView.findViewById(R.id.text_like);

            // This listener is set once per holder and reads the activity's mood at tap time. A
            // first tap raises the mood's like count in place and shows the new value, marks the
            // mood liked, then passes content_id to addContentLike. Later taps only show a notice.
            like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity.getMood() != null) {
                        if (!activity.getMood().isLike) {
                            likeText.setText(String.valueOf(++activity.getMood().like));
                            activity.getMood().isLike = true;
                            like.setImageResource(R.mipmap.like_red);

                            activity.addContentLike(activity.getMood().content_id);
                        } else {
                            activity.showTipSnack("你已经赞过了！");
                        }
                    }
                }
            });
        }
    }

    class ViewHolderCommentTitle extends RecyclerView.ViewHolder {
        TextView title;

        public ViewHolderCommentTitle(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.comment_title);
        }
    }

    class ViewHolderComment extends RecyclerView.ViewHolder {
        TextView nick;
        CircleImageView photo;
        TextView content;
        TextView time;

        public ViewHolderComment(View itemView) {
            super(itemView);
            nick = (TextView) itemView.findViewById(R.id.nick);
            photo = (CircleImageView) itemView.findViewById(R.id.photo);
            content = (TextView) itemView.findViewById(R.id.content);
            time = (TextView) itemView.findViewById(R.id.text_time);
        }
    }
}
