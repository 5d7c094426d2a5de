package com.galtaren.util;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import java.text.DecimalFormat;

/**
 * Base class for metrics taken over a measured interval: keeps start and stop
 * times, computes rates per second, and provides string formatting helpers.
 * Subclasses decide how samples are recorded.
 */

public abstract class MetricAbstract implements Cloneable {
	protected static Log errLog = LogFactory.getLog(MetricAbstract.class);

    // I: protected helper methods
   	//    =======================

    protected static void error(String m, Exception e) {
		try {
			errLog.error(m, e);
		} catch (Exception x) {
			// logging itself failed, so nothing more can be done with the error
		}
	}


	// I: public static data
    //    =================
	public static int NANO2MICRO = 1000;
	public static double ln2 = Math.log(2.0);
    /**
     * Gives the floor of log2, with samples below 1 counted as 1, which gives 0. For example, 1000
     * gives 9, since log2(1000) is about 9.97.
     */
    public int intLogBase2(long sample){
        return (int) (Math.log(Math.max(sample, 1))/ln2);
    }


    /**
     * Each M1 value is one minus its weight. For example, EMAShortM1 is 0.999.
     */
    public static double EMAShort = 0.001;
	public static double EMAShortM1 = 1.0 - EMAShort;
	public static double EMALong = 0.0001;
	public static double EMALongM1 = 1.0 - EMALong;
	public static long MAXCOUNT = 1000000;
	public static String sep = ", ";


	// I: public instance data structures
    //    ==============================
		public long msStart = System.currentTimeMillis();
		public long msStop = System.currentTimeMillis();


    // I: public instance methods
    //    =======================
		public void stop(){msStop = System.currentTimeMillis();}
		public void reset(){msStart = System.currentTimeMillis(); msStop = System.currentTimeMillis();}
		/**
		 * Returns this same object, not a copy.
		 */
		public MetricAbstract snapshot(){ return this;}
		public abstract void add(long n);
        public void addLogBase2(long n){ add(intLogBase2(n));}
		public long duration(){ return msStop - msStart;}
		/**
		 * A zero duration gives 0 instead of dividing by zero. For example, 500 events over 2000
		 * ms gives 250.0.
		 */
		public double perSecond(long n) {
			long d = duration();
			return (d == 0) ? 0 : n / (d / 1000.0);
		}


    // I: string methods
    //  ================
	DecimalFormat df = new DecimalFormat("#0.00");
    public void stringOn(StringBuffer sb){}
    public void stringOnTotal(StringBuffer sb){}

	/**
	 * Appends the separator first, for example ", [1, 2, 3]". A null array appends nothing.
	 */
	public void stringOnArray(long[] la, StringBuffer sb){
		try{
			if (la == null) return;
			sb.append(sep + "[");
			for (int i = 0; i < la.length; i++) {
				if (i > 0) sb.append(sep);
				sb.append(la[i]);
			}
			sb.append("]");

		}catch(Exception e){
			error("MetricAbstract::stringOnArray(" + la + ", " + sb + ") exception", e);
		}
	}

    public String toString(){
        return toString("");
    }

    /**
     * Any failure in stringOn is logged, and "error" is returned instead of throwing.
     */
    public String toString(String prefix){
		try{
		    StringBuffer sb = new StringBuffer(32);
            sb.append(prefix);
            stringOn(sb);
			return sb.toString();
		}catch(Exception e){
			error("MetricAbstract::toString(" + prefix + ") exception", e);
			return "error";
		}
	}
}
