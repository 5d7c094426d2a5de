/*
 * Checks the binary logging path end to end. Appenders attached to logback loggers write files
 * into a temporary folder, and LogParser.main turns those files back into text captured from
 * standard output. The tests cover plain and gzipped files, a rate appender behind an
 * AsyncAppender together with its metadata file, a rate entry read from a split stream, and
 * metadata records written from two threads at once.
 */
package com.galtaren.blog;

import ch.qos.logback.classic.AsyncAppender;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import com.galtaren.blog.entries.LogGeneralEntry;
import com.galtaren.blog.entries.is.message.LogV2MarketRateEntryV1Reader;
import com.galtaren.blog.entries.is.message.LogV2MarketRateEntryV1Writer;
import com.galtaren.blog.entries.is.message.RateLogAppender;
import com.galtaren.blog.entries.is.message.RateMetaDataWriter;
import com.galtaren.blog.metadata.ratelog.RateLogMetadata;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

import junit.framework.TestCase;

import org.slf4j.LoggerFactory;

public class BinaryLogTest extends TestCase
{
    private File dir;
    /**
     * The cast requires logback to be the SLF4J binding; the appender tests attach their appenders
     * to this one context.
     */
    private LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();

    protected void setUp() throws Exception
    {
        dir = Files.createTempDirectory("blog").toFile();
    }

    protected void tearDown()
    {
        // listFiles does not descend into subfolders, so this expects only plain files in the
        // folder.
        for (File f : dir.listFiles())
        {
            f.delete();
        }
        dir.delete();
    }

    /** The base name of the first file written for root, whatever the hour. */
    private String base(String root)
    {
        for (File f : dir.listFiles())
        {
            // The hour part of the name is not known in advance, so the file is found by its root
            // and its .0.bin ending. The returned path drops that ending, which is the form parse
            // passes to LogParser.
            if (f.getName().startsWith(root + '_') && f.getName().endsWith(".0.bin"))
            {
                return f.getPath().substring(0, f.getPath().length() - ".0.bin".length());
            }
        }
        return null;
    }

    private static String parse(String... args) throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // LogParser.main prints to standard output, so the stream is swapped for a buffer and
        // restored in finally even when parsing throws.
        System.setOut(new PrintStream(buf, true));
        try
        {
            LogParser.main(args);
        }
        finally
        {
            System.setOut(out);
        }
        return buf.toString();
    }

    public void testBinaryAppenderWritesWhatLogParserReadsPlainAndGzipped() throws Exception
    {
        // the order a logback config sets it up
        BinaryAppender appender = new BinaryAppender();
        appender.setContext(context);
        appender.setDirectory(dir.getPath());
        appender.setFile("general");
        appender.start();
        Logger logger = context.getLogger("test.binary");
        logger.setAdditive(false);
        logger.addAppender(appender);

        logger.info("plain {}", 1);
        // The entry argument decides the line: its time of 5000 ms and its text are printed, and
        // the message string is ignored.
        logger.info("ignored", new LogGeneralEntry(5000L, "as is"));
        String base = base("general");
        String expected = "LOG 1970-01-01 00:00:05.000  [as is]";
        String text = parse(base);
        // The first line's time is the moment of logging, so only its shape is matched; \R accepts
        // any line ending.
        assertTrue(text, text.matches("LOG [-0-9: .]+ \\[plain 1\\]\\R" + java.util.regex.Pattern.quote(expected) + "\\R"));

        File bin = new File(base + ".0.bin");
        try (GZIPOutputStream gz = new GZIPOutputStream(new FileOutputStream(base + ".0.bin.gz")))
        {
            Files.copy(bin.toPath(), gz);
        }
        // With the plain file gone, the same base must be read from the .gz copy and give
        // identical text.
        bin.delete();
        assertEquals(text, parse(base));
    }

    /**
     * A market rate with a long quote id and tiers of bid and offer, the last one bid only, laid
     * out as LogV2MarketRateEntryV1 reads it.
     */
    private static ByteBuffer marketRate(int tiers)
    {
        // 256 bytes hold the 47 bytes written before the tiers plus up to eight tiers of at most
        // 26 bytes each.
        ByteBuffer b = ByteBuffer.allocate(256);
        b.put((byte) 1).putInt(3).put((byte) 7).put((byte) 1).put((byte) 2).put((byte) 0);
        b.putLong(1000L).putLong(2000L).putShort((short) 5).put((byte) 1).putLong(111L);
        b.put((byte) 1).putLong(3000L).put((byte) 0).put((byte) tiers);
        for (int i = 1; i <= tiers; i++)
        {
            // For two tiers, tier 1 gives bid 1000 at 1.5 and offer 2000 at 1.75, while tier 2
            // gives bid 2000 at 1.5 and only a 0 byte where the offer would be.
            b.put((byte) 1).putInt(1000 * i).putDouble(1.5);
            if (i < tiers) b.put((byte) 1).putInt(2000 * i).putDouble(1.75);
            else b.put((byte) 0);
        }
        b.flip();
        return b;
    }

    public void testRateLogAppenderThroughBlogUtilWritesRatesAndMetadataOnce() throws Exception
    {
        RateLogAppender rates = new RateLogAppender();
        rates.setContext(context);
        rates.setDirectory(dir.getPath());
        rates.setFile("rates");
        rates.start();
        AsyncAppender async = new AsyncAppender();
        async.setContext(context);
        async.addAppender(rates);
        async.start();
        Logger parent = context.getLogger("test.rates");
        parent.setAdditive(false);
        parent.addAppender(async);

        RateLogMetadata.instance().addOrganization(3, "BANKA");
        RateLogMetadata.instance().addCurrency(1, "EUR");
        RateLogMetadata.instance().addCurrency(2, "USD");
        // BlogUtil joins the parent and child names and returns the same logger on a second
        // request; the files checked below are the ones named after own.
        Logger own = (Logger) BlogUtil.getLogger("test.rates", "own");
        assertEquals("test.rates.own", own.getName());
        assertSame(own, BlogUtil.getLogger("test.rates", "own"));
        LogV2MarketRateEntryV1Writer entry = new LogV2MarketRateEntryV1Writer();
        entry.logMarketRate(marketRate(2));
        own.info("rate", entry);
        own.info("text");
        // Requires own to have an appender, since next throws otherwise; it is stopped before the
        // files below are measured and parsed.
        own.iteratorForAppenders().next().stop();
        // the stopped appender's metadata file takes no more records
        RateLogMetadata.instance().addCurrency(4, "JPY");

        String base = base("own");
        // the second request opened no second file
        assertFalse(new File(base + ".1.bin").exists());
        // one organization record (12 bytes) and two currency records (10 each), written once
        assertEquals(32, new File(base + ".0.meta").length());
        String text = parse("-debug", base);
        assertTrue(text, text.contains("\t[3]=>[BANKA]"));
        // one line a tier, whole; the one-sided tier prints its absent offer as 0.0 0
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd HH:mm:ss:SSS");
        // Both times are formatted here in the JVM's zone, so the expectation follows whatever
        // zone the test runs in; 2000 is printed before 1000.
        String times = f.format(new Date(2000L)) + ' ' + f.format(new Date(1000L)) + " BANKA EUR USD ";
        String valueDate = " Active GMT Id=111 " + f.format(new Date(3000L)) + " TIER ";
        assertTrue(text, text.contains("  [" + times + "1.5 1000 1.75 2000" + valueDate + "1 StrIdx_7 \n"
                + times + "1.5 2000 0.0 0" + valueDate + "2 StrIdx_7 \n]"));
        // The plain text message comes after the rate lines and ends the output.
        assertTrue(text, text.matches("(?s).*\nLOG [-0-9: .]+ \\[text\\]\\R"));
        // the rate appender's flush timer does not keep a program from exiting
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getClass().getName().equals("java.util.TimerThread")) assertTrue(t.isDaemon());
    }

    public void testRateEntryReadFromAStreamThatDeliversItInTwoParts() throws Exception
    {
        LogV2MarketRateEntryV1Writer entry = new LogV2MarketRateEntryV1Writer();
        entry.logMarketRate(marketRate(2));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(out);
        entry.writeLog(os);
        os.writeInt(42);
        byte[] b = out.toByteArray();
        // past the 12 byte header that LogParser reads
        DataInputStream in = new DataInputStream(new SequenceInputStream(new ByteArrayInputStream(b, 12, 40),
                new ByteArrayInputStream(b, 52, b.length - 52)));
        // A single read on a SequenceInputStream returns bytes from one part only, so readLog has
        // to keep reading across the join at byte 52. Finding 42 next shows it took exactly the
        // entry's bytes.
        new LogV2MarketRateEntryV1Reader(0).readLog(in);
        assertEquals(42, in.readInt());
    }

    public void testMetadataFromTwoThreadsIsWrittenRecordByRecord() throws Exception
    {
        final RateMetaDataWriter writer = new RateMetaDataWriter(dir + "/two.meta");
        Thread other = new Thread()
        {
            public void run()
            {
                for (int i = 0; i < 20000; i++) writer.addCurrency(i, "EUR");
            }
        };
        other.start();
        for (int i = 0; i < 20000; i++) writer.addOrganization(i, "BANKA");
        other.join();
        // close comes after join, so the records of both threads are in before the file is read.
        writer.close();
        try (DataInputStream in = new DataInputStream(new FileInputStream(dir + "/two.meta")))
        {
            for (int i = 0; i < 40000; i++)
            {
                // Each record is a type byte, an int and a UTF string; a record cut into by the
                // other thread's bytes would break this pattern and the string check.
                byte type = in.readByte();
                in.readInt();
                // Type 0 is expected for organizations and any other type for currencies.
                assertEquals(type == 0 ? "BANKA" : "EUR", in.readUTF());
            }
            // Exactly 40000 records, with nothing after them.
            assertEquals(-1, in.read());
        }
    }
}
