package com.garmeren.module.linglongcat.holder;

import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.module.zodiac.ChatZodiacVerticalHolder;

import java.util.List;

/**
 * Adapter for the horizontal list of candidate tiles; every row is a ChatZodiacVerticalHolder
 * bound to one Chat from dogs, and the list is read by position without copying.
 */
class ItemLinglongcatHeadViewHolderClosure6 extends RecyclerView.Adapter {
    final ItemLinglongcatHeadViewHolder owner;
    final List dogs;
    final int tileWidth;
    final ItemLinglongcatHeadViewHolder.OnCatSelectedListener listener;
    final RecyclerView listView;

    ItemLinglongcatHeadViewHolderClosure6(ItemLinglongcatHeadViewHolder owner, List dogs, int tileWidth, ItemLinglongcatHeadViewHolder.OnCatSelectedListener listener, RecyclerView listview) {
        this.owner = owner;
        this.dogs = dogs;
        this.tileWidth = tileWidth;
        this.listener = listener;
        this.listView = listview;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        ChatZodiacVerticalHolder holder = new ChatZodiacVerticalHolder(
                LayoutInflater.from(owner.mActivity)
                        .inflate(R.layout.chat_tile_zodiac_vertical, parent, false), false, 0L);
        holder.setChannel(owner.channel);
        holder.setAdapter(this);
        holder.setActivity(owner.mActivity);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder itemHolder, int position) {
        final Chat dog = (Chat) dogs.get(position);
        final ChatZodiacVerticalHolder holder = (ChatZodiacVerticalHolder) itemHolder;
        holder.setTileWidth(tileWidth);
        // Breeding eligibility is computed once per bind and captured by the click handler, so a
        // tap reflects the state at bind time, not at click time.
        final boolean canBreed = owner.canBreedWith(dog);
        // A null listener means display only: tiles bind without the breed flag and get no click
        // handler.
        if (listener != null) {
            holder.bindData(dog, canBreed);
        } else {
            holder.bindData(dog);
        }
        if (listener != null) {
            holder.setOnClickListener(view -> {
                if (canBreed) {
                    // The holder's own chat is passed rather than the captured dog; both refer to
                    // the item just bound.
                    listener.onDogSelected(holder.chat);
                } else {
                    // The snackbar is anchored to the list view so it shows even when the tapped
                    // tile has been recycled.
                    Snackbar.make(listView, "Negative", Snackbar.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return dogs.size();
    }

}
