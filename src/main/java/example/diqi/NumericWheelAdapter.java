/*
 * Supplies a wheel with the integers from minValue to maxValue inclusive, as text.
 */
package example.diqi;

/**
 * Wheel items for the whole numbers from minValue to maxValue.
 */
public class NumericWheelAdapter implements WheelAdapter
{
	private int minValue;
	private int maxValue;

	public NumericWheelAdapter(int minValue, int maxValue)
	{
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public int getItemsCount()
	{
		// The count is inclusive: 1 to 31 gives 31 items, and getItem(0) is "1".
		return maxValue-minValue+1;
	}

	@Override
	public String getItem(int index)
	{
		return String.valueOf(minValue+index);
	}

	@Override
	public int getMaximumLength()
	{
		// The wider of the two ends in characters, for example 2 for -5 to 10; WheelView sizes
		// itself from this.
		return Math.max(String.valueOf(minValue).length(), String.valueOf(maxValue).length());
	}
}
