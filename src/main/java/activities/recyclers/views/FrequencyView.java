/*
 * Presents a FreqAdapter-backed list inside a dialog fragment: onCreateView inflates the
 * fragment's own layout and wires a linear recycler list to an adapter built with this fragment,
 * and onCreateDialog gives the dialog its title.
 */
package activities.recyclers.views;

import activities.recyclers.adapters.FreqAdapter;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.galtarel.atctrans.R;

public class FrequencyView extends DialogFragment {

    private RecyclerView mRecyclerView;
    /**
     * Public so code holding the fragment can reach the adapter; it is null until onCreateView
     * runs.
     */
    public RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.activity_frequency_view, container, false);

        mRecyclerView = v.findViewById(R.id.my_recycler_view);

        mRecyclerView.setHasFixedSize(false);

        mLayoutManager = new LinearLayoutManager(v.getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new FreqAdapter(this);
        mRecyclerView.setAdapter(mAdapter);

        return v;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title is set on the dialog created by the base class, while the view from
        // onCreateView supplies the content.
        dialog.setTitle("Frequencies:");
        return dialog;
    }

}
