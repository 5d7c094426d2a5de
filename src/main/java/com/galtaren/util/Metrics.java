/*
 * Groups named child metrics under one prefix and drives them together. Children are created
 * lazily on the first add for a key, as a plain or direct-index MetricLong, or placed with
 * putAdHoc. reset, stop and snapshot are passed down to each child. snapshot returns a copy
 * holding its own map of child snapshots and then resets the live instance, so each call hands
 * over one interval's values. logOn walks nested groups and writes one line per leaf, gated by a
 * per-key log cached in the static lAdHocs map.
 */
package com.galtaren.util;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.pipeline.metrics.MetricsManager;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class Metrics extends MetricAbstract {
	
	public String prefix = null;
	protected ConcurrentMap<String, MetricAbstract> mAdHoc = new ConcurrentHashMap<String, MetricAbstract>();
	/**
	 * Static and shared by all instances, so the same key resolves to the same log everywhere.
	 */
	protected static ConcurrentMap<String, Log> lAdHocs = new ConcurrentHashMap<String, Log>(); 

	/**
	 * Looks up the log for a key, creating it on first use under the metrics category's adHoc
	 * branch.
	 */
	public static Log getAdHocLog(final String s) {
		Log l = lAdHocs.get(s);
		if (null == l) {
			l = LogFactory.getLog(MetricsManager.METRICS_CATEGORY + ".publisher.adHoc." + s);
			lAdHocs.put(s, l);
		}
		return l;
	}

	@Override
	public void reset() {
		try {
			super.reset();
			Iterator<MetricAbstract> mi = mAdHoc.values().iterator();
			while (mi.hasNext()) {
				mi.next().reset();
			}
		} catch (Exception e) {
			error("Metrics::rest() exception", e);
		}
	}

	@Override
	public void stop() {
		try {
			this.msStop = System.currentTimeMillis();
			Iterator<MetricAbstract> mi = mAdHoc.values().iterator();
			while (mi.hasNext()) {
				mi.next().stop();
			}
		} catch (Exception e) {
			error("Metrics::stop() exception", e);
		}
	}

	@Override
	public MetricAbstract snapshot() {
		// Returns this live instance if cloning fails.
		Metrics snap = this;
		try {
			snap = (Metrics) this.clone();
			// The clone would otherwise share the live map; a fresh map keeps the snapshot's
			// children separate.
			snap.mAdHoc = new ConcurrentHashMap<String, MetricAbstract>();
			snapshotTo(snap);
			// Stop stamps the snapshot's and its children's stop times. The live reset runs only
			// after the child copies exist, so the snapshot holds the values gathered before it.
			snap.stop();
			reset();
		} catch (Exception e) {
			error("Metrics::snapshot() exception", e);
		}
		return snap;
	}

	public void snapshotTo(final Metrics snap) {
		try {
			Iterator<Map.Entry<String, MetricAbstract>> mi = mAdHoc.entrySet().iterator();
			while (mi.hasNext()) {
				Map.Entry<String, MetricAbstract> me = mi.next();
				MetricAbstract lms = me.getValue().snapshot();
				snap.mAdHoc.put(me.getKey(), lms);
			}
		} catch (Exception e) {
			error("Metrics::snapshotTo(Metrics) exception", e);
		}
	}

	public void logOn(final Log ml) {
		try {
			Iterator<Map.Entry<String, MetricAbstract>> mi = mAdHoc.entrySet().iterator();
			while (mi.hasNext()) {
				Map.Entry<String, MetricAbstract> me = mi.next();
				MetricAbstract mev = me.getValue();
				// Nested groups log through their own prefix and children.
				if (mev instanceof Metrics) {
					((Metrics) mev).logOn(ml);
				} else {
					Log ahl = getAdHocLog(me.getKey());
					// The per-key log only decides whether the line is produced; the line itself
					// is written to ml. A null prefix prints as "null".
					if (null != ahl && ahl.isInfoEnabled()) {
						StringBuilder sb = new StringBuilder();
						sb.append(prefix).append(sep).append(me.getKey()).append(sep);
						ml.info(me.getValue().toString(sb.toString()));
					}
				}
			}
		} catch (Exception e) {
			error("Metrics::logOn(Log) exception", e);
		}
	}

	/**
	 * Merges another group key by key. A key missing here is first created as a MetricLong, so a
	 * nested group under a new key is not merged because the types differ; other mismatched pairs
	 * are skipped too.
	 */
	public void add(final Metrics pm) {
		try {
			Iterator<Map.Entry<String, MetricAbstract>> pmi = pm.mAdHoc.entrySet().iterator();
			while (pmi.hasNext()) {
				Map.Entry<String, MetricAbstract> pme = pmi.next();
				MetricAbstract mym = getAdHocMetric(pme.getKey());
				MetricAbstract m = pme.getValue();
				if (mym instanceof MetricLong && m instanceof MetricLong) {
					((MetricLong) mym).add((MetricLong) pme.getValue());
				} else if (mym instanceof Metrics && m instanceof Metrics) {
					((Metrics) mym).add((Metrics) pme.getValue());
				}
			}
		} catch (Exception e) {
			error("Metrics::add(Metrics) exception", e);
		}
	}
	
	@Override
	public void add(final long l) {
		//do nothing
	}

	public MetricAbstract putAdHoc(final String s, final MetricAbstract ma) {
		try {
			return mAdHoc.put(s, ma);
		} catch (Exception e) {
			error("Metrics::putAdHoc(" + s + ", AbstractMetric) exception", e);
			return null;
		}
	}
	
	public void addNanoAsMicro(final String key, final long nanoseconds) {
		this.add(key, nanoseconds / NANO2MICRO);
	}
	
	public void addLogBase2(final String key, final long sample) {
		this.add(key, intLogBase2(sample));
	}

	public void add(final String key, final long sample) {
		try {
			getAdHocMetric(key).add(sample);
		} catch (Exception e) {
			error("Metrics::add(" + key + ") exception", e);
		}
	}

	/**
	 * Creates a bucketless MetricLong on first use, starting its window at this group's start
	 * time.
	 */
	public MetricAbstract getAdHocMetric(final String key) {
		try {
			MetricAbstract m = mAdHoc.get(key);
			if (null == m) {
				m = new MetricLong();
				m.msStart = this.msStart;
				mAdHoc.put(key, m);
			}
			return m;
		} catch (Exception e) {
			error("Metrics::getAdHocMetric(" + key + ") exception", e);
			return null;
		}
	}
	
	public void addNanoAsMicro(final String key, final int buckets, final long nanoseconds) {
		this.add(key, buckets, nanoseconds / NANO2MICRO);
	}
	
	public void addLogBase2(final String key, final int buckets, final long sample) {
		this.add(key, buckets, intLogBase2(sample));
	}

	public void add(final String key, final int buckets, final long sample) {
		try {
			getAdHocMetric(key, buckets).add(sample);
		} catch (Exception e) {
			error("Metrics::add(" + key + ", " + buckets + ") exception", e);
		}
	}

	/**
	 * The bucket count applies only when the key is new; an existing child keeps its layout. New
	 * children use direct-index buckets, so sample n is counted in slot n-1.
	 */
	public MetricAbstract getAdHocMetric(final String key, final int buckets) {
		try {
			MetricAbstract m = mAdHoc.get(key);
			if (null == m) {
				m = new MetricLong(buckets);
				m.msStart = this.msStart;
				mAdHoc.put(key, m);
			}
			return m;
		} catch (Exception e) {
			error("Metrics::getAdHocMetric(" + key + ", " + buckets + ") exception", e);
			return null;
		}
	}

	/**
	 * Joins parts with sep; an empty array gives an empty string, and a null array is reported and
	 * yields "error".
	 */
	public static String makePrefix(final String[] parts) {
		try {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < parts.length; i++) {
				if (i > 0) {
					sb.append(sep);
				}
				sb.append(parts[i]);
			}
			return sb.toString();
		} catch (Exception e) {
			error("Metrics::makePrefix(String[]) exception", e);
			return "error";
		}
	}

}
