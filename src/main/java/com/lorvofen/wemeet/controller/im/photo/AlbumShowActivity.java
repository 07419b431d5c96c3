/*
 * Shows one image at full size in a zoomable PhotoView, loading it from the "imgPath" extra. The
 * select toggle starts from the "isChecked" extra. Tap and click handling are handed to listener
 * objects that get this activity, and the package-private fields below are visible to those
 * classes in this package.
 */
package com.lorvofen.wemeet.controller.im.photo;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.controller.AbstractImageLoadFragmentActivity;
import com.lorvofen.wemeet.utils.FileHelper;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import uk.co.senab.photoview.PhotoView;

public class AlbumShowActivity extends AbstractImageLoadFragmentActivity {

	/**
	 * Static, but rebuilt by initDisplayOptions on every onCreate.
	 */
	private static DisplayImageOptions displayOptions;

	private static com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageLoadingListener = new ShowLoadingListener();
	private PhotoView photoView;
	private com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
	ToggleButton selectToggle;
	private TextView selectLabel;

	private void initDisplayOptions(){
		// Same decoding as the chooser's options, with memory-only caching, but with no loading
		// delay and no reset setting.
		displayOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.imgdefault)
		.showImageForEmptyUri(R.drawable.imgdefault)
		.showImageOnFail(R.drawable.imgdefault)
		.cacheInMemory(true)
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.decodingOptions(FileHelper.createBitmapOptions(Bitmap.Config.RGB_565))
		.cacheOnDisk(false)
		.build();
	}

	String imagePath;
	String thumbPath;
	/**
	 * Read from the "number" extra, which defaults to 0 when it is missing.
	 */
	int number;
	boolean checked = false;
	
	public void bindListeners() {
		selectToggle.setOnClickListener(new SelectToggleClickListener(this));
		selectLabel.setOnClickListener(new SelectLabelClickListener(this));
	}

	@Override
	protected void onCreate(Bundle arg0) {
		setContentView(R.layout.activity_albumshow);
		super.onCreate(arg0);

		// Must run before displayImage below, which uses these options.
		initDisplayOptions();

		photoView = (PhotoView) findViewById(R.id.wowo_albumshow);
		selectToggle = (ToggleButton) findViewById(R.id.select_button);
		selectLabel = (TextView) findViewById(R.id.select);

		imagePath = getIntent().getStringExtra("imgPath");
		thumbPath = getIntent().getStringExtra("imgThumbPath");

		checked = getIntent().getBooleanExtra("isChecked", false);
		number = getIntent().getIntExtra("number", 0);
		selectToggle.setChecked(checked);
		imageLoader.displayImage("file://" + imagePath, photoView, displayOptions, imageLoadingListener);

		photoView.setOnViewTapListener(new PhotoTapListener(this));
		bindListeners();
	}
}
