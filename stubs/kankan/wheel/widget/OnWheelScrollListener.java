/* Stand-in for the android-wheel widget (kankan.wheel), which no registry here serves: written from its callers. */
package kankan.wheel.widget;

/** Hears a wheel start and finish scrolling. */
public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
