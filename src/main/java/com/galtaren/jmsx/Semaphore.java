package com.galtaren.jmsx;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

/**
 * A read/write lock allowing any number of readers or up to
 * maxAcquisitions read/write holders, but not both at once.
 * An exclusive acquisition makes further acquire calls fail with
 * ExclusivelyLockedException until it is released.
**/
public class Semaphore 
   {
   protected Log log = LogFactory.getLog(this.getClass());
   /**
    * At most one kind of holder exists at a time: readers wait while RWcounter > 0, and read/write
    * callers wait while ROcounter > 0.
    */
   private int ROcounter = 0;
   private int RWcounter = 0;
   private int maxRWCounter = 1;
   private String _name = null;

   public Semaphore()
      { this( 1, "Semaphore" ); }
   public Semaphore( String name )
      { this( 1, name ); }
   public Semaphore(int maxAcquisitions, String name)
      {
      if ( maxAcquisitions < 1 )
         throw new IllegalArgumentException( maxAcquisitions + " < 1" );

      maxRWCounter = maxAcquisitions;
      _name = name;
      }

   /*---------------  READ OPERATIONS ---------------------------------------*/
   
   public synchronized void releaseRead() 
      {
      // An unmatched release is clamped at zero rather than driving the count negative.
      --ROcounter;

      if ( ROcounter < 0 )
         ROcounter = 0;

      notifyAll();
      }

   public synchronized void acquireRead()
      {
      // Readers poll every 100 ms, so they also notice an exclusive lock between notifications.
      // Interrupts are ignored and the loop keeps waiting.
      while ( RWcounter > 0 )
         {
         if ( _isBlocked )
            throw new ExclusivelyLockedException();
      
         try { wait( 100 ); } catch ( InterruptedException e ) {}
         }
      ++ROcounter;
      }
   
   
   /*---------------  READ/WRITE OPERATIONS ----------------------------------*/

   public synchronized void releaseReadWrite() 
      {
      --RWcounter;

      if ( RWcounter < 0 )
         RWcounter = 0;

      notifyAll();
      }

   public synchronized void acquireReadWrite() 
      {
      if ( _isBlocked )
         throw new ExclusivelyLockedException();
         
      // Fast path: a free slot with no readers is taken without waiting.
      if ( ROcounter == 0 && RWcounter < maxRWCounter )
         {
         ++RWcounter;
         return;
         }
         
      while ( ROcounter > 0 || RWcounter == maxRWCounter )
         {
         if ( _isBlocked )
            throw new ExclusivelyLockedException();
      
         // This wait has no timeout and relies on notifyAll from the release methods.
         try { wait(); } catch ( InterruptedException e ) {}
         }
      ++RWcounter;
      }
   
   /**
    * Retries acquireReadWrite every 500 ms, without holding this monitor while it sleeps, until no
    * exclusive lock stands in the way. Interrupts are ignored.
    */
   public void acquireReadWriteRetrying()
      {
      while ( true )
         {
         try { acquireReadWrite(); return; } catch ( ExclusivelyLockedException e ) {}
         try { Thread.sleep( 500 ); } catch ( InterruptedException e ) {}
         }
      }
   
   /*---------------  EXCLUSIVE OPERATIONS ----------------------------------*/

   private boolean _isBlocked = false;
   private String _blockMsg = null;
   
   public synchronized void acquireExclusive( final String blockMsg )
      {
      // One read/write slot is taken first and the block is set afterwards. While it is held,
      // every other acquire throws, including a second acquireExclusive.
      acquireReadWrite();
      
      _isBlocked = true;
      _blockMsg = blockMsg;
      }
   
   public synchronized void releaseExclusive()
      {
      // The block is cleared before the slot is released, so waiters woken by notifyAll do not see
      // it.
      _isBlocked = false;
      _blockMsg = null;
      
      releaseReadWrite();
      }
   
   /**
    * An inner class, so its message reads this semaphore's name and the current block message at
    * the time it is created.
    */
   public class ExclusivelyLockedException extends RuntimeException
      { 
      public ExclusivelyLockedException() 
         { super( _name + " is LOCKED EXCLUSIVELY and is BLOCKED due to --> " + _blockMsg ); } 
      } 
   }
