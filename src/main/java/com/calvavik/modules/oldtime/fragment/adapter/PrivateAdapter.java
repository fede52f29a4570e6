/*
 * Binds the user's own moods, held in the private fragment's moodList, to list rows. Each row
 * shows the date, the text, an image grid and a publish-state indicator. Tapping a failed row
 * offers delete or retry, each followed by a reload of the first page. Tapping a row still
 * publishing shows a tip, and any other row opens the details screen.
 */
package com.calvavik.modules.oldtime.fragment.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calvavik.R;
import com.calvavik.component.utils.Time;
import com.calvavik.component.widget.FlowLayout;
import com.calvavik.modules.image.ImageActivity;
import com.calvavik.modules.oldtime.fragment.OldTimePrivateFragment;
import com.calvavik.modules.oldtime.fragment.domain.Mood;

import java.util.List;

public class PrivateAdapter extends RecyclerView.Adapter<PrivateAdapter.ViewHolder> {
    /**
     * Length at or above which the text gets a ".." suffix.
     */
    private final int TEXT_MAX_LENGTH = 150;

    private final String TAG = PrivateAdapter.class.getSimpleName();

    private OldTimePrivateFragment fragment;
    private List<Mood> moods;

    public PrivateAdapter(OldTimePrivateFragment fragment) {
        this.fragment = fragment;
        // Stores a reference to the fragment's list, not a copy, so changes the fragment makes
        // show here once it notifies.
        this.moods = fragment.moodList;
    }

    @Override
    public PrivateAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(fragment.getContext()).inflate(R.layout.recycler_view_oldtime_private, parent, false));
    }

    @Override
    public void onBindViewHolder(PrivateAdapter.ViewHolder holder, int position) {
        // The day comes from create_time as "dd", and the second line shows month and hour:minute.
        holder.day.setText(Time.getTime("dd", moods.get(position).create_time));
        holder.time.setText(Time.getDIYTime("MM月  HH:mm", moods.get(position).create_time));
        loadText(holder.content, moods.get(position).text);
        loadImg(holder.flowLayout, moods.get(position).img_url);

        // Both indicators are reset first because holders are reused; without this, a recycled row
        // would keep the previous mood's indicator.
        holder.error.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.GONE);
        // STATE_PUBLISHING shows the progress bar, STATE_PUBLISH_ALREADY and STATE_PUBLISH_SUCCESS
        // show neither indicator, and any other state shows the error icon.
        switch (moods.get(position).state) {
            case Mood.STATE_PUBLISHING:
                holder.progressBar.setVisibility(View.VISIBLE);
                break;
            case Mood.STATE_PUBLISH_ALREADY:
                break;
            case Mood.STATE_PUBLISH_SUCCESS:
                holder.error.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                break;
            default:
                holder.error.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return moods.size();
    }

    private void loadText(TextView textView, String text) {
        if (null == text || text.isEmpty()) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            // The text is not cut here; 150 characters are shown as 152 with the suffix.
            if (text.length() >= TEXT_MAX_LENGTH) {
                textView.setText(text + "..");
            } else {
                textView.setText(text);
            }
        }
    }

    private void loadImg(FlowLayout flowLayout, String urls) {
        // Clears images left from the row's previous mood.
        flowLayout.removeAllViews();

        if (null != urls && !"".equals(urls)) {
            flowLayout.setVisibility(View.VISIBLE);

            // URLs are separated by ';'. Example: "a;b;c" gives 3 images in the three-column cell
            // layout. String.split drops trailing empty parts, so "a;" gives one image.
            String[] urlArray = urls.split(";");
            for (final String url : urlArray) {
                addImgFlowLayout(flowLayout, url, urlArray, getLayoutByImg(urlArray.length));
            }
        } else {
            flowLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the cell layout from the image count: 1 gives the single layout, 3, 5 and 6 give the
     * three layout, and any other count, such as 2 or 4, gives the two layout.
     */
    public int getLayoutByImg(int len) {
        int layout = R.layout.flow_mood_recycler_view_two;
        switch (len) {
            case 1:
                layout = R.layout.flow_mood_recycler_view_one;
                break;
            case 3:
                layout = R.layout.flow_mood_recycler_view_three;
                break;
            case 5:
                layout = R.layout.flow_mood_recycler_view_three;
                break;
            case 6:
                layout = R.layout.flow_mood_recycler_view_three;
                break;
            default:

                break;
        }
        return layout;
    }

    private void addImgFlowLayout(FlowLayout flowLayout, final String url, final String[] urls, int layout) {
        LayoutInflater inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout frameLayout = (FrameLayout) inflater.inflate(layout, null);
        flowLayout.addView(frameLayout);
        ImageView imageView = (ImageView) frameLayout.findViewById(R.id.imageView);
        Glide.with(fragment.getActivity())
                .load(url)
                .centerCrop()
                .into(imageView);

        // Opens the image viewer with every URL of the mood plus the one tapped, using a fade
        // transition.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("urls", urls);
                intent.putExtra("current_url", url);
                intent.setClass(fragment.getActivity(), ImageActivity.class);
                fragment.getActivity().startActivity(intent);
                fragment.getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView content;
        TextView day;
        TextView time;
        FlowLayout flowLayout;
        ImageView error;
        ProgressBar progressBar;

        public ViewHolder(View itemView) {
            super(itemView);
            content = (TextView) itemView.findViewById(R.id.text_content);
            day = (TextView) itemView.findViewById(R.id.text_day);
            time = (TextView) itemView.findViewById(R.id.text_time);
            flowLayout = (FlowLayout) itemView.findViewById(R.id.flow);
            error = (ImageView) itemView.findViewById(R.id.error);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The indicator visibility set in onBindViewHolder stands in for the mood's
                    // publish state here.
                    if (error.getVisibility() == View.VISIBLE) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(fragment.oldTimeActivity);
                        dialog.setMessage("添加失败！");
                        dialog.setNegativeButton("删除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The position is read at click time, so it matches the current
                                // list even after earlier changes. The list is then reloaded from
                                // the first page.
                                fragment.deleteMoodPublish(moods.get(getAdapterPosition()));
                                fragment.loadMoods(-1);
                                dialog.dismiss();
                            }
                        });
                        dialog.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                fragment.publishMood(moods.get(getAdapterPosition()));
                                fragment.loadMoods(-1);
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    } else if (progressBar.getVisibility() == View.VISIBLE) {
                        fragment.oldTimeActivity.showTipDialog("请稍后再试！");
                    } else {
                        // The private fragment's simple name is passed as the source of the
                        // request.
                        fragment.oldTimeActivity.startMoodDetailsActivity(
                                moods.get(getAdapterPosition()).user_id,
                                moods.get(getAdapterPosition()).content_id,
                                getAdapterPosition(),
                                OldTimePrivateFragment.class.getSimpleName());
                    }
                }
            });
        }
    }
}
