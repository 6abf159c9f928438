package ir.qualavia.anticheat.utils;

/**
 * Pure, stateless math helpers shared across checks.
 *
 * Free of any Bukkit dependency.
 */
public final class MathUtils
{

	private MathUtils()
	{
	}

	/**
	 * @param timestampsMs chronologically ordered event times in milliseconds; may contain duplicates
	 * @return population standard deviation of the gaps between events. Values near zero
	 *         mean the events are very evenly spaced. Returns {@link Double#MAX_VALUE}
	 *         when there are fewer than three timestamps.
	 */
	public static double intervalStdDev(long[] timestampsMs)
	{
		// Fewer than three timestamps give under two gaps. MAX_VALUE makes a "below threshold"
		// comparison fail.
		if (timestampsMs.length < 3)
		{
			return Double.MAX_VALUE;
		}

		double[] intervals = new double[timestampsMs.length - 1];
		double sum = 0;
		for (int i = 1; i < timestampsMs.length; i++)
		{
			// Example: timestamps 0, 100, 250 give gaps 100 and 150, mean 125, variance (625 +
			// 625) / 2 = 625, result 25.
			intervals[i - 1] = timestampsMs[i] - timestampsMs[i - 1];
			sum += intervals[i - 1];
		}

		double mean = sum / intervals.length;
		double variance = 0;
		for (double interval : intervals)
		{
			variance += (interval - mean) * (interval - mean);
		}
		// Divides by the gap count, not count minus one, for a population figure.
		variance /= intervals.length;
		return Math.sqrt(variance);
	}

	/**
	 * Exponential moving average update. {@code alpha} of 1.0 makes the new value dominate,
	 * 0.0 freezes the average.
	 */
	public static double ema(double previous, double newValue, double alpha)
	{
		// Example: previous 10, new 20, alpha 0.25 gives 0.25*20 + 0.75*10 = 12.5.
		return alpha * newValue + (1 - alpha) * previous;
	}

	/**
	 * Converts an average interval in milliseconds into an events-per-second rate.
	 * Non-positive intervals yield positive infinity.
	 */
	public static double rateFromInterval(double averageIntervalMs)
	{
		if (averageIntervalMs <= 0)
		{
			return Double.POSITIVE_INFINITY;
		}
		// Example: a 50 ms average interval gives 20 events per second.
		return 1000.0 / averageIntervalMs;
	}

	/** 3D Euclidean distance between two points. */
	public static double distance3D(double ax, double ay, double az, double bx, double by, double bz)
	{
		double dx = ax - bx;
		double dy = ay - by;
		double dz = az - bz;
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/**
	 * Ratio of blocks actually mined between two consecutive ore breaks to the
	 * straight-line distance between them; lower values mean a more direct path.
	 * Returns {@link Double#MAX_VALUE} when the distance is zero or negative.
	 */
	public static double directnessRatio(int blocksMinedBetween, double straightLineDistance)
	{
		if (straightLineDistance <= 0)
		{
			return Double.MAX_VALUE;
		}
		// Example: 12 blocks mined over a 6.0 distance gives 2.0.
		return blocksMinedBetween / straightLineDistance;
	}

	/**
	 * Decays {@code currentBuffer} by {@code decayPerSecond * elapsedSeconds} (never below
	 * zero), then applies {@code excess} on top (capped at {@code maxBuffer}).
	 * Returns the result plus a flag telling the caller whether
	 * {@code threshold} was reached this step: when it is, the returned buffer has
	 * {@code threshold} already subtracted, so only the remainder carries forward;
	 * when it isn't, the returned buffer is just the decayed-plus-excess value and
	 * {@code flagged} is false. A non-positive {@code excess} only decays.
	 */
	public static BufferStep stepViolationBuffer(double currentBuffer, double elapsedSeconds,
	                                             double decayPerSecond, double excess, double maxBuffer,
	                                             double threshold)
	{
		// Example: buffer 3 decaying 2 per second over 2 seconds clamps to 0 rather than -1.
		double decayed = Math.max(0D, currentBuffer - decayPerSecond * elapsedSeconds);
		if (excess <= 0)
		{
			return new BufferStep(decayed, false);
		}
		// The cap is applied before the threshold test, so a maxBuffer below threshold never
		// flags.
		double afterExcess = Math.min(maxBuffer, decayed + excess);
		boolean flagged = afterExcess >= threshold;
		// Example: decayed 1, excess 4, max 10, threshold 3 gives 5, flagged, with 2 carried
		// forward.
		double buffer = flagged ? afterExcess - threshold : afterExcess;
		return new BufferStep(buffer, flagged);
	}

	/** Result of one {@link #stepViolationBuffer} step. See that method's documentation. */
	public record BufferStep(double buffer, boolean flagged) {}
}
