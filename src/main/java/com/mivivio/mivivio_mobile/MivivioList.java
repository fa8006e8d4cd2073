/*
 * Fills the main menu ListView from the first XmlData entry and fades out shown trash icons when
 * the user starts dragging the list. The constructor copies each menu's name and icon into two
 * parallel lists and gives them to ListData with the mivivio_button_param row layout, and a scroll
 * listener calls hide_trash on touch scroll. An empty xml_info shows an error and leaves the list
 * without an adapter.
 */
package com.mivivio.mivivio_mobile;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class MivivioList{

	private SterMainMenuActivity ctx;
	
	/**
	 * Parallel to list_ico: index i holds the name of menu item i.
	 */
	final ArrayList<String> list = new ArrayList<String>();
	
	final ArrayList<String> list_ico = new ArrayList<String>();
	
	private ListView listv;
	
	public MivivioList(final SterMainMenuActivity ctx , List<XmlData> xml_info, String sterownik)
    {
		this.ctx = ctx;
		
		listv = (ListView)ctx.findViewById(R.id.listView1);
		
		if(xml_info.size() == 0)
		{
			ctx.OnError("Brak menu do wyświetlenia!");
			return;
		}
		
		// Only the first XmlData entry is used; any others are ignored.
		final int cnt = xml_info.get(0).get_menu_count();
		
		for(int i = 0; i < cnt; i++)
		{
			list.add(xml_info.get(0).getMenu(i).getNazwa());
			list_ico.add(xml_info.get(0).getMenu(i).getIco());
		}
		
		listv.setAdapter(new ListData(ctx, R.layout.mivivio_button_param, list,list_ico,sterownik));
		
		listv.setOnScrollListener(new AbsListView.OnScrollListener() {
		    @Override
		    public void onScrollStateChanged(AbsListView view, int scrollState) {
		        // Flings and idle states do not hide the icons.
		        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
		           
		        	hide_trash(view);
		        }
		    }

		    @Override
		    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		});
    }
	
	/**
	 * Only rows currently laid out are checked, and each must carry a ListData.ViewHolder tag. The
	 * alpha animation alone does not change visibility, so onAnimationEnd sets INVISIBLE to keep
	 * the icon hidden.
	 */
	void hide_trash(AbsListView view)
	{
		int count = view.getChildCount();
		
		for(int j = 0; j < count; j++)
   		{
			ListData.ViewHolder vh = (ListData.ViewHolder)view.getChildAt(j).getTag();
			if(vh.trash.getVisibility() == View.VISIBLE)
			{
				final AlphaAnimation Anim = new AlphaAnimation(1.0f, 0.0f);
			    Anim.setDuration(100);
			    
			    Anim.setAnimationListener(new Animation.AnimationListener() {
					
					public void onAnimationStart(Animation animation) {}
					
					public void onAnimationRepeat(Animation animation) {}
					
					public void onAnimationEnd(Animation animation) {
						vh.trash.setVisibility(View.INVISIBLE);
					}
				});
			    
			    vh.trash.startAnimation(Anim);
			}
   		}
	}
}
