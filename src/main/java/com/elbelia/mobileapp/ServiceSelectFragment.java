/*
 * Shows the strings from the "servicesArray" argument in a list view through RegionAdapter. A tap
 * passes the tapped string to the host activity and closes the dialog.
 */
package com.elbelia.mobileapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import app.adapter.RegionAdapter;

import java.util.ArrayList;

/**
 * Lists the service codes of the argument "servicesArray" ("1" India, "2" Global). A tap hands
 * the code to the host, which implements ServiceSelectListener, and closes the dialog.
 */
public class ServiceSelectFragment extends DialogFragment {

    public interface ServiceSelectListener {
        void onServiceSelected(String service);
    }

    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle("Select Service");
        // The argument must be set before the dialog is shown. The same list feeds the adapter and
        // the click handler, so a tapped position maps straight to the code at that index.
        final ArrayList<String> services = (ArrayList<String>) getArguments().getSerializable("servicesArray");
        ListView listView = new ListView(getActivity());
        listView.setAdapter(new RegionAdapter(getActivity(), services));
        // The handler casts the host activity to ServiceSelectListener, so a host that does not
        // implement it throws ClassCastException on the first tap.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((ServiceSelectListener) getActivity()).onServiceSelected(services.get(position));
                // Dismissal comes after the callback, so the host has the code before the dialog
                // goes.
                dismiss();
            }
        });
        return listView;
    }
}
