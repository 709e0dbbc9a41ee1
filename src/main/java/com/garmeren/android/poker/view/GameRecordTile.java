/*
 * RecyclerView holder for one finished round: bindData parses chat.Message as a ResultCommand,
 * decides which of the two players set by setIdName won, and shows that player's face and a win
 * line, so setIdName must be called before bindData.
 */
package com.garmeren.android.poker.view;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.model.Chat;
import com.garmeren.android.poker.R;
import com.garmeren.android.poker.core.command.BaseCommand;
import com.garmeren.android.poker.core.command.ResultCommand;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;

public class GameRecordTile extends RecyclerView.ViewHolder {
    private ImageView iconView;
    private TextView messageView;

    private Long id1;
    private Long id2;
    private String name1;
    private String name2;
    public Chat chat;

    public GameRecordTile(View itemView) {
        super(itemView);
        iconView = (ImageView) itemView.findViewById(R.id.icon_view);
        messageView = (TextView) itemView.findViewById(R.id.message_view);
    }

    public void setIdName(Long id1, String name1, Long id2, String name2) {
        this.id1 = id1;
        this.id2 = id2;
        this.name1 = name1;
        this.name2 = name2;
    }

    public void bindData(Chat chat) {
        this.chat = chat;

        ResultCommand resultCommand = (ResultCommand) BaseCommand.parseCommand(chat.Message);

        Long id;
        String name;

        // Player 1 wins when winnerId starts with "A", id1 and "t"; the trailing t keeps id1 = 1
        // from matching a winnerId starting "A12t". Any other winnerId goes to player 2.
        if (resultCommand.winnerId.startsWith("A" + id1 + "t")) {
            id = id1;
            name = name1;
        } else {
            id = id2;
            name = name2;
        }

        // Face and text are set only when present, so a missing id or name leaves those views as
        // they were.
        if (id != null) {
            FaceLoader.load(itemView.getContext(), id, "P",
                    Util.getBackgroundColor(id),
                    iconView.getLayoutParams().width, iconView);
        }

        if (!TextUtils.isEmpty(name)) {
            messageView.setText(name + " winned this round of games.");
        }
    }
}
