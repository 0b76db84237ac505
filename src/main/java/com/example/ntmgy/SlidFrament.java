/*
 * Shows one ImageView as a full-size page. The caller passes the image in through setImagetView
 * before the fragment is displayed. onCreateView then inflates the layout and attaches that image
 * to the ll_slid container.
 */
package com.example.ntmgy;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;


public class SlidFrament extends Fragment {

    private ImageView imageView;
    private LinearLayout ll_slid;
  /**
   * One shared params object makes each attached image fill the container in both directions, with
   * weight 1.
   */
  LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,1.0f);

    public void  setImagetView(ImageView imageView){

        this.imageView=imageView;

    }
 View view;
    Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context=getActivity();
        view=inflater.inflate(R.layout.frament_slid,null);
        // ll_slid is assigned only here, so addview must not be called before onCreateView has
        // run.
        ll_slid=(LinearLayout)view.findViewById(R.id.ll_slid);
        addview(imageView);
        return view;
    }


    public void addview(ImageView imageView){

      // A restored fragment has no image, and a rebuilt view must take the image from its old parent.
      if(imageView==null){
          return;
      }
      if(imageView.getParent()!=null){
          ((ViewGroup)imageView.getParent()).removeView(imageView);
      }
      ll_slid.addView(imageView,lp);

}
}
