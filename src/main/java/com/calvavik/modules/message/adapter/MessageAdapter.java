/*
 * Binds each message of the activity's list to a row showing the sender's photo, nick, time and
 * text, and opens the sender's user page when the photo is tapped. It keeps a reference to the
 * list it was given instead of copying it, so additions and removals made by the activity show up
 * once the view is notified.
 */
package com.calvavik.modules.message.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calvavik.R;
import com.calvavik.component.utils.Helper;
import com.calvavik.component.utils.Time;
import com.calvavik.modules.message.MessageActivity;
import com.calvavik.modules.message.domain.Message;
import com.calvavik.modules.user.UserActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private MessageActivity activity;
    private List<Message> messages;

    public MessageAdapter(MessageActivity activity, List<Message> messages) {
        this.activity = activity;
        this.messages = messages;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolderMessage(LayoutInflater.from(activity).inflate(R.layout.recycler_view_message, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolderMessage holderMessage = (ViewHolderMessage) holder;
        // Glide loads the sender's photo into the circular view, center-cropped.
        Glide.with(activity).load(messages.get(position).photo).centerCrop().into(holderMessage.photo);
        holderMessage.nick.setText(messages.get(position).nick);
        // Shows the month, day, hours and minutes, without the year.
        holderMessage.time.setText(Time.getDIYTime("MM月dd日  HH:mm", messages.get(position).time));

        // Message text may be JSON that carries a text field; when that value is missing or empty,
        // the raw text is shown as it is.
        String reText = Helper.getJsonValue(messages.get(position).text, "text");
        if (reText == null || reText.isEmpty()){
            reText = messages.get(position).text;
        }
        holderMessage.content.setText(reText);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    class ViewHolderMessage extends RecyclerView.ViewHolder {

        CircleImageView photo;
        TextView nick;
        TextView time;
        TextView content;

        public ViewHolderMessage(View itemView) {
            super(itemView);

            photo = (CircleImageView) itemView.findViewById(R.id.photo);
            nick = (TextView) itemView.findViewById(R.id.user_nick);
            time = (TextView) itemView.findViewById(R.id.text_time);
            content = (TextView) itemView.findViewById(R.id.content);

            // 查看用户信息
            photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row that is being removed or is not yet laid out has no adapter position,
                    // so the tap is ignored rather than indexing the list with -1.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    Intent intent = new Intent(activity, UserActivity.class);
                    // Passes the sender's id under the key userId.
                    intent.putExtra("userId", messages.get(getAdapterPosition()).send_user_id);
                    activity.startActivity(intent);
                }
            });
        }
    }
}
