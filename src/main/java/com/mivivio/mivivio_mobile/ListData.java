/*
 * Turns a list of menu titles into rows that each show an icon loaded from the app's private
 * files, the title, and a trash icon that starts hidden. The constructor maps each title to its
 * original index. That index serves both as the stable item id and as the index into the icon
 * list. New rows are built in init_row, which attaches touch, long-press, click and trash
 * listeners and stores a ViewHolder in the row's tag, while getView rebinds recycled rows through
 * that holder. A long press fades the trash icon in, tapping it removes the title from both the
 * adapter and the map, and hide_trash fades out any trash icon still showing.
 */
package com.mivivio.mivivio_mobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ListData extends ArrayAdapter<String> {
	
    private SterMainMenuActivity ctx;
    /**
     * Maps each title to its index in the list passed in; if a title appears twice, the later
     * index wins and the title counts once in getCount.
     */
    HashMap<String, Integer> mIdMap;
    /**
     * Icon file names indexed by the original positions stored in mIdMap; a null entry selects
     * menu.png instead.
     */
    ArrayList<String> list_ico;
    /**
     * Passed together with a removed title to XmlHandler.write_disabled_menu.
     */
    private String sterownik;

	public ListData(SterMainMenuActivity ctx, int textViewResourceId, List<String> list, ArrayList<String> list_ico, String sterownik) {
		super(ctx, textViewResourceId, list);
		this.list_ico=list_ico;
		mIdMap = new HashMap<String, Integer>();
        for (int i = 0; i < list.size(); ++i) {
            mIdMap.put(list.get(i), i);
        }
        this.ctx = ctx;
        this.sterownik=sterownik;
	}
	
	@Override
    public int getCount() {
        // Counts the map rather than the backing list, so a removal must update both to keep them
        // in step, as the trash handler does.
        return mIdMap.size();
    }

    @Override
    public long getItemId(int position) {
        String item = getItem(position);
        // Returns the title's original index, not its current position, so ids stay the same after
        // earlier rows are removed; for example, removing the row at position 0 leaves the title
        // with id 1 at position 0.
        return mIdMap.get(item);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Decodes a bitmap from the stream's file descriptor and closes the stream in every case;
     * returns null when the stream is null or decoding throws.
     */
    public static Bitmap convertBitmap(FileInputStream fs) {
    	Bitmap bitmap = null;
        // try to load the bitmap from the data stream
        try {
            if(fs != null)
                bitmap = BitmapFactory.decodeFileDescriptor(fs.getFD(), null, null);
        } catch (Exception e) {

        } finally {
            try {
                if(fs != null) 
                	fs.close(); 
            } catch (Exception e) {

            }
        }
        return bitmap;
    }
	
    @Override
	public View getView(int position, View view, ViewGroup parent) {  
		
		if (view == null) { 
			return init_row(parent, position);
		}else {
	         ViewHolder holder = (ViewHolder) view.getTag();
	         // A row without a holder is returned unchanged, with its old content.
	         if (holder == null) {
	            return view;
	         }
	         // If the icon file can't be opened, the exception skips setImageBitmap, so the
	         // recycled row keeps its previous image while the title below is still updated.
	         try{
	        	 // The item id, not the position, is the index into list_ico.
	        	 int position_list = (int) this.getItemId(position);
			        Bitmap bitmap;
			            if(list_ico.get(position_list)==null) {
			            	FileInputStream fs = ctx.openFileInput("menu.png");
			            	bitmap= convertBitmap(fs);
			            }else{
			    		FileInputStream fs = ctx.openFileInput(list_ico.get(position_list));
			    		bitmap= convertBitmap(fs);
			            }
	            holder.image.setImageBitmap(bitmap);
	         }catch (Exception e) {}
	         holder.txt.setText(this.getItem(position));
		}
		
		return view;
	}
	
   /**
    * Minimum number of titles: when the map holds this many, the trash handler hides the icon but
    * removes nothing.
    */
   final int DIS_REM_BUT=1;
	
	private View init_row(ViewGroup parent, int position){
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(ctx.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.mivivio_button_param, parent, false);
        ViewHolder view_holder = new ViewHolder();
        view_holder.image = (ImageView) view.findViewById(R.id.thumbnail_view_param);
        try {
        int position_list = (int) this.getItemId(position);
        
            Bitmap bitmap;
            if(list_ico.get(position_list)==null) {
            	FileInputStream fs;
				try {
					fs = ctx.openFileInput("menu.png");
	            	bitmap=convertBitmap(fs);
	            	view_holder.image.setImageBitmap(bitmap);
				}catch(Exception e){}
				
            }else{
            	FileInputStream fs;
				try {
					fs = ctx.openFileInput(list_ico.get(position_list));
					bitmap=convertBitmap(fs);
					view_holder.image.setImageBitmap(bitmap);
				}catch(Exception e){}
            }
        }catch(Exception e){}
        
        view_holder.txt = (TextView) view.findViewById(R.id.message_view_param);
        view_holder.txt.setText(this.getItem(position));
        view_holder.trash = (ImageView) view.findViewById(R.id.trash_thumb_param);
        // Only a long press on the title makes the trash icon visible.
        view_holder.trash.setVisibility(ImageView.INVISIBLE);
        //touch
        view_holder.txt.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Assumes the title's parent is the row's RelativeLayout, so pressing the title
				// highlights the whole row.
				RelativeLayout rl=(RelativeLayout)v.getParent();
				if (event.getAction()==MotionEvent.ACTION_DOWN) {
					rl.setPressed(true);
					hide_trash(v);
				}
				if (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) {
					rl.setPressed(false);
					if (event.getAction()==MotionEvent.ACTION_CANCEL)
						hide_trash(v);
				}
				// Returning false lets the long-click and click listeners still receive the same
				// gesture.
				return false;
			}
		});
        
        //long tap
        view_holder.txt.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				AlphaAnimation fadeImage = new AlphaAnimation(0, 1);
			    fadeImage.setDuration(500);
			    fadeImage.setAnimationListener(new Animation.AnimationListener() {             
			        @Override
			        public void onAnimationStart(Animation animation) {
			        						// Makes the icon visible as the fade begins, so the
			        						// 500 ms change from alpha 0 to 1 can be seen.
			        						view_holder.trash.setVisibility(ImageView.VISIBLE);
			        }
			        @Override
			        public void onAnimationRepeat(Animation animation) {
			        }
			        @Override
			        public void onAnimationEnd(Animation animation) {
			        }
			    });
			    View rl=(View)v.getParent();
			    if (rl != null) {
			    	ImageView trash = (ImageView) rl.findViewById(R.id.trash_thumb_param);
			    	trash.startAnimation(fadeImage);
			    }
				// Consuming the long press keeps the click listener from also opening the option.
				return true;
			}
        });

        //click
        view_holder.txt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hide_trash(v);
				ctx.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Opens the option whose name is the row's current title.
						ctx.OnOpenOption((String) view_holder.txt.getText());
					}
				});
			}
        });
        
      //tap trash
        view_holder.trash.setOnClickListener(new View.OnClickListener() {
        	
			@Override
			public void onClick(View v) {
				AlphaAnimation fadeImage = new AlphaAnimation(1, 0);
			    fadeImage.setDuration(500);
			    
			    fadeImage.setAnimationListener(new Animation.AnimationListener() {             
			        @Override
			        public void onAnimationStart(Animation animation) {
			        }
			        @Override
			        public void onAnimationRepeat(Animation animation) {
			        }
			        @Override
			        public void onAnimationEnd(Animation animation) {
			        	view_holder.trash.setVisibility(ImageView.INVISIBLE);
			        	// With one title left, the row stays and the icon is only hidden.
			        	if(mIdMap.size()==DIS_REM_BUT)
			        		return;
			        	// Removes the title from the adapter's list and from mIdMap so that
			        	// getCount and getItem agree, then redraws the list.
			        	remove((String) view_holder.txt.getText());
			        	mIdMap.remove((String) view_holder.txt.getText());
			        	notifyDataSetChanged();
			        	v.setAlpha(1);
			        	try {
			        		// Hands the controller name and the removed title to XmlHandler; a
			        		// failure there is ignored, so the row is gone on screen either way.
			        		new XmlHandler().write_disabled_menu(ctx, sterownik ,(String) view_holder.txt.getText());
			        	}catch(Exception e){}
			        }
			        	
			    });
				
				View rl=(View)v.getParent();
			    if (rl != null) {
			    	View layoutLL = rl.findViewById(R.id.layout_mivivio_button_param);
			    	// The same animation fades both the row layout and the trash icon, and its end
			    	// listener performs the removal.
			    	layoutLL.startAnimation(fadeImage);
			    	ImageView trash = (ImageView) v;
		        	trash.startAnimation(fadeImage);
			    }

			}
        }); 
        // getView reads this holder back when the row is recycled.
        view.setTag(view_holder);
        
        return view;
	}
	
	class ViewHolder{
		TextView txt;
		ImageView image;
		View div;
		Button button;
		ImageView trash;
		ImageButton removePaymentButton;
	}

	void hide_trash(View v) {
		// Assumes the view's grandparent is the ListView and that each visible child carries a
		// ViewHolder tag.
		ListView lv = (ListView)v.getParent().getParent();
		if (lv == null) 
			return;
		final int num = lv.getChildCount();
		for(int i=0; i<num; i++) {
			final ViewHolder vh = (ViewHolder) lv.getChildAt(i).getTag();
			if(vh.trash.getVisibility() == ImageView.VISIBLE){
				AlphaAnimation fadeImage = new AlphaAnimation(1, 0);
				// A 100 ms fade, shorter than the 500 ms used when showing or tapping the icon.
				fadeImage.setDuration(100);
				fadeImage.setAnimationListener(new Animation.AnimationListener() {             
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						vh.trash.setVisibility(ImageView.INVISIBLE);
					}
				});
				vh.trash.startAnimation(fadeImage);
			}
		}
	}
}
