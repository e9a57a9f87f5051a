/*
 * Supplies a wheel widget with image views showing drawable resources decoded and scaled to one
 * fixed width and height. addImage records resource ids in display order and decodes each bitmap
 * once into a static cache keyed by id and size, so adapters using that size share bitmaps.
 * getItem reuses a passed-in view, applies one shared layout-params object and reloads any bitmap
 * missing from the cache.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Wheel adapter that shows images loaded from resources, scaled to a fixed size
 */
public class ImageWheelAdapter extends AbstractWheelAdapter {
	
    private int IMAGE_WIDTH=20; 

    private int IMAGE_HEIGHT=20;
	
	private ViewGroup.LayoutParams params=null;

	private List<Integer> imageids;
	
	// Loaded bitmaps by resource id and size, shared by all adapters
	private static HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();

	private Context context;
	
	public ImageWheelAdapter(Context c) {
		this.context = c;
		imageids = new ArrayList<Integer>();
	}
	
	/**
	 * Width and height are set after this(c) but before any image is added, so every cache key and
	 * scaled bitmap uses the requested size.
	 */
	public ImageWheelAdapter(Context c, int width, int height) {
		this(c);
		this.IMAGE_WIDTH = width;
		this.IMAGE_HEIGHT = height;
	}

	public void imagesClear(boolean clearLoadedImages) {
		imageids.clear();
		// The cache is static, so clearing it affects every adapter; getItem later reloads
		// whatever it needs.
		if (clearLoadedImages)
			images.clear();
	}

	public void addImage(int imageid) {
		imageids.add(imageid);
		if (!images.containsKey(imageKey(imageid)))
			images.put(imageKey(imageid), loadImage(imageid));
	}

	public void addImage(int position, int imageid) {
		imageids.add(position, imageid);
		if (!images.containsKey(imageKey(imageid)))
			images.put(imageKey(imageid), loadImage(imageid));
	}
	
	public int getImageId(int position) {
		return imageids.get(position).intValue();
	}
	
	private String imageKey(int imageid) {
		// For example id 5 at the default size gives "5:20x20", so one resource at two sizes is
		// cached twice.
		return imageid + ":" + IMAGE_WIDTH + "x" + IMAGE_HEIGHT;
	}

	private Bitmap loadImage(int id)  {
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), id);
		Bitmap scaled = Bitmap.createScaledBitmap(bmp, IMAGE_WIDTH, IMAGE_HEIGHT, true);
		// createScaledBitmap returns the source itself when no scaling is needed
		if (scaled != bmp)
			bmp.recycle();
		return scaled;
	}
	
	@Override
	public int getItemsCount() {
		return imageids.size();
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		ImageView img;
		if (convertView != null) {
			img = (ImageView) convertView;
		}
		else {
			img = new ImageView(context);
		}
		// Built on the first call and shared by every item view from this adapter.
		if (params == null) {
			params = new ViewGroup.LayoutParams(IMAGE_WIDTH, IMAGE_HEIGHT);
		}
		img.setLayoutParams(params);
		Integer imgRid = getImageId(index);
		Bitmap bmp = images.get(imageKey(imgRid));
		// A miss happens after imagesClear(true) on any adapter; the bitmap is decoded again and
		// cached.
		if (bmp == null) {
			bmp = loadImage(imageids.get(index));
			images.put(imageKey(imgRid), bmp);
		}
		img.setImageBitmap(bmp);
		
		return img;
	}

}
