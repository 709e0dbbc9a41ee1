/*
 * Shows the device's local music in a two-line list and, on a tap, stores the chosen piece as the
 * current music and ends the host activity with RESULT_OK. The list is filled by a background load
 * of the first page of local audio. The adapter wraps audioList itself, so the rows change by
 * replacing that list's contents and then notifying the adapter. The title travels in the
 * arguments bundle so it survives the fragment being recreated.
 */
package com.garmeren.android.view.audio.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.utils.GetAudiosTask;
import com.garmeren.android.view.audio.entry.AudioEntry;
import com.garmeren.android.view.audio.util.CacheUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the music on the device; a tap adds the piece to the recent-music list, saves it for the
 * profile and returns RESULT_OK to the caller.
 */
public class AudioChooseFragment extends Fragment {
    private String title;
    /**
     * The adapter holds this exact list, so it must be changed in place and never reassigned.
     */
    private final List<AudioEntry> audioList = new ArrayList<>();
    private ArrayAdapter<AudioEntry> adapter;

    public static AudioChooseFragment newInstance(String title) {
        AudioChooseFragment fragment = new AudioChooseFragment();
        // Set directly for the fresh instance. onCreate reads it back from the arguments, which
        // also covers a fragment the system recreates with its no-argument constructor.
        fragment.title = title;
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("title");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The action bar title is set only when the host is a DefaultActivity; other hosts keep
        // their own title.
        if (getActivity() instanceof DefaultActivity && title != null) {
            ((DefaultActivity) getActivity()).setActionBarTitle(title);
        }
        ListView listView = new ListView(getContext());
        // The simple_list_item_2 layout has text1 and text2. getView overwrites both, since
        // ArrayAdapter alone would put the entry's toString into text1 only.
        adapter = new ArrayAdapter<AudioEntry>(getContext(), android.R.layout.simple_list_item_2, android.R.id.text1, audioList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                AudioEntry entry = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(entry.fileName);
                ((TextView) view.findViewById(android.R.id.text2)).setText(entry.artist);
                return view;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stores the entry in memory first and then writes the cached music data to a
                // file, so the saved file includes this pick.
                CacheUtils.setMusicData(audioList.get(position));
                CacheUtils.setMusicDataToFile(getContext());
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        });
        new AsyncTask<Void, Void, List<AudioEntry>>() {
            @Override
            protected List<AudioEntry> doInBackground(Void... voids) {
                // Loads only page 1 of size PAGE_SIZE, so music beyond the first page is not
                // listed.
                return GetAudiosTask.getLocalAudioes(listView.getContext(), 1, GetAudiosTask.PAGE_SIZE);
            }

            @Override
            protected void onPostExecute(List<AudioEntry> entries) {
                // Clearing before adding replaces the rows instead of appending to them. This runs
                // on the UI thread, where the adapter reads the list.
                audioList.clear();
                audioList.addAll(entries);
                adapter.notifyDataSetChanged();
            }
        }.execute();
        return listView;
    }
}
