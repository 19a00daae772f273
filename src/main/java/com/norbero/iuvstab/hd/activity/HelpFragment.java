/*
 * Fragment that reuses the settings screen to show the about content. Once the activity exists, it
 * finds the activity's item list, content container and head bar, and hides the list and the head
 * bar. Each resume puts one lazily created AboutLinearLayout into the content container, and each
 * stop clears the container again.
 */
package com.norbero.iuvstab.hd.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.norbero.iuvstab.R;
import com.norbero.iuvstab.hd.customwigdet.SettingHeadLayout;

public class HelpFragment extends Fragment{
	
    private final static String TAG = HelpFragment.class.getSimpleName();
    
    private LinearLayout mSettingContentLayout;
    private ListView mItemList;
    private SettingHeadLayout mSettingHeadbar;
    private LinearLayout mAboutLinearLayout;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    private void initView(){
       // Looked up on the activity rather than on the fragment's own view, so these ids must be in
       // the activity's view tree by the time onActivityCreated runs.
       mItemList = (ListView)getActivity().findViewById(R.id.setting_itemlist);
       mItemList.setVisibility(View.GONE);
       mSettingContentLayout = (LinearLayout)getActivity().findViewById(R.id.setting_items_content);
       mSettingHeadbar=(SettingHeadLayout)getActivity().findViewById(R.id.setting_head_bar);
       mSettingHeadbar.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
       
       return inflater.inflate(R.layout.setting_view, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
       super.onActivityCreated(savedInstanceState);
          
       this.initView();
    }   
    
    @Override
    public void onResume() {
       // A view can have only one parent, so the container is cleared before the cached about
       // layout is added again; adding it while it is still attached would throw
       // IllegalStateException.
       mSettingContentLayout.removeAllViews();
       if (mAboutLinearLayout == null) mAboutLinearLayout = new AboutLinearLayout(getActivity());
       mSettingContentLayout.addView(mAboutLinearLayout);
       
       super.onResume();
    }
    
    @Override
    public void onStop() {
       // Detaching here lets the next onResume add the same instance again.
       mSettingContentLayout.removeAllViews();
       
       super.onStop();
    }    
}
