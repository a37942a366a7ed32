package com.elbelia.mobileapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import app.adapter.QueryCategoryAdapter;

import com.elbelia.bean.UserQueryDetail.QueryCountDetailMap;

import java.util.ArrayList;

/**
 * Lists the saved category queries of the argument "valuesArray". A tap hands the query to the
 * host, which implements CategorySelectListener, and closes the dialog (QueryCategoryAdapter does
 * both); "View more" there shows a long query in full.
 */
public class CategoryEditDialog extends DialogFragment {

    public interface CategorySelectListener {
        void onCategorySelected(QueryCountDetailMap item);
    }

    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle("Select Category");
        ListView listView = new ListView(getActivity());
        listView.setAdapter(new QueryCategoryAdapter(getActivity(),
                (ArrayList<QueryCountDetailMap>) getArguments().getSerializable("valuesArray"), getDialog()));
        return listView;
    }
}
