/*
 * Shows the FFT records of one device, named in the arguments, in a ListView backed by FFTAdapter,
 * and reports the record the user taps to the host activity. While its view exists it is
 * registered as AwsSyncManager's FFT sync delegate. When a sync finishes for the same device it
 * builds a fresh adapter so the list shows the current database contents.
 */
package com.melvenia.android.myapplication.shichartfragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.record.FFTRecord;
import com.melvenia.iAlert.AWS.AwsSyncManager;

public class FFTListFragment extends Fragment implements AwsSyncManager.ITTPeripheralFFTsUILabelSyncStatusUpdateDelegate {
    private static final String IALERT_NAME = "IALERT_NAME";

    private String miAlertName;
    private OnFragmentInteractionListener mListener;
    private FFTAdapter mAdapter;
    private ListView mListView;


    public FFTListFragment() {
        // Required empty public constructor
    }

    public static FFTListFragment newInstance(String iAlertName) {
        FFTListFragment fragment = new FFTListFragment();
        Bundle args = new Bundle();

        args.putString(IALERT_NAME, iAlertName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement OnFragmentInteractionListener; otherwise attaching fails with a
        // ClassCastException naming the activity.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments no name or adapter is set, and the list is given a null adapter.
        if (getArguments() != null) {
            miAlertName = getArguments().getString(IALERT_NAME);
            mAdapter = new FFTAdapter(getActivity(), R.layout.equiprowlist, miAlertName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_fftlist, container, false);

        // Registered here and cleared in onDestroyView, so callbacks only arrive while mListView
        // exists.
        AwsSyncManager.getInstance().setFftsUILabelSyncDelegate(this);


        mListView = (ListView) view.findViewById(R.id.fftList);

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FFTRecord recordFFT = mAdapter.getItem(position);

                // Header rows hold null records, so taps on them are ignored.
                if(recordFFT != null) {
                    onFFTSelected(recordFFT);
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        AwsSyncManager.getInstance().setFftsUILabelSyncDelegate(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void syncManagerDidCompleteFFTsSyncStatusForPeripheral(String iAlertName, String overview) {
        // Callbacks for other devices are ignored; a new adapter is built because FFTAdapter loads
        // its records only in its constructor.
        if(iAlertName.equals(miAlertName)) {
            mAdapter = new FFTAdapter(getActivity(), R.layout.equiprowlist, miAlertName);
            mListView.setAdapter(mAdapter);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing once onDetach has cleared the listener.
     */
    public void onFFTSelected(FFTRecord record) {
        if (mListener != null) {
            mListener.onFragmentInteraction(record);
        }
    }

    /**
     * Implemented by the host activity to receive the tapped record.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(FFTRecord record);
    }
}
