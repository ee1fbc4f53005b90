/*
 * Loads a picture at reduced resolution: a first pass reads only the file's size, then a second
 * decode applies the largest power-of-two sample that keeps both sides at or above the requested
 * size.
 */
package com.ixbetra.labakeryshop.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Herramientas {

	/**
	 * Decodes the image file halving its size while both sides stay at least as large as asked,
	 * so a large photo does not fill memory.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String ruta, int ancho, int alto) {
		BitmapFactory.Options opciones = new BitmapFactory.Options();
		opciones.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(ruta, opciones);
		int muestra = 1;
		// For a 4000x3000 file asked at 1000x700, halving gives 2000x1500 and then 1000x750, and
		// both pass; 500 is below 1000, so muestra stops at 4.
		while (opciones.outWidth / (muestra * 2) >= ancho && opciones.outHeight / (muestra * 2) >= alto) {
			muestra *= 2;
		}
		opciones.inSampleSize = muestra;
		opciones.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(ruta, opciones);
	}
}
