/*
 * Indicator contract for ViewFlow: besides switch events it is given the flow and told of each
 * scroll offset.
 */
package com.dorsarix.widget;

public interface FlowIndicator extends ViewFlow.ViewSwitchListener {

	public void setViewFlow(ViewFlow view);

	public void onScrolled(int h, int v, int oldh, int oldv);

}
