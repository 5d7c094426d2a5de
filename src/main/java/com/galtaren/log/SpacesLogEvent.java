/*
 * Holds one log entry in a ring-buffer slot. SpacesLogC.log fills it through the setters on the
 * producer thread, and handleLogEvent reads the package-private fields directly on the consumer
 * thread. Slots are created once through getEventFactory and then reused, so each publish must
 * overwrite every field.
 */
package com.galtaren.log;

import com.lmax.disruptor.EventFactory;

public class SpacesLogEvent{

	String cat;
	/**
	 * Holds a logback int level such as DEBUG_INT; handleLogEvent writes only DEBUG, INFO, WARN
	 * and ERROR.
	 */
	int level;
	String usrname;
	long timestamp;
	String threadname;
	Throwable th;
	String msg;
	public void setValues(String cat, int level, String usrname, long timestamp,  String threadname, Throwable th, String msg) {
		this.cat = cat;
		this.level = level;
		this.usrname = usrname;
		this.timestamp = timestamp;
		this.threadname = threadname;
		this.th = th;
		this.msg = msg;
	}
	public void setThreadname(String threadname) {
		this.threadname = threadname;
	}
	public void setUsrname(String usrname) {
		this.usrname = usrname;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public void setTh(Throwable th) {
		this.th = th;
	}
	public void setCat(String cat) {
		this.cat = cat;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}	
	public void setLevel(int level) {
		this.level = level;
	}	
	/**
	 * A level of 0 matches none of the levels handleLogEvent writes.
	 */
	public void reset(){
		cat = null;
		level = 0;
		usrname = null;
		timestamp = 0;
		threadname = null;
		th = null;
		msg = null;
	}
	@Override public String toString() {
		return "SpacesLogEvent [cat=" + cat + ", level=" + level
				+ ", usrname=" + usrname + ", timestamp=" + timestamp
				+ ", threadname=" + threadname + ", th=" + th + ", msg=" + msg
				+ "]";
	}
	

	public static EventFactory<SpacesLogEvent> getEventFactory()
    {
        return new EventFactory<SpacesLogEvent>()
        {
            // The disruptor calls this once for each slot when it builds the ring.
            public SpacesLogEvent newInstance()
            {
                return new SpacesLogEvent();
            }
        };
    }
	

	
}
