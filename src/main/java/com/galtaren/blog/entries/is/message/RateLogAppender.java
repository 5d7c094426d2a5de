/*
 * Writes each logging event as a binary LogEntry into a .bin file, with a companion .meta file
 * that receives organization, currency and stream metadata while the files are open. Files are
 * named from the root given to setFile plus an hour stamp and a rolling index. They roll to a new
 * hour stamp once the hour passes, checked on each append and by a timer shared by all appenders,
 * and to the next index within the hour once the data file passes 1 GiB. setDirectory and setFile
 * come before start, which opens the files.
 */
package com.galtaren.blog.entries.is.message;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import com.galtaren.blog.DataLogWriter;
import com.galtaren.blog.entries.LogEntry;
import com.galtaren.blog.entries.LogGeneralEntry;
import com.galtaren.blog.metadata.ratelog.RateLogMetadata;
import com.galtaren.blog.metadata.ratelog.RateLogMetadataListener;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

public class RateLogAppender extends AppenderBase<ILoggingEvent> implements RateLogMetadataListener
{
    // time of next roll in ms
    private long nextRollTime_ = 0;
    /**
     * Open data file; replaced on every roll.
     */
    private DataLogWriter dataLogFileChannel;
    /**
     * Registered with the RateLogMetadata singleton from openFiles until closeFiles.
     */
    private RateMetaDataWriter rateMetaDataWriter_;
    private String directory_ = "./";
    /**
     * Root as given to setFile; filename_ adds the hour stamp.
     */
    private String filenameRoot_ = "";
    private String filename_;
    /**
     * Index of the open file within the current hour stamp.
     */
    private int currentRollIndex_;

    public RateLogAppender() {        
    }
    
    /**
     * Context and directory are set before setFile, because setFile builds paths from directory_;
     * start then opens the files.
     */
    public RateLogAppender(RateLogAppender rateLogAppender, String filename) {
        setContext(rateLogAppender.getContext());
        setDirectory(rateLogAppender.getDirectory());
        setFile(filename);
    }
    
    /**
     * The clone writes its own files under the same directory, named from specialization, and is
     * started before it is returned.
     */
    public RateLogAppender specializedClone(String specialization) throws IOException {
        RateLogAppender newRateLogAppender = new RateLogAppender(this, specialization);
        newRateLogAppender.start();
        return newRateLogAppender;
    }
    
    @Override
    public void start()
    {
        openFiles(directory_+"/"+filename_+"."+currentRollIndex_);
        synchronized (this) {
            if (timerTask_ == null) {
                timerTask_ = new RollingTimerTask();
                // set up hourly rolling; a start after the roll time (a restart) rolls at once
                long delay = Math.max(0, nextRollTime_ - System.currentTimeMillis());
                long period = 60 * 60 * 1000;
                timer_.scheduleAtFixedRate(timerTask_, delay, period);
            }
        }
        super.start();
    }

    /**
     * Closes the files, unregisters their metadata writer and ends the hourly roll; start opens
     * and schedules them again.
     */
    @Override
    public synchronized void stop()
    {
        // Calling super.stop first makes isStarted false, so a timer run waiting on the lock finds
        // nothing to roll.
        super.stop();
        if (timerTask_ != null) {
            timerTask_.cancel();
            timerTask_ = null;
        }
        closeFiles();
    }

    public void setDirectory(String path)
    {
        directory_ = path;
    }

    public String getDirectory()
    {
        return directory_;
    }

    public void setFile(String file)
    {
        // Null, or the same String object already set, changes nothing.
        if(file == null || filenameRoot_ == file) {
            return;
        }

        filenameRoot_ = file;
        closeFiles();

        Date now = new Date();
        now.setTime(System.currentTimeMillis());
        filename_ = file.trim()+"_"+(new SimpleDateFormat("yyyy-MM-dd-HH")).format(now);
        int rollingIndex = 0;

        // Probes for the first index with no .bin file in this hour, so a restart within the hour
        // does not overwrite earlier files; with .0.bin and .1.bin present it picks 2.
        while(true)
        {
            File newFile = new File(directory_+"/"+filename_+"."+rollingIndex+".bin");
            if(!newFile.exists()) {
                currentRollIndex_=rollingIndex;
                break;
            }
            rollingIndex++;
        }
        
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(now);
        // move ahead to next rolling time
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        nextRollTime_ = calendar.getTimeInMillis();

        // Only a running appender is reopened here; otherwise start() opens the files once.
        if(isStarted())
            start();
    }

    public String getFile()
    {
        return filename_;
    }

    @Override
    protected void append(ILoggingEvent eventObject)
    {
        try {
            Object[] arguments = eventObject.getArgumentArray();
            // Rolling before the write puts the entry in the file of the hour in which it is
            // written.
            checkRollingFile();
            LogEntry logEntry;
            // An event whose first argument is a LogEntry is written as that entry; any other
            // event is wrapped as a LogGeneralEntry holding its formatted message and event time.
            if(arguments != null && arguments.length > 0 && arguments[0] instanceof LogEntry) {
                logEntry = (LogEntry)arguments[0];
                dataLogFileChannel.writeLog(logEntry);
            } else {
                logEntry = new LogGeneralEntry(eventObject.getTimeStamp(), eventObject.getFormattedMessage());
                dataLogFileChannel.writeLog(logEntry);
            }
            long endPos = dataLogFileChannel.position();
            // 1L << 30 is 1,073,741,824 bytes; the limit is checked after the write, so a file
            // ends just past it and the next entry goes to the next index within the same hour
            // stamp.
            if(endPos > 1L << 30) {
                closeFiles();
                currentRollIndex_++;
                openFiles(directory_+"/"+filename_+"."+currentRollIndex_);
            }
        } catch(IOException e)
        {
            // The failure is reported through addError and not rethrown.
            addError("Failed to write to " + filename_, e);
        }
    }

    private void openFiles(String baseName)
    {
        dataLogFileChannel = new DataLogWriter(baseName+".bin");
        rateMetaDataWriter_ = new RateMetaDataWriter(baseName+".meta");
        RateLogMetadata.instance().addRateLogMetadataListener(rateMetaDataWriter_);
    }

    private void closeFiles()
    {
        // An IOException from closing the data file skips the metadata writer's removal and close;
        // the exception is printed, not thrown.
        try {
            if(dataLogFileChannel != null)
            {
                dataLogFileChannel.close();
            }
            if(rateMetaDataWriter_ != null)
            {
                RateLogMetadata.instance().removeRateLogMetadataListener(rateMetaDataWriter_);
                rateMetaDataWriter_.close();
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized with doAppend, so the timer never swaps the files under a write. A stopped
     * appender does not roll.
     */
    private synchronized void checkRollingFile()
    {
        long current = System.currentTimeMillis();
        if(isStarted() && current > nextRollTime_)
        {
            // time to roll.  start using new files.
            closeFiles();
            // The new hour stamp always starts at index 0 without probing for existing files,
            // unlike setFile.
            currentRollIndex_ = 0;

            Date now = new Date();
            now.setTime(current);
            filename_ = filenameRoot_.trim()+"_"+(new SimpleDateFormat("yyyy-MM-dd-HH")).format(now);
            openFiles(directory_+"/"+filename_+"."+currentRollIndex_);
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime(now);
            // move ahead to next rolling time
            calendar.add(Calendar.HOUR_OF_DAY, 1);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            nextRollTime_ = calendar.getTimeInMillis();
        }
    }

    @Override
    public void addOrganization(int index, String shortName)
    {
        // Requires open files; before the first openFiles rateMetaDataWriter_ is null.
        rateMetaDataWriter_.addOrganization(index, shortName);
    }

    @Override
    public void addCurrency(int index, String shortName)
    {
        rateMetaDataWriter_.addCurrency(index, shortName);
    }

    @Override
    public void addOrgStream(Integer streamIndex, int orgIndex, String stream)
    {
        rateMetaDataWriter_.addOrgStream(streamIndex, orgIndex, stream);
    }
    
    /**
     * One timer thread is shared by all appenders. It is a daemon, so it does not keep a program
     * from exiting.
     */
    private static Timer timer_ = new Timer(true);
    /**
     * Non-null while a roll check is scheduled; start and stop set it under this object's lock.
     */
    private RollingTimerTask timerTask_ = null;
    private class RollingTimerTask extends TimerTask {

        @Override
        public void run() {
            checkRollingFile();
        }
    
    }

}
