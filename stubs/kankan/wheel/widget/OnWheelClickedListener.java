/* Stand-in for the android-wheel widget (kankan.wheel), which no registry here serves: written from its callers. */
package kankan.wheel.widget;

/** Hears a tap on a wheel. */
public interface OnWheelClickedListener {
	void onItemClicked(WheelView wheel, int itemIndex);
}
