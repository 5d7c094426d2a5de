/*
 * Writes the same number of random messages through LogFactory loggers twice, first with spaces
 * logging off and then with it on. The test method sets the factory flag before fetching each
 * logger array and passes the array to log_simple, then ends with one direct call to
 * SpacesLogC.log.
 */
package com.galtaren.log.test;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;
import com.galtaren.log.SpacesLogC;
import com.galtaren.log.SpacesLogConfigMBeanC;

import java.util.Random;

import junit.framework.TestCase;

public class SpacesLogTestC extends TestCase
{
    private static final int LOGGER_CNT = 10;

    /**
     * Only the first six loggers are ever used, because nextInt(6) returns 0 to 5, so the array
     * must hold at least six.
     */
    public void log_simple( Log[] loggers, int log_count )
    {
        String prefix = LogFactory.isSpacesEnabled() ? "Spaces" : "Sync";
        Random rand = new Random();
        long start = System.currentTimeMillis();
        String msg1 = "I am doing "+prefix+" logging - ";

        for( int i=0; i<log_count; i++)
        {
            Log logger = loggers[rand.nextInt(6)];
            String msg = msg1+i;
            // nextInt(4) returns 0 to 3, so each message gets exactly one of the four levels.
            switch (rand.nextInt(4))
            {
                case 0:
                    logger.error( msg ); break;
                case 1:
                    logger.warn( msg ); break;
                case 2:
                    logger.info( msg ); break;
                case 3:
                    logger.debug( msg ); break;
            }
        }
    }


    public void testSpacesLoggingSingleThreaded()
    {
        LogFactory factory = LogFactory.getInstance();
        String[] categories = {"a.x","a.y","a.z","b.c","b.d","c.e"};

        Log[] sync_loggers = new Log[LOGGER_CNT];
        Random rand = new Random();

        // The flag is cleared before getLogger, so these loggers are fetched with spaces off;
        // names may repeat across the ten picks.
        LogFactory.setSpacesEnabled(false);
        for ( int i=0; i<LOGGER_CNT; i++)
        {
            sync_loggers[i] = factory.getLogger("sync."+categories[rand.nextInt(6)] );
        }


        int log_count = 400;
        log_simple( sync_loggers, log_count );


        // Both the factory flag and the config singleton are enabled before fetching the spaces
        // loggers.
        LogFactory.setSpacesEnabled(true);
        SpacesLogConfigMBeanC config = (SpacesLogConfigMBeanC)SpacesLogConfigMBeanC.getInstance();
        config.setEnabled(true);
        Log[] spaces_loggers = new Log[LOGGER_CNT];

        for ( int i=0; i<LOGGER_CNT; i++)
        {
            spaces_loggers[i] = factory.getLogger("spaces."+categories[rand.nextInt(6)] );
        }


        log_simple( spaces_loggers, log_count);


        // The cast below throws ClassCastException if the factory returns another Log type.
        Log log = factory.getLogger( "spaces.test");
        Throwable th = null;
        ((SpacesLogC)log).log(null, "spaces.test", "[-]", 0, 1, th);
    }

}
