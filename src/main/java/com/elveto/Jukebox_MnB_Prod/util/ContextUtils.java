/*
 * Switches an ImageButton between a saved and a to-save image, loading each drawable once from
 * resources and caching it in a static field. applyImageButtonSaveState compares the button's
 * current drawable with the wanted one by reference and skips setImageDrawable when they already
 * match.
 */
package com.elveto.Jukebox_MnB_Prod.util;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.widget.ImageButton;

import com.elveto.Jukebox_MnB_Prod.R;

public class ContextUtils
{
	protected static Drawable drawableButSaved = null;
	protected static Drawable drawableButToSave = null;
	
	/**
	 * Loaded from the first Resources passed in; later calls return the cached instance, whatever
	 * resources they pass.
	 */
	protected static Drawable getDrawableButSaved(Resources resources)
	{
		if (drawableButSaved != null)
			return drawableButSaved;
		drawableButSaved = resources.getDrawable(R.drawable.btn_play_save_chosen);
		return drawableButSaved;
	}
	
	protected static Drawable getDrawableButToSave(Resources resources)
	{
		if (drawableButToSave != null)
			return drawableButToSave;

		drawableButToSave = resources.getDrawable(R.drawable.btn_play_save_grey);
		return drawableButToSave;
	}
	
	public static void applyImageButtonSaveState(ImageButton imageButton, boolean saved, Resources resources)
	{
		if (imageButton == null)
			return;
		
		Drawable imgButDrawable = imageButton.getDrawable();
		Drawable wantedDrawable = (saved ? getDrawableButSaved(resources) : getDrawableButToSave(resources));
		
		// The identity check matches only when the button already holds the cached instance set by
		// an earlier call.
		if (imgButDrawable == wantedDrawable)
			return;
		
		imageButton.setImageDrawable(wantedDrawable);
	}
}
