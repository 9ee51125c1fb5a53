/*
 * Renders a marker layout into a Bitmap for map markers, reusing one inflated view for every call.
 * Text and row visibility persist between calls, so the caller picks the row layout with
 * initpoiview or initmappoi before calling the matching makeIcon. Each makeIcon fills in the text
 * and then goes through one shared measure, layout and draw step that returns a new bitmap.
 */
package com.ralsarel.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelbevan.periodparking.R;

/** 把文字画进地图标注（map_marker_view），生成 Marker 用的 Bitmap */
public class IconGenerator {

	private final View view;
	private final TextView place;
	private final TextView count;
	private final TextView propect;

	public IconGenerator(Context context) {
		// Inflated with no parent, so the view is never attached to a window and draw must measure
		// and lay it out by hand.
		view = LayoutInflater.from(context).inflate(R.layout.map_marker_view, null);
		place = (TextView) view.findViewById(R.id.marker_place);
		count = (TextView) view.findViewById(R.id.marker_count);
		propect = (TextView) view.findViewById(R.id.marker_propect);
	}

	/** 附近停车点样式：地点名称、空位数（或提示）、提示 */
	public void initpoiview() {
		count.setVisibility(View.VISIBLE);
		propect.setVisibility(View.VISIBLE);
	}

	/** 车位样式：只显示名称 */
	public void initmappoi() {
		count.setVisibility(View.GONE);
		propect.setVisibility(View.GONE);
	}

	/** count 为 0 时调用者把 propect 放在 count 里传入、propect 传空串；空的那一行不显示 */
	public Bitmap makeIcon(String place, String count, String propect) {
		this.place.setText(place);
		// The count row's visibility is not changed here, so after initmappoi it stays hidden even
		// when count has text.
		this.count.setText(count);
		this.propect.setText(propect);
		this.propect.setVisibility(propect == null || propect.length() == 0 ? View.GONE : View.VISIBLE);
		return draw();
	}

	/**
	 * Only the name is set; count and propect keep their last text and visibility, so initmappoi
	 * is expected to have hidden them first.
	 */
	public Bitmap makeIcon(String name) {
		place.setText(name);
		return draw();
	}

	private Bitmap draw() {
		// UNSPECIFIED lets the layout take its natural size; the 1-pixel floor below keeps
		// createBitmap from getting a zero width or height, which it rejects.
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(spec, spec);
		int w = Math.max(1, view.getMeasuredWidth());
		int h = Math.max(1, view.getMeasuredHeight());
		view.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
