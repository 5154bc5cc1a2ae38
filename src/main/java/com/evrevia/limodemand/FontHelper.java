/*
 * Applies typefaces loaded from app assets to every TextView in a view tree. Each public entry
 * point loads a regular face and an optional bold face. It then hands them to the private
 * recursive walk, which descends through ViewGroups and sets each TextView's face. The from/to
 * labels get the bold face when one is given, and the regular face otherwise.
 */
package com.evrevia.limodemand;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FontHelper {
	
	/**
	 * Iterates over all elements in a view setting the default typeface
	 * @param v The view to process
	 */
	public static void setupFonts(Context context, View v) { 
		// Typefaces are created anew from the assets on every call, and nothing is cached between
		// calls.
		Typeface tf = Typeface.createFromAsset(context.getAssets(), "helveticaneue-webfont.ttf");
		Typeface tfBold = Typeface.createFromAsset(context.getAssets(), "Lato-Bol.ttf");
		   setupFonts(v, tf, tfBold); 
		}
	public static void setupHomeFonts(Context context, View v) { 
		Typeface tf = Typeface.createFromAsset(context.getAssets(), "helveticaneue-light-webfont.ttf");
		Typeface tfBold = Typeface.createFromAsset(context.getAssets(), "Lato-Bol.ttf");
		   setupFonts(v, tf, tfBold); 
		}

	public static void setupFontsHelvetica(Context context, View v) {
		Typeface tf = Typeface.createFromAsset(context.getAssets(), "helveticaneue-light-webfont.ttf");
		setupFonts(v, tf, null);
	}
	
	
	private static void setupFonts(View v, Typeface tf, Typeface tfBold) {
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++) {
				setupFonts(vg.getChildAt(i), tf, tfBold);
			}
		}
		// Buttons and other TextView subclasses match this check, so they are restyled too.
		if (v instanceof TextView) {
			if((v.getId() == R.id.label_from || v.getId() == R.id.label_to) && tfBold != null)
				((TextView) v).setTypeface(tfBold);
			else
				((TextView) v).setTypeface(tf);
		}
	}
}
