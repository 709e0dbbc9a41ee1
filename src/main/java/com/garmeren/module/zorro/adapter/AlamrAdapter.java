/*
 * Binds a list of time strings to check boxes and keeps their states in a parallel list indexed
 * like times. The constructor sizes that list to times once, and each box's listener writes back
 * by adapter position, so getBoollern always has one entry per time.
 */
package com.garmeren.module.zorro.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;

/**
 * The quiz times with a check box each; getBoollern gives the checked state per time, in the
 * order of the times. Times without a given state start unchecked.
 */
public class AlamrAdapter extends RecyclerView.Adapter<AlamrAdapter.AlarmHolder> {
    private final List<String> times;
    private final Context mContext;
    private final List<Boolean> checked = new ArrayList<>();

    public AlamrAdapter(List<String> times, Context context, List<Boolean> initial) {
        this.times = times;
        this.mContext = context;
        for (int i = 0; i < times.size(); i++) {
            // A null, short or partly null initial list pads with false: three times with initial
            // [true] give [true, false, false].
            checked.add(initial != null && i < initial.size() && Boolean.TRUE.equals(initial.get(i)));
        }
    }

    /**
     * Returns the live list rather than a copy, so the caller sees later taps.
     */
    public List<Boolean> getBoollern() {
        return checked;
    }

    @Override
    public AlarmHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CheckBox checkBox = new CheckBox(mContext);
        checkBox.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new AlarmHolder(checkBox);
    }

    @Override
    public void onBindViewHolder(final AlarmHolder holder, int position) {
        // The old listener is removed before setChecked; otherwise restoring a recycled row would
        // write its state into the previous row's index.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setText(times.get(position));
        holder.checkBox.setChecked(checked.get(position));
        holder.checkBox.setOnCheckedChangeListener((button, isChecked) -> {
            // The position is read at tap time; NO_POSITION while a row is being removed skips the
            // write.
            int index = holder.getAdapterPosition();
            if (index != RecyclerView.NO_POSITION) {
                checked.set(index, isChecked);
            }
        });
    }

    @Override
    public int getItemCount() {
        return times.size();
    }

    static class AlarmHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;

        AlarmHolder(CheckBox itemView) {
            super(itemView);
            this.checkBox = itemView;
        }
    }
}
