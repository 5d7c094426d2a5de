/*
 * Records a stream of long samples as count, total, last and max, and can also keep a histogram.
 * Samples enter through add or addLocal, and adds serializes callers on the instance. The bucket
 * layout set by a constructor or by setBuckets decides whether a sample is placed by boundary
 * search or by direct index. snapshot copies the arrays so the copy and the live metric stay
 * independent, add(MetricLong) merges another metric in, and the stringOn methods render the
 * fields as one separated line.
 */
package com.galtaren.util;

import java.util.ArrayList;
import java.util.List;

public class MetricLong extends MetricAbstract {

	public long count = 0;
	public long total = 0;
	public long last = 0;
	public long max = 0;
	public double emaShort = 0.0;
	public double emaLong = 0.0;
	public int bucketCount;
	public long[] bucketBoundaries; // lowerBound = boundaries[0], upperBound = boundaries[length-1]
	/**
	 * Holds one more slot than bucketBoundaries when boundaries are set; with no boundaries, slot
	 * i counts samples equal to i+1.
	 */
	public long[] buckets;

	public MetricLong() {
	}

	/**
	 * Builds boundaries around expected, stepping outward alternately with steps 2, 4, 8 and so
	 * on, until there are bucketCount-1 of them, which gives bucketCount buckets. With bucketCount
	 * 3 or less the loop is skipped, leaving two boundaries and three buckets. Example: expected
	 * 10 and bucketCount 6 give boundaries [4, 8, 10, 11, 13] and six buckets.
	 */
	public MetricLong(long expected, int bucketCount) {
		try {
			final long lb = expected;
			final long ub = expected + 1;
			List<Long> bb = new ArrayList<Long>();
			bb.add(lb);
			bb.add(ub);
			int incr = 2;
			// widen the boundaries around the expected value by doubling steps
			while (bb.size() < bucketCount - 1) {
				// The low side grows only while the step is below the first boundary, so
				// boundaries stay positive and a small expected value widens on the high side
				// alone.
				if (bb.get(0) > incr) {
					bb.add(0, bb.get(0) - incr);
				}
				// Rechecked after the prepend so the list never goes past bucketCount-1 entries.
				if (bb.size() < bucketCount - 1) {
					bb.add(bb.get(bb.size()-1) + incr);
				}
				incr *= 2;
			}
			this.bucketBoundaries = new long[bb.size()];
			for (int j = 0; j < bb.size(); j++) {
				bucketBoundaries[j] = bb.get(j);
			}
			this.buckets = new long[bb.size() + 1];
		} catch (Exception e) {
			error("MetricLong::MetricLong(" + expected + "," + bucketCount + ") exception", e);
		}
	}

	public MetricLong(long[] bbs) {
		setBuckets(bbs);
	}

	/**
	 * Leaves bucketBoundaries null, so addLocal maps sample values straight to slots.
	 */
	public MetricLong(int bucketsSize) {
		this.buckets = new long[bucketsSize];
	}

	/**
	 * The given array is kept by reference, not copied; null clears both arrays, which turns
	 * bucketing off in addLocal.
	 */
	public void setBuckets(long[] bbs) {
		try {
			if (null != bbs) {
				this.bucketBoundaries = bbs;
				this.buckets = new long[bucketBoundaries.length + 1];
			} else {
				this.bucketBoundaries = null;
				this.buckets = null;
			}
		} catch (Exception e) {
			error("MetricLong::setBuckets(" + bbs + ") exception", e);
		}
	}
	
	@Override
	public void reset() {
		try {
			super.reset();
			this.count = 0;
			this.total = 0;
			this.last = 0;
			this.max = 0;
			this.emaShort = 0.0;
			this.emaLong = 0.0;
			if (null != this.buckets) {
				this.buckets = new long[this.buckets.length];
			}
		} catch (Exception e) {
			error("MetricLong::reset() exception", e);
		}
	}
	
	@Override
	public MetricLong snapshot() {
		// Falls back to returning this live instance if cloning fails.
		MetricLong snap = this;
		try {
			try {
				snap = (MetricLong) this.clone();
				if (null != this.bucketBoundaries) {
					// The clone copies fields only, so the arrays are duplicated to keep later
					// samples out of the snapshot.
					snap.bucketBoundaries = this.bucketBoundaries.clone();
				}
				if (null != this.buckets) {
					snap.buckets = this.buckets.clone();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			error("MetricLong::snapshot() exception", e);
		}
		return snap;
	}
	
	public void addMilliAsPerSecond(final long milliseconds) {
		try {
			// Zero is skipped to avoid dividing by zero; integer division truncates, so 250 ms
			// gives 4 per second and 3000 ms gives 0.
			if (0 != milliseconds) {
				this.add(1000L / milliseconds);
			}
		} catch (Exception e) {
			error("MetricLong::addMilliAsPerSecond(" + milliseconds + ") exception", e);
		}
	}
	
	public void addNanoAsMicro(final long nanoseconds) {
		try {
			this.add(nanoseconds / NANO2MICRO);
		} catch (Exception e) {
			error("MetricLong::addNanoAsMicro(" + nanoseconds + ") exception", e);
		}
	}
	
	/**
	 * Only this path synchronizes on the instance; add and addLocal do not.
	 */
	public synchronized void adds(final long sample) {
		this.add(sample);
	}

	@Override
	public void add(final long sample) {
		this.addLocal(sample);
	}

	public void addLocal(final long sample) {
		try {
			// Once count passes MAXCOUNT the metric is reset before this sample, which then counts
			// as the first.
			if (count > MAXCOUNT) {
				reset();
			}
			this.last = sample;
			count++;
			// The first sample seeds total, max and both EMA fields directly instead of combining
			// with the zeroed values, so a negative first sample becomes max.
			if (1 == count) {
				total = sample;
				max = sample;
				emaShort = sample;
				emaLong = sample;
			} else {
				total += sample;
				max = Math.max(max, sample);
			}
			if (null != buckets) {
				if (null != bucketBoundaries) {
					int i;
					// Slot i counts samples at or above boundaries[i-1] and below boundaries[i];
					// samples at or above the last boundary fall through to the extra final slot.
					// With [4, 8, 10, 11, 13], 9 lands in slot 2 and 20 in slot 5.
					for (i=0; i < bucketBoundaries.length; i++) {
						if (sample < bucketBoundaries[i]) {
							buckets[i]++;
							break;
						}
					}
					if (i == bucketBoundaries.length) {
						buckets[i]++;
					}
				} else {
					// Sample n goes to slot n-1, clamped to the array: with 5 slots, 1 and
					// anything at or below 0 go to slot 0, and 9 goes to slot 4.
					int si = (int)(sample - 1);
					// peg sample values to buckets
					si = Math.max(0, si);
					si = Math.min(buckets.length-1, si);
				    buckets[si]++;
				}
			}
		} catch (Exception e) {
			error("MetricLong::addLocal(" + sample + ") exception", e);
		}
	}

	/**
	 * The time window widens to cover both metrics, totals and counts add, and max takes the
	 * larger. Buckets add element by element only when the lengths match; with no buckets here,
	 * the other's counts are copied; otherwise buckets stay as they were. last and the EMA fields
	 * are not merged.
	 */
	public void add(final MetricLong m) {
		try {
			this.msStart = Math.min(this.msStart, m.msStart);
			this.msStop = Math.max(this.msStop, m.msStop);
			this.total += m.total;
			this.count += m.count;
			this.max = Math.max(max, m.max);
			if (null != buckets && null != m.buckets && buckets.length == m.buckets.length) {
				for (int i = 0; i < buckets.length; i++) {
					buckets[i] += m.buckets[i];
				}
			} else if (null == buckets && null != m.buckets) {
				buckets = m.buckets.clone();
			}
		} catch (Exception e) {
			error("MetricLong::add(MetricLong) exception", e);
		}
	}

	/**
	 * Returns 0.0 rather than NaN when count is zero.
	 */
	public double ave() {
		try {
			return (0 == count ? 0.0 : ((double)total)/(double)count);
		} catch (Exception e) {
			error("MetricLong::ave() exception", e);
		}
		return 0.0;
	}

	@Override
	public void stringOn(final StringBuffer sb) {
		try {
			sb.append(df.format(this.ave()));
			sb.append(sep);
			sb.append(this.max);
			sb.append(sep);
			sb.append(df.format(perSecond(this.count)));
			sb.append(sep);
			sb.append(this.count);
			sb.append(sep);
			sb.append(df.format(perSecond(this.total)));
			sb.append(sep);
			sb.append(this.total);
			sb.append(sep);
			sb.append(this.msStop - this.msStart);
			stringOnArray(this.bucketBoundaries, sb);
			stringOnArray(this.buckets, sb);
		} catch (Exception e) {
			error("MetricLong::stringOn(StringBuffer) exception", e);
		}
	}

	@Override
	public void stringOnTotal(final StringBuffer sb) {
		try {
			sb.append(df.format(this.ave()));
			sb.append(sep);
			sb.append(this.max);
			sb.append(sep);
			sb.append(df.format(perSecond(this.count)));
			sb.append(sep);
			sb.append(this.count);
			sb.append(sep);
			sb.append(df.format(perSecond(this.total)));
			sb.append(sep);
			sb.append(this.total);
			sb.append(sep);
			sb.append(this.msStop - this.msStart);
			stringOnArray(this.bucketBoundaries, sb);
			stringOnArray(this.buckets, sb);
		} catch (Exception e) {
			error("MetricLong::stringOnTotal(StringBuffer) exception", e);
		}
	}
	
	public void stringOnAve(final StringBuilder sb) {
		try {
			sb.append(df.format(this.ave()));
		} catch (Exception e) {
			error("MetricLong::stringOnAve(StringBuilder) exception", e);
		}
	}


}
