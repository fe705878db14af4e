package com.talvivan.inbox;

import androidx.fragment.app.Fragment;

import com.talvivan.inbox.model.Settings;

public class BaseFragment
        extends Fragment {

    protected void showDialog(String title, String message){
       if(getActivity() instanceof TalviVanActivity){
           ((TalviVanActivity) getActivity()).showDialog(title, message);
       }
    }

    /**
     * Returns null when not attached to a TalviVanActivity; otherwise it blocks on
     * loadUserConfig's network calls.
     */
    protected Settings getUserConfig() {
        Settings settings = null;
        if (getActivity() instanceof TalviVanActivity) {
            settings = ((TalviVanActivity) getActivity()).loadUserConfig();
        }
        return settings;
    }
}
