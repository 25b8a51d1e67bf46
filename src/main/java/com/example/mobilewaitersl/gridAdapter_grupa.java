/*
 * Supplies one grid cell per product group, showing the group name and an image read from a JPEG
 * file whose path starts with the folder from Biblio.getpCaleImagini(); when the file is missing,
 * a bundled drawable is shown instead. The two lists are read by the same position, so the image
 * list needs at least as many entries as the name list, which sets the count. Each cell handles
 * touches itself: it turns grey while pressed and reports the release to the GridView as an item
 * click, so the host's item-click listener receives the position.
 */
package com.example.mobilewaitersl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class gridAdapter_grupa extends BaseAdapter
{
	private Context mContext;
	/**
	 * Group names; its size is the number of cells, and entry i labels cell i.
	 */
	private ArrayList<String> myNomeList;
	/**
	 * Image codes, read by the same index as the names; code "00034" makes the file name
	 * gr00034.jpg.
	 */
	private ArrayList<String> myImgList;
	

	private static final int culGrupa = Color.WHITE;
	/**
	 * Mid-grey shown only while a finger is down on the cell.
	 */
	private static final int culGrupa_pressed = Color.rgb(128, 128, 128);	
	
	public gridAdapter_grupa(Context c, ArrayList<String> myArProd, ArrayList<String> myArImg )
	{
		mContext = c;
		myNomeList = myArProd;
		myImgList = myArImg;
	}

	public int getCount() 
	{
		return myNomeList.size();
	}

	public Object getItem(int position) 
	{
		return null;
	}

	public long getItemId(int position) 
	{
		return 0;
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		View grid_grupa;
	
		// A recycled cell keeps its old text, image and listener, so everything below is set again
		// on each call, not only after inflation.
		if (convertView == null) 
		{
			LayoutInflater inflater = (LayoutInflater)
					mContext.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			grid_grupa = inflater.inflate(R.layout.grid_grupa, null);		
		}

		else {
			grid_grupa = convertView;
		}
		
		grid_grupa.setBackgroundColor(culGrupa);
		grid_grupa.setClickable(true);
		// Returning true consumes every event, so the view's own click never fires and ACTION_UP
		// is the only way a selection reaches the grid; parent must be a GridView or the cast
		// throws.
		grid_grupa.setOnTouchListener(new OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				if(event.getAction()==MotionEvent.ACTION_DOWN)
					v.setBackgroundColor(culGrupa_pressed);
				else if(event.getAction()==MotionEvent.ACTION_CANCEL)
					v.setBackgroundColor(culGrupa);
				else if(event.getAction()==MotionEvent.ACTION_UP)
				{
					v.setBackgroundColor(culGrupa);
					((GridView) parent).performItemClick(v, position, 0);
				}
					
				return true;
			}});
				
		TextView txtGrupa = (TextView) grid_grupa.findViewById(R.id.txtGrupa);
		txtGrupa.setTextColor(Color.rgb(0, 0, 0));
		txtGrupa.setText(myNomeList.get(position));
		txtGrupa.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			
		ImageView imgGrupa = (ImageView) grid_grupa.findViewById(R.id.imgGrupa);
		// With a folder ending in "/" and code "00034", the path is that folder followed by
		// gr00034.jpg.
		String s = Biblio.getpCaleImagini() + "gr" + myImgList.get(position) + ".jpg";
		File imgFile = new  File(s);
		if(imgFile.exists())
		{
		    // The file is decoded again each time the cell is bound; nothing is cached between
		    // calls.
		    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
		    imgGrupa.setImageBitmap(myBitmap);
		}
		else
			imgGrupa.setImageResource(R.drawable.no_img);
		
		return grid_grupa;
	}
}
