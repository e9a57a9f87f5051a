/* Stand-in for the android-wheel widget (kankan.wheel), which no registry here serves: written from its callers. */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Wheel adapter that shows the numbers min..max in a format. */
public class NumericWheelAdapter extends AbstractWheelAdapter {
	private Context context;
	private int minValue;
	private int maxValue;
	private String format;
	private int textSize = 24;

	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
		this.context = context;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	@Override
	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		TextView tv = (convertView instanceof TextView) ? (TextView) convertView : new TextView(context);
		tv.setTextSize(textSize);
		// Formats any index; the library's adapter gives null for an index out of range.
		tv.setText(String.format(format, minValue + index));
		return tv;
	}
}
