/* Stand-in for the android-wheel widget (kankan.wheel), which no registry here serves: written from its callers. */
package kankan.wheel.widget;

/** Hears each change of a wheel's shown item. */
public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
