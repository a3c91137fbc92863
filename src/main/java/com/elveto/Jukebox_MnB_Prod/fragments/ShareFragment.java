package com.elveto.Jukebox_MnB_Prod.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.playanywhere_backend_v3.managers.ShareManager;
import com.elveto.playanywhere_guisupport_v3.fragments.interfaces.FragmentsStateListener;

/**
 * The drawer's share page: a button that shares the app. Like NavSettingsFragment it tells its
 * state listener when it leaves the drawer, so the drawer header shows its settings button again.
 */
public class ShareFragment extends Fragment
{
    private FragmentsStateListener fragmentsStateListener;

    public void setListeners(FragmentsStateListener listener)
    {
        fragmentsStateListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.v3_share_fragment, container, false);
        view.findViewById(R.id.btn_share_app).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ShareManager.getInstance().share(getActivity(), null);
            }
        });
        return view;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        if (fragmentsStateListener != null)
            fragmentsStateListener.onFragmentDetached(this);
    }
}
